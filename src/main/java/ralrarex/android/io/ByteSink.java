/*
 * A ByteArrayOutputStream whose toBytes copies a slice of the inherited buffer array into a new
 * array; arraycopy throws when the slice runs past the array's capacity.
 */
package ralrarex.android.io;

import java.io.ByteArrayOutputStream;

/** A growable byte buffer, written like an OutputStream without checked exceptions. */
public final class ByteSink extends ByteArrayOutputStream {
    public ByteSink() {
    }

    /** A copy of len bytes from pos. */
    public synchronized byte[] toBytes(int pos, int len) {
        byte[] b = new byte[len];
        System.arraycopy(buf, pos, b, 0, len);
        return b;
    }
}
