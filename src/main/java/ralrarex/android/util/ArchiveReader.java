/*
 * Indexes an in-memory archive once at construction, recording each entry's byte offset and length
 * by name. It then serves entries as copies or as streams over the same buffer without parsing
 * again. close drops the buffer and the index, so later lookups find nothing.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a packed archive: int count, then per entry its name (writeUTF), int length and the bytes.
 */
public final class ArchiveReader {
    private byte[] data;
    private final Hashtable<String, int[]> entries = new Hashtable<String, int[]>();

    public ArchiveReader(byte[] data) throws IOException {
        this.data = data;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int count = in.readInt();
        // pos mirrors the stream position: 4 for the count, then 2 plus the name's bytes for the
        // writeUTF prefix, then 4 for the length.
        int pos = 4;
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            pos += 2 + name.getBytes("UTF-8").length;
            int length = in.readInt();
            pos += 4;
            // A repeated name replaces the earlier entry.
            entries.put(name, new int[] { pos, length });
            in.skipBytes(length);
            pos += length;
        }
    }

    public void close() {
        data = null;
        entries.clear();
    }

    public long find(String name) {
        int[] e = entries.get(name);
        // The offset is returned as a long, with -1 for an absent name.
        return e == null ? -1L : e[0];
    }

    public byte[] read(String name) {
        int[] e = entries.get(name);
        if (e == null) {
            return null;
        }
        byte[] b = new byte[e[1]];
        System.arraycopy(data, e[0], b, 0, e[1]);
        return b;
    }

    public InputStream open(String name) {
        int[] e = entries.get(name);
        // The stream reads straight from the shared buffer, so the entry's bytes are not copied.
        return e == null ? null : new ByteArrayInputStream(data, e[0], e[1]);
    }
}
