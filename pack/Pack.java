import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs src/main/resources/r0 and l0, in the layout Resources reads:
 * r0 holds images 0-36 (solid-colour placeholder art; 9 and 19 are the tile maps) and MIDI blobs
 * 37-51; l0 holds the 125 texts of pack/strings.txt. Run from the project root:
 * java pack/Pack.java
 */
public class Pack {
    public static void main(final String[] args) throws IOException {
        final byte[][] entries = new byte[52][];
        for (int id = 0; id < 37; id++) {
            entries[id] = image(id);
        }
        entries[9] = map(10, 13, 9);
        entries[19] = map(20, 10, 19);
        for (int id = 37; id < 52; id++) {
            entries[id] = midi(id);
        }
        final ByteArrayOutputStream r0 = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(r0);
        // 53 offsets: entry i starts at offset i, the last one is the pack's end.
        int offset = 53 * 4;
        for (int id = 0; id < 52; id++) {
            out.writeInt(offset);
            offset += entries[id].length;
        }
        out.writeInt(offset);
        for (int id = 0; id < 52; id++) {
            out.write(entries[id]);
        }
        write("r0", r0.toByteArray());
        write("l0", texts());
    }

    private static void write(final String name, final byte[] data) throws IOException {
        try (FileOutputStream file = new FileOutputStream(new File("src/main/resources", name))) {
            file.write(data);
        }
    }

    /**
     * 7 bytes the game skips, the language's name, 125 offsets from the file's start, the texts.
     */
    private static byte[] texts() throws IOException {
        final String[] texts = new String[125];
        java.util.Arrays.fill(texts, "");
        for (final String line : Files.readAllLines(new File("pack/strings.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.indexOf('\t') > 0) {
                texts[Integer.parseInt(line.substring(0, line.indexOf('\t')))] = line.substring(line.indexOf('\t') + 1);
            }
        }
        final ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        final DataOutputStream body = new DataOutputStream(bodies);
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(head);
        out.write(new byte[7]);
        out.writeUTF("English");
        final int start = head.size() + 125 * 4;
        for (final String text : texts) {
            out.writeInt(start + body.size());
            body.writeUTF(text);
        }
        out.write(bodies.toByteArray());
        return head.toByteArray();
    }

    /**
     * Tile map: two bytes, columns, rows, a 0 ending the header, then a tile number per cell.
     * Map 9 (the board view): three header rows of tile 1, eight grid rows of tile 23 (a plain
     * square), two strip rows of tile 2. Map 19 (the text box): tile 1.
     */
    private static byte[] map(final int columns, final int rows, final int id) {
        final byte[] data = new byte[5 + columns * rows];
        data[2] = (byte) columns;
        data[3] = (byte) rows;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                data[5 + row * columns + column] = (byte) (id == 19 || row < 3 ? 1 : row < 11 ? 23 : 2);
            }
        }
        return data;
    }

    /**
     * Format 0, one track: the music loop (37) plays a short phrase, every cue one note.
     */
    private static byte[] midi(final int id) throws IOException {
        final ByteArrayOutputStream track = new ByteArrayOutputStream();
        final int[] notes = id == 37 ? new int[] {60, 64, 67, 72} : new int[] {48 + id - 37};
        for (final int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 0x50, 0x60, (byte) 0x80, (byte) note, 0x40});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return file.toByteArray();
    }

    /**
     * Placeholder art: solid colours at the sizes the game draws. Strips of frames are given one
     * colour a frame, so frames the game tells apart differ in colour.
     */
    private static byte[] image(final int id) throws IOException {
        switch (id) {
            case 1: return png(240, 320, 240, 320, 0xE8F0FF);
            case 5: return png(240, 320, 240, 320, 0x204060);
            case 6: return png(16, 16, 16, 16, 0xFFD040);
            case 7: return png(160, 100, 160, 100, 0xF08030);
            case 8: return png(160, 100, 160, 100, 0x3060C0);
            case 10: case 11: return png(10, 313, 10, 313, 0x806040);
            case 12: return png(228, 45, 38, 45, 0xFF4040, 0xFF8040, 0xFFC040, 0xFFFF40, 0xC0FF40, 0x80FF40);
            case 13: return tiles();
            case 14: return pieces();
            case 21: return png(10, 10, 10, 10, 0xFFF8DC);
            case 24: return png(88, 22, 22, 22, 0xFFFFFF, 0xFFFF80, 0xFFFF00, 0xFF8000);
            case 25: return png(40, 36, 40, 36, 0xFFFFFF);
            case 26: return png(240, 75, 60, 75, 0x405060, 0x506070, 0x607080, 0x708090);
            case 27: return png(119, 100, 119, 100, 0x5070A0);
            case 29: case 30: case 31: case 32: case 33: case 34: case 35: case 36:
                return png(60, 60, 60, 60, 0x40A040 + (id - 29) * 0x101020);
            default: return png(1, 1, 1, 1, 0x808080);
        }
    }

    /**
     * Board tiles, 22 x 22, 16 a row: 1 header, 2 strip under the grid, 23 a plain square,
     * 47 + 3 * colour + value a square claimed by a line, 56 + value one claimed before play.
     */
    private static byte[] tiles() throws IOException {
        final int[] colours = new int[64];
        java.util.Arrays.fill(colours, 0x909090);
        colours[0] = 0x304070;
        colours[1] = 0xD0D0D0;
        colours[22] = 0xB0B0B0;
        final int[] claimed = {0x60C060, 0x6090E0, 0xE0A060};
        for (int tile = 47; tile < 56; tile++) {
            colours[tile - 1] = shade(claimed[(tile - 47) / 3], (tile - 47) % 3 == 2 ? 40 : 0);
        }
        colours[56] = 0xE0C040;
        colours[57] = 0xC0A030;
        return png(352, 88, 22, 22, colours);
    }

    /**
     * Pieces, 18 x 18: a row for each kind (row 7 a swept piece), six frames: 0 and 5 at rest, 1
     * and 2 lighter (picked), 3 and 4 darker (taken off).
     */
    private static byte[] pieces() throws IOException {
        final int[] kinds = {0xE03030, 0x30B030, 0x3050E0, 0xE0E030, 0xA040C0, 0x30C0C0, 0xF08020, 0xF0F0F0};
        final int[] shades = {0, 50, 90, -60, -110, 0};
        final int[] colours = new int[48];
        for (int i = 0; i < 48; i++) {
            colours[i] = shade(kinds[i / 6], shades[i % 6]);
        }
        return png(108, 144, 18, 18, colours);
    }

    private static int shade(final int rgb, final int amount) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            result |= Math.max(0, Math.min(255, (rgb >> shift & 0xFF) + amount)) << shift;
        }
        return result;
    }

    /**
     * A width x height PNG of frameWidth x frameHeight frames, row by row, in the given colours
     * (the last colour fills the frames beyond them).
     */
    private static byte[] png(final int width, final int height, final int frameWidth, final int frameHeight,
            final int... colours) throws IOException {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final int perRow = width / frameWidth;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int frame = y / frameHeight * perRow + x / frameWidth;
                image.setRGB(x, y, colours[Math.min(frame, colours.length - 1)]);
            }
        }
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        ImageIO.write(image, "png", data);
        return data.toByteArray();
    }
}
