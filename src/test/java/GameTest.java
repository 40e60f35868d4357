/*
 * Drives Treat through MicroEmulator with the key codes a user would press, then polls the game's
 * private fields and record-store slots until the expected screen or play state shows up. Each
 * test starts or restarts the MIDlet through Emulator and stores it in the shared field treat,
 * which every helper reads. Each key is followed by a 60 ms pause, and each wait fails after
 * Emulator's 20 s limit.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs a user does, with keys and soft keys, in Treat as MicroEmulator runs it.
 */
public class GameTest {
    /**
     * Soft-key codes go to the canvas as raw key codes. Left soft is the same -6 that Emulator
     * presses at the sound prompt.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    // Swapping (2, 6) and (2, 7) makes three f in row 7.
    private static final String[] LINE = Emulator.base(new int[] {0, 7, 'f'}, new int[] {1, 7, 'f'},
            new int[] {2, 6, 'f'});

    /**
     * Set by each test, or by newGame, before any helper below is called.
     */
    private Treat treat;

    /**
     * Play state as the tests use it: 1 waits for a pick and 10 has a panel open.
     */
    private int state() {
        return ((Integer) Emulator.field(treat, "state")).intValue();
    }

    /**
     * Read anew on each call, so the resume test can compare the board before and after with
     * assertSame.
     */
    private GameController game() {
        return (GameController) Emulator.field(treat, "game");
    }

