import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A scene of the game: GameMIDlet shows it (showNotify), lets it change the scene
 * (applySceneChange), updates it each frame, hands it keys and commands, and has it draw itself in
 * paint().
 */
public interface Screen {
    // <editor-fold defaultstate="collapsed" desc="Event Hooks">
    public void update(final int delta, final int elapsed);

    public void handleKey(final int keyCode, final int gameAction);

    public void showNotify();

    public void applySceneChange();

    public void commandAction(final Command c);

    // </editor-fold>

    public void paint(final Graphics g, final boolean clear);
}
