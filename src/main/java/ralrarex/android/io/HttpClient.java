/*
 * Sends one HTTP request at a time and records its outcome in static fields that callers read
 * after the call. The byte[] request opens the connection, sending it to the host in the system
 * property when that is set, posts the body if there is one, reads the reply through DataIO and
 * can turn an NG reply into a failure. The byte[][] overload wraps that call and either returns
 * null or rethrows unchecked. Because the outcome lives in shared statics, request is
 * synchronized, and the fields only ever describe the latest call.
 */
package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

/**
 * HTTP requests: GET without a body, POST with one. getStatus() is 0 after success, -1 when the
 * server could not be reached, 2 when it answered with an HTTP error, or the code of an
 * "NG\n<code>\n<message>" reply; getErrorMessage() tells the matching text.
 */
public final class HttpClient {
    /**
     * The one setting for the servers: when the system property holds "host:port", every
     * request goes to that host instead of the one in its URL.
     */
    public static final String SERVER_PROPERTY = "ccbokujou.server";

    /**
     * Outcome of the latest request; request sets it to -1 first, so any failure before a reply
     * counts as unreachable.
     */
    private static int status = 0;
    private static String errorMessage = "";

    private HttpClient() {
    }

    public static int getStatus() {
        return status;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    private static String redirect(String url) {
        String host = System.getProperty(SERVER_PROPERTY);
        int start = url.indexOf("://");
        if (host == null || host.length() == 0 || start == -1) {
            return url;
        }
        int end = start + 3;
        // The authority ends at the first '/', '?' or '#' after the scheme, or at the end of the
        // string.
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) == -1) {
            end++;
        }
        return url.substring(0, start + 3) + host + url.substring(end);
    }

    /**
     * The response body. With checkNg an "NG" reply fails with the server's code and message.
     */
    public static synchronized byte[] request(String url, byte[] body, boolean checkNg) throws IOException {
        status = -1;
        errorMessage = "";
        HttpURLConnection c = null;
        try {
            int code;
            byte[] data;
            try {
                c = (HttpURLConnection) new URL(redirect(url)).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(20000);
                if (body != null) {
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    // Fixed-length mode sends the exact body size instead of buffering or chunking
                    // the body.
                    c.setFixedLengthStreamingMode(body.length);
                    OutputStream out = c.getOutputStream();
                    out.write(body);
                    out.close();
                }
                code = c.getResponseCode();
                // Only 200 counts as success; status 2 is set before the throw, so the catch below
                // keeps this message.
                if (code != HttpURLConnection.HTTP_OK) {
                    status = 2;
                    errorMessage = "HTTP " + code;
                    throw new IOException(errorMessage);
                }
                InputStream in = c.getInputStream();
                try {
                    data = DataIO.read(in);
                } finally {
                    in.close();
                }
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
            // The test needs checkNg and at least two bytes; the reply "NG\n42\nfull" sets status
            // 42 and message "full".
            if (checkNg && data.length >= 2 && data[0] == 'N' && data[1] == 'G') {
                String[] lines = StringUtil.split(new String(data, "UTF-8"), "\n");
                status = 2;
                try {
                    // A missing or non-numeric code line leaves status at 2, because catching
                    // RuntimeException covers both the bad index and the parse failure.
                    status = Integer.parseInt(lines[1].trim());
                } catch (RuntimeException e) {
                }
                errorMessage = lines.length > 2 ? lines[2] : "";
                throw new IOException("NG " + status + " " + errorMessage);
            }
            status = 0;
            return data;
        } catch (IOException e) {
            // Only failures not yet classified, such as connect, write or read errors, take the
            // exception text as their message; HTTP and NG failures keep their own.
            if (status == -1) {
                errorMessage = e.toString();
            }
            throw e;
        } finally {
            // The connection is disconnected on every path, whether the request succeeded or
            // failed.
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * As request, with the body as element 0. Without throwOnError a failure gives null.
     */
    public static byte[][] request(String url, byte[] body, boolean checkNg, boolean throwOnError) {
        try {
            // Element 0 holds the response; when throwOnError is false, a null result marks the
            // failure, and getStatus() and getErrorMessage() still describe it.
            return new byte[][] { request(url, body, checkNg) };
        } catch (IOException e) {
            if (throwOnError) {
                throw new UncheckedIOException(e);
            }
            return null;
        }
    }
}
