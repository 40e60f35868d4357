/*
 * Pairs a tile image with a grid of tile numbers read from a resource, and draws the grid by
 * cutting each cell out of that image. Cells are stored row by row with columns entries per row
 * and hold 1-based tile numbers. After subtracting one, tile t comes from image column t %
 * tilesPerRow and image row t / tilesPerRow. drawTiles draws from the grid's origin into a given
 * area, drawTilesClipped draws a board-relative window starting from a pixel offset, and setCell
 * and getCell read or change single cells.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public int cellWidth;
    public int cellHeight;
    private int columns;
    private int rows;
    public Image image;
    private byte[] cellData;
    private int tilesPerRow;
    private int resourceId;
    public int pixelWidth;
    private int imageWidth;
    private int imageHeight;

    public SpriteSheet(int resourceId, Image image, int cellW, int cellH) {
        this.resourceId = resourceId;
        this.image      = image;
        imageWidth  = this.image.getWidth();
        imageHeight = this.image.getHeight();
        cellWidth   = cellW;
        cellHeight  = cellH;
        load();
    }

    /**
     * Skips two bytes, reads the column and row counts, skips bytes up to and including a zero,
     * then fills cellData. The array is allocated only on the first load, so later loads reuse it.
     * Any exception ends the load, leaving the fields that were not yet set as they were.
     */
    public final void load() {
        try {
            DataInputStream stream = new DataInputStream(
                new ByteArrayInputStream(Resources.getBytes(resourceId)));
            stream.readByte();
            stream.readByte();
            columns = stream.readByte();
            rows    = stream.readByte();
            while (stream.readByte() != 0) {}
            if (cellData == null)
                cellData = new byte[rows * columns];
            stream.read(cellData);
            stream.close();
            System.gc();
            // tilesPerRow and pixelWidth are set only after the grid has been read successfully.
            tilesPerRow = imageWidth / cellWidth;
            pixelWidth  = columns * cellWidth;
        } catch (Exception ignored) {}
    }

    /**
     * Returns true only when the cell actually changed. Missing data, a column or row past the
     * grid, or an equal value all return false.
     */
    public final boolean setCell(int col, int row, byte value) {
        if (cellData == null || col >= columns || row >= rows
                || cellData[row * columns + col] == value)
            return false;
        cellData[row * columns + col] = value;
        return true;
    }

    /**
     * Fills a w by h area from the map's top-left corner, one row of cells per cellHeight. Rows
     * and columns beyond the map are left undrawn.
     */
    public final void drawTiles(Graphics graphics, int destX, int destY, int w, int h) {
        int cellIndex = 0;
        int drawX     = 0;
        int drawY     = 0;
        int saveX = graphics.getClipX();
        int saveY = graphics.getClipY();
        int saveW = graphics.getClipWidth();
        int saveH = graphics.getClipHeight();
        int tile;
        int totalCells = columns * rows;
        while (drawY < h) {
            if (cellIndex < totalCells) {
                int colOffset = 0;
                drawX = 0;
                while (drawX < w && colOffset < columns) {
                    int x = drawX + destX;
                    int y = drawY + destY;
                    // Example: with tilesPerRow 4 and 10x10 cells, value 6 gives tile 5, with
                    // source x (5 % 4) * 10 = 10 and source y (5 / 4) * 10 = 10.
                    tile = cellData[cellIndex + colOffset] - 1;
                    int srcX = (tile % tilesPerRow) * cellWidth;
                    int srcY = (tile / tilesPerRow) * cellHeight;
                    graphics.setClip(x, y, cellWidth, cellHeight);
                    graphics.drawImage(image, x - srcX, y - srcY,
                        Graphics.TOP | Graphics.LEFT);
                    drawX += cellWidth;
                    colOffset++;
                }
            }
            drawY  += cellHeight;
            // Advances by a full grid row on each line, even when w cut the row short.
            cellIndex += columns;
        }
        graphics.setClip(saveX, saveY, saveW, saveH);
    }

    /**
     * Starts at the cell holding (startX, startY). It draws rightward while a cell's grid pixel x
     * is below right - x, which is limited to 0..pixelWidth, and downward while its pixel y is
     * below bottom. Each cell is placed at its grid pixel position plus (x, y) and the board
     * origin. For example, right 100 and x 20 give colEnd 80, which is 8 columns of width 10.
     */
    public final void drawTilesClipped(Graphics graphics, int x, int y, int right, int bottom, int startX, int startY) {
        int col, row;
        int destY;
        int origClipX  = graphics.getClipX();
        int origClipY  = graphics.getClipY();
        int origClipW  = graphics.getClipWidth();
        int origClipH  = graphics.getClipHeight();
        int colEnd;
        int rowBase;
        col     = startX / cellWidth;
        int srcX = col * cellWidth;
        row     = startY / cellHeight;
        destY   = row * cellHeight;
        colEnd  = right - x;
        if (colEnd < 0)
            colEnd = 0;
        if (colEnd > pixelWidth)
            colEnd = pixelWidth;
        rowBase = destY / cellHeight * columns;
        for (; destY < bottom; destY += cellHeight) {
            int colIdx   = srcX / cellWidth;
            int drawX    = srcX;
            while (drawX < colEnd && colIdx < columns) {
                int destX = drawX + x;
                int destY2 = destY + y;
                // Cells whose index lies past the end of cellData are skipped rather than drawn.
                if (rowBase + colIdx < cellData.length) {
                    int tileIdx = cellData[rowBase + colIdx] - 1;
                    int tx = (tileIdx % tilesPerRow) * cellWidth;
                    int ty = (tileIdx / tilesPerRow) * cellHeight;
                    graphics.setClip(Treat.boardX + destX, Treat.boardY + destY2,
                        cellWidth, cellHeight);
                    graphics.drawImage(image,
                        Treat.boardX + (destX - tx),
                        Treat.boardY + destY2 - ty,
                        Graphics.TOP | Graphics.LEFT);
                }
                colIdx++;
                drawX += cellWidth;
            }
            rowBase += columns;
        }
        graphics.setClip(origClipX, origClipY, origClipW, origClipH);
    }

    /**
     * Expects col in 0..columns-1 and row in 0..rows-1; unlike setCell, it does no bounds check
     * here.
     */
    public final byte getCell(int col, int row) {
        return cellData[row * columns + col];
    }
}
