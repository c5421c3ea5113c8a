/*
 * Singleton ServerClient that plugs the ad, friend, shared-table and bonus-session stores into the
 * client's save and settings streams. Before the game writes its slot, it keeps its own state in
 * the save's accountIds. When the bottom screen's type changes, checkCheat may start one
 * UpdateTask thread and shows a ConnectForm while it runs; the task clears loader and running from
 * its own thread. onReady either switches ads off when the client version is current, or sends the
 * player to the store page and stops the screens.
 */
package save;

import android.content.Intent;

import app.ads.Ads;
import app.ads.session.SessionManager;
import app.billing.ConnectForm;
import app.data.SharedTable;
import app.friend.FriendRequestMessages;
import app.session.BonusSession;
import app.session.bonus.AbstractBonusSession;
import app.game.GameLoop;
import app.game.SubForm;
import app.menu.GameMenuScreen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.service.ServerClient;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIO;

public final class SaveManager extends ServerClient {
	/**
	 * Captured once by the constructor; getInstance creates the singleton in the inherited
	 * instance field on its first call.
	 */
	private static GameMenuScreen game;
	private static Ads ads;
	private static FriendRequestMessages friends;
	private static SharedTable sharedTable;
	private static BonusSession bonusSession;
	/**
	 * Non-null while an UpdateTask runs; the task clears it in its finally block.
	 */
	Thread loader;
	/**
	 * Cleared by UpdateTask once the session has started or the task has failed; after that,
	 * checkCheat starts no new task.
	 */
	boolean running = true;
	/**
	 * Starts at -1, so the first non-zero screen type counts as a change.
	 */
	private int lastState = -1;

	private SaveManager() {
		SaveManager.game = GameMenuScreen.getInstance();
		SaveManager.ads = Ads.getInstance();
		SaveManager.friends = FriendRequestMessages.getInstance();
		SaveManager.sharedTable = SharedTable.getInstance();
		SaveManager.bonusSession = BonusSession.getInstance();
	}

	public static SaveManager getInstance() {
		if (instance == null) instance = new SaveManager();
		return (SaveManager) instance;
	}

	/**
	 * The read order must match writeExtraFields: ads, friends, sharedTable, then bonusSession. The
	 * bonus session is read only when flag 1 is set.
	 */
	@Override
	protected final void readExtraFields(InputStream in) throws IOException {
		SaveManager.ads.load(DataIO.readBytes(in));
		SaveManager.friends.load(DataIO.readBytes(in));
		SaveManager.sharedTable.readFrom(DataIO.readBytes(in));
		if (hasFlag(1)) {
			SaveManager.bonusSession.load(DataIO.readBytes(in));
		}
		// the settings blob is kept beside the state in the save
		if (game.saveData.accountIds.length > 1) {
			restore(game.saveData.accountIds[1]);
		}
	}

	@Override
	protected final void writeExtraFields(OutputStream out) throws IOException {
		DataIO.writeBytes(out, ads.serialize(), true);
		DataIO.writeBytes(out, friends.serialize(), true);
		DataIO.writeBytes(out, sharedTable.toBytes(), true);
		DataIO.writeBytes(out, SaveManager.bonusSession.saveState(), true);
	}

