import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The packs r0 and l0, as the game's own loader reads them.
 */
public class ResourcesTest {
    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    @Test
    public void thePacksGiveEveryImageSoundTileMapAndText() throws Exception {
        for (int id = 0; id < 37; id++) {
            assertEquals("image " + id, id != 9 && id != 19, Resources.getImage(id) != null);
        }
        for (int id = 37; id < 52; id++) {
            assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(Resources.getBytes(id))).getTickLength() > 0);
        }
        for (int id = 0; id < 125; id++) {
            assertNotNull(Resources.getText(id));
        }
        final SpriteSheet board = new SpriteSheet(9, Resources.getImage(13), 22, 22);
        assertEquals(10 * 22, board.pixelWidth);
        assertEquals(23, board.getCell(9, 10));
        assertEquals(2, board.getCell(9, 12));
        // Drawn wider than the map (as Treat draws the header rows), it stops at the map's edge.
        board.drawTiles(Image.createImage(240, 320).getGraphics(), 0, 0, 230, 13 * 22);
        assertEquals(20 * 10, new SpriteSheet(19, Resources.getImage(21), 10, 10).pixelWidth);
    }
}
