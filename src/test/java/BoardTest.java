import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The board's rules, through GameController as Treat drives it.
 */
public class BoardTest {
    // Swapping (2, 6) and (2, 7) makes one line: three f in row 7.
    private static final String[] LINE = Emulator.base(new int[] {0, 7, 'f'}, new int[] {1, 7, 'f'},
            new int[] {2, 6, 'f'});

    private GameController game;
    private final List<Integer> cues = new ArrayList<Integer>();
    private final List<Integer> modes = new ArrayList<Integer>();
    private final List<Character> tips = new ArrayList<Character>();
    private boolean drifted;

    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    /**
     * A round in the given mode as Treat starts it (variant 1: tips off), with the pieces given.
     */
    private GameController round(final int mode, final int variant, final String... rows) {
        game = new GameController();
        game.board = new Board();
        game.variant = variant;
        game.reset(mode);
        game.setFirstRound(true);
        game.board.random = new Random(7);
        Emulator.lay(game.board, rows);
        game.setMode(1);
        return game;
    }

    /**
     * Picks (x1, y1) and swaps it with (x2, y2) as Treat does, then runs the move to its end.
     */
    private void swap(final int x1, final int y1, final int x2, final int y2) {
        game.moveCursor(0, x1, y1);
        game.setMode(2);
        game.moveCursor(1, x2, y2);
        game.startSwap(x1, y1, x2, y2);
        for (int i = 0; i < 3000 && game.mode != 0; i++) {
            game.update(40, 0);
            modes.add(game.mode);
            if (game.soundCue != -1) {
                cues.add(game.soundCue);
                game.soundCue = -1;
            }
            final Board board = game.board;
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 8; y++) {
                    drifted |= board.tiles[x][y].state == 10 || board.tiles[x][y].state == 11;
                }
            }
            // Treat opens a tip whose trigger is 1 and sets it to 2.
            if (board.triggerA == 1) {
                board.triggerA = 2;
                tips.add('A');
            }
            if (board.triggerB == 1) {
                board.triggerB = 2;
                tips.add('B');
            }
            if (board.triggerC == 1) {
                board.triggerC = 2;
                tips.add('C');
            }
            if (board.triggerD == 1) {
                board.triggerD = 2;
                tips.add('D');
            }
        }
        assertEquals(0, game.mode);
    }

    private void claim(final int x0, final int y0, final int x1, final int y1) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                game.board.cells[x][y].value = 1;
            }
        }
    }

    @Test
    public void aLineIsTakenOffClaimsItsSquaresScoresAndNewPiecesFallIn() {
        round(0, 1, LINE);
        swap(2, 6, 2, 7);
        final Board board = game.board;
        for (int x = 0; x < 3; x++) {
            assertEquals(1, board.cells[x][7].kind);
            assertEquals(2, board.cells[x][7].value);
        }
        assertTrue(board.total >= 3 * 10 + 3 * 15);
        assertEquals(String.valueOf(board.total), board.message);
        assertEquals(49, board.moves);
        assertTrue(cues.contains(39));
        assertTrue(board.isFull());
        assertFalse(board.hasMatches());
    }

    @Test
    public void aSwapThatMakesNoLineIsSwappedBackAndStillCostsAMove() {
        round(0, 1, LINE);
        swap(5, 3, 6, 3);
        assertTrue(modes.contains(7));
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 10; x++) {
                assertEquals(LINE[y].charAt(x) - 'a', game.board.tiles[x][y].state);
                assertEquals(0, game.board.cells[x][y].value);
            }
        }
        assertEquals(49, game.board.moves);
        assertEquals(0, game.board.total);
    }

    @Test
    public void twoLinesAtOnceAreTakenOffTogether() {
        // The swap also puts g under two g in column 2.
        round(0, 1, Emulator.base(new int[] {0, 7, 'f'}, new int[] {1, 7, 'f'}, new int[] {2, 6, 'f'},
                new int[] {2, 4, 'g'}, new int[] {2, 5, 'g'}, new int[] {2, 7, 'g'}));
        swap(2, 6, 2, 7);
        assertTrue(cues.contains(44));
        for (int y = 4; y < 8; y++) {
            assertTrue(game.board.cells[2][y].value != 0);
        }
        assertTrue(game.board.cells[0][7].value != 0);
        assertEquals(49, game.board.moves);
    }

    @Test
    public void aLineOfFiveIsSweptOffAPieceAStep() {
        round(0, 1, Emulator.base(new int[] {0, 7, 'f'}, new int[] {1, 7, 'f'}, new int[] {3, 7, 'f'},
                new int[] {4, 7, 'f'}, new int[] {2, 6, 'f'}));
        swap(2, 6, 2, 7);
        assertTrue(modes.contains(9));
        assertTrue(drifted);
        assertTrue(cues.contains(46) && cues.contains(38));
        for (int x = 0; x < 5; x++) {
            assertTrue(game.board.cells[x][7].value != 0);
        }
        assertEquals(49, game.board.moves);
    }

    @Test
    public void filledRowsAreSweptAndFilledColumnsClearedAtOnce() {
        // The line fills row 7 and column 0: the row is swept, the column cleared with it.
        round(0, 1, LINE);
        claim(3, 7, 9, 7);
        claim(0, 0, 0, 6);
        swap(2, 6, 2, 7);
        assertTrue(modes.contains(9));
        assertTrue(drifted);
        assertTrue(game.board.total >= 75 + 17 * 10);
        // The line fills column 0 alone: it is cleared at once.
        modes.clear();
        round(0, 1, LINE);
        claim(0, 0, 0, 6);
        swap(2, 6, 2, 7);
        assertTrue(modes.contains(11));
        assertFalse(modes.contains(9));
        assertTrue(game.board.total >= 75 + 7 * 10);
    }

    @Test
    public void theHintShowsASwapThatMakesALineAfterTheMoveTime() {
        round(0, 1, LINE);
        game.timeLeft = 10000;
        for (int t = 0; t < 10500; t += 30) {
            game.update(30, 0);
        }
        final Board board = game.board;
        assertEquals(2, board.swapCoords[0][0]);
        assertEquals(6, board.swapCoords[0][1]);
        assertEquals(2, board.swapCoords[1][0]);
        assertEquals(7, board.swapCoords[1][1]);
        assertEquals(3, board.tiles[2][6].mode);
        assertEquals(3, board.tiles[2][7].mode);
        // Also when the last step ends just as the time runs out.
        round(0, 1, LINE);
        game.timeLeft = 10000;
        for (int t = 0; t < 10000; t += 50) {
            game.update(50, 0);
        }
        assertEquals(3, game.board.tiles[2][6].mode);
        // Mode 2 has no move time.
        round(2, 1, LINE);
        game.timeLeft = 10000;
        for (int t = 0; t < 30000; t += 40) {
            game.update(40, 0);
        }
        assertTrue(game.board.swapCoords[0][0] < 0);
    }

    @Test
    public void tipsOpenOnceEachAndLetPlayGoOn() {
        round(0, 0, LINE);
        swap(2, 6, 2, 7);
        // A at the first settled board, B once a line has claimed squares; the move went on.
        assertEquals("[A, B]", tips.toString());
        game.setMode(1);
        game.board.moves = game.board.piecePoints + game.board.squarePoints;
        swap(5, 3, 6, 3);
        // Half the moves are used (C), and the swap made nothing (D).
        assertEquals("[A, B, C, D]", tips.toString());
        // The next round shows none again; with tips off none at all.
        game.reset(0);
        game.setFirstRound(false);
        Emulator.lay(game.board, LINE);
        game.setMode(1);
        swap(2, 6, 2, 7);
        round(0, 1, LINE);
        swap(2, 6, 2, 7);
        assertEquals(4, tips.size());
    }

    @Test
    public void withNoSwapLeftThePiecesAreSettledAndRefilled() {
        round(0, 1, Emulator.BASE);
        swap(5, 3, 6, 3);
        assertTrue(cues.contains(45));
        assertTrue(modes.contains(10));
        assertTrue(game.board.isFull());
        assertEquals(50, game.board.moves);
    }

    @Test
    public void theBonusRoundTakesLinesOffWithoutNewPiecesUntilNoneIsLeft() {
        // A second swap is left for later: (9, 0) with (9, 1) makes three g in row 0.
        round(0, 1, Emulator.base(new int[] {0, 7, 'f'}, new int[] {1, 7, 'f'}, new int[] {2, 6, 'f'},
                new int[] {7, 0, 'g'}, new int[] {8, 0, 'g'}, new int[] {9, 1, 'g'}));
        // Every square was claimed in the round before, so no row or column is left to fill.
        claim(0, 0, 9, 7);
        game.board.resetTimers();
        game.board.hasBonus = true;
        swap(2, 6, 2, 7);
        final Board board = game.board;
        // No new piece came in over the three that went; the round goes on.
        for (int x = 0; x < 3; x++) {
            assertEquals(12, board.tiles[x][0].state);
        }
        assertFalse(board.isFull());
        assertFalse(game.isComplete());
        assertEquals(49, board.moves);
        assertTrue(board.total >= 3 * 10);
        // With no swap left the rest is settled: no piece is left, the bonus round is complete.
        Emulator.lay(board, Emulator.BASE);
        game.setMode(1);
        swap(5, 3, 6, 3);
        assertTrue(game.isComplete());
    }

    @Test
    public void aRoundIsCompleteWhenEverySquareIsClaimedAndLostWhenItsMovesAreUsedUp() {
        round(0, 1, LINE);
        claim(0, 0, 9, 6);
        claim(3, 7, 9, 7);
        assertFalse(game.isComplete());
        swap(2, 6, 2, 7);
        assertTrue(game.isComplete());

        round(0, 1, LINE);
        game.board.moves = 1;
        swap(2, 6, 2, 7);
        assertFalse(game.board.isBonusAvailable());
        assertFalse(game.board.isFull());
        // The tally adds the moves left once.
        game.board.moves = 4;
        final int total = game.board.total;
        game.board.resolveMatches();
        game.board.resolveMatches();
        assertEquals(4 * 15, game.board.opponentScore);
        assertEquals(total + 4 * 15, game.board.total);
    }

    @Test
    public void theDifficultySetsKindsMovesAndMoveTime() {
        final int[][] expected = {{5, 50, 5000}, {6, 70, 10000}, {7, 100, 0}};
        for (int mode = 0; mode < 3; mode++) {
            round(mode, 1, LINE);
            assertEquals(expected[mode][0], game.board.pieceKinds);
            assertEquals(expected[mode][1], game.board.moves);
            assertEquals(expected[mode][2], game.timeLimit);
        }
    }
}