    private void waitForState(final int state) {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return state() == state;
            }
        });
    }

    // The widget HighScoreScreen shows: 1 a table, 3 the name entry.
    private void waitForMenu(final int type) {
        // The scene must also be 2, so a widget of the same type in another scene does not count.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return RecordStorage.getScene() == 2 && Integer.valueOf(type).equals(Emulator.field(treat.renderer, "type"));
            }
        });
    }

    // Play waits for the next pick after a move that scored.
    private void waitForScore(final Board board) {
        // Both parts are needed: a positive total alone can show up before play is back to waiting
        // for a pick.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return state() == 1 && board.total > 0;
            }
        });
    }

    /**
     * The scenes the tests use are 0 for the menu, 1 for play, 2 for high scores and 4 after exit.
     */
    private void waitForScene(final int scene) {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return RecordStorage.getScene() == scene;
            }
        });
    }

    /**
     * From the menu, with tips off and in mode 2 (no corners, no move time): a new game, its
     * intro panel closed, play waiting for the first pick.
     */
    private Board newGame() {
        // Slot 12 holds the difficulty, slot 13 the tips and slot 3 the sound, as the menu test
        // toggles them.
        RecordStorage.setIntSlot(12, 2);
        RecordStorage.setIntSlot(13, 1);
        treat = Emulator.startToMenu();
        // FIRE on the first item starts a new game, state 10 is its intro panel, and a second FIRE
        // closes the panel.
        Emulator.action(treat, Canvas.FIRE);
        waitForState(10);
        Emulator.action(treat, Canvas.FIRE);
        waitForState(1);
        // LINE is laid over the random board so the swap in swapLine is known to score.
        Emulator.lay(game().board, LINE);
        return game().board;
    }

    /**
     * With the cursor on (0, 0): up twice (wrapping to row 6), right twice, pick, and down swaps
     * (2, 6) with (2, 7).
     */
    private void swapLine() {
        // The cursor goes from (0, 0) to row 7, then to row 6, then x goes to 1 with KEY_NUM6 and
        // to 2 with RIGHT. KEY_NUM5 picks (2, 6), and DOWN swaps it with (2, 7).
        Emulator.action(treat, Canvas.UP);
        Emulator.action(treat, Canvas.UP);
        Emulator.key(treat, Canvas.KEY_NUM6);
        Emulator.action(treat, Canvas.RIGHT);
        Emulator.key(treat, Canvas.KEY_NUM5);
        Emulator.action(treat, Canvas.DOWN);
    }

    @Test
    public void startAsksForSoundThenShowsTheIntroThenTheMenu() {
        // Stopping at gameState 2 with the menu built is the sound prompt, before any key is
        // pressed.
        treat = Emulator.start();
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return treat.gameState == 2 && Boolean.TRUE.equals(Emulator.field(treat, "menuBuilt"));
            }
        });
        // Left soft turns sound on: slot 3 becomes 1 and the game moves to the intro, gameState 3.
        Emulator.key(treat, LEFT_SOFT);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return treat.gameState == 3 && RecordStorage.getIntSlot(3) == 1;
            }
        });
        Emulator.key(treat, Canvas.KEY_NUM1);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return Integer.valueOf(1).equals(Emulator.field(treat, "phase"));
            }
        });
        // Right soft leaves the intro for the menu, scene 0, and gameState becomes -1.
        Emulator.key(treat, RIGHT_SOFT);
        waitForScene(0);
        assertEquals(-1, treat.gameState);
    }

    @Test
    public void theMenuChangesSoundDifficultyAndTips() {
        treat = Emulator.startToMenu();
        // The values are read first, so the assertions hold whatever earlier tests left.
        // Difficulty cycles modulo 3, so 2 goes to 0.
        final int sound = RecordStorage.getIntSlot(3);
        final int difficulty = RecordStorage.getIntSlot(12);
        final int tips = RecordStorage.getIntSlot(13);
        // No round to resume: New game, High scores, Sound, Difficulty, Tips, Exit.
        Emulator.action(treat, Canvas.DOWN);
        Emulator.action(treat, Canvas.DOWN);
        Emulator.action(treat, Canvas.FIRE);
        Emulator.action(treat, Canvas.DOWN);
        Emulator.key(treat, RIGHT_SOFT);
        Emulator.action(treat, Canvas.DOWN);
        Emulator.action(treat, Canvas.FIRE);
        assertEquals(1 - sound, RecordStorage.getIntSlot(3));
        assertEquals((difficulty + 1) % 3, RecordStorage.getIntSlot(12));
        assertEquals(1 - tips, RecordStorage.getIntSlot(13));
        assertEquals(0, RecordStorage.getScene());
    }

    @Test
    public void aNewGameLoadsTheBoardWithTheCornersItsModeSeedsAndOpensTheIntroPanel() {
        RecordStorage.setIntSlot(12, 1);
        treat = Emulator.startToMenu();
        Emulator.action(treat, Canvas.FIRE);
        waitForState(10);
        // Loading has finished: step 100 and text 42 from the game's resources.
        assertEquals(Resources.getText(42), Emulator.field(treat, "loadingText"));
        assertEquals(100, Emulator.field(treat, "loadStep"));
        // Counts the cells of value 2 across all 80 cells. Difficulty 1 must leave eight of them.
        int seeded = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                seeded += game().board.cells[x][y].value == 2 ? 1 : 0;
            }
        }
        assertEquals(2 * 4, seeded);
        // Down turns the pages, and at the last one the panel slides out.
        Emulator.action(treat, Canvas.DOWN);
        assertEquals(1, GraphicsHelper.boxPage);
        // Pressing DOWN until the panel leaves state 10 keeps the test free of the page count.
        while (state() == 10) {
            Emulator.action(treat, Canvas.DOWN);
        }
        waitForState(1);
    }

    @Test
    public void keysMoveTheCursorAndSwapTwoPiecesThatMakeALine() {
        final Board board = newGame();
        swapLine();
        waitForScore(board);
        // The three cells of the line in row 7 now hold value 2, and one move has been spent.
        for (int x = 0; x < 3; x++) {
            assertEquals(2, board.cells[x][7].value);
        }
        assertEquals(99, board.moves);
    }

    @Test
    public void claimingEverySquareCompletesTheRoundAndStartsTheBonusRound() {
        final Board board = newGame();
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                // Every cell is 1 except the three the line will cover, so the swap settles the
                // last squares.
                board.cells[x][y].value = x < 3 && y == 7 ? 0 : 1;
            }
        }
        board.resetTimers();
        swapLine();
        // The bonus round only begins once FIRE closes the panel that completion opens.
        waitForState(10);
        assertFalse(board.hasBonus);
        Emulator.action(treat, Canvas.FIRE);
        waitForState(1);
        assertTrue(board.hasBonus);
        // On hard, the text that ends the bonus round goes with the icon drawn beside it.
        final InfoPanel panel = new InfoPanel();
        panel.font = Font.getDefaultFont();
        panel.selectVariant(3, true);
        assertArrayEquals(GraphicsHelper.wrapText(Resources.getText(84 + panel.selectedIndex), 3, 200, panel.font),
                panel.pages);
    }

    @Test
    public void aRoundOutOfMovesIsLostAndItsScoreIsEnteredInTheTable() throws Exception {
        final Board board = newGame();
        // Two moves: swapLine spends one and the failing swap the other.
        board.moves = 2;
        swapLine();
        waitForScore(board);
        // The last move, (5, 3) with (6, 3), makes no line on LINE (laid again, as the pieces that
        // came in are random) and is swapped back: the round ends.
        Emulator.lay(board, LINE);
        final int total = board.total;
        // The cursor stays on (2, 6) after the swap, so three up-right steps reach (5, 3).
        for (int i = 0; i < 3; i++) {
            Emulator.action(treat, Canvas.UP);
            Emulator.action(treat, Canvas.RIGHT);
        }
        Emulator.key(treat, Canvas.KEY_NUM5);
        Emulator.action(treat, Canvas.RIGHT);
        waitForState(10);
        // No line formed, so the total is unchanged.
        assertEquals(total, board.total);
        // FIRE closes the end panel. Once overlayMode is 1, a second FIRE opens the name entry,
        // type 3.
        Emulator.action(treat, Canvas.FIRE);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return ((Integer) Emulator.field(treat, "overlayMode")).intValue() == 1;
            }
        });
        Emulator.action(treat, Canvas.FIRE);
        waitForMenu(3);
        // The name entry starts from the last name given; up makes its first letter the next one.
        final String name = RecordStorage.getStringSlot(0);
        Emulator.action(treat, Canvas.UP);
        Emulator.key(treat, RIGHT_SOFT);
        // The first letter steps up one, with Z wrapping to A: "ZED" becomes "AED" and "ABC"
        // becomes "BBC".
        final String entered = (char) (name.charAt(0) == 'Z' ? 'A' : name.charAt(0) + 1) + name.substring(1);
        waitForMenu(1);
        // The record holds the last name given, then three ranks, each a name and an int.
        final DataInputStream record = RecordStorage.openForRead("HoF");
        assertEquals(entered, record.readUTF());
        boolean ranked = false;
        for (int rank = 0; rank < 3; rank++) {
            // The non-short-circuit & reads every rank's int even when its name differs; && would
            // skip that readInt and misalign the stream for the next rank.
            ranked |= record.readUTF().equals(entered) & record.readInt() == board.total;
        }
        RecordStorage.closeStreams();
        assertTrue(ranked);
        // Left soft leaves the table for the menu.
        Emulator.key(treat, LEFT_SOFT);
        waitForScene(0);
    }

    @Test
    public void pauseLeavesToTheMenuAndResumeGoesOnWithTheSameBoard() {
        final Board board = newGame();
        swapLine();
        waitForScore(board);
        final int total = board.total;
        // Left soft in play goes to the menu with the round kept.
        Emulator.key(treat, LEFT_SOFT);
        // Resume is the menu's first item now.
        Emulator.toMenuTop(treat);
        Emulator.action(treat, Canvas.FIRE);
        waitForScene(1);
        waitForState(1);
        assertSame(board, game().board);
        assertEquals(total, board.total);
    }

    @Test
    public void theTableOpensFromTheMenuAndSurvivesARestart() {
        treat = Emulator.startToMenu();
        // 999999 puts TOP first in table 0. The restart replaces the MIDlet, but the in-memory
        // record stores are kept.
        treat.highScores.submitScore(0, new int[] {999999}, "TOP");
        treat = Emulator.startToMenu();
        // High scores is the second item while there is no round to resume.
        while (RecordStorage.selection != 1) {
            Emulator.action(treat, Canvas.DOWN);
        }
        Emulator.action(treat, Canvas.FIRE);
        waitForMenu(1);
        assertEquals("TOP", ((String[][]) Emulator.field(treat.highScores, "names"))[0][0]);
        Emulator.key(treat, LEFT_SOFT);
        waitForScene(0);
    }

    @Test
    public void settingsChosenInTheMenuAreSavedAtExitAndReadAtStart() throws Exception {
        treat = Emulator.startToMenu();
        // The slots are set directly rather than through the menu. Zeroing them after exit and
        // reading 2 and 1 after restart shows the values came from storage.
        RecordStorage.setIntSlot(12, 2);
        RecordStorage.setIntSlot(13, 1);
        exit();
        RecordStorage.setIntSlot(12, 0);
        RecordStorage.setIntSlot(13, 0);
        treat = Emulator.startToMenu();
        assertEquals(2, RecordStorage.getIntSlot(12));
        assertEquals(1, RecordStorage.getIntSlot(13));
    }

    @Test
    public void exitEndsTheMidlet() {
        treat = Emulator.startToMenu();
        exit();
        assertEquals(4, RecordStorage.getScene());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Treat);
    }

    // Exit is the menu's last item.
    private void exit() {
        // UP from the first item wraps to Exit.
        Emulator.action(treat, Canvas.UP);
        Emulator.action(treat, Canvas.FIRE);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // The wait is on the MIDlet changing, since Treat no longer runs once exit
                // completes.
                return MIDletBridge.getCurrentMIDlet() != treat;
            }
        });
    }

    @Test
    public void playGoesOnAfterTheHostPausesAndResumes() throws Exception {
        final Board board = newGame();
        // Pauses and resumes through the MIDlet access, the path the host uses.
        MIDletBridge.getMIDletAccess(treat).pauseApp();
        MIDletBridge.getMIDletAccess(treat).startApp();
        swapLine();
        waitForScore(board);
    }
}
