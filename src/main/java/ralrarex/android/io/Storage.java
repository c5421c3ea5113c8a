/*
 * Reads a packaged asset of the app fully into memory through DataIO and closes the stream on
 * every path. Only FileNotFoundException counts as absence; any other IOException always
 * propagates.
 */
package ralrarex.android.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIO;

/** The packed data files shipped with the app (assets). */
public final class Storage {
    private Storage() {
    }

    /**
     * The bytes of the named data file. A missing file throws when required, else gives null.
     */
    public static byte[] open(boolean required, String name) throws IOException {
        InputStream in = null;
        try {
            in = IApplication.getInstance().getAssets().open(name);
            return DataIO.read(in);
        } catch (FileNotFoundException e) {
            if (required) {
                throw e;
            }
            return null;
        } finally {
            // The stream is null when opening failed, so only a stream that was opened gets
            // closed.
            if (in != null) {
                in.close();
            }
        }
    }
}
