/*
 * Text helpers that scan with indexOf rather than regular expressions, except for format's tab
 * split. readLines turns an archive entry into lines by decoding UTF-8, dropping every carriage
 * return and splitting on newlines, using split and replace for the work.
 */
package ralrarex.android.util;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class StringUtil {
    private StringUtil() {
    }

    /** The entry's UTF-8 text as lines, or null when the archive has no such entry. */
    public static String[] readLines(ArchiveReader archive, String name, boolean skipEmpty) {
        byte[] b = archive.read(name);
        if (b == null) {
            return null;
        }
        String s;
        try {
            s = new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default charset if UTF-8 is not available.
            s = new String(b);
        }
        return split(replace(s, "\r", ""), "\n", false, skipEmpty);
    }

    public static String[] split(String s, String sep) {
        return split(s, sep, false, false);
    }

    /**
     * Every separator yields a part, so splitting "a,,b," on "," gives a, empty, b, empty;
     * skipEmpty drops the empty ones, and an empty s gives one empty part unless it is skipped.
     */
    public static String[] split(String s, String sep, boolean trim, boolean skipEmpty) {
        Vector<String> parts = new Vector<String>();
        int start = 0;
        while (true) {
            int i = s.indexOf(sep, start);
            String part = i == -1 ? s.substring(start) : s.substring(start, i);
            if (trim) {
                part = part.trim();
            }
            // Trimming runs first, so with both flags set a part of only spaces is dropped.
            if (!skipEmpty || part.length() > 0) {
                parts.addElement(part);
            }
            if (i == -1) {
                break;
            }
            start = i + sep.length();
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String replace(String s, String from, String to) {
        // An empty from would match at every position, so s is returned unchanged.
        if (from.length() == 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int i;
        // Matches are found left to right without overlap, and each search resumes after the last
        // match, so text inserted by to is never matched again.
        while ((i = s.indexOf(from, start)) != -1) {
            sb.append(s, start, i).append(to);
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    /** Fills <0>, <1>, ... with the tab-separated parts of arg. */
    public static String format(String template, String arg) {
        // The -1 limit keeps trailing empty parts, so template "<0> of <1>" with arg "3\t5" gives
        // "3 of 5", and arg "a\t" still fills <1> with an empty string.
        String[] parts = arg.split("\t", -1);
        for (int i = 0; i < parts.length; i++) {
            template = replace(template, "<" + i + ">", parts[i]);
        }
        return template;
    }

    public static String padLeft(String s, int width, char pad) {
        StringBuilder sb = new StringBuilder();
        // A string already at or past width is returned without padding and is never cut.
        for (int i = s.length(); i < width; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }
}
