/*
 * Holds the package and activity names of a companion club app and a guide URL chosen by locale,
 * and checks whether that app's process is running. The check walks the running processes. If the
 * club process is cached or visible, it starts the club's lobi activity with an ACTION_FINISH
 * intent and reports true.
 */
package ralrarex.android.service;

import android.app.ActivityManager;
import android.content.Intent;

import java.util.List;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.SafeString;

public final class AppLauncher {
    public static final SafeString clubPackage = new SafeString("net.pelratra.android.kairoclub");
    public static final SafeString mainActivity = new SafeString(AppLauncher.clubPackage.getValue() + ".Main");
    public static final SafeString lobiActivity = new SafeString(AppLauncher.clubPackage.getValue() + ".LobiMain");

    /**
     * Chosen once when the class loads, so a later locale change does not switch the URL.
     */
    public static final String guideUrl = LocaleUtil.isJapanese() ? "http://guide.example/android/club/guide.html"
            : "http://guide.example/android/club/guide_en.html";

    public static boolean isClubRunning() {
        boolean running = false;
        final IApplication activity = IApplication.getInstance();
        final ActivityManager am = (ActivityManager)activity.getSystemService("activity");
        final List processes = am.getRunningAppProcesses();
        for (int i = 0; i < processes.size(); ++i) {
            final ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo)processes.get(i);
            if (process.processName.equals(AppLauncher.clubPackage.getValue())) {
                // A club process with any other importance, such as foreground, yields false and
                // gets no intent. The loop stops at the first process with the club name either
                // way.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED || process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    final Intent intent = new Intent("ACTION_FINISH");
                    intent.setClassName(AppLauncher.clubPackage.getValue(), AppLauncher.lobiActivity.getValue());
                    activity.startActivity(intent);
                    running = true;
                }
                break;
            }
        }
        return running;
    }
}
