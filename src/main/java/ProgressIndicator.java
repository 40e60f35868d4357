/*
 * Animates a 22x22 indicator cut from a horizontal strip image. Mode 1 cycles frames 0 to 2, one
 * every 125 ms, mode 2 holds frame 3, and mode 0 hides it. Its position is relative to the board
 * origin from Treat.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressIndicator {
    public int mode;
    private int frame;
    static Image indicatorImage;
    private int timer;
    private int posX;
    private int posY;

    public ProgressIndicator() {
        mode   = 0;
        posX   = 10;
        posY   = 66;
        indicatorImage = Resources.getImage(24);
    }

    /**
     * The timer wraps at 375 ms. For example, 400 becomes 25, and 25 / 125 gives frame 0.
     */
    public final void advance(int delta, int total) {
        switch (mode) {
            case 0:
                return;
            case 1: {
                timer += delta;
                if (timer >= 375)
                    timer %= 375;
                frame = timer / 125;
                break;
            }
            case 2:
                frame = 3;
                break;
        }
    }

    /**
     * Shows frame n by drawing the strip shifted left by n * 22 inside a 22x22 clip intersected
     * with the current clip, then restores the earlier clip.
     */
    public final void draw(Graphics graphics, boolean flag) {
        if (mode == 0) return;

        int origClipX = graphics.getClipX();
        int origClipY = graphics.getClipY();
        int origClipW = graphics.getClipWidth();
        int origClipH = graphics.getClipHeight();
        int x     = posX + Treat.boardX;
        int y     = posY + Treat.boardY;
        graphics.clipRect(x, y, 22, 22);
        graphics.drawImage(indicatorImage,
            x - frame * 22,
            y,
            Graphics.TOP | Graphics.LEFT);
        graphics.setClip(origClipX, origClipY, origClipW, origClipH);
    }

    /**
     * A call with the current mode returns early, so a running mode-1 cycle is not restarted.
     */
    public final void setMode(int newMode) {
        if (mode == newMode) return;
        switch (newMode) {
            case 0: break;
            case 1:
                frame = 0;
                timer = 0;
                break;
            case 2:
                frame = 3;
                break;
        }
        mode = newMode;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
}
