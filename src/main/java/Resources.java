/*
 * Loads the game's packed resources and language text by reading offset tables and caching the
 * results in static arrays. load reads an offset table from "r0" and fills the image and blob
 * caches. Entries sharing a packed file "r<n>" are read in order by skipping forward on one shared
 * stream. Entries with a negative offset sit in their own file, named by their index. Text comes
 * from a language file "l<n>" whose strings are cached by index, with getFormattedText filling in
 * "%U"-style tokens. streamPos and stringIndex record where the shared streams stand, and -2
 * forces a reopen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Resources
{
    /**
     * Only used to reach getClass().getResourceAsStream.
     */
    private static Resources instance;
    /**
     * Entries 0 to 36 are images and 37 to 51 are blobs, each a byte offset in its packed file.
     * From 52 on, offsets[52 + file] holds that file's end offset. A negative entry is the negated
     * size of a resource kept in its own file.
     */
    private static int[] offsets;
    private static int[] stringOffsets;
    /**
     * Byte position of resourceStream within the file resourceName. -2 means unknown, so the next
     * read reopens.
     */
    private static int streamPos = -2;
    private static DataInputStream resourceStream;
    private static String resourceName;
    /**
     * Index of the string that textStream would read next. -2 means unknown.
     */
    private static int stringIndex = -2;
    private static DataInputStream textStream;
    private static Image[] images;
    private static String[] strings;
    /**
     * Blob cache for ids 37 to 51, stored at id minus 37.
     */
    private static byte[][] blobs;
    /**
     * Language number used when the text file must be reopened.
     */
    private static int textFile = 0;

    private Resources()
    {
    }

    /**
     * Must run before the other methods: it reads the offset table, loads every resource, then
     * loads the language text.
     */
    public static final void load()
    {
        if (instance == null)
        {
            instance = new Resources();
        }

        try
        {
            resourceName = "r0";
            InputStream input = instance.getClass().getResourceAsStream(resourceName);
            resourceStream = new DataInputStream(input);
            offsets = new int[53];

            int index;

            for (index = 0; index < offsets.length; ++index)
            {
                offsets[index] = resourceStream.readInt();
            }

            // 53 ints of 4 bytes each leave "r0" at byte 212.
            streamPos = offsets.length * 4;
            int fileNumber = 0;
            images = new Image[37];

            // An offset of 0 starts the next packed resource file
            for (index = 0; index < 37; ++index)
            {
                // Packed entries are loaded in index order, so reads mostly skip forward. If
                // offsets[0] is 0, the file number becomes 1 and the id is 65536, which opens
                // "r1".
                if (offsets[index] >= 0)
                {
                    if (offsets[index] == 0)
                    {
                        ++fileNumber;
                    }

                    images[index] = getImage(index | fileNumber << 16);
                }
            }

            blobs = new byte[52 - 37][];

            for (index = 37; index < 52; ++index)
            {
                if (offsets[index] >= 0)
                {
                    if (offsets[index] == 0)
                    {
                        ++fileNumber;
                    }

                    blobs[index - 37] = getBytes(index | fileNumber << 16);
                }
            }

            // Negative offsets mark resources stored in their own files
            for (index = 0; index < 37; ++index)
            {
                if (offsets[index] < 0)
                {
                    images[index] = getImage(Integer.MIN_VALUE | index);
                }
            }

            for (index = 37; index < 52; ++index)
            {
                if (offsets[index] < 0)
                {
                    blobs[index - 37] = getBytes(Integer.MIN_VALUE | index);
                }
            }

            stringIndex = -2;
            strings = new String[125];
            stringOffsets = new int[125];
            // The language comes from int slot 2. Int slot 4 is reset to 0, which makes score
            // tables list their values.
            loadText(RecordStorage.getIntSlot(2));
            RecordStorage.setIntSlot(4, 0);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Resource ids hold the index in the low 15 bits, the packed file number from bit 16
     * and set the sign bit for resources stored in a separate file.
     */
    public static final byte[] getBytes(int id)
    {
        // Blob ids are served from the cache when filled. Otherwise the bytes are read and, for
        // packed ids, the stream is kept for the next sequential read. Returns null on -1 or any
        // read error.
        byte[] data = null;

        if (id != -1)
        {
            if ((id & 32767) >= 37)
            {
                data = blobs[(id & 32767) - 37];
            }

            if (data == null)
            {
                try
                {
                    int fileNumber = (id & Integer.MAX_VALUE) >> 16;
                    DataInputStream stream;

                    // Reopen when the position is unknown, the target lies behind it, the file
                    // differs, or the resource is in its own file, since the stream can only skip
                    // forward.
                    if (streamPos == -2 || offsets[id & 32767] < streamPos || !resourceName.equals("r" + fileNumber) || (id & Integer.MIN_VALUE) != 0)
                    {
                        if (resourceStream != null)
                        {
                            resourceStream.close();
                            resourceStream = null;
                        }

                        resourceName = "r" + fileNumber;
                        stream = openStream(id);
                    }
                    else
                    {
                        // Same file and target ahead: skip the gap instead of reopening.
                        resourceStream.skipBytes(offsets[id & 32767] - streamPos);
                        stream = resourceStream;
                    }

                    data = new byte[getSize(id)];
                    stream.readFully(data);

                    if ((id & Integer.MIN_VALUE) == 0)
                    {
                        // The stream now stands just past this resource, so a following entry can
                        // be reached by skipping.
                        streamPos = offsets[id & 32767] + data.length;
                        resourceStream = stream;
                    }
                    else
                    {
                        streamPos = -2;
                        stream.close();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        return data;
    }

    /**
     * A cached blob is returned as an in-memory stream. Otherwise the file is opened and, for
     * packed ids, skipped to the resource's offset.
     */
    public static final DataInputStream openStream(int id)
    {
        DataInputStream stream = null;

        if (id != -1)
        {
            try
            {
                if ((id & 32767) >= 37)
                {
                    int blobIndex = (id & 32767) - 37;

                    if (blobs[blobIndex] != null)
                    {
                        stream = new DataInputStream(new ByteArrayInputStream(blobs[blobIndex]));
                    }
                }

                if (stream == null)
                {
                    String name;

                    if ((id & Integer.MIN_VALUE) != 0)
                    {
                        // A separate file is named by its decimal index, so Integer.MIN_VALUE | 40
                        // opens "40".
                        name = String.valueOf(id & 32767);
                    }
                    else
                    {
                        name = "r" + ((id & Integer.MAX_VALUE) >> 16);
                    }

                    InputStream input = instance.getClass().getResourceAsStream(name);
                    stream = new DataInputStream(input);

                    if ((id & Integer.MIN_VALUE) == 0)
                    {
                        stream.skipBytes(offsets[id & 32767]);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        // Reset even when the shared stream was left alone, so the next getBytes reopens its file
        // rather than trusting the old position.
        streamPos = -2;
        return stream;
    }

    public static final Image getImage(int id)
    {
        Image image = null;

        // The image cache is consulted first; a failed decode leaves null and is not cached here.
        if (id != -1 && (image = images[id & 32767]) == null)
        {
            byte[] data = getBytes(id);

            try
            {
                image = Image.createImage(data, 0, data.length);
            }
            catch (Exception e)
            {
            }
        }

        return image;
    }

    /**
     * With offsets[3] = 100, offsets[4] = -500 and offsets[5] = 350, entry 3 is 250 bytes long.
     * Entry 4, in its own file, is 500 bytes long.
     */
    public static final int getSize(int id)
    {
        int size = 0;

        if (id != -1)
        {
            int index = id & 32767;

            if ((id & Integer.MIN_VALUE) == 0)
            {
                int next;

                // Skips entries stored in their own files to find the next packed neighbour.
                for (next = index + 1; offsets[next] < 0; ++next)
                {
                }

                // A next offset that is not larger means the next entry starts another file, so
                // the end offset is used instead.
                if (next < 52 && offsets[next] > offsets[index])
                {
                    size = offsets[next] - offsets[index];
                }
                else
                {
                    // Last entry of a packed file: size runs to that file's end offset
                    size = offsets[52 + ((id & Integer.MAX_VALUE) >> 16)] - offsets[index];
                }
            }
            else
            {
                size = -offsets[index];
            }
        }

        return size;
    }

    /**
     * Releases both shared streams and marks their positions unknown, so later reads reopen.
     */
    public static final void closeStreams()
    {
        try
        {
            if (resourceStream != null)
            {
                streamPos = -2;
                resourceStream.close();
                resourceStream = null;
            }

            if (textStream != null)
            {
                stringIndex = -2;
                textStream.close();
                textStream = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A missing language file returns at once and keeps the current text. Otherwise the string
     * offsets and all 125 strings are read in one pass.
     */
    public static final void loadText(int language)
    {
        try
        {
            InputStream input;

            if ((input = instance.getClass().getResourceAsStream("l" + language)) == null)
            {
                return;
            }

            if (textStream != null)
            {
                textStream.close();
            }

            textStream = new DataInputStream(input);
            // Skips a 7-byte header and one string before the offset table.
            textStream.skipBytes(7);
            textStream.readUTF();

            int index;

            for (index = 0; index < stringOffsets.length; ++index)
            {
                stringOffsets[index] = textStream.readInt();
            }

            for (index = 0; index < strings.length; ++index)
            {
                strings[index] = textStream.readUTF();
            }

            // The stream ends at the file's end after the full read, so its position is marked
            // unknown.
            stringIndex = -2;
            textFile = language;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Replaces only the first occurrence; text without the token comes back unchanged.
     */
    private static String replace(String text, String token, String value)
    {
        int position;

        if ((position = text.indexOf(token)) >= 0)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, position));
            buffer.append(value);
            buffer.append(text.substring(position + token.length()));
            text = buffer.toString();
        }

        return text;
    }

    public static final synchronized String getText(int index)
    {
        return getFormattedText(index, null);
    }

    /**
     * Synchronized because every call shares textStream and stringIndex. An uncached string is
     * read by skipping forward from stringIndex or by reopening at its absolute offset. Index -1
     * or a read error gives null.
     */
    public static final synchronized String getFormattedText(int index, String[] args)
    {
        String text = null;

        if (index != -1)
        {
            try
            {
                if ((text = strings[index]) == null)
                {
                    // Reuse the open text stream when reading forward, otherwise reopen it
                    if (stringIndex != -2 && index >= stringIndex)
                    {
                        textStream.skipBytes(stringOffsets[index] - stringOffsets[stringIndex]);
                    }
                    else
                    {
                        if (textStream != null)
                        {
                            textStream.close();
                            textStream = null;
                        }

                        InputStream input = instance.getClass().getResourceAsStream("l" + textFile);
                        textStream = new DataInputStream(input);
                        textStream.skipBytes(stringOffsets[index]);
                    }

                    text = textStream.readUTF();

                    // Index 124 is the last string, so after reading it no next string is known.
                    if (index < 124)
                    {
                        stringIndex = index + 1;
                    }
                    else
                    {
                        stringIndex = -2;
                    }

                    strings[index] = text;
                }

                if (args != null)
                {
                    // One argument fills "%U". Several arguments fill "%0U", "%1U" and so on, each
                    // at its first occurrence only.
                    if (args.length == 1)
                    {
                        text = replace(text, "%U", args[0]);
                    }
                    else
                    {
                        for (int i = 0; i < args.length; ++i)
                        {
                            text = replace(text, "%" + i + "U", args[i]);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        return text;
    }
}
