/*
 * Drives a 10 by 8 board through a numbered mode held in the mode field. Each update() advances
 * the board, then acts on the current mode. Mode 1 runs the move timer and the hint. Modes 3, 4, 7
 * and 10 wait until a board checkStep call returns false. Mode 6 records the cursor pair as the
 * last swap. Mode 5 resolves the board after a drop. Mode 9 removes matches on a 125 ms beat.
 * Cursors move only in modes 0 to 2, and startSwap() enters mode 3 from mode 0 or 2. reset() and
 * setDifficulty() set the stage fields, the saved swap and the timer from variant and difficulty,
 * and soundCue holds the last cue chosen for a caller to read.
 */
import javax.microedition.lcdui.Graphics;

public final class GameController {

    // <editor-fold defaultstate="collapsed" desc="Members">
    public Board board;

    /**
     * Drawn by paint() only in modes 1 and 2, and positioned at cursor 0's cell by moveCursor().
     */
    private ProgressIndicator panel;

    /**
     * Per-cell flags indexed [column][row]. update() uses them to mark column tails for redraw and
     * passes them to board.markCells(). Mode 5 clears them at the end of a resolution, and mode 10
     * fills them from board.savedGrid.
     */
    private boolean[][] selected;

    // Two cursors, each as {column, row}:
    public int[][] cursor;

    /**
     * Selects the branch in update(). Mode 8 has no branch there, so in mode 8 update() only
     * advances the board and moveCursor() does nothing.
     */
    public int mode;

    /**
     * Only 1 and 2 have their own cases in reset() and setDifficulty(); any other value takes the
     * same defaults as 0.
     */
    public int difficulty;

    /**
     * Milliseconds gathered in mode 9 toward the next removal step; set to 0 whenever mode 9 is
     * entered.
     */
    private int waitTicks;

    // -1 when no sound is requested:
    public int soundCue;

    // Time per move in milliseconds; 0 disables the timer:
    public int timeLimit;
    /**
     * Counts down by elapsed in mode 1. It starts at 10000 against a 5000 limit, so the first
     * timed move is longer until setHint(false) sets it from timeLimit.
     */
    public int timeLeft;

    /**
     * Milliseconds the hint keeps blinking after timeLeft runs out; set and counted down only in
     * mode 1.
     */
    public int graceTime;
    // </editor-fold>

    public int variant;

    // <editor-fold defaultstate="collapsed" desc="Construction and update">

    public GameController() {
        this.difficulty = 0;

        this.mode = 8;

        this.soundCue = -1;
        this.timeLimit = 5000;
        this.timeLeft = 10000;
        this.graceTime = 2000;

        // Panel mode 0 is the hidden state in paint(); setMode(1) and setMode(2) make it visible.
        this.panel = new ProgressIndicator();
        this.panel.setMode(0);

        // Ten columns by eight rows, the same bounds every loop in this class uses.
        this.selected = new boolean[10][8];

        this.cursor = new int[2][2];
        this.cursor[0][0] = 0;
        this.cursor[0][1] = 0;
        this.cursor[1][0] = 0;
        this.cursor[1][1] = 0;

        // mode is still 8 here, so both calls return at moveCursor's guard without touching board,
        // which is still null.
        this.moveCursor(0, this.cursor[0][0], this.cursor[0][1]);
        this.moveCursor(1, this.cursor[1][0], this.cursor[1][1]);

        this.mode = 8;
    }

    /**
     * The panel is drawn before the board, so the board's drawing lands over it.
     */
    public final void paint(final Graphics g, final boolean flush) {
        // The panel is only drawn while a cursor is active:
        if ((this.mode == 1 || this.mode == 2) && this.panel != null && this.panel.mode != 0) {
            this.panel.draw(g, flush);
        }

        if (board != null) {
            this.board.paint(g, flush);
        }
    }

