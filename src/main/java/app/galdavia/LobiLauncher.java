/*
 * Builds and starts an Android Intent for another app, but only when the default locale's country
 * is "JP", and attaches an encoded byte payload as an extra. launchLobi picks the intent action
 * from mode, loads the save, encodes the bytes from buildPayload with Crypto.encode and sets the
 * target class. If no activity resolves the intent, it opens a guide URL instead. Subclasses
 * supply the numbers written in mode 1 through buildDataTable, and a subclass's getInstance stores
 * the one shared object in the static instance field.
 */
package app.galdavia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import game.util.Crypto;
import game.util.LongHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import ralrarex.android.service.AppLauncher;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.SafeString;
import save.SaveManager;

public abstract class LobiLauncher {

    /**
     * Shared by every subclass: whichever subclass's getInstance runs first creates the object
     * that all later calls return.
     */
    protected static LobiLauncher instance;
    
    public static final SafeString chatAction;
    public static final SafeString rankingAction;
    public static final SafeString dataVersionKey;
    public static final SafeString dataKey;
    /**
     * Read once in the constructor, so a locale change after construction does not change what
     * isJapan reports.
     */
    private SafeString countryCode;

    static {
        chatAction = new SafeString("net.pelratra.android.LOBI_CHAT");
        rankingAction = new SafeString("net.pelratra.android.LOBI_RANKING");
        dataVersionKey = new SafeString("net.pelratra.android.LobiDataVersion");
        dataKey = new SafeString("net.pelratra.android.LobiData");
    }
    
    protected LobiLauncher() {
        countryCode = new SafeString(Locale.getDefault().getCountry());
    }

    /**
     * Writes int 37, then slot widened to a long, then only in mode 1 the row count and, per row,
     * its length and each value as a long; a table of two rows of two gives int, long, int 2, int
     * 2, long, long, int 2, long, long.
     */
    private byte[] buildPayload(int mode, int slot) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataIO.writeInt(baos, 37);
        DataIO.writeLong(baos, slot);
        if(mode == 1) {
            LongHolder[][] table = buildDataTable();
            DataIO.writeInt(baos, table.length);
            for(int iRow = 0; iRow < table.length; iRow++) {
                LongHolder[] row = table[iRow];
                DataIO.writeInt(baos, row.length);
                for(int iCol = 0; iCol < row.length; iCol++) {
                    DataIO.writeLong(baos, row[iCol].getValue());
                }
            }
        }
        return baos.toByteArray();
    }
    
    /**
     * Mode 0 uses the chat action and mode 1 the ranking action plus the data table; any other
     * mode falls back to MAIN with just the header. Nothing at all happens outside Japan.
     */
    public final void launchLobi(int mode, int slot) {
        try {
            if(isJapan()) {
                SaveManager.getInstance().load();
                Intent intent;
                if(mode == 0) {
                    intent = new Intent(chatAction.getValue());
                    // lobiChat
                } else if(mode == 1) {
                    intent = new Intent(rankingAction.getValue());
                    // lobiRanking
                } else {
                    intent = new Intent("android.intent.action.MAIN");
                }
                SafeString payload = Crypto.encode(buildPayload(mode, slot));
                intent.setClassName(AppLauncher.clubPackage.getValue(), AppLauncher.lobiActivity.getValue());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(dataVersionKey.getValue(), 100);
                intent.putExtra(dataKey.getValue(), payload.getValue());
                Activity activity = IApplication.getInstance();
                // Checking resolution first turns a missing target app into the same
                // ActivityNotFoundException path that opens the guide page, instead of relying on
                // startActivity to fail.
                if(activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                    throw new ActivityNotFoundException();
                }
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Dialogs.openUrl(AppLauncher.guideUrl);
        } catch (Exception e) { }
    }

    protected abstract LongHolder[][] buildDataTable();
    
    public final boolean isJapan() {
        return countryCode.matches("JP");
    }
}
