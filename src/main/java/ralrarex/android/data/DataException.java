/*
 * Every construction overwrites one static detail string shared by all instances. getDetail
 * therefore reports the message of the most recently created exception, or an empty string before
 * any exists.
 */
package ralrarex.android.data;

import java.io.IOException;

/** A broken data file. getDetail() tells which one and why. */
public class DataException extends IOException {
    private static String detail = "";

    public DataException(String message) {
        super(message);
        DataException.detail = message;
    }

    public static String getDetail() {
        return DataException.detail;
    }
}
