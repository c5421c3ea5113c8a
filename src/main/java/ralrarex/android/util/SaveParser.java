/*
 * Reads a fixed-layout binary record into three typed arrays and writes edits back into the same
 * byte array. The five parallel arrays describe one field per index; parse sizes values, counts
 * and names from the per-type totals and fills them in field order, and build walks the fields in
 * that same order, so the arrays must keep the lengths parse gave them. parse must run before
 * build, because build writes into the record parse kept, which changes the caller's bytes in
 * place.
 */
package ralrarex.android.util;

import java.io.UnsupportedEncodingException;

/**
 * A view of one raw save record through a field table. Field i has counts[i] items of type
 * types[i] (0 int, 4 bytes; 1 long, 8 bytes; 2 string, sizes[i] bytes of zero-padded UTF-8) at
 * offsets[i], big-endian. Ints go to values, longs to counts and strings to names, in field order.
 */
public final class SaveParser {
    private final int[] sizes;
    private final int[] offsets;
    private final int[] types;
    private final int[] fieldCounts;
    private final String[] fieldNames;
    private byte[] record;
    public int[] values = new int[0];
    public long[] counts = new long[0];
    public String[] names = new String[0];

    public SaveParser(int[] sizes, int[] offsets, int[] types, int[] counts, String[] names) {
        this.sizes = sizes;
        this.offsets = offsets;
        this.types = types;
        this.fieldCounts = counts;
        this.fieldNames = names;
    }

    private int total(int type) {
        int n = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                // Sums item counts, not fields: types {0, 2, 0} with counts {2, 1, 3} give
                // total(0) = 5.
                n += fieldCounts[i];
            }
        }
        return n;
    }

    private static long get(byte[] b, int pos, int length) {
        long v = 0;
        for (int i = 0; i < length; i++) {
            // Big-endian: bytes 01 02 read with length 2 give 0x0102 = 258; with length 8 the
            // first byte lands in the sign bit.
            v = (v << 8) | (b[pos + i] & 0xFF);
        }
        return v;
    }

    private static void set(byte[] b, int pos, int length, long v) {
        for (int i = length - 1; i >= 0; i--) {
            // Writes from the last byte backwards, keeping only the low length bytes of v.
            b[pos + i] = (byte) v;
            v >>= 8;
        }
    }

    /** Reads every field of the record; a record too short for the table throws. */
    public void parse(byte[] data) throws UnsupportedEncodingException {
        record = data;
        values = new int[total(0)];
        counts = new long[total(1)];
        names = new String[total(2)];
        int iv = 0, il = 0, is = 0;
        for (int f = 0; f < types.length; f++) {
            int pos = offsets[f];
            // Items of one field sit back to back from offsets[f], and sizes[f] is stepped over
            // only for strings, so fields may be placed in any order or with gaps between them.
            for (int k = 0; k < fieldCounts[f]; k++) {
                if (types[f] == 0) {
                    // The four bytes are read as an unsigned value and the int cast restores the
                    // sign, so FF FF FF FE gives -2.
                    values[iv++] = (int) get(data, pos, 4);
                    pos += 4;
                } else if (types[f] == 1) {
                    counts[il++] = get(data, pos, 8);
                    pos += 8;
                } else {
                    int end = pos;
                    // Text ends at the first zero byte or after sizes[f] bytes, whichever comes
                    // first.
                    while (end < pos + sizes[f] && data[end] != 0) {
                        end++;
                    }
                    names[is++] = new String(data, pos, end - pos, "UTF-8");
                    pos += sizes[f];
                }
            }
        }
    }

    /** Writes values, counts and names back into the parsed record. */
    public void build() throws UnsupportedEncodingException {
        int iv = 0, il = 0, is = 0;
        for (int f = 0; f < types.length; f++) {
            int pos = offsets[f];
            for (int k = 0; k < fieldCounts[f]; k++) {
                if (types[f] == 0) {
                    set(record, pos, 4, values[iv++]);
                    pos += 4;
                } else if (types[f] == 1) {
                    set(record, pos, 8, counts[il++]);
                    pos += 8;
                } else {
                    byte[] s = names[is++].getBytes("UTF-8");
                    for (int i = 0; i < sizes[f]; i++) {
                        // Strings longer than sizes[f] bytes are cut to that length, and shorter
                        // ones are padded with zeros so no old text remains in the slot.
                        record[pos + i] = i < s.length ? s[i] : 0;
                    }
                    pos += sizes[f];
                }
            }
        }
    }
}
