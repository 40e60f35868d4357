import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen receives pointer, visibility and command events and draws itself in paint().
 */
public interface Screen {
    // <editor-fold defaultstate="collapsed" desc="Event Hooks">
    public void pointerPressed(final int x, final int y);

    public void pointerDragged(final int x, final int y);

    public void showNotify();

    public void hideNotify();

    public void commandAction(final Command c);

    // </editor-fold>

    public void paint(final Graphics g, final boolean clear);
}