	@Override
	protected final void sendCounters(String url, byte[] body, boolean now) {
		super.sendCounters(url, body, now);
		if (connected) {
			try {
				SessionManager.getInstance().checkCheat();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 10001 goes to SessionManager and 11000 to the current bonus session; any other code
		// returns false.
		return requestCode == 10001 ? SessionManager.getInstance().onActivityResult(requestCode, resultCode, data) : (requestCode == 11000 ? AbstractBonusSession.current().onActivityResult(requestCode, resultCode, data) : false);
	}

	@Override
	protected final void readSettings(InputStream in) throws IOException {
		// Order as in writeSettings. The friends block is read and discarded. The bonus session's
		// bytes (flag bit 21) are skipped and prepare() runs instead.
		SaveManager.ads.restore(DataIO.readBytes(in));
		DataIO.readBytes(in);
		friends.resetFlags();
		if (hasFlag(2097152)) {
			DataIO.readBytes(in);
			bonusSession.prepare();
		}
	}

	@Override
	protected final void writeSettings(OutputStream out) throws IOException {
		DataIO.writeBytes(out, ads.snapshot(), true);
		DataIO.writeBytes(out, friends.createEmptyBuffer(), true);
		DataIO.writeBytes(out, SaveManager.bonusSession.captureState(), true);
	}

	@Override
	protected final void onStart() {
		SaveManager.ads.init();
		SaveManager.friends.onInit();
		SaveManager.bonusSession.initialize();
	}

	@Override
	public final void onReady() throws InterruptedException {
		GameLoop gameLoop = GameLoop.getInstance();
		// A current client only switches ads off, trying up to three times one second apart and
		// stopping at the first success; an interrupt during the sleep propagates.
		if (this.clientVersion >= getVersion()) {
			for (int i = 0; i < 3; i++) {
				try {
					ads.setEnabled(false);
					ads.setActive(false);
					break;
				} catch (Exception e) {
					Thread.sleep(1000);
				}
			}
			return;
		}
		// Otherwise a localized message blocks this thread, polled every 10 ms until it closes;
		// then the app's store page opens and the screens stop.
		SubForm message = SubForm.createMessage(TextUtil.localize("\uff71\uff8c\uff9f\uff98\u306e\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u3092\u884c\u3044\u307e\u3059"));
		gameLoop.showForm(message);
		while (message.isShowing()) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		final String pkg = IApplication.getInstance().getPackageName();
		Dialogs.openUrl("market://details?id=" + pkg + "&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D" + pkg + "_lite%26utm_campaign%3Dbanner");
		gameLoop.stopScreens();
	}

	@Override
	public final void resetReady() {
		if (ads != null) ads.resetReady();
		super.resetReady();
	}

	@Override
	public final void checkCheat() {
		super.checkCheat();
		// Nothing happens until the client is ready; after that, lastState is updated on every
		// call.
		if (!ready) {
			return;
		}
		GameLoop gameLoop = GameLoop.getInstance();
		Screen state = gameLoop.getScreen(0);
		// A task starts only when none is running, running is still set, and the type changed to a
		// non-zero value: going from 0 to 3 starts one, and a second call at 3 does not.
		if (running && loader == null && state.getType() != lastState && state.getType() != 0) {
			if (ads.isAvailable()) {
				loader = new Thread(new UpdateTask(this));
				// Cleared before the task runs, so a task that ends before its wait screen opens still closes it.
				ConnectForm.busy = false;
				loader.start();
				// The 20 ms wait lets a quick task clear loader, in which case no ConnectForm is
				// shown.
				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
				if (loader != null) {
					gameLoop.showForm(new ConnectForm());
				}
			} else ads.setActive(true);
		}
		lastState = state.getType();
	}
	
	@Override
	public final void save() throws IOException {
		storeState();
		game.writeSaveSlot();
	}

	@Override
	public final void load() throws IOException {
		// Loaded data is prepared first; then the state is stored and the slot rewritten, as in
		// save.
		if (game.loadedData != null) {
			game.prepareData();
			game.prepareData();
		}
		storeState();
		game.writeSaveSlot();
	}

	/** Puts the client state (and the settings blob) into the save before it is written. */
	private void storeState() throws IOException {
		// Nothing is stored before the client has started; accountIds[1] gets the flags only when
		// the array has room, and readExtraFields restores from that same entry.
		if (!isStarted()) {
			return;
		}
		game.saveData.accountIds[0] = saveState();
		if (game.saveData.accountIds.length > 1) {
			game.saveData.accountIds[1] = saveFlags();
		}
	}
}
