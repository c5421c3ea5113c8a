/*
 * Static helpers encode primitives, strings, byte arrays and int tables to any stream and decode
 * them back. All of them go one byte at a time through next and put, which turn IOException into
 * UncheckedIOException. A reader must call the read methods in the same order and with the same
 * types the writer used, because nothing in the bytes marks types.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Big-endian reads and writes. Strings and byte arrays are an int length (-1 for null) and the
 * bytes (strings in UTF-8). Failures are unchecked, so callers need no throws clause.
 */
public final class DataIO {
    private DataIO() {
    }

    /**
     * End of stream becomes an EOFException wrapped as unchecked, so a truncated record never
     * yields a -1 byte.
     */
    private static int next(InputStream in) {
        try {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void put(OutputStream out, int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void put(OutputStream out, byte[] b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads byte by byte, so a short stream fails at the missing byte instead of returning partial
     * data.
     */
    private static byte[] readFully(InputStream in, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) next(in);
        }
        return b;
    }

    public static byte readByte(InputStream in) {
        return (byte) next(in);
    }

    public static short readShort(InputStream in) {
        // Java evaluates operands left to right, so the high byte is read first; the cast
        // sign-extends, so 0xFF 0xFE gives -2.
        return (short) ((next(in) << 8) | next(in));
    }

    public static int readInt(InputStream in) {
        // Bytes 0x00 0x00 0x01 0x02 give 258.
        return (next(in) << 24) | (next(in) << 16) | (next(in) << 8) | next(in);
    }

    public static long readLong(InputStream in) {
        // The low half is masked so that its sign bit does not fill the high word.
        return ((long) readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
    }

    public static boolean readBoolean(InputStream in) {
        // Any non-zero byte reads as true.
        return next(in) != 0;
    }

    public static String readString(InputStream in) {
        byte[] b = readBytes(in);
        if (b == null) {
            return null;
        }
        try {
            return new String(b, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] readBytes(InputStream in) {
        int length = readInt(in);
        // Any negative length, such as -1, means null, and 0 gives an empty array.
        return length < 0 ? null : readFully(in, length);
    }

    /** The rest of the stream. */
    public static byte[] read(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static void writeByte(OutputStream out, int v) {
        put(out, v);
    }

    public static void writeShort(OutputStream out, short v) {
        // OutputStream.write keeps only the low 8 bits, so shifting is enough without masking.
        put(out, v >> 8);
        put(out, v);
    }

    public static void writeInt(OutputStream out, int v) {
        // Unsigned shifts write the highest byte first: 258 writes 0, 0, 1, 2.
        put(out, v >>> 24);
        put(out, v >>> 16);
        put(out, v >>> 8);
        put(out, v);
    }

    public static void writeLong(OutputStream out, long v) {
        writeInt(out, (int) (v >>> 32));
        writeInt(out, (int) v);
    }

    public static void writeBoolean(OutputStream out, boolean v) {
        put(out, v ? 1 : 0);
    }

    public static void writeString(OutputStream out, String s) {
        try {
            // null is written as length -1, which readString turns back into null.
            writeBytes(out, s == null ? null : s.getBytes("UTF-8"), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** With withLength the int length (-1 for null) comes first; without it only the bytes. */
    public static void writeBytes(OutputStream out, byte[] b, boolean withLength) {
        if (withLength) {
            writeInt(out, b == null ? -1 : b.length);
        }
        if (b != null) {
            put(out, b);
        }
    }

    /** int rows, then per row int length and the values. */
    public static void writeIntTable(OutputStream out, int[][] table) {
        // Rows may differ in length, since each carries its own count.
        writeInt(out, table.length);
        for (int i = 0; i < table.length; i++) {
            writeInt(out, table[i].length);
            for (int j = 0; j < table[i].length; j++) {
                writeInt(out, table[i][j]);
            }
        }
    }
}
