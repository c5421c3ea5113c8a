/*
 * Drives the boot screen. init prepares save data and the title sprite, sets stage 0 and starts a
 * worker thread that runs run(). The worker moves from stage 0 to 2, loads game data, checks the
 * clock and loads resources, then ends in stage 5, or in stage 4 after any failure. Meanwhile
 * update and render read the shared volatile stage and progress fields on the screen loop. Stage 4
 * shows an error dialog and closes, and stage 5 optionally requests an interstitial through
 * BootAdLoader. Stage 7 switches to gameState.startForm once adReady is true.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;

import app.menu.GameMenuScreen;
import game.data.ScriptTable;
import game.util.GameUtil;
import ralrarex.android.data.DataException;
import ralrarex.android.io.HttpClient;
import ralrarex.android.io.ResourceReader;
import ralrarex.android.io.Storage;
import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.AlertDialog;
import ralrarex.android.ui.Sprite;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.GameConfig;
import save.SaveManager;

public final class BootForm
extends BaseScreen
implements Runnable {
    /**
     * Holds one row per stage 0–7, each with two indexes into GameMenuScreen.softKeyLabels that
     * setStage applies. Every row is {0,0}, so every stage gets the same pair of labels.
     */
    private static final int[][] stepPairs = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    private Sprite titleSprite;
    private Bitmap2 loader;
    private int frameCounter;
    /**
     * Written by the worker through setStage and read by update and render, so it is volatile.
     * Stage 4 follows every failure in run, stage 5 ends a successful run, and stage 7 waits for
     * adReady.
     */
    private volatile int stage;
    private byte[] loadedData;
    /**
     * Counts the ticks left in the worker's 50 ms pause before stage 5. render shows dots for
     * stages 2 and 3 only while it is 0.
     */
    private int countdown;
    /**
     * update cycles this through 0–15, and render turns it into 0–3 trailing dots.
     */
    private int dotTimer;
    private String[] labels;
    private String[][] textTable;
    private int[] indexMap;
    /**
     * Once nonzero, update turns it back to 0 on the next pass, since (1 + 1) % 2 is 0.
     */
    private int blinkState;
    private int flashState;
    /**
     * Written by the worker and read by render for the bar. A maximum of 0 hides the bar.
     */
    private volatile int progressMax;
    private Sprite background;
    private String errorMessage;
    /**
     * Set on the first stage-4 pass when a SubForm is shown. Because it is non-null, the next pass
     * closes the loop instead of showing another form.
     */
    private SubForm pendingDialog;
    private byte[][] chunks;
    /**
     * The thread running run(); its finally block clears this field when the worker ends.
     */
    private Thread workerThread;
    private volatile int progress;
    private Exception lastError;
    /**
     * Created only in the ad branch of update's stage 5.
     */
    com.google.android.gms.ads.InterstitialAd interstitial;
    /**
     * Stage 7 waits until this is true. The no-ad branch of stage 5 sets it directly.
     */
    boolean adReady = false;

    public BootForm() {
        super(0);
    }

    @Override
    public final boolean isReady() {
        return super.isReady();
    }

    @Override
    public final boolean init() throws IOException {
        super.init();
        // When no local save loads, the bundled resources are verified, extracted and installed,
        // and fresh save data is then created and written, so saveData can be read below.
        if (!this.gameState.loadLocal()) {
            ResourceReader.initialize();
            ResourceReader resourceReader = null;
            try {
                resourceReader = ResourceReader.open(0);
                resourceReader.verify();
                ResourceReader.extract();
                ResourceReader.install();
                resourceReader.verify();
            }
            finally {
                // close runs only when open returned a reader.
                if (resourceReader != null) {
                    ResourceReader.close();
                }
            }
            this.gameState.initSaveData();
            this.gameState.writeSaveSlot();
        }
        // Reads accountIds from saveData, which the block above creates when no local save loads.
        SaveManager.getInstance().start("game-portal.example", "game-api.example", this.gameState.saveData.accountIds[0]);
        Dialogs.getInstance().clearKeys();
        Dialogs.getInstance().clearKeys();
        this.titleSprite = new Sprite();
        byte[] data = Storage.open(true, "load.dat");
        this.titleSprite.load(data);
        this.blinkState = 0;
        this.flashState = 0;
        this.frameCounter = 0;
        this.countdown = 0;
        // run checks stage 0 first, so this stage must be set before the worker starts.
        this.setStage(0);
        this.errorMessage = null;
        this.loadedData = null;
        // The worker runs run() alongside the screen loop, and init returns without waiting for
        // it.
        this.workerThread = new Thread(this);
        this.workerThread.start();
        return true;
    }

    @Override
    public final boolean update() throws InterruptedException {
        boolean result = true;
        if (this.titleSprite != null) {
            this.titleSprite.anims[0].tick();
        }
        this.dotTimer = (1 + this.dotTimer) % 16;
        if (this.blinkState != 0) {
            this.blinkState = (1 + this.blinkState) % 2;
        }
        if (this.flashState != 0) {
            this.flashState = (1 + this.flashState) % 2;
        }
        // Error stage. The first pass shows a SubForm when the sprite sheet is loaded and a
        // blocking AlertDialog otherwise. Either path closes the loop, the SubForm path on its
        // next pass.
        if (this.stage == 4) {
            if (this.pendingDialog != null) {
                // On the pass after the SubForm, lastError is logged when bit 0x800 of the key
                // state is set.
                if ((0x800 & Dialogs.getInstance().getKeyState()) != 0) {
                    this.gameState.logError("ERR[" + this.lastError + "]");
                }
                result = this.loop.close();
            } else if (this.gameState.spriteSheet != null) {
                // An HttpClient status of -1 selects the yes/no form; any other status selects a
                // plain message.
                if (HttpClient.getStatus() == -1) {
                    this.pendingDialog = SubForm.createYesNoScreen(this.errorMessage);
                } else {
                    this.pendingDialog = SubForm.createMessage(this.errorMessage);
                }
                result = this.loop.showForm(this.pendingDialog);
            } else {
                if (HttpClient.getStatus() == -1) {
                    AlertDialog messageDialog = new AlertDialog(3, "\uff74\uff97\uff70");
                    messageDialog.setMessage(this.errorMessage);
                    // A result of 4 from the type-3 dialog opens the portal URL before the loop
                    // closes.
                    if (messageDialog.show() == 4) {
                        Dialogs.openUrl(GameConfig.portalUrl);
                    }
                } else {
                    AlertDialog messageDialog = new AlertDialog(0, "\uff74\uff97\uff70");
                    messageDialog.setMessage(this.errorMessage);
                    messageDialog.show();
                    if ((0x800 & Dialogs.getInstance().getKeyState()) != 0) {
                        this.gameState.logError("ERR[" + this.lastError + "]");
                    }
                }
                result = this.loop.close();
            }
        } else if (this.stage == 6) {
            Dialogs.finish();
            result = this.loop.close();
        } else {
            if (this.stage == 5) {
                // Ads are skipped, and adReady is set at once, when the app cannot show ads or
                // randomInt(2) returns nonzero. Otherwise the interstitial is created here and
                // BootAdLoader is posted to the application handler.
                if (!this.app.canShowAds() || GameUtil.randomInt(2) != 0) {
                    this.adReady = true;
                } else {
                    this.interstitial = new com.google.android.gms.ads.InterstitialAd(this.app);
                    this.interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    IApplication.getInstance().getHandler().post(new BootAdLoader(this));
                }
                // Moving to stage 7 at once keeps this setup from running again on the next pass.
                this.setStage(7);
            } else if (this.stage == 7) {
                if (this.adReady) {
                    this.loop.changeForm(this.gameState.startForm);
                }
            }
            // Non-terminal stages add 50 ms per pass. Stages 4 and 6 skip the sleep because they
            // close the loop.
            Thread.sleep(50);
        }
        return result;
    }

    private void loadGameData() throws IOException {
        int index = 0;
        // The load has eight steps, each followed by ++progress, so a full load reaches 8. After 4
        // steps, for example, the bar is 4 * 70 / 8 = 35 pixels wide.
        this.progressMax = 8;
        this.progress = 0;
        if (this.gameState.spriteSheet != null) {
            this.gameState.spriteSheet.dispose();
        }
        // If loading fails before the new sheet is assigned below, spriteSheet stays null, and
        // update's error stage then uses the AlertDialog path.
        this.gameState.spriteSheet = null;
        byte[] data = ResourceReader.load(1, 6);
        ++this.progress;
        ArchiveReader archiveReader = null;
        try {
            archiveReader = new ArchiveReader(data);
            InputStream inputStream = null;
            // The inner finally closes the table stream before the outer one closes the archive,
            // whether or not DataIO.read throws.
            try {
                inputStream = archiveReader.open("DeckTbl.bin");
                this.gameState.deckTable = DataIO.read(inputStream);
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            ++this.progress;
        }
        finally {
            if (archiveReader != null) {
                archiveReader.close();
            }
        }
        if (this.gameState.spriteSheet != null) {
            this.gameState.spriteSheet.dispose();
        }
        this.gameState.spriteSheet = new Sprite();
        // Each sheet disposes its previous instance before being replaced, so a repeated load does
        // not leave old sprites undisposed.
        this.gameState.spriteSheet.load(ResourceReader.load(1, 1));
        ++this.progress;
        if (this.gameState.uiSheet != null) {
            this.gameState.uiSheet.dispose();
        }
        this.gameState.uiSheet = new Sprite();
        this.gameState.uiSheet.load(ResourceReader.load(1, 2));
        ++this.progress;
        if (this.gameState.cards != null) {
            this.gameState.cards.dispose();
        }
        this.gameState.cards = new Sprite();
        this.gameState.cards.load(ResourceReader.load(1, 3));
        ++this.progress;
        if (this.gameState.titleImages != null) {
            this.gameState.titleImages.dispose();
        }
        this.gameState.titleImages = new Sprite();
        this.gameState.titleImages.load(ResourceReader.load(1, 4));
        ++this.progress;
        if (this.gameState.overlaySheet != null) {
            this.gameState.overlaySheet.dispose();
        }
        this.gameState.overlaySheet = null;
        this.gameState.overlaySheet = new Sprite();
        this.gameState.overlaySheet.load(GameMenuScreen.spriteData[1][5]);
        // Parts in resetParts are reset to state 0 first, then parts in activeParts are set to
        // state 1, so a part listed in both ends in state 1.
        int i = 0;
        while (i < GameMenuScreen.resetParts.length) {
            this.gameState.overlaySheet.parts[GameMenuScreen.resetParts[i]].reset();
            this.gameState.overlaySheet.parts[GameMenuScreen.resetParts[i]].setState(0);
            ++i;
        }
        while (index < GameMenuScreen.activeParts.length) {
            this.gameState.overlaySheet.parts[GameMenuScreen.activeParts[index]].setState(1);
            ++index;
        }
        ++this.progress;
        ScriptTable.getInstance().load();
        ++this.progress;
    }

    @Override
    public final boolean onExit() {
        // Disposes the title and background sprites, drops the tables, recycles the loader bitmap
        // and nulls each reference.
        if (this.titleSprite != null) {
            this.titleSprite.dispose();
        }
        this.titleSprite = null;
        if (this.background != null) {
            this.background.dispose();
        }
        this.background = null;
        this.chunks = null;
        this.indexMap = null;
        this.textTable = null;
        this.labels = null;
        if (this.loader != null) {
            this.loader.recycle();
        }
        this.loader = null;
        return true;
    }

    private void setStage(int newStage) {
        // setSoftKeys is applied before stage changes; dotTimer resets so the dots restart for
        // the new stage.
        int[] pair = stepPairs[newStage];
        // stepPairs only has rows for stages 0–7, so a larger stage would throw
        // ArrayIndexOutOfBoundsException here.
        this.setSoftKeys(GameMenuScreen.softKeyLabels[pair[0]], GameMenuScreen.softKeyLabels[pair[1]]);
        this.stage = newStage;
        this.dotTimer = 0;
    }

    @Override
    public final void run() {
        // The bar stays hidden, with a maximum of 0, until loadGameData sets its own range.
        this.progressMax = 0;
        this.progress = 0;
        try {
            int screenCount;
            // Raises flags[0] to at least 115 and saves, then switches to stage 2 so the data load
            // below runs in the same pass.
            if (this.stage == 0) {
                try {
                    if (this.gameState.saveData.flags[0] < 115) {
                        this.gameState.saveData.flags[0] = 115;
                        this.gameState.writeSaveSlot();
                    }
                    this.setStage(2);
                }
                catch (DataException dataException) {
                    // Each error path assigns errorMessage before setStage(4). The volatile write
                    // to stage then makes that message visible to update once it reads 4.
                    this.errorMessage = "\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002" + dataException + DataException.getDetail();
                    this.setStage(4);
                    return;
                }
                catch (Exception exception) {
                    this.lastError = exception;
                    this.errorMessage = "\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002" + exception;
                    this.setStage(4);
                    return;
                }
            }
            // Fetches bytes for the id in flags[7], sets flags[5] to 30 and saves. The stage stays
            // 3, so the stage-2 load below is skipped on this path.
            if (this.stage == 3) {
                try {
                    this.loadedData = GameMenuScreen.requestBytes(String.valueOf(this.gameState.saveData.flags[7]), "1");
                    this.gameState.saveData.flags[5] = 30;
                    this.gameState.writeSaveSlot();
                }
                catch (Exception exception) {
                    this.lastError = exception;
                    this.errorMessage = GameMenuScreen.networkErrorMessage();
                    this.setStage(4);
                    return;
                }
            }
            if (this.stage == 2) {
                try {
                    this.loadGameData();
                    // After a successful load, flags[5] is lowered by one and saved.
                    this.gameState.saveData.flags[5]--;
                    this.gameState.writeSaveSlot();
                }
                catch (Exception exception) {
                    this.lastError = exception;
                    this.errorMessage = "\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002";
                    this.setStage(4);
                    return;
                }
            }
            try {
                // The first boot sets flags[24] and starts the count in flags[25] at 1. Later
                // boots add one, wrapping to 0 when the count reaches Integer.MAX_VALUE.
                if (this.gameState.saveData.flags[24] == 0) {
                    this.gameState.saveData.flags[24] = 1;
                    this.gameState.saveData.flags[25] = 1;
                    this.gameState.writeSaveSlot();
                    GameUtil.countEvent("first_boot_115");
                } else {
                    this.gameState.saveData.flags[25] = (1 + this.gameState.saveData.flags[25]) % Integer.MAX_VALUE;
                    this.gameState.writeSaveSlot();
                    GameUtil.countEvent("boot_115");
                }
            }
            catch (Exception exception) {
                // boot counting is optional
            }
            try {
                SaveManager saveManager = SaveManager.getInstance();
                saveManager.ensureReady();
                // A server time above -1 is stored in times[3]. Otherwise the stored time is
                // pushed back into ClockTime, and if none was ever stored (times[3] ≤ -1) the boot
                // fails with stage 4. For example, getTime() returning -1 with times[3] at 5000
                // continues with 5000.
                if (ClockTime.getTime() > -1) {
                    this.gameState.saveData.times[3] = ClockTime.getTime();
                } else {
                    if (this.gameState.saveData.times[3] <= -1) {
                        this.errorMessage = "\u6642\u523b\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f";
                        this.lastError = new Exception("get server time failed");
                        this.setStage(4);
                        return;
                    }
                    ClockTime.setTime(this.gameState.saveData.times[3]);
                }
                this.gameState.loadResources();
                screenCount = this.loop.stackSize();
            }
            catch (Exception exception) {
                this.lastError = exception;
                this.errorMessage = HttpClient.getErrorMessage();
                this.setStage(4);
                return;
            }
            // An empty screen stack ends the worker without changing stage, so the screen stays at
            // its current stage.
            if (screenCount == 0) {
                return;
            }
            try {
                // The pause defaults to 5 ticks of 50 ms. It is skipped when the second line of
                // loadedData parses to a number above 115, as with "x\n120", or when parsing
                // fails. A null loadedData keeps the full pause.
                this.countdown = 5;
                if (this.loadedData != null && Integer.parseInt(StringUtil.split(new String(this.loadedData), "\n")[1]) > 115) {
                    this.countdown = 0;
                }
            }
            catch (Exception exception) {
                this.countdown = 0;
            }
            // An interrupt only cuts a tick short. A press detected by isPressed(1048576) ends the
            // pause at once.
            while (this.countdown > 0) {
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException interruptedException) {}
                this.countdown = -1 + this.countdown;
                if (!Dialogs.getInstance().isPressed(1048576)) continue;
                this.countdown = 0;
            }
            // Stage 5 hands control to update, which decides on the ad.
            this.setStage(5);
            return;
        } finally {
            // Runs on every exit path, including the early returns.
            this.workerThread = null;
        }
    }

    @Override
    public final void render(Canvas2 canvas) {
        // The tiled background and the title are drawn for every stage. Only stages 1, 2 and 3 add
        // the progress panel.
        GameUtil.drawTiled( canvas,  this.titleSprite.anims[1], 0,  Dialogs.getDisplayWidth(),  Dialogs.getDisplayHeight(),  64);
        this.titleSprite.drawPart( canvas,  0, Dialogs.getDisplayHeight() / 2,  2,  Canvas2.VCENTER);
        if (this.stage == 0) {
            return;
        }
        if (this.stage == 2) {
            String text = "\uff71\uff8c\uff9f\uff98\u8d77\u52d5\u4e2d";
            int n = 4;
            // Adds one dot per 4 ticks of dotTimer past 4: 0–4 gives none, 5–8 one, 9–12 two and
            // 13–15 three. Stages 2 and 3 show no dots while the countdown runs.
            while (n < this.dotTimer && this.countdown == 0) {
                text = text + ".";
                n += 4;
            }
            this.drawProgress( canvas,  text,  this.progress,  this.progressMax);
            return;
        }
        if (this.stage == 1) {
            String text = "\u521d\u56de\u8d77\u52d5\u4e2d";
            int n = 4;
            while (n < this.dotTimer) {
                text = text + ".";
                n += 4;
            }
            this.drawProgress( canvas,  text,  this.progress,  this.progressMax);
            return;
        }
        if (this.stage == 3) {
            String text = "\u8a8d\u8a3c\u4e2d";
            int n = 4;
            while (n < this.dotTimer && this.countdown == 0) {
                text = text + ".";
                n += 4;
            }
            // Passes a maximum of 0, so stage 3 shows text without a bar.
            this.drawProgress( canvas,  text,  0,  0);
            return;
        }
    }

    private void drawProgress(Canvas2 canvas, String text, int value, int max) {
        canvas.pushState(true, 48, 48);
        // The modulo keeps the counter non-negative. frameCounter / 8 % 2 switches the title frame
        // every 8 draws.
        this.frameCounter = (1 + this.frameCounter) % Integer.MAX_VALUE;
        int top = Dialogs.getDisplayHeight() - 56;
        this.titleSprite.draw( canvas, 45.0f, top, 0, this.frameCounter / 8 % 2);
        // The bar is value * 70 / max pixels wide with integer division. It is drawn as six rows
        // in five shades, with heights 1, 1, 2, 1 and 1.
        if (max > 0) {
            int barTop = top + 36;
            canvas.setColor(Canvas2.rgb(208, 0, 24));
            canvas.fillRect(85.0f, barTop, value * 70 / max, 1.0f);
            canvas.setColor(Canvas2.rgb(228, 0, 28));
            canvas.fillRect(85.0f, barTop + 1, value * 70 / max, 1.0f);
            canvas.setColor(Canvas2.rgb(244, 0, 24));
            canvas.fillRect(85.0f, barTop + 2, value * 70 / max, 2.0f);
            canvas.setColor(Canvas2.rgb(255, 16, 15));
            canvas.fillRect(85.0f, barTop + 4, value * 70 / max, 1.0f);
            canvas.setColor(Canvas2.rgb(100, 21, 0));
            canvas.fillRect(85.0f, barTop + 5, value * 70 / max, 1.0f);
        }
        // The text is drawn twice, a lighter copy one pixel below a darker one, which gives it a
        // shadow.
        canvas.setColor(Canvas2.rgb(177, 177, 177));
        canvas.drawString( text, 52.0f, top + 16);
        canvas.setColor(Canvas2.rgb(35, 35, 35));
        canvas.drawString( text, 52.0f, top + 15);
        canvas.popState();
    }

    public final void showAd() {
        // Does nothing until the interstitial reports that it is loaded.
        if (this.interstitial.isLoaded()) {
            this.interstitial.show();
        }
    }

    @Override
    public final String toString() {
        return "BootForm:" + this.stage;
    }
}
