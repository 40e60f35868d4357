import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The menu (scene 0), and the widgets HighScoreScreen builds through setMenu: a list of rows,
 * a text page and the three-letter name entry. Everything is drawn through GraphicsHelper. A menu
 * item that leaves the menu is acted on in applySceneChange, where GameMIDlet looks for scene
 * changes.
 */
public final class ScreenRenderer implements Screen {
    // Text ids of the menu items; the ones with %U show their setting (texts 26/27, 73-75).
    private static final int RESUME = 14;
    private static final int NEW_GAME = 15;
    private static final int HIGH_SCORES = 16;
    private static final int SOUND = 17;
    private static final int DIFFICULTY = 18;
    private static final int TIPS = 19;
    private static final int EXIT = 20;
    private static final int MENU_TITLE = 21;
    private static final int ON = 26;
    private static final int OFF = 27;

    // What the keys work on: -1 the menu, still to be built; 0 a list; 1 a text page; 2 the menu; 3 the name entry.
    private int type = -1;
    private final GameCanvas canvas;
    /**
     * The name being entered, with the letter being edited in brackets; GraphicsHelper draws it.
     */
    private final StringBuffer buffer = new StringBuffer();
    private int[] items;
    // Rows of the list or the menu:
    private int rowCount;
    // The menu item that leaves the menu, or -1:
    private int chosen = -1;
    private int title = MENU_TITLE;
    private Command okCommand;
    // The letter being edited:
    private int letter;

    public ScreenRenderer(final GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final StringBuffer getBuffer() {
        return buffer;
    }

    /**
     * Leaves the scene that calls it: 1 (a round ended) for the high scores, 0 (paused) and 2 (Back
     * from a table) for the menu.
     */
    public final void showScreen(final int screen) {
        if (screen == 1) {
            RecordStorage.setScene(2);
        } else {
            title = MENU_TITLE;
            RecordStorage.setScene(0);
        }
    }

    /**
     * The menu shows text textId as its title (25 when a round is paused; 22 and 4 on paths Treat
     * never takes).
     */
    public final void setTitle(final int textId) {
        title = textId;
    }

    /**
     * Type 0: a list of count rows, the selected one in RecordStorage.selection; 1: a text page
     * that up and down turn; 3: the name in string slot 0, edited with the keys. The commands go on
     * the canvas.
     */
    public final void setMenu(final int menuType, final int count, final Command[] commands) {
        type = menuType;
        rowCount = count;
        buffer.setLength(0);
        RecordStorage.selection = 0;
        for (int i = 0; i < commands.length; i++) {
            canvas.addCommand(commands[i], null);
        }
        if (type == 3) {
            letter = 0;
            showName(RecordStorage.getStringSlot(0));
        }
    }

    public final void update(final int delta, final int step) {
        if (type < 0) {
            buildMenu();
        }
    }

    public final void handleKey(final int keyCode, final int gameAction) {
        final int up = gameAction == Canvas.UP ? -1 : gameAction == Canvas.DOWN ? 1 : 0;
        if (type == 0 || type == 2) {
            RecordStorage.selection = (RecordStorage.selection + up + rowCount) % rowCount;
            if (type == 2 && gameAction == Canvas.FIRE) {
                choose();
            }
        } else if (type == 1) {
            GraphicsHelper.turnPage(up);
        } else if (type == 3) {
            final char[] name = RecordStorage.getStringSlot(0).toCharArray();
            // Up and down step the letter through A to Z, left and right (and Fire) move to another.
            name[letter] = (char) ('A' + (name[letter] - 'A' + 26 - up) % 26);
            if (gameAction == Canvas.LEFT) {
                letter = (letter + 2) % 3;
            } else if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
                letter = (letter + 1) % 3;
            }
            showName(new String(name));
        }
    }

    // The menu is built again each time the scene starts.
    public final void showNotify() {
        type = -1;
    }

    public final void applySceneChange() {
        if (chosen >= 0) {
            canvas.removeCommand(okCommand);
            switch (chosen) {
                case RESUME:
                    RecordStorage.setIntSlot(10, 1);
                    RecordStorage.setScene(1);
                    break;
                case NEW_GAME:
                    RecordStorage.setIntSlot(10, 0);
                    RecordStorage.setScene(1);
                    break;
                case HIGH_SCORES:
                    RecordStorage.setIntSlot(11, 1);
                    RecordStorage.setScene(2);
                    break;
                default:
                    RecordStorage.setScene(4);
            }
            chosen = -1;
        }
    }

    /**
     * OK chooses the selected menu item; in the name entry, Back and Cancel go back a letter.
     */
    public final void commandAction(final Command c) {
        if (type == 2 && c == okCommand) {
            choose();
        } else if (type == 3) {
            letter = (letter + 2) % 3;
            showName(RecordStorage.getStringSlot(0));
        }
    }

    public final void paint(final Graphics g, final boolean clear) {
        GraphicsHelper.drawBuffer(g);
    }

    /**
     * The menu: Resume only while a round can be resumed (counter 8 is 0), then New game, High
     * scores, Sound (int slot 3, 0 on), Difficulty (int slot 12), Tips (int slot 13, 0 on), Exit.
     */
    private void buildMenu() {
        buffer.setLength(0);
        items = RecordStorage.getCounter(8) == 0
                ? new int[] {RESUME, NEW_GAME, HIGH_SCORES, SOUND, DIFFICULTY, TIPS, EXIT}
                : new int[] {NEW_GAME, HIGH_SCORES, SOUND, DIFFICULTY, TIPS, EXIT};
        rowCount = items.length;
        GraphicsHelper.drawList(items.length, null, title, 0, 40, 80, 160, -1, null);
        for (int i = 0; i < items.length; i++) {
            String[] setting = null;
            if (items[i] == SOUND || items[i] == TIPS) {
                setting = new String[] {Resources.getText(RecordStorage.getIntSlot(items[i] == SOUND ? 3 : 13) == 0 ? ON : OFF)};
            } else if (items[i] == DIFFICULTY) {
                setting = new String[] {Resources.getText(73 + RecordStorage.getIntSlot(12))};
            }
            GraphicsHelper.drawEntry(i, null, Resources.getFormattedText(items[i], setting), 0);
        }
        if (RecordStorage.selection >= items.length) {
            RecordStorage.selection = 0;
        }
        if (okCommand == null) {
            okCommand = new Command(Resources.getText(5), Command.OK, 1);
        }
        canvas.addCommand(okCommand, null);
        RecordStorage.dirty = true;
        type = 2;
    }

    /**
     * The settings change at once; the other items leave the menu in applySceneChange.
     */
    private void choose() {
        final int item = items[RecordStorage.selection];
        if (item == SOUND || item == TIPS) {
            final int slot = item == SOUND ? 3 : 13;
            RecordStorage.setIntSlot(slot, 1 - RecordStorage.getIntSlot(slot));
            buildMenu();
        } else if (item == DIFFICULTY) {
            RecordStorage.setIntSlot(12, (RecordStorage.getIntSlot(12) + 1) % 3);
            buildMenu();
        } else {
            chosen = item;
        }
    }

    /**
     * Stores the name in string slot 0, where HighScoreScreen reads it on OK, and shows it.
     */
    private void showName(final String name) {
        RecordStorage.setStringSlot(0, name);
        buffer.setLength(0);
        for (int i = 0; i < 3; i++) {
            buffer.append(i == letter ? "[" + name.charAt(i) + "]" : " " + name.charAt(i) + " ");
        }
    }
}
