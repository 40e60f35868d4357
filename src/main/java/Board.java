import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board's rules. 10 columns by 8 rows of squares (cells), each under a piece (tiles, indexed
 * [column][row]); a tile's state is its piece: a kind 0 to pieceKinds - 1, 10 or 11 a swept piece
 * drifting out, 12 no piece. Two orthogonal neighbours swap; three or more equal pieces in a row or
 * column make a line, which is removed, scores into total and claims the squares under it. Pieces
 * fall into the gaps and new ones come in while the round has moves; lines that this makes are
 * removed in turn. A swap that makes no line is swapped back. With no swap left the pieces are
 * settled and refilled. The round is complete when every square is claimed, and over once its
 * last move is used. In the bonus round (useMoveControllers, from hasBonus) nothing comes in:
 * lines are taken off as soon as they form, and the round is complete when no piece is left.
 */
public final class Board {
    // Tile states: no piece, and a swept piece drifting out to the left or to the right.
    private static final byte EMPTY = 12;
    private static final byte DRIFT_LEFT = 10;
    private static final byte DRIFT_RIGHT = 11;
    // MoveController modes read here: the slides, the swing and the mode a finished swing stays in.
    private static final int SLIDE_TO = 1;
    private static final int SWING = 4;
    private static final int SLIDE_BACK = 5;
    private static final int SLIDE_TIMED = 6;
    private static final int SWUNG = 7;
    private static final int SIZE = 22;
    // A falling piece takes this many ms a row:
    private static final int FALL_TIME = 90;
    // Pieces are 18 pixel frames in image 14: a row for each kind, and row 7 for a swept piece.
    private static final int PIECE = 18;

    public Cell[][] cells = new Cell[10][8];
    public MoveController[][] tiles = new MoveController[10][8];
    /**
     * The hint pair {{x1, y1}, {x2, y2}}; [0][0] < 0 means none.
     */
    public int[][] swapCoords = new int[2][2];
    // Scratch marks of the pieces in lines:
    public int[][] clearMarks = new int[10][8];
    // The cells dropCells emptied or filled:
    public boolean[][] savedGrid = new boolean[10][8];
    public boolean useMoveControllers;
    /**
     * Tips A to D: a stage is 0 (not due), 1 (due: its trigger goes to 1, Treat shows it and sets
     * the trigger to 2, then the stage goes to 2) or 2 (done).
     */
    public int stageA;
    public int stageB;
    public int stageC;
    public int stageD;
    public int triggerA;
    public int triggerB;
    public int triggerC;
    public int triggerD;
    public boolean resolving;
    public int startStamp;
    public int currentStamp;
    public int elapsedTicks;
    // Pieces queued for the sweep (mode 9 takes them off one a step); -1 or 0 when none.
    public int pendingCount;
    // Set when a column has just had every square claimed: clearPending takes its pieces off.
    public boolean pendingFlag;
    // The line tryMove took off: 1 or 2 a line of three or four the swap made, 3 or 4 one that came by itself.
    public int matchType;
    // Swaps left in the round:
    public int moves;
    public int pieceKinds = 5;
    public int piecePoints = 10;
    public int squarePoints = 15;
    public int total;
    public int playerScore;
    public int opponentScore;
    // Points of the move under way:
    public int lastMove;
    public int bonusCount;
    public boolean hasBonus;
    public String message;
    public boolean needsFullRedraw;
    public Random random = new Random(System.currentTimeMillis());

    private final Image pieces = Resources.getImage(14);
    // Unclaimed squares of rows 0-7 and columns 8-17; -1 marks a column filled since clearPending.
    private final int[] lineTimers = new int[18];
    // The sweep's queue: pendingCount cells, each x * 8 + y.
    private final int[] queue = new int[80];
    // Squares claimed in swap mode (by the line the swap made) get value 2, the others 1.
    private boolean swapMode;
    // The longest line findLines found:
    private int longest;

