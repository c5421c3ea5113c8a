/*
 * Chooses the locale's text through LocaleUtil; outside Japanese locales, text with no matching
 * row comes back unchanged.
 */
package save;

import ralrarex.android.util.LocaleUtil;

public final class TextUtil {
	private TextUtil() {
	}

	/** The text for the current locale: Japanese text as is, else its English row of text.txt. */
	public static String localize(String s) {
		return LocaleUtil.isJapanese() ? s : LocaleUtil.toEnglish(s);
	}
}
