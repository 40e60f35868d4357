import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing of the game's frames: a box or a background image with a title, wrapped body text
 * and list rows, and the borderless text box of the info panel. The draw calls describe the
 * current frame; drawBuffer paints it. Line breaks in texts are the two characters
 * backslash and n.
 */
public final class GraphicsHelper {
    /**
     * Set while a text box from prepareFrame is kept, so restoreBox can bring it back.
     */
    public static boolean active;
    // The text box's arguments, as prepareFrame got them: x, y, width, height, two ints and flags.
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxA;
    public static int boxB;
    public static int[] boxFlags;
    /**
     * The text box's page, kept so a resumed box shows the page it showed.
     */
    public static int boxPage;

    // The renderer's input line; drawn under the body text while it holds anything.
    private static StringBuffer buffer;
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // The current frame. width 0 means no frame; height -1 fits the content.
    private static boolean boxed;
    private static Image image;
    private static int title = -1;
    private static int frameX;
    private static int frameY;
    private static int width;
    private static int height;
    private static String[] lines = new String[0];
    private static String[] rows;
    private static int page;
    // The text box's own text, which frames drawn meanwhile leave alone.
    private static String boxText;

    private GraphicsHelper() {
    }

    public static final void setBuffer(final StringBuffer rendererBuffer) {
        buffer = rendererBuffer;
    }

    public static final void setStyle(final int style) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
    }

    /**
     * A frame at x, y, w wide and h high (-1 fits the content): the image, or a white box when it
     * is null, titled by text titleId (-1 none), with text as its body.
     */
    public static final void drawFrame(final Image background, final int titleId, final int style,
            final int x, final int y, final int w, final int h, final String text) {
        boxed = true;
        image = background;
        title = titleId;
        frameX = x;
        frameY = y;
        width = w;
        height = h;
        rows = null;
        drawText(text);
    }

    /**
     * A frame holding count rows, filled by drawEntry; the selected row is RecordStorage.selection.
     */
    public static final void drawList(final int count, final Image background, final int titleId,
            final int style, final int x, final int y, final int w, final int h, final String text) {
        drawFrame(background, titleId, style, x, y, w, h, text);
        rows = new String[count];
    }

    public static final void drawEntry(final int row, final Image icon, final String label, final int style) {
        rows[row] = label;
    }

    /**
     * Sets the body text of the current frame, wrapped to its width, from its first page.
     */
    public static final void drawText(final String text) {
        if (!boxed) {
            boxText = text;
        }
        lines = wrapText(text, width - 8, font);
        page = 0;
    }

    public static final void reset() {
        width = 0;
        active = false;
    }

    public static final void drawBuffer(final Graphics g) {
        if (width == 0) {
            return;
        }
        final int lineHeight = font.getHeight();
        final int h = frameHeight();
        if (boxed) {
            g.setClip(frameX, frameY, width, h);
            if (image != null) {
                g.drawImage(image, frameX, frameY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(frameX, frameY, width, h);
                g.setColor(0);
                g.drawRect(frameX, frameY, width - 1, h - 1);
            }
        }
        g.setFont(font);
        g.setColor(0);
        final int centerX = frameX + width / 2;
        int y = frameY + 4;
        if (title >= 0) {
            g.drawString(Resources.getText(title), centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight + 2;
        }
        final int perPage = linesPerPage();
        for (int i = page * perPage; i < lines.length && i < (page + 1) * perPage; i++) {
            g.drawString(lines[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                if (i == RecordStorage.selection) {
                    g.fillRect(frameX + 2, y, width - 4, lineHeight);
                    g.setColor(0xFFFFFF);
                }
                if (rows[i] != null) {
                    g.drawString(rows[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
                }
                g.setColor(0);
                y += lineHeight;
            }
        }
        if (buffer != null && buffer.length() > 0) {
            g.drawString(buffer.toString(), centerX, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Splits text at its line breaks and between words, so that no line is wider than width
     * (a single word wider than that keeps a line of its own). No text gives no line.
     */
    public static final String[] wrapText(final String text, final int width, final Font textFont) {
        final Vector wrapped = new Vector();
        String rest = text == null || text.length() == 0 ? null : text;
        while (rest != null) {
            final int lineBreak = rest.indexOf("\\n");
            String paragraph = lineBreak < 0 ? rest : rest.substring(0, lineBreak);
            rest = lineBreak < 0 ? null : rest.substring(lineBreak + 2);
            String line = "";
            while (paragraph.length() > 0) {
                final int space = paragraph.indexOf(' ');
                final String word = space < 0 ? paragraph : paragraph.substring(0, space);
                paragraph = space < 0 ? "" : paragraph.substring(space + 1);
                final String longer = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && textFont.stringWidth(longer) > width) {
                    wrapped.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            wrapped.addElement(line);
        }
        final String[] result = new String[wrapped.size()];
        wrapped.copyInto(result);
        return result;
    }

    /**
     * The lines of wrapText(text, width, textFont) in pages of linesPerPage.
     */
    public static final String[][] wrapText(final String text, final int linesPerPage, final int width,
            final Font textFont) {
        final String[] all = wrapText(text, width, textFont);
        final String[][] pages = new String[(all.length + linesPerPage - 1) / linesPerPage][];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new String[Math.min(linesPerPage, all.length - i * linesPerPage)];
            System.arraycopy(all, i * linesPerPage, pages[i], 0, pages[i].length);
        }
        return pages;
    }

    /**
     * A borderless text box at x, y, w wide and h high, for the text drawText gives next.
     */
    public static final void prepareFrame(final int x, final int y, final int w, final int h, final int a,
            final int b, final int[] flags) {
        boxText = null;
        boxPage = 0;
        restoreBox(x, y, w, h, a, b, flags);
    }

    /**
     * Makes the text box current again with the arguments prepareFrame got and the text it had,
     * from its first page; turnPage(boxPage) then turns to the page it showed.
     */
    public static final void restoreBox(final int x, final int y, final int w, final int h, final int a,
            final int b, final int[] flags) {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        boxA = a;
        boxB = b;
        boxFlags = flags;
        drawFrame(null, -1, 0, x, y, w, h, boxText);
        boxed = false;
        active = true;
    }

    /**
     * Turns the body text n pages on (back when n is negative), within its pages.
     */
    public static final void turnPage(final int n) {
        final int last = Math.max(0, (lines.length - 1) / linesPerPage());
        page = Math.max(0, Math.min(last, page + n));
        if (!boxed) {
            boxPage = page;
        }
    }

    /**
     * true when the page shown holds the last line of the body text.
     */
    public static final boolean isScrolledToEnd() {
        return (page + 1) * linesPerPage() >= lines.length;
    }

    /**
     * The 18 pixel mark that asks for a key, a triangle pointing down at x, y, when shown.
     */
    public static final void drawKeyMark(final Graphics g, final int x, final int y, final boolean shown) {
        if (shown) {
            g.setColor(0);
            g.fillTriangle(x, y + 4, x + 18, y + 4, x + 9, y + 14);
        }
    }

    private static int frameHeight() {
        if (height >= 0) {
            return height;
        }
        int content = lines.length + (title >= 0 ? 1 : 0) + (rows != null ? rows.length : 0) + 1;
        return Math.min(content * font.getHeight() + 10, GameMIDlet.screenHeight - frameY);
    }

    private static int linesPerPage() {
        final int titleHeight = title >= 0 ? font.getHeight() + 2 : 0;
        final int rowsHeight = rows != null ? rows.length * font.getHeight() : 0;
        return Math.max(1, (frameHeight() - 8 - titleHeight - rowsHeight) / font.getHeight());
    }
}