    /**
     * Advances the board and the game state by the elapsed time.
     */
    public final void update(final int elapsed, final int total) {
        // Scratch array of three values handed to board.saveResult(); a new one is made on each
        // call.
        final int[] savedValues = {0, 0, 0};

        // Only this call checks board for null; every mode branch below reads board, so a board
        // must be set before any mode other than 8 or 0.
        if (this.board != null) {
            this.board.update(elapsed, total);
        }

        switch (this.mode) {
            case 1:
                if (this.panel != null) {
                    this.panel.advance(elapsed, total);
                    // Cursor 0's cell is marked for redraw on every step while the panel advances.
                    this.board.cells[this.cursor[0][0]][this.cursor[0][1]].dirty = true;
                }

                // A timeLimit of 0, set for difficulty 2, skips the whole timer.
                if (this.timeLimit > 0) {
                    // Time runs out within this step: start the grace period.
                    if (this.timeLeft > 0 && this.timeLeft <= elapsed) {
                        // Adds elapsed because the same elapsed is subtracted further down in this
                        // step. Example: timeLeft 30, elapsed 50 gives graceTime 2050, then
                        // timeLeft -20 and graceTime 2000.
                        this.graceTime = 2000 + elapsed;
                        this.setHint(true);
                    }

                    // After expiry timeLeft stays at or below 0, so the start condition above
                    // cannot fire again until setHint(false) refills it.
                    if ((this.timeLeft -= elapsed) <= 0) {
                        this.graceTime -= elapsed;
                        if (this.graceTime <= 0) {
                            // timeLeft is restored before the call, so setHint(false) sees
                            // timeLeft == timeLimit and removes the highlight.
                            this.timeLeft = this.timeLimit;
                            this.setHint(false);
                            return;
                        }
                    }
                }
                break;

            case 2:
                // In mode 2 the only work is redrawing cursor 0's cell.
                this.board.cells[this.cursor[0][0]][this.cursor[0][1]].dirty = true;
                break;

            case 3:
                // Stays in mode 3 while checkStep(2, false) returns true. Once it is false, mode 6
                // records the cursor pair as the swap.
                if (!this.board.checkStep(2, false)) {
                    this.mode = 6;
                }
                break;

            case 4:
                // Waits while checkStep(1, false) is true, then marks cells for redraw, drops
                // cells and moves on to mode 5.
                if (!this.board.checkStep(1, false)) {
                    // Redraw every cell from the first selected one down to the bottom of its column.
                    for (int x = 0; x < 10; x++) {
                        for (int y = 0; y < 8; y++) {
                            if (this.selected[x][y]) {
                                // The inner loop reuses y, so it ends at 8 and the outer loop
                                // moves to the next column. Example: a flag at (3, 5) marks (3,
                                // 5), (3, 6) and (3, 7).
                                for (; y < 8; y++) {

                                    this.board.cells[x][y].dirty = true;
                                }
                            }
                        }
                    }

                    this.board.dropCells();

                    this.mode = 5;
                }
                break;

            case 5:
                // The same column-tail redraw as in mode 4 runs on every step while mode 5 waits
                // for the board.
                for (int x = 0; x < 10; x++) {
                    for (int y = 0; y < 8; y++) {
                        if (this.selected[x][y]) {
                            for (; y < 8; y++) {

                                this.board.cells[x][y].dirty = true;
                            }
                        }
                    }
                }

                if (!this.board.checkStep(2, false)) {
                    // When useMoveControllers is false this is always false, because of the
                    // short-circuit. When it is true, resolution waits while board.hasMatches()
                    // holds.
                    final boolean matchesLeft = this.board.useMoveControllers && this.board.hasMatches();

                    if (!matchesLeft) {
                        // Set so that the first removal step in mode 9 flips it back and plays cue
                        // 38.
                        this.turnFlag = true;
                        int j, k;

                        // Clears every flag, counting both indices down to 0.
                        j = this.selected.length;
                        while (--j >= 0) {
                            k = this.selected[j].length;
                            while (--k >= 0) {
                                this.selected[j][k] = false;
                            }
                        }

                        // Shuffles when any of the three stages is 0. reset() sets them all to 0
                        // when variant is 0, and to 2 otherwise.
                        if (this.board.stageA == 0 || this.board.stageB == 0 || this.board.stageC == 0) {

                            this.board.shuffle();
                        }

                        // If any of the three stages is 1, nothing below runs. The saved swap is
                        // kept and mode stays 5, so the next update() repeats this check.
                        if (this.board.stageA != 1 && this.board.stageB != 1 && this.board.stageC != 1) {

                            // A finished board sets cue 45, enters mode 10 and marks the board as
                            // resolving.
                            if (this.board.isOver()) {
                                this.soundCue = 45;
                                this.mode = 10;

                                this.board.resolving = true;
                            } else {
                                // savedX1 >= 0 means this resolution follows a swap recorded in
                                // mode 6.
                                if (this.savedX1 >= 0) {
                                    // After a swap the board's stamp restarts and elapsedTicks is
                                    // cleared; without one, elapsedTicks is measured from the
                                    // earlier startStamp.
                                    this.board.startStamp = this.board.currentStamp;
                                    this.board.elapsedTicks = 0;
                                    this.board.resolving = true;
                                } else {
                                    this.board.elapsedTicks = this.board.currentStamp - this.board.startStamp;

                                    this.board.resolving = false;
                                }

                                this.board.advanceTimers();
                                // Pending items go to timed removal in mode 9 with cue 46. If
                                // pendingFlag is also set, it is cleared first so mode 11 is not
                                // entered later.
                                if (this.board.pendingCount > 0) {
                                    if (this.board.pendingFlag) {
                                        this.board.clearPending();
                                        this.board.pendingFlag = false;
                                    }

                                    this.board.setSwapMode(false);
                                    this.board.markCells(this.selected);

                                    this.board.notifyChanged();
                                    this.mode = 9;

                                    this.waitTicks = 0;

                                    this.soundCue = 46;
                                } else if (this.board.pendingFlag) {
                                    this.mode = 11;
                                } else {
                                    // With nothing pending, the checks below are tried in order:
                                    // scanLines() returning 3, then scanCascades() returning 2,
                                    // then tryMove().
                                    this.board.commitPending();
                                    this.board.pendingCount = -1;

                                    // Result 3 starts timed removal in mode 9 with cue 46,
                                    // recording the swap result when there was a swap.
                                    if (this.board.scanLines() == 3) {
                                        this.board.markCells(selected);

                                        if (this.savedX1 >= 0) {
                                            this.board.saveResult(this.savedX1, this.savedY1,
                                                    this.savedX2, this.savedY2, savedValues);
                                        }

                                        this.board.notifyChanged();
                                        this.mode = 9;

                                        this.waitTicks = 0;

                                        this.soundCue = 46;
                                    } else if (this.board.scanCascades() == 2) {
                                        this.soundCue = 44;

                                        this.board.setSwapMode(false);
                                        this.board.markCells(selected);
                                        if (this.savedX1 >= 0) {
                                            this.board.saveResult(this.savedX1, this.savedY1,
                                                    this.savedX2, this.savedY2, savedValues);
                                        }

                                        this.board.notifyChanged();
                                        this.mode = 4;
                                    } else {
                                        // Called with -1 coordinates when there was no swap.
                                        // Result 1 means a match was made.
                                        if (this.board.tryMove(
                                                this.savedX1, this.savedY1, this.savedX2, this.savedY2) == 1) {
                                            if (this.savedX1 >= 0) {
                                                // Swap mode is switched on only when the match came
                                                // from a player swap.
                                                this.board.setSwapMode(true);
                                            } else {
                                                this.board.setSwapMode(false);
                                            }

                                            this.board.markCells(selected);

                                            if (this.savedX1 >= 0) {
                                                this.board.saveResult(this.savedX1, this.savedY1,
                                                        this.savedX2, this.savedY2, savedValues);
                                            }

                                            // Maps matchType to a cue. Example: matchType 3 gives
                                            // cue 41; any value outside 1 to 4 gives cue 43.
                                            switch (this.board.matchType) {
                                                case 1:
                                                    this.soundCue = 39;
                                                    break;
                                                case 2:
                                                    this.soundCue = 40;
                                                    break;
                                                case 3:
                                                    this.soundCue = 41;
                                                    break;
                                                case 4:
                                                    this.soundCue = 42;
                                                    break;
                                                default:
                                                    this.soundCue = 43;
                                                    break;
                                            }

                                            this.board.notifyChanged();
                                            this.mode = 4;
                                        } else if (this.savedX1 < 0) {
                                            this.board.clearSelection();
                                            this.mode = 0;
                                        } else {
                                            // The swap produced no match: swap the pieces back.
                                            this.board.beginSwap(this.savedX1, this.savedY1,
                                                    this.savedX2, this.savedY2);
                                            // Mode 7 waits for the swap back, then clears the
                                            // selection and returns to mode 0.
                                            this.mode = 7;

                                            // A swap with no match costs one from board.moves.
                                            this.board.moves--;

                                            // The first swap with no match moves stageD from 0 to
                                            // 1; other values are left alone.
                                            if (this.board.stageD == 0) {
                                                this.board.stageD = 1;
                                            }
                                        }
                                    }
                                }
                            }

                            // Every path that gets this far clears the saved swap, so the next
                            // resolution counts as one without a swap unless mode 6 records a new
                            // pair.
                            this.savedX1 = -1;
                            this.savedY1 = -1;
                            this.savedX2 = -1;
                            this.savedY2 = -1;

                            // This break only leaves the switch, just as the later break does.
                            break;
                        }
                    }
                }
                break;

            case 6:
                // The cursor pair is also saved as the last swap. savedX1 >= 0 then tells mode 5
                // that this resolution follows a swap.
                this.board.selectPair(
                        this.cursor[0][0], this.cursor[0][1],
                        this.cursor[1][0], this.cursor[1][1]);
                this.savedX1 = this.cursor[0][0];
                this.savedY1 = this.cursor[0][1];
                this.savedX2 = this.cursor[1][0];
                this.savedY2 = this.cursor[1][1];

                this.mode = 5;
                break;

            case 7:
                // Both swapped cells are redrawn while the swap back runs.
                this.board.cells[this.cursor[0][0]][this.cursor[0][1]].dirty = true;
                this.board.cells[this.cursor[1][0]][this.cursor[1][1]].dirty = true;

                if (!this.board.checkStep(2, false)) {
                    this.board.clearSelection();

                    this.mode = 0;
                }
                break;

            case 9:
                // Remove matches step by step, one step every 125 ms.
                this.waitTicks += elapsed;
                // Example: steps of 40 ms give 40, 80, 120, 160. The fourth step fires and
                // waitTicks goes back to 0, so the extra 35 ms are dropped.
                if (waitTicks >= 125) {

                    this.waitTicks = 0;
                    // Every removal step starts from clear marks before removeMatches(1) runs.
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 10; x++) {

                            this.board.clearMarks[x][y] = 0;
                        }
                    }

                    // A result of 0 ends removal. pendingCount goes to -1, and the next mode is 11
                    // if pendingFlag is set, or 4 otherwise.
                    if (this.board.removeMatches(1) == 0) {
                        this.board.pendingCount = -1;

                        if (this.board.pendingFlag) {
                            this.mode = 11;
                        } else {
                            this.mode = 4;
                        }
                    } else {
                        // Cue 38 plays on every second removal step, starting with the first step
                        // after turnFlag was set.
                        if (this.turnFlag) {
                            this.turnFlag = false;
                            this.soundCue = 38;
                        } else {
                            this.turnFlag = true;
                        }

                        this.board.markCells(selected);
                        this.board.notifyChanged();
                    }
                }
                break;

