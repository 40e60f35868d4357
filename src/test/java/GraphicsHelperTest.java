/*
 * Checks GraphicsHelper's word wrapping and its paged text box on the emulated device, which
 * Emulator.device starts once for the class so fonts and images work. The box tests share
 * GraphicsHelper's static drawing buffer and box fields, and compare rendered pixels to check that
 * a saved box can be restored after other frames have drawn over it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The wrapped, paged text the panels, tables and prompt show.
 */
public class GraphicsHelperTest {
    /**
     * The Java literal holds a backslash followed by n, not a newline, and wrapText breaks there:
     * "eleven" must be the last line.
     */
    private static final String TEXT = "one two three four five six seven eight nine ten\\neleven";

    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    @Test
    public void textBreaksAtItsLineBreaksAndWidthAndFallsIntoPages() {
        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final String[] lines = GraphicsHelper.wrapText(TEXT, 60, font);
        assertTrue(lines.length > 3);
        assertEquals("eleven", lines[lines.length - 1]);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= 60);
        }
        final String[][] pages = GraphicsHelper.wrapText(TEXT, 3, 60, font);
        assertEquals((lines.length + 2) / 3, pages.length);
        assertArrayEquals(new String[] {lines[3], lines[4], lines[5]}, pages[1]);
        assertEquals(0, GraphicsHelper.wrapText(null, 60, font).length);
    }

    @Test
    public void theTextBoxPagesToItsEndAndComesBackAsItWasAfterOtherFrames() {
        // Two lines a page.
        GraphicsHelper.prepareFrame(20, 57, 60, 8 + 2 * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL).getHeight(), 0, 4, new int[3]);
        GraphicsHelper.drawText(TEXT);
        assertFalse(GraphicsHelper.isScrolledToEnd());
        GraphicsHelper.turnPage(1);
        // A turn of 99 still leaves the box at its end, and -1 moves it back off the end.
        GraphicsHelper.turnPage(99);
        assertTrue(GraphicsHelper.isScrolledToEnd());
        GraphicsHelper.turnPage(-1);
        assertFalse(GraphicsHelper.isScrolledToEnd());
        // Pixels of the page shown now, kept to compare against after the restore.
        final int[] shown = render();
        // The menu draws its frame meanwhile; a resumed round restores the box as Treat does.
        GraphicsHelper.drawList(2, null, 21, 0, 40, 80, 160, -1, null);
        GraphicsHelper.drawEntry(0, null, "a", 0);
        GraphicsHelper.restoreBox(GraphicsHelper.boxX, GraphicsHelper.boxY, GraphicsHelper.boxWidth,
                GraphicsHelper.boxHeight, GraphicsHelper.boxA, GraphicsHelper.boxB, GraphicsHelper.boxFlags);
        GraphicsHelper.turnPage(GraphicsHelper.boxPage);
        assertArrayEquals(shown, render());
    }

    /**
     * Draws the shared buffer onto a new 240 by 320 image and reads its pixels row by row, 240 to
     * a row.
     */
    private static int[] render() {
        final Image image = Image.createImage(240, 320);
        GraphicsHelper.drawBuffer(image.getGraphics());
        final int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
