/**
 * One square of the board. kind 0 is a plain square, 1 a square a line has claimed (drawn by its
 * colour and value), 2 a square claimed before play (drawn by its value). A square is claimed when
 * its value is not 0.
 */
public final class Cell {
    public int kind;
    public int value;
    // The square's own colour, 0 to 2:
    public int color;
    /**
     * dirty (set by GameController) and changed both ask for a redraw; Board turns dirty into
     * changed, which Treat reads and clears.
     */
    public boolean dirty;
    public boolean changed;

    public final void setValue(final int value) {
        this.kind = 2;
        this.value = value;
    }
}
