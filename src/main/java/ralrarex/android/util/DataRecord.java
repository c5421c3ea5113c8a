/*
 * A nested record serializes itself through DataIO as five counted sections and reloads from those
 * bytes. The children array is the template for loading: load fills existing children in place,
 * while the other four arrays are rebuilt at whatever size the data gives. toBytes and load walk
 * the sections in the same order, so changing one means changing the other.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A record of child records, ints, longs, strings and byte arrays. Bytes: each array as an int
 * count and its items (children as length-prefixed bytes), in that order.
 */
public final class DataRecord {
    public DataRecord[] children;
    public int[] values;
    public long[] longValues;
    public String[] strings;
    public byte[][] byteValues;

    public DataRecord(DataRecord[] children, int[] values, long[] longValues, String[] strings, byte[][] byteValues) {
        // Array clone is shallow, so the child records and byte arrays are shared with the caller,
        // but replacing entries in the caller's arrays does not affect this record.
        this.children = children.clone();
        this.values = values.clone();
        this.longValues = longValues.clone();
        this.strings = strings.clone();
        this.byteValues = byteValues.clone();
    }

    public void load(byte[] data) {
        // Null or empty data leaves the record as it was.
        if (data == null || data.length == 0) {
            return;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        int n = DataIO.readInt(in);
        for (int i = 0; i < n; i++) {
            // Every child's bytes are read, even past the template, to keep the stream aligned.
            // Extra children are discarded, and children the data lacks keep their state.
            byte[] child = DataIO.readBytes(in);
            if (i < children.length) {
                // A null or empty child blob leaves that child unchanged through its early return.
                children[i].load(child);
            }
        }
        values = new int[DataIO.readInt(in)];
        for (int i = 0; i < values.length; i++) {
            values[i] = DataIO.readInt(in);
        }
        longValues = new long[DataIO.readInt(in)];
        for (int i = 0; i < longValues.length; i++) {
            longValues[i] = DataIO.readLong(in);
        }
        strings = new String[DataIO.readInt(in)];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = DataIO.readString(in);
        }
        byteValues = new byte[DataIO.readInt(in)][];
        for (int i = 0; i < byteValues.length; i++) {
            byteValues[i] = DataIO.readBytes(in);
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataIO.writeInt(out, children.length);
        for (int i = 0; i < children.length; i++) {
            // Children are written as length-prefixed blobs so that load can skip those it has no
            // slot for.
            DataIO.writeBytes(out, children[i].toBytes(), true);
        }
        DataIO.writeInt(out, values.length);
        for (int i = 0; i < values.length; i++) {
            DataIO.writeInt(out, values[i]);
        }
        DataIO.writeInt(out, longValues.length);
        for (int i = 0; i < longValues.length; i++) {
            DataIO.writeLong(out, longValues[i]);
        }
        DataIO.writeInt(out, strings.length);
        for (int i = 0; i < strings.length; i++) {
            DataIO.writeString(out, strings[i]);
        }
        DataIO.writeInt(out, byteValues.length);
        for (int i = 0; i < byteValues.length; i++) {
            DataIO.writeBytes(out, byteValues[i], true);
        }
        return out.toByteArray();
    }
}
