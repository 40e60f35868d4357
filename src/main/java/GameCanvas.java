import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas. Painting, keys and commands go to the GameMIDlet in listener. A
 * full-screen canvas gets the soft keys as raw key codes, so the canvas holds one command for each
 * soft key itself, shows their labels at the foot of the screen and turns a soft key into its
 * command.
 */
public final class GameCanvas extends Canvas {
    // Key codes of the left and right soft keys:
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;

    private static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public GameMIDlet listener;

    // The commands of the left and the right soft key, or null:
    private final Command[] softCommands = new Command[2];

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * true makes this canvas the current screen of the listener's display, so keys and soft keys
     * reach the game.
     */
    public final void setActive(final boolean active) {
        if (active) {
            Display.getDisplay(listener).setCurrent(this);
        }
    }

    /**
     * Puts the command on the soft key of its type, in place of the one there: the left one takes
     * BACK, CANCEL, STOP and EXIT, the right one the other types. MIDP commands carry no image, so
     * the image is not shown.
     */
    public final void addCommand(final Command command, final Image image) {
        softCommands[side(command)] = command;
        repaint();
    }

    public final void removeCommand(final Command command) {
        if (softCommands[side(command)] == command) {
            softCommands[side(command)] = null;
            repaint();
        }
    }

    protected final void paint(final Graphics g) {
        listener.paintGame(g);
        final Command left = softCommands[0];
        final Command right = softCommands[1];
        if (left != null || right != null) {
            final int barHeight = labelFont.getHeight() + 2;
            final int barY = getHeight() - barHeight;
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, barY, getWidth(), barHeight);
            g.setColor(0xFFFFFF);
            g.setFont(labelFont);
            if (left != null) {
                g.drawString(left.getLabel(), 2, barY + 1, Graphics.TOP | Graphics.LEFT);
            }
            if (right != null) {
                g.drawString(right.getLabel(), getWidth() - 2, barY + 1, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    protected final void keyPressed(final int keyCode) {
        final Command command = keyCode == SOFT_LEFT ? softCommands[0]
                : keyCode == SOFT_RIGHT ? softCommands[1] : null;
        if (command != null) {
            listener.handleCommand(command);
        } else {
            listener.keyPressed(keyCode);
        }
    }

    protected final void keyReleased(final int keyCode) {
        listener.keyReleased(keyCode);
    }

    protected final void keyRepeated(final int keyCode) {
        listener.keyRepeated(keyCode);
    }

    // 0 for the left soft key, 1 for the right one.
    private static int side(final Command command) {
        final int type = command.getCommandType();
        return type == Command.BACK || type == Command.CANCEL || type == Command.STOP || type == Command.EXIT ? 0 : 1;
    }
}
