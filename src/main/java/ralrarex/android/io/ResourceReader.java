/*
 * Loads a whole container into memory as an array of entries and keeps the one opened last in a
 * static slot. open(0) reads the app's local file once it exists; every other container is read
 * from the packaged asset through Storage. A container that fails to parse still opens, but every
 * access to it then throws DataException through verify(). extract() needs an open container and
 * install() needs both; write() and install() rewrite the whole local file. load and store pair
 * one open with a close in a finally block.
 */
package ralrarex.android.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.data.DataException;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIO;

/**
 * The resource containers res<N>.dat: int count, then per entry int length and the bytes.
 * Container 0 (the save records) is writable: extract() takes the packaged copy and install()
 * puts it into the app's files, where open(0) reads and write() writes it from then on. One
 * container is open at a time.
 */
public final class ResourceReader {
    /**
     * Set by open, cleared by close and initialize; extract and install act on it, so they need a
     * container to be open.
     */
    private static ResourceReader current;
    /**
     * Parsed packaged entries held between extract and install; install clears them after saving.
     */
    private static byte[][] extracted;

    private final int file;
    /**
     * Null when the bytes did not parse; install replaces the array and write may grow it.
     */
    private byte[][] entries;

    private ResourceReader(int file, byte[][] entries) {
        this.file = file;
        this.entries = entries;
    }

    private static String name(int file) {
        return "res" + file + ".dat";
    }

    private static File localFile(int file) {
        return new File(IApplication.getInstance().getFilesDir(), name(file));
    }

    /** The entries of container bytes, or null when the bytes are not a container. */
    private static byte[][] parse(byte[] data) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // The count comes first and sizes the array; a negative count throws
            // NegativeArraySizeException, which the RuntimeException catch below turns into null.
            byte[][] e = new byte[DataIO.readInt(in)][];
            for (int i = 0; i < e.length; i++) {
                e[i] = DataIO.readBytes(in);
            }
            // Leftover bytes after the last entry make the whole container invalid.
            return in.available() == 0 ? e : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static byte[] readPackaged(int file) throws IOException {
        return Storage.open(true, name(file));
    }

    public static void initialize() {
        current = null;
        extracted = null;
    }

    public static synchronized ResourceReader open(int file) throws IOException {
        byte[] data;
        // Only container 0 has a local copy; any other container is read from the packaged assets
        // on every open.
        File local = file == 0 ? localFile(file) : null;
        if (local != null && local.exists()) {
            InputStream in = new FileInputStream(local);
            try {
                data = DataIO.read(in);
            } finally {
                in.close();
            }
        } else {
            data = readPackaged(file);
        }
        // A parse failure does not throw here: the reader opens with null entries, and the first
        // access throws through verify.
        current = new ResourceReader(file, parse(data));
        return current;
    }

    public static synchronized void close() {
        current = null;
    }

    /** Takes the packaged copy of the open container for install(). */
    public static synchronized void extract() throws IOException {
        // Parses the packaged asset and ignores any local copy, so install() can put the shipped
        // records back.
        extracted = parse(readPackaged(current.file));
        if (extracted == null) {
            throw new DataException(name(current.file) + " broken");
        }
    }

    /** Writes the extracted copy into the app's files; the open reader then reads it. */
    public static synchronized void install() throws IOException {
        // save() throws for any container but 0, so only an open container 0 can be installed;
        // extracted stays set if the save fails.
        current.entries = extracted;
        current.save();
        extracted = null;
    }

    /** Entry of a container, read and closed again. */
    public static byte[] load(int file, int entry) throws IOException {
        try {
            // Closing in finally clears the shared slot even when the read fails, so a later
            // extract or install cannot act on this reader.
            return open(file).readEntry(entry);
        } finally {
            close();
        }
    }

    /** Stores a save record as entry 1 of container 0. */
    public static void store(byte[] record) throws IOException {
        try {
            open(0).write(1, record);
        } finally {
            close();
        }
    }

    public void verify() throws DataException {
        if (entries == null) {
            throw new DataException(name(file) + " broken");
        }
    }

    public byte[] readEntry(int index) throws IOException {
        verify();
        // A negative or past-the-end index gives a DataException that names the container, not an
        // array index error.
        if (index < 0 || index >= entries.length) {
            throw new DataException(name(file) + " has no entry " + index);
        }
        return entries[index];
    }

    public int sizeOf(int index) throws IOException {
        return readEntry(index).length;
    }

    public int count() throws IOException {
        verify();
        return entries.length;
    }

    public void write(int index, byte[] data) throws IOException {
        verify();
        // Writing past the end grows the array to index + 1 and fills the gap with empty entries;
        // writing index 3 into a one-entry container adds empty entries 1 and 2.
        if (index >= entries.length) {
            byte[][] grown = new byte[index + 1][];
            System.arraycopy(entries, 0, grown, 0, entries.length);
            for (int i = entries.length; i < index; i++) {
                grown[i] = new byte[0];
            }
            entries = grown;
        }
        entries[index] = data;
        // Every write saves the whole container.
        save();
    }

    private void save() throws IOException {
        if (file != 0) {
            throw new IOException(name(file) + " is read-only");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Same layout that parse reads: the count, then each entry through writeBytes.
        DataIO.writeInt(out, entries.length);
        for (int i = 0; i < entries.length; i++) {
            DataIO.writeBytes(out, entries[i], true);
        }
        // under open()'s lock: another thread's open() reads no half-written file
        synchronized (ResourceReader.class) {
            FileOutputStream f = new FileOutputStream(localFile(file));
            try {
                f.write(out.toByteArray());
            } finally {
                f.close();
            }
        }
    }
}
