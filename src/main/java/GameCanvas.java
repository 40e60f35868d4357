import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas. Painting, keys and commands go to the GameMIDlet in listener. A
 * full-screen canvas gets the soft keys as raw key codes, so the canvas keeps its commands itself,
 * shows their labels at the foot of the screen and turns a soft key into the command of its side.
 */
public final class GameCanvas extends Canvas {
    // Key codes of the left and right soft keys:
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;

    private static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public GameMIDlet listener;

    // The commands in the order they were added; a soft key takes the last one of its side.
    private final Vector commands = new Vector();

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
     * MIDP commands carry no image, so the image is not shown; the command is put on the soft key of
     * its type's side.
     */
    public final void addCommand(final Command command, final Image image) {
        if (!commands.contains(command)) {
            commands.addElement(command);
            repaint();
        }
    }

    public final void removeCommand(final Command command) {
        commands.removeElement(command);
        repaint();
    }

    protected final void paint(final Graphics g) {
        listener.paintGame(g);
        final Command left = softCommand(true);
        final Command right = softCommand(false);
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
        final Command command = keyCode == SOFT_LEFT ? softCommand(true)
                : keyCode == SOFT_RIGHT ? softCommand(false) : null;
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

    /**
     * The last command added for the left soft key (BACK, CANCEL, STOP, EXIT) or for the right one
     * (every other type), or null.
     */
    private Command softCommand(final boolean left) {
        for (int i = commands.size() - 1; i >= 0; i--) {
            final Command command = (Command) commands.elementAt(i);
            final int type = command.getCommandType();
            final boolean leftType = type == Command.BACK || type == Command.CANCEL
                    || type == Command.STOP || type == Command.EXIT;
            if (leftType == left) {
                return command;
            }
        }
        return null;
    }
}
