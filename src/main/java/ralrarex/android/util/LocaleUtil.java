/*
 * Holds two lookup tables, texts and softKeys, installed by the setters, and resolves keys against
 * them by the default locale's language: column 1 for Japanese, column 2 otherwise. Until a setter
 * runs, both tables are empty, so every lookup returns its key unchanged.
 */
package ralrarex.android.util;

import java.util.Locale;

/**
 * The locale and its tables. A table row is key, Japanese text, English text (text.txt and
 * softkey.txt).
 */
public final class LocaleUtil {
    private static String[][] softKeys = new String[0][];
    private static String[][] texts = new String[0][];

    private LocaleUtil() {
    }

    public static void setSoftKeys(String[][] table) {
        softKeys = table;
    }

    public static void setTexts(String[][] table) {
        texts = table;
    }

    /**
     * Compares only the language code, so a ja locale counts as Japanese whatever its country.
     */
    public static boolean isJapanese() {
        return "ja".equals(Locale.getDefault().getLanguage());
    }

    public static String getString(String key) {
        return lookup(texts, key);
    }

    public static String getSoftKey(String key) {
        return lookup(softKeys, key);
    }

    /** Column 1 (Japanese) or 2 (other locales) of the row whose column 0 is key; key itself when absent. */
    static String lookup(String[][] table, String key) {
        int column = isJapanese() ? 1 : 2;
        for (int i = 0; i < table.length; i++) {
            String[] row = table[i];
            if (row != null && row.length > 1 && row[0].equals(key)) {
                // A row holding only key and Japanese text falls back to column 1, so an
                // English-locale lookup on a two-item row returns its Japanese text rather than
                // the key.
                return row[row.length > column ? column : 1];
            }
        }
        return key;
    }

    /** The English text of a row whose Japanese text is s; s when none. */
    public static String toEnglish(String s) {
        for (int i = 0; i < texts.length; i++) {
            String[] row = texts[i];
            // Rows shorter than three items are skipped, and when several rows share the Japanese
            // text the first one wins.
            if (row != null && row.length > 2 && row[1].equals(s)) {
                return row[2];
            }
        }
        return s;
    }
}
