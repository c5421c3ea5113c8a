/*
 * Holds products waiting to be shown: add queues one, and commit shows a BillingForm for each in
 * arrival order and then saves if asked. checkCheat prunes entries whose product is no longer
 * valid. The active, paused and started flags are kept apart from the queue; started latches once
 * the save manager reports a connection during activation, and sync is a plain setActive(true).
 */
package app.ads.session;

import android.content.Intent;

import java.io.IOException;
import java.util.Vector;

import app.billing.BillingForm;
import app.game.GameLoop;
import app.store.item.Product;
import save.SaveManager;

/**
 * The store session: products bought or restored wait here until their report screen delivers
 * them. The session starts once the server client is connected.
 */
public final class SessionManager {
	private static SessionManager instance;
	private final Vector<Product> entries = new Vector<Product>();
	private boolean active;
	private boolean paused;
	private boolean started;

	private SessionManager() {
	}

	public static synchronized SessionManager getInstance() {
		if (instance == null)
			instance = new SessionManager();
		return instance;
	}

	public Vector<Product> getEntries() {
		return entries;
	}

	public void add(Product product) {
		entries.addElement(product);
	}

	/** Shows the report screen of every waiting product (it delivers it); with save the game is saved. */
	public void commit(boolean save) throws IOException {
		// The head is shown before it is removed, so forms appear in arrival order; if showForm
		// throws, that product stays queued.
		while (entries.size() > 0) {
			GameLoop.getInstance().showForm(new BillingForm(entries.elementAt(0)));
			entries.removeElementAt(0);
		}
		if (save)
			SaveManager.getInstance().save();
	}

	/** Drops waiting products that no longer match a shop item. */
	public void checkCheat() {
		// Walks backwards so removing an entry does not shift the ones still to be checked.
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (!entries.elementAt(i).isValid())
				entries.removeElementAt(i);
		}
	}

	/** The purchase activity's result (request code 10001); the billing stand-in answers unpaid. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared whatever the request code.
		paused = false;
		// Only request code 10001 is reported as handled.
		return requestCode == 10001;
	}

	public void setActive(boolean active) {
		this.active = active;
		// Latches: once started is true it stays true; while false, each activation asks
		// isConnected again.
		if (active && !started)
			started = SaveManager.getInstance().isConnected();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isStarted() {
		return started;
	}

	/** Starts the session if it has not started yet. */
	public void sync() {
		setActive(true);
	}
}
