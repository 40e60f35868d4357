/*
 * Keeps static game values in memory: int, counter and string slots, progress and scene. It also
 * reads and writes one record of a named record store through data streams. openForRead() copies
 * record 1 into a stream and closes the store at once. openForWrite() only buffers in memory; the
 * bytes reach the store when closeStreams() runs, which also closes both streams. All state is
 * static, so a second openForWrite() before closeStreams() replaces the pending buffer and store
 * name.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    // <editor-fold defaultstate="collapsed" desc="General game memory cache">
    private static int progress;

    /**
     * The scene starts at 5 until setScene() changes it.
     */
    private static int scene = 5;

    public static int selection;
    public static int[] records;
    public static boolean dirty;

    // Name of the record store written by closeStreams():
    private static String storeName = null;

    private static ByteArrayOutputStream buffer = null;
    private static DataOutputStream writer = null;
    private static DataInputStream reader = null;

    /**
     * Slots 0 to 13, counters 0 to 11 and string slot 0 only; other indexes throw
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] intSlots = new int[14];
    private static int[] counters = new int[12];

    private static String[] stringSlots = new String[1];

    public static final void setIntSlot(final int slot, final int num) {
        intSlots[slot] = num;
    }

    public static final int getIntSlot(final int slot) {
        return intSlots[slot];
    }

    public static final void setCounter(final int slot, final int num) {
        counters[slot] = num;
    }

    public static final int getCounter(final int slot) {
        return counters[slot];
    }

    public static final void setStringSlot(final int slot, final String value) {
        stringSlots[slot] = value;
    }

    public static final String getStringSlot(final int slot) {
        return stringSlots[slot];
    }

    public static final void setProgress(final int level) {
        RecordStorage.progress = level;
    }

    public static final int getProgress() {
        return RecordStorage.progress;
    }

    public static final void setScene(final int scene) {
        RecordStorage.scene = scene;
    }

    public static final int getScene() {
        return RecordStorage.scene;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Input / Output">
    /**
     * Returns a stream over the first record of the store, or null if it cannot be read.
     */
    public static final DataInputStream openForRead(final String recordStoreName) {
        try {
            // Don't create the store if it doesn't exist.
            final RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);
            // The finally block closes the store even when getRecord(1) fails. The stream keeps
            // its own copy of the bytes.
            try {
                RecordStorage.reader = new DataInputStream(
                        new ByteArrayInputStream(recordStore.getRecord(1)));
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (final Exception e) {
            // Any failure, including a missing store or record, returns null; the exception is not
            // passed on.
            RecordStorage.reader = null;
        }
        return RecordStorage.reader;
    }

    /**
     * Returns a stream whose data is saved to the store by closeStreams().
     */
    public static final DataOutputStream openForWrite(final String recordStoreName) {
        try {
            // The name is kept here because flushToRecordStore() reads it later.
            RecordStorage.storeName = recordStoreName;

            RecordStorage.buffer = new ByteArrayOutputStream();
            RecordStorage.writer = new DataOutputStream(RecordStorage.buffer);
        } catch (final Exception e) {
        }

        return RecordStorage.writer;
    }

    public static final void closeStreams() {
        try {
            // The buffer is non-null only between openForWrite() and the flush, which sets it to
            // null. A second closeStreams() therefore writes nothing.
            if (RecordStorage.buffer != null) {
                RecordStorage.flushToRecordStore();
            }

            if (RecordStorage.writer != null) {
                RecordStorage.writer.close();
                RecordStorage.writer = null;
            }

            if (RecordStorage.reader != null) {
                RecordStorage.reader.close();
                RecordStorage.reader = null;
            }

        } catch (final Exception e) {
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Record store">

    private static void flushToRecordStore() {
        try {
            // The bytes are taken before the buffer is closed and cleared. Everything written
            // through writer so far is included.
            final byte[] bytes = RecordStorage.buffer.toByteArray();

            RecordStorage.buffer.close();
            RecordStorage.buffer = null;

            // The store holds a single record. Record 1 is replaced in place, so the old data stays
            // when the write fails.
            final RecordStore recordStore = RecordStore.openRecordStore(RecordStorage.storeName, true);
            try {
                // An empty store gets its first record through addRecord(). Any exception is
                // swallowed, so callers cannot tell whether the write succeeded.
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, bytes, 0, bytes.length);
                } else {
                    recordStore.addRecord(bytes, 0, bytes.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (final Exception e) {
        }
    }
    // </editor-fold>
}
