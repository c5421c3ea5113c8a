/*
 * Static holder for game settings, endpoint URLs and counters, with defaults set in the static
 * block. initUrls must run before any URL field is read, and it derives every endpoint from the
 * jar URL's directory and host. convertAssetNames maps asset file names to their packaged formats,
 * and getPlatform looks up the platform property and caches it.
 */
package ralrarex.app.config;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.StringUtil;

public final class GameConfig
{
	public static int screenId;

	public static long lastSyncTime;

	public static String registerUrl;
	public static String rankingUrl;
	public static String registerScoreUrl;
	public static String getScoreUrl;
	public static String bannerUrl;
	public static String portalUrl;
	public static String helpUrl;
	public static String saveUrl;
	public static String jarUrl;

	private static String platformName;

	public static boolean enabled;

	public static int language;
	public static String carrierName;

	public static boolean networkEnabled;
	public static boolean debugMode;
	public static int errorCount;

	public static long lastCheckTime;
	public static final String[] placeholders = new String[] { "", "", "" };
	public static int loadCount;
	private static boolean[] flags;

	static
	{
		enabled = true;
		language = -1;
		carrierName = "NULLGWDOCOMO";
		networkEnabled = true;
		debugMode = false;
		errorCount = 0;
		loadCount = 0;
	}

	public static String convertAssetNames(String name)
	{
		// The replacements run in order on the whole name: .gif to .png, then .mld to .ogg.
		name = StringUtil.replace(name, ".gif", ".png");
		name = StringUtil.replace(name, ".mld", ".ogg");
		return name;
	}

	public static void initUrls()
	{
		jarUrl = "http://portal.example/j7hjT4ua/gm37/ccbokujou_android.jar";

		// urlBase keeps the jar URL up to and including its last slash.
		String urlBase = "http://portal.example/j7hjT4ua/gm37/ccbokujou_android.jar"
				.substring(0, "http://portal.example/j7hjT4ua/gm37/ccbokujou_android.jar".lastIndexOf('/') + 1);
		// The search starts at index 7, past the seven characters of the http scheme prefix, so
		// jarRoot is the scheme and host followed by a single slash.
		String jarRoot = urlBase.substring(0, urlBase.indexOf("/", 7)) + "/";

		// Each endpoint appends the same uid, sid and pid query values to urlBase.
		registerUrl = urlBase + "regist.php?uid=" + 1 + "&sid=" + "PL91" + "&pid=" + "37";
		rankingUrl = urlBase + "ranking.php?uid=" + 1 + "&sid=" + "PL91" + "&pid=" + "37";
		registerScoreUrl = urlBase + "regist_score.php?uid=" + 1 + "&sid=" + "PL91" + "&pid=" + "37";
		getScoreUrl = urlBase + "get_score.php?uid=" + 1 + "&sid=" + "PL91" + "&pid=" + "37";

		bannerUrl = urlBase + "903/";
		// This value is overwritten by the locale-dependent choice at the end of the method.
		portalUrl = jarRoot + "?uid=" + 1 + "&sid=" + "PL91" + "&from=" + "gm37";
		saveUrl = urlBase + "save.php?uid=" + 1 + "&sid=" + "PL91" + "&pid=" + "37";

		jarUrl = "http://portal.example/j7hjT4ua/gm37/ccbokujou_android.jar";

		if (LocaleUtil.isJapanese())
			portalUrl = "http://portal.example/android/?pid=37&from=on50";
		else
			portalUrl = "http://portal.example/android/en/?pid=37&from=on50";
	}

	public static String getPlatform()
	{
		// A null property result is not cached, so the lookup repeats on the next call.
		if (platformName == null)
		{
			platformName = IApplication.getProperty("microedition.platform");
		}

		return platformName;
	}
}
