/*
 * Holds a tree of packets and serializes it with DataIO: toBytes writes each array's length and
 * then its items, and load reads the same sequence back into an existing tree. load creates no
 * child packets; it loads into the children already present, so the receiving tree must first be
 * built with the same shape. The other arrays are replaced wholesale by whatever lengths the bytes
 * carry.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A packet of child packets, int flags, longs, strings and byte arrays. Bytes: each array as an int
 * count and its items (children as length-prefixed bytes), in that order.
 */
public final class Packet {
    public Packet[] children;
    public Flags[] flags;
    public long[] longs;
    public String[] strings;
    public byte[][] blobs;

    public Packet(Packet[] children, int[] ints, long[] longs, String[] strings, byte[][] blobs) {
        // clone copies only the arrays, so the child packets, strings and blob arrays themselves
        // stay shared with the caller.
        this.children = children.clone();
        this.flags = new Flags[ints.length];
        for (int i = 0; i < ints.length; i++) {
            this.flags[i] = new Flags(ints[i]);
        }
        this.longs = longs.clone();
        this.strings = strings.clone();
        this.blobs = blobs.clone();
    }

    public void load(byte[] data) {
        // Null or empty bytes leave every field as it was, so the constructor's values remain.
        if (data == null || data.length == 0) {
            return;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        int n = DataIO.readInt(in);
        for (int i = 0; i < n; i++) {
            byte[] child = DataIO.readBytes(in);
            // Children beyond the existing ones are still read, which moves the stream past their
            // bytes, and are then dropped; existing children that get no bytes keep their values.
            if (i < children.length) {
                children[i].load(child);
            }
        }
        flags = new Flags[DataIO.readInt(in)];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = new Flags(DataIO.readInt(in));
        }
        longs = new long[DataIO.readInt(in)];
        for (int i = 0; i < longs.length; i++) {
            longs[i] = DataIO.readLong(in);
        }
        strings = new String[DataIO.readInt(in)];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = DataIO.readString(in);
        }
        blobs = new byte[DataIO.readInt(in)][];
        for (int i = 0; i < blobs.length; i++) {
            blobs[i] = DataIO.readBytes(in);
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataIO.writeInt(out, children.length);
        for (int i = 0; i < children.length; i++) {
            // Each child is written as one byte block so that load can read it whole and hand it
            // to that child's own load.
            DataIO.writeBytes(out, children[i].toBytes(), true);
        }
        DataIO.writeInt(out, flags.length);
        for (int i = 0; i < flags.length; i++) {
            DataIO.writeInt(out, flags[i].value());
        }
        DataIO.writeInt(out, longs.length);
        for (int i = 0; i < longs.length; i++) {
            DataIO.writeLong(out, longs[i]);
        }
        DataIO.writeInt(out, strings.length);
        for (int i = 0; i < strings.length; i++) {
            DataIO.writeString(out, strings[i]);
        }
        DataIO.writeInt(out, blobs.length);
        for (int i = 0; i < blobs.length; i++) {
            DataIO.writeBytes(out, blobs[i], true);
        }
        return out.toByteArray();
    }
}