    public Board() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                cells[x][y] = new Cell();
                tiles[x][y] = new MoveController();
            }
        }
        setSwapCells(-1, -1, -1, -1);
        clearGrid();
        resetTimers();
        clearAll();
    }

    /**
     * Runs every step: the animations, the tips, the bonus round's lines, and the redraw flags.
     */
    public final void update(final int elapsed, final int unused) {
        currentStamp += elapsed;
        useMoveControllers = hasBonus;
        triggerA = dueTrigger(stageA, triggerA);
        stageA = doneStage(stageA, triggerA);
        triggerB = dueTrigger(stageB, triggerB);
        stageB = doneStage(stageB, triggerB);
        triggerC = dueTrigger(stageC, triggerC);
        stageC = doneStage(stageC, triggerC);
        triggerD = dueTrigger(stageD, triggerD);
        stageD = doneStage(stageD, triggerD);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                tiles[x][y].update(elapsed, unused);
            }
        }
        // The bonus round takes lines off here: they swing, then leave their cells empty.
        if (useMoveControllers && !checkStep(2, false)) {
            boolean emptied = false;
            findLines();
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 8; y++) {
                    final MoveController tile = tiles[x][y];
                    if (tile.mode == SWUNG && tile.state < DRIFT_LEFT) {
                        tile.reset();
                        tile.setState(EMPTY);
                        emptied = true;
                    } else if (clearMarks[x][y] != 0 && tile.mode != SWING) {
                        remove(x, y, false);
                    }
                }
            }
            if (emptied) {
                dropCells();
            }
        }
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                final MoveController tile = tiles[x][y];
                if (cells[x][y].dirty) {
                    cells[x][y].dirty = false;
                    cells[x][y].changed = true;
                }
                if (tile.needsRedraw) {
                    markRegion(10 + x * SIZE + tile.currentX, 66 + y * SIZE + tile.currentY,
                            10 + (x + 1) * SIZE + tile.currentX, 66 + (y + 1) * SIZE + tile.currentY);
                }
            }
        }
    }

    /**
     * Draws the pieces: all of them when full, else those whose tile needs a redraw.
     */
    public final void paint(final Graphics g, final boolean full) {
        if (pieces == null) {
            return;
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                final MoveController tile = tiles[x][y];
                if (tile.state != EMPTY && (full || tile.needsRedraw)) {
                    final int row = tile.state < DRIFT_LEFT ? tile.state : 7;
                    final int px = Treat.boardX + 12 + x * SIZE + tile.currentX;
                    final int py = Treat.boardY + 68 + y * SIZE + tile.currentY;
                    // Pieces show from 11 pixels above the grid, the strip Treat repaints when highlight says so.
                    g.setClip(Treat.boardX + 10, Treat.boardY + 55, 10 * SIZE, 8 * SIZE + 11);
                    g.clipRect(px, py, PIECE, PIECE);
                    g.drawImage(pieces, px - tile.frame * PIECE, py - row * PIECE, Graphics.TOP | Graphics.LEFT);
                }
                tile.needsRedraw = false;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * kind 2: true while a slide (swap or fall) runs; kind 1: true while a swing (removal) runs.
     */
    public final boolean checkStep(final int kind, final boolean unused) {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                final int mode = tiles[x][y].mode;
                if (kind == 1 ? mode == SWING : mode == SLIDE_TO || mode == SLIDE_BACK || mode == SLIDE_TIMED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Slides the two pieces towards each other's cell; selectPair exchanges them once there.
     */
    public final void swapCells(final int x1, final int y1, final int x2, final int y2) {
        tiles[x1][y1].startMoveTo((x2 - x1) * SIZE, (y2 - y1) * SIZE);
        tiles[x2][y2].startMoveTo((x1 - x2) * SIZE, (y1 - y2) * SIZE);
    }

    /**
     * Records the swap: the two pieces change cells and a move starts (no points yet, no hint).
     */
    public final void selectPair(final int x1, final int y1, final int x2, final int y2) {
        exchange(x1, y1, x2, y2);
        tiles[x1][y1].reset();
        tiles[x2][y2].reset();
        clearSelection();
        lastMove = 0;
        swapMode = false;
    }

    /**
     * Swaps the pieces back: each slides back from the other's cell.
     */
    public final void beginSwap(final int x1, final int y1, final int x2, final int y2) {
        exchange(x1, y1, x2, y2);
        tiles[x1][y1].startReturnTo((x2 - x1) * SIZE, (y2 - y1) * SIZE);
        tiles[x2][y2].startReturnTo((x1 - x2) * SIZE, (y1 - y2) * SIZE);
    }

    /**
     * In the bonus round: true while a line is on the board (update is taking it off).
     */
    public final boolean hasMatches() {
        return findLines() > 0;
    }

    /**
     * Tips come one at a time: A at the first settled board, B once a line has claimed a square, C
     * once half the round's moves are used.
     */
    public final void shuffle() {
        if (stageA == 1 || stageB == 1 || stageC == 1) {
            return;
        }
        if (stageA == 0) {
            stageA = 1;
        } else if (stageB == 0 && claimedByLine()) {
            stageB = 1;
        } else if (stageC == 0 && moves <= piecePoints + squarePoints) {
            stageC = 1;
        }
    }

    /**
     * true when pieces are on the board but no line and no swap that would make one: every piece
     * then swings out.
     */
    public final boolean isOver() {
        if (isEmpty() || findLines() > 0 || hasSwap()) {
            return false;
        }
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                tiles[x][y].startSwing();
            }
        }
        return true;
    }

    /**
     * Every row and column counts down its unclaimed squares. A row that reaches 0 has its pieces
     * queued for the sweep (pendingCount); a column that reaches 0 sets pendingFlag.
     */
    public final void advanceTimers() {
        for (int i = 0; i < 18; i++) {
            int left = unclaimed(i);
            if (left == 0 && lineTimers[i] > 0) {
                if (i < 8) {
                    for (int x = 0; x < 10; x++) {
                        queue(x, i);
                    }
                } else {
                    pendingFlag = true;
                    left = -1;
                }
            }
            if (lineTimers[i] >= 0) {
                lineTimers[i] = left;
            }
        }
    }

    /**
     * Takes off at once the pieces of the columns filled since the last call; they swing out.
     */
    public final void clearPending() {
        for (int x = 0; x < 10; x++) {
            if (lineTimers[8 + x] < 0) {
                lineTimers[8 + x] = 0;
                for (int y = 0; y < 8; y++) {
                    if (holdsPiece(x, y)) {
                        remove(x, y, false);
                    }
                }
            }
        }
    }

    /**
     * The board has settled: the score shown under it catches up.
     */
    public final void commitPending() {
        final String score = String.valueOf(total);
        if (!score.equals(message)) {
            message = score;
            needsFullRedraw = true;
        }
    }

    /**
     * 3 when a line of five or more is on the board: every line is then queued for the sweep.
     */
    public final int scanLines() {
        if (findLines() > 0 && longest >= 5) {
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 8; y++) {
                    if (clearMarks[x][y] != 0) {
                        queue(x, y);
                    }
                }
            }
            return 3;
        }
        return 0;
    }

    /**
     * 2 when two or more lines are on the board at once, as falling pieces often make them: they
     * are taken off together.
     */
    public final int scanCascades() {
        if (findLines() >= 2) {
            removeMarked();
            return 2;
        }
        return 0;
    }

    /**
     * 1 when one line is on the board: it is taken off, and matchType tells its length and whether
     * the swap (x1, y1)-(x2, y2) made it (all -1: no swap). In the bonus round the lines are off
     * already, so a swap that scored is enough.
     */
    public final int tryMove(final int x1, final int y1, final int x2, final int y2) {
        if (findLines() == 1) {
            removeMarked();
            matchType = (x1 < 0 ? 2 : 0) + (longest == 3 ? 1 : 2);
            return 1;
        }
        matchType = 0;
        return useMoveControllers && x1 >= 0 && lastMove > 0 ? 1 : 0;
    }

    /**
     * Takes off up to n pieces of the sweep's queue; each drifts out sideways. Squares claimed by
     * the step before are counted first, so filled rows and columns join in. Returns how many
     * pieces went (0: the queue is empty).
     */
    public final int removeMatches(final int n) {
        advanceTimers();
        int removed = 0;
        while (removed < n && pendingCount > 0) {
            final int cell = queue[--pendingCount];
            if (holdsPiece(cell / 8, cell % 8)) {
                remove(cell / 8, cell % 8, true);
                clearMarks[cell / 8][cell % 8] = 1;
                removed++;
            }
        }
        return removed;
    }

    public final void setSwapMode(final boolean on) {
        swapMode = on;
    }

    /**
     * Marks the cells whose pieces are being taken off.
     */
    public final void markCells(final boolean[][] selected) {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                if (leaving(x, y)) {
                    selected[x][y] = true;
                }
            }
        }
    }

    /**
     * The swap made a line: it uses up one of the round's moves. values gets the move's points and
     * the moves left.
     */
    public final void saveResult(final int x1, final int y1, final int x2, final int y2, final int[] values) {
        moves--;
        values[0] = lastMove;
        values[1] = moves;
    }

    /**
     * The squares under the pieces being taken off are claimed (and score) and redrawn.
     */
    public final void notifyChanged() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                if (leaving(x, y)) {
                    final Cell cell = cells[x][y];
                    if (cell.value == 0) {
                        cell.kind = 1;
                        cell.value = swapMode ? 2 : 1;
                        score(squarePoints);
                    }
                    cell.changed = true;
                }
            }
        }
    }

    /**
     * Pieces fall into the cells that lost theirs; while the round has moves (never in the bonus
     * round) new pieces come in from above.
     */
    public final void dropCells() {
        final boolean refill = !useMoveControllers && moves > 0;
        for (int x = 0; x < 10; x++) {
            int bottom = 7;
            for (int y = 7; y >= 0; y--) {
                savedGrid[x][y] = false;
                if (holdsPiece(x, y)) {
                    if (bottom != y) {
                        fall(x, bottom, tiles[x][y].state, bottom - y);
                    }
                    bottom--;
                }
            }
            for (int y = bottom; y >= 0; y--) {
                if (refill) {
                    fall(x, y, (byte) random.nextInt(pieceKinds), bottom + 1);
                } else {
                    tiles[x][y].reset();
                    tiles[x][y].setState(EMPTY);
                    savedGrid[x][y] = true;
                }
            }
        }
    }

    /**
     * With no swap left: the swung-out pieces leave and a fresh chain starts.
     */
    public final void settle() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                tiles[x][y].reset();
                tiles[x][y].setState(EMPTY);
            }
        }
        lastMove = 0;
    }

    /**
     * The move is over: the hint pair stops and is dropped.
     */
    public final void clearSelection() {
        if (swapCoords[0][0] >= 0) {
            tiles[swapCoords[0][0]][swapCoords[0][1]].reset();
            tiles[swapCoords[1][0]][swapCoords[1][1]].reset();
            refreshCell(swapCoords[0][0], swapCoords[0][1]);
            refreshCell(swapCoords[1][0], swapCoords[1][1]);
            setSwapCells(-1, -1, -1, -1);
        }
    }

    /**
     * A round starts with no hint, no move under way and nothing pending.
     */
    public final void resetSelection() {
        clearSelection();
        lastMove = 0;
        matchType = 0;
        swapMode = false;
        pendingFlag = false;
    }

    /**
     * New pieces for a round, with no line and at least one swap, and the round's moves: twice
     * piecePoints + squarePoints.
     */
    public final void clearAll() {
        do {
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 8; y++) {
                    byte kind;
                    do {
                        kind = (byte) random.nextInt(pieceKinds);
                    } while (x >= 2 && tiles[x - 1][y].state == kind && tiles[x - 2][y].state == kind
                            || y >= 2 && tiles[x][y - 1].state == kind && tiles[x][y - 2].state == kind);
                    tiles[x][y].reset();
                    tiles[x][y].setState(kind);
                }
            }
        } while (!hasSwap());
        moves = 2 * (piecePoints + squarePoints);
        needsFullRedraw = true;
    }

    /**
     * Every square plain and unclaimed, in its own colour.
     */
    public final void clearGrid() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                final Cell cell = cells[x][y];
                cell.kind = 0;
                cell.value = 0;
                cell.color = (x + y) % 3;
                cell.changed = true;
            }
        }
    }

    /**
     * Each row and column starts its countdown from its unclaimed squares.
     */
    public final void resetTimers() {
        for (int i = 0; i < 18; i++) {
            lineTimers[i] = unclaimed(i);
        }
        currentStamp = 0;
        startStamp = 0;
        elapsedTicks = 0;
    }

    public final void setSwapCells(final int x1, final int y1, final int x2, final int y2) {
        swapCoords[0][0] = x1;
        swapCoords[0][1] = y1;
        swapCoords[1][0] = x2;
        swapCoords[1][1] = y2;
    }

    /**
     * The hint: a swap of two side by side pieces that makes a line.
     */
    public final void revertSwap() {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 9; x++) {
                if (makesLine(x, y, x + 1, y)) {
                    setSwapCells(x, y, x + 1, y);
                    return;
                }
            }
        }
    }

    /**
     * The hint: a swap of two pieces one above the other that makes a line.
     */
    public final void finishSwap() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 7; y++) {
                if (makesLine(x, y, x, y + 1)) {
                    setSwapCells(x, y, x, y + 1);
                    return;
                }
            }
        }
    }

    public final void refreshCell(final int x, final int y) {
        cells[x][y].changed = true;
    }

    /**
     * Cells under the rectangle (board pixels, x0, y0 to x1, y1) are redrawn.
     */
    public final void markRegion(final int x0, final int y0, final int x1, final int y1) {
        for (int x = Math.max(0, (x0 - 10) / SIZE); x < 10 && 10 + x * SIZE < x1; x++) {
            for (int y = Math.max(0, (y0 - 66) / SIZE); y < 8 && 66 + y * SIZE < y1; y++) {
                cells[x][y].changed = true;
            }
        }
    }

    /**
     * true (when on) while a piece coming in is still above the grid: Treat then repaints the view
     * over the first rows, whose cells are marked for a redraw.
     */
    public final boolean highlight(final int rows, final boolean on) {
        boolean above = false;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                if (tiles[x][y].state != EMPTY && y * SIZE + tiles[x][y].currentY < 0) {
                    above = true;
                }
            }
        }
        if (on && above) {
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < rows; y++) {
                    cells[x][y].changed = true;
                }
            }
        }
        return on && above;
    }

    /**
     * false when the round has no moves left.
     */
    public final boolean isBonusAvailable() {
        return moves > 0;
    }

    /**
     * true when every cell holds a piece and the round has moves left. Once its last move is used
     * the board is not full, whatever that move did (a swap that was swapped back leaves every
     * piece), so the round ends.
     */
    public final boolean isFull() {
        return moves > 0 && count(EMPTY) == 0;
    }

    /**
     * The end-of-round tally: each move left is worth squarePoints, into opponentScore and total.
     * The moves are used up by it, so a second call adds nothing.
     */
    public final void resolveMatches() {
        if (moves > 0) {
            opponentScore += moves * squarePoints;
            total += moves * squarePoints;
            moves = 0;
        }
        commitPending();
    }

    // A due tip (stage 1) sets its trigger to 1, so Treat shows it:
    private static int dueTrigger(final int stage, final int trigger) {
        return stage == 1 && trigger == 0 ? 1 : trigger;
    }

    // Once shown (trigger 2), or shown in an earlier round, the tip is done:
    private static int doneStage(final int stage, final int trigger) {
        return stage == 1 && trigger == 2 ? 2 : stage;
    }

    private void score(final int points) {
        total += points;
        lastMove += points;
    }

    /**
     * Starts taking off a piece: swept ones drift out sideways, the others swing. It scores
     * piecePoints.
     */
    private void remove(final int x, final int y, final boolean sweep) {
        final MoveController tile = tiles[x][y];
        if (sweep) {
            tile.setState(x < 5 ? DRIFT_LEFT : DRIFT_RIGHT);
            tile.startDrift();
        } else {
            tile.startSwing();
        }
        score(piecePoints);
    }

    private void removeMarked() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                if (clearMarks[x][y] != 0) {
                    remove(x, y, false);
                }
            }
        }
    }

    private void queue(final int x, final int y) {
        if (pendingCount < 0) {
            pendingCount = 0;
        }
        for (int i = 0; i < pendingCount; i++) {
            if (queue[i] == x * 8 + y) {
                return;
            }
        }
        queue[pendingCount++] = x * 8 + y;
    }

    /**
     * Puts the piece of the given state in cell (x, y), sliding down from rows higher.
     */
    private void fall(final int x, final int y, final byte state, final int rows) {
        final MoveController tile = tiles[x][y];
        tile.reset();
        tile.setState(state);
        tile.startMoveWithDuration(0, -rows * SIZE, rows * FALL_TIME);
        savedGrid[x][y] = true;
    }

    private void exchange(final int x1, final int y1, final int x2, final int y2) {
        final byte state = tiles[x1][y1].state;
        tiles[x1][y1].setState(tiles[x2][y2].state);
        tiles[x2][y2].setState(state);
        refreshCell(x1, y1);
        refreshCell(x2, y2);
    }

    /**
     * A piece that stays: not swept, not swinging or swung out, not an empty cell.
     */
    private boolean holdsPiece(final int x, final int y) {
        final MoveController tile = tiles[x][y];
        return tile.state < DRIFT_LEFT && tile.mode != SWING && tile.mode != SWUNG;
    }

    private boolean leaving(final int x, final int y) {
        final MoveController tile = tiles[x][y];
        return tile.state != EMPTY && !holdsPiece(x, y);
    }

    // Unclaimed squares of row i (0-7) or column i - 8 (8-17):
    private int unclaimed(final int i) {
        int left = 0;
        for (int j = 0; j < (i < 8 ? 10 : 8); j++) {
            if ((i < 8 ? cells[j][i] : cells[i - 8][j]).value == 0) {
                left++;
            }
        }
        return left;
    }

    private boolean isEmpty() {
        return count(EMPTY) == 80;
    }

    // Tiles in the given state:
    private int count(final byte state) {
        int n = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                if (tiles[x][y].state == state) {
                    n++;
                }
            }
        }
        return n;
    }

    private boolean claimedByLine() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                if (cells[x][y].kind == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks in clearMarks every piece that lies in a line and returns how many lines there are;
     * longest gets the length of the longest.
     */
    private int findLines() {
        int lines = 0;
        longest = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                clearMarks[x][y] = 0;
            }
        }
        for (int dx = 0; dx < 2; dx++) {
            final int dy = 1 - dx;
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 8; y++) {
                    // Each line is counted from its first piece.
                    if (x - dx >= 0 && y - dy >= 0 && same(x - dx, y - dy, x, y)) {
                        continue;
                    }
                    final int length = 1 + run(x, y, dx, dy);
                    if (matches(x, y) && length >= 3) {
                        lines++;
                        longest = Math.max(longest, length);
                        for (int i = 0; i < length; i++) {
                            clearMarks[x + i * dx][y + i * dy] = 1;
                        }
                    }
                }
            }
        }
        return lines;
    }

    /**
     * A piece that can be part of a line: a kind (a swinging one too), not swung out.
     */
    private boolean matches(final int x, final int y) {
        return tiles[x][y].state < DRIFT_LEFT && tiles[x][y].mode != SWUNG;
    }

    private boolean same(final int x1, final int y1, final int x2, final int y2) {
        return matches(x1, y1) && matches(x2, y2) && tiles[x1][y1].state == tiles[x2][y2].state;
    }

    // Equal pieces after (x, y) going (dx, dy):
    private int run(final int x, final int y, final int dx, final int dy) {
        int n = 0;
        while (x + (n + 1) * dx >= 0 && x + (n + 1) * dx < 10 && y + (n + 1) * dy >= 0 && y + (n + 1) * dy < 8
                && same(x, y, x + (n + 1) * dx, y + (n + 1) * dy)) {
            n++;
        }
        return n;
    }

    private boolean inLine(final int x, final int y) {
        return run(x, y, -1, 0) + run(x, y, 1, 0) >= 2 || run(x, y, 0, -1) + run(x, y, 0, 1) >= 2;
    }

    /**
     * true when swapping the two cells (not both empty) would make a line.
     */
    private boolean makesLine(final int x1, final int y1, final int x2, final int y2) {
        final MoveController a = tiles[x1][y1];
        final MoveController b = tiles[x2][y2];
        if (a.state == EMPTY && b.state == EMPTY) {
            return false;
        }
        final byte state = a.state;
        a.state = b.state;
        b.state = state;
        final boolean line = inLine(x1, y1) || inLine(x2, y2);
        b.state = a.state;
        a.state = state;
        return line;
    }

    private boolean hasSwap() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                if (x < 9 && makesLine(x, y, x + 1, y) || y < 7 && makesLine(x, y, x, y + 1)) {
                    return true;
                }
            }
        }
        return false;
    }
}