            case 10:
                // Once checkStep(1, false) is false, the board settles and drops. board.savedGrid
                // is then copied into selected, so mode 5 redraws those columns.
                if (!this.board.checkStep(1, false)) {
                    this.board.settle();

                    this.board.notifyChanged();

                    this.board.dropCells();

                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 10; x++) {

                            this.selected[x][y] = this.board.savedGrid[x][y];
                        }
                    }

                    this.mode = 5;
                }
                break;

            case 11:
                // Mode 11 lasts one step: it clears pending state, sets cue 44 and hands over to
                // mode 4.
                this.board.clearPending();
                this.board.pendingFlag = false;

                this.board.setSwapMode(false);
                this.board.markCells(selected);

                this.board.notifyChanged();

                this.soundCue = 44;
                this.mode = 4;
                break;
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Rounds, cursors and the hint">

    /**
     * With true, highlights a possible swap on the board; with false, removes
     * the highlight and restarts the move timer.
     */
    public final void setHint(final boolean on) {
        // A negative swapCoords[0][0] means no pair is set. Two board calls are tried in turn, and
        // if neither sets a pair, nothing blinks.
        if (on) {
            if (this.board.swapCoords[0][0] < 0) {
                this.board.revertSwap();
            }

            if (this.board.swapCoords[0][0] < 0) {
                this.board.finishSwap();
            }

            // Both cells of the pair blink. In MoveController, startBlink() alternates frames 1
            // and 2 every 200 ms.
            if (this.board.swapCoords[0][0] >= 0) {
                final int dstX = this.board.swapCoords[0][0], dstY = this.board.swapCoords[0][1];

                this.board.tiles[dstX][dstY].startBlink();
                this.board.refreshCell(dstX, dstY);

                final int incX = this.board.swapCoords[1][0], incY = this.board.swapCoords[1][1];
                this.board.tiles[incX][incY].startBlink();
                this.board.refreshCell(incX, incY);
            }

        } else {
            // Only remove the highlight once the timer has expired or was never started.
            if ((this.timeLeft <= 0 || this.timeLeft == this.timeLimit) && this.board.swapCoords[0][0] >= 0) {
                // MoveController.reset() stops the blink and clears the tile's offsets.
                // refreshCell() follows for each cell.
                int dstX = this.board.swapCoords[0][0], dstY = this.board.swapCoords[0][1];

                this.board.tiles[dstX][dstY].reset();
                this.board.refreshCell(dstX, dstY);

                int incX = this.board.swapCoords[1][0], incY = this.board.swapCoords[1][1];
                this.board.tiles[incX][incY].reset();
                this.board.refreshCell(incX, incY);
            }
            // Runs on every false call, even when the highlight stays. A timeLimit of 0 therefore
            // keeps timeLeft at 0.
            this.timeLeft = this.timeLimit;
        }
    }

    /**
     * Resets the board and the controller; with clearTiles the grid and the
     * timers are cleared as well.
     */
    public final void reset(final boolean clearTiles) {

        // Only in the clearTiles case are the grid and timers also cleared; the rest runs on every
        // reset.
        this.board.pendingCount = 0;

        if (clearTiles) {
            this.board.clearGrid();
            this.board.resetTimers();
        }

        this.board.clearAll();
        this.board.resetSelection();

        if (this.variant == 0) {
            this.board.stageA = 0;
            this.board.stageB = 0;
            this.board.stageC = 0;
            this.board.stageD = 0;
        } else {
            this.board.stageA = 2;
            this.board.stageB = 2;
            this.board.stageC = 2;
            this.board.stageD = 2;

        }

        // Clears the saved swap so the next resolution counts as one without a swap, and passes
        // the same -1 no-pair value to the board.
        this.savedX1 = -1;
        this.savedY1 = -1;
        this.savedX2 = -1;
        this.savedY2 = -1;
        this.board.setSwapCells(-1, -1, -1, -1);

        // timeLeft is not changed here; setHint(false) sets it from timeLimit.
        switch (this.difficulty) {
            case 1:
                this.timeLimit = 10000;
                break;
            case 2:
                // No move timer:
                this.timeLimit = 0;
                break;
            default:
                this.timeLimit = 5000;
                break;
        }
    }

    /**
     * Starts a round in the given mode: the mode is the difficulty.
     */
    public final void reset(final int mode) {
        // The difficulty is set first so the board gets its piece parameters before reset(true)
        // clears it, and reset() then reads it for timeLimit.
        this.setDifficulty(mode);
        this.reset(true);
    }

    /**
     * A tip opens once a session: its trigger stays at 2 (shown) from round to round, and only the
     * first round starts them afresh.
     */
    public final void setFirstRound(final boolean first) {
        // With false, the triggers keep the values set in earlier rounds.
        if (first) {
            this.board.triggerA = 0;
            this.board.triggerB = 0;
            this.board.triggerC = 0;
            this.board.triggerD = 0;
        }
    }

    public final void setMode(final int mode) {
        // Only modes 1, 2 and 3 change the panel. Any other value only sets the field.
        this.mode = mode;

        switch (this.mode) {
            case 1:
                if (this.panel != null) {
                    this.panel.setMode(1);
                }

                // Mode 1 redraws cursor 1's cell.
                this.board.cells[this.cursor[1][0]][this.cursor[1][1]].dirty = true;
                break;
            case 2:
                if (this.panel != null) {
                    this.panel.setMode(2);
                }

                this.board.cells[this.cursor[0][0]][this.cursor[0][1]].dirty = true;

                // The second cursor starts on the first one:
                this.moveCursor(1, this.cursor[0][0], this.cursor[0][1]);
                break;
            case 3:
                if (this.panel != null) {
                    this.panel.setMode(0);
                }
                break;
        }
    }

    public final void startSwap(final int x1, final int y1, final int x2, final int y2) {
        // Ignored in any mode other than 0 and 2. Mode 3 then waits in update() for the swap to
        // finish.
        if (this.mode == 0 || this.mode == 2) {
            this.mode = 3;

            this.board.swapCells(x1, y1, x2, y2);
        }
    }

    // Cells of the last swap; -1 when there is none:
    private int savedX1, savedY1, savedX2, savedY2;

    /**
     * Flipped on each removal step in mode 9 so that cue 38 plays on every second step. Mode 5
     * sets it to true.
     */
    private boolean turnFlag;

    /**
     * Moves a cursor to the given cell, clamped to the grid. Cursor 0 also
     * positions the panel.
     */
    public final void moveCursor(final int which, int x, int y) {
        // Cursors move only in modes 0 to 2.
        if (this.mode != 0 && this.mode != 1 && this.mode != 2) {
            return;
        }

        // Out-of-range values are clamped, not rejected. Example: (12, -3) becomes (9, 7)... more
        // precisely, x 12 becomes 9 and y -3 becomes 0.
        if (x >= 10) {
            x = 9;
        }
        if (x < 0) {
            x = 0;
        }
        if (y >= 8) {
            y = 7;
        }
        if (y < 0) {
            y = 0;
        }

        final int cellX;
        final int cellY;

        // Pixel position of the cell: the Treat.columnX entry for x plus 10, and the entry for y
        // plus 66.
        cellX = Treat.columnX[x] + 10;
        cellY = Treat.columnX[y] + 66;

        switch (which) {
            case 0:
                // Redraw the old and the new cursor cell.
                this.board.cells[this.cursor[0][0]][this.cursor[0][1]].dirty = true;

                this.cursor[0][0] = x;
                this.cursor[0][1] = y;

                // Only cursor 0 carries the panel; cursor 1 just moves and redraws its cells.
                this.panel.setPosition(cellX, cellY);

                this.board.cells[this.cursor[0][0]][this.cursor[0][1]].dirty = true;
                break;
            case 1:
                this.board.cells[this.cursor[1][0]][this.cursor[1][1]].dirty = true;

                this.cursor[1][0] = x;
                this.cursor[1][1] = y;

                this.board.cells[this.cursor[1][0]][this.cursor[1][1]].dirty = true;
                break;
        }
    }

    /**
     * Returns true with no board. Otherwise, without move controllers every cell value must be
     * nonzero; with them, every tile must be in state 12.
     */
    public final boolean isComplete() {
        if (this.board == null) {
            return true;
        }

        if (!this.board.useMoveControllers) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 10; x++) {

                    final Cell cell = this.board.cells[x][y];
                    if (cell.value == 0) {
                        return false;
                    }
                }
            }
        } else {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 10; x++) {

                    final MoveController mc = this.board.tiles[x][y];
                    if (mc.state != 12) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Sets the difficulty and the board parameters that depend on it.
     */
    public final void setDifficulty(final int difficulty) {
        // Example: difficulty 1 gives 6 piece kinds, 15 piece points and 20 square points. Any
        // value other than 1 or 2 gets 5, 10 and 15.
        this.difficulty = difficulty;

        switch (this.difficulty) {
            case 1:
                this.board.pieceKinds = 6;
                this.board.piecePoints = 15;
                this.board.squarePoints = 20;
                break;
            case 2:
                this.board.pieceKinds = 7;
                this.board.piecePoints = 20;
                this.board.squarePoints = 30;
                break;
            default:
                this.board.pieceKinds = 5;
                this.board.piecePoints = 10;
                this.board.squarePoints = 15;
                break;
        }
    }

    // </editor-fold>

}
