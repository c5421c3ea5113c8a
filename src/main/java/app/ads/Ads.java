/*
 * Keeps the store's state: a one-byte ad setting (restore and snapshot), the codes of delivered
 * products (load and serialize), the shop items with prices fetched from the billing service, and
 * the ids of paid purchases whose report screen is queued. A purchase or an inventory check adds a
 * Product to SessionManager and commits it, which shows its report screen. deliver finishes a
 * product: it grants stamina, consumes the purchase when its id is in reported, records the code
 * and saves. setActive only takes effect after init, and requestPrices caches its answers until
 * resetReady or a forced call.
 */
package app.ads;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.android.vending.billing.InAppBillingService;

import app.ads.session.SessionManager;
import app.menu.GameMenuScreen;
import app.store.item.Product;
import app.store.item.ShopItem;
import ralrarex.android.util.DataIO;
import save.SaveManager;

/**
 * The store: the ad setting and the billing connection. Its state blob keeps the codes of the
 * delivered products, its settings blob the ad setting.
 */
public final class Ads {
	/** The ad setting. */
	public static final class Settings {
		/**
		 * Written only by restore and read by snapshot and isDisabled; a fresh instance starts
		 * with false.
		 */
		boolean disabled;

		public boolean isDisabled() {
			return disabled;
		}
	}

	/**
	 * Created on first use in getInstance, under the class lock.
	 */
	private static Ads instance;
	private final Settings settings = new Settings();
	/** Codes of the products already delivered. */
	public final Vector<String> delivered = new Vector<String>();
	/**
	 * Set by init and never cleared; setActive can only turn the connection on once this is true.
	 */
	private boolean initialized;
	/**
	 * Starts true, so isAvailable answers true until setActive is first called.
	 */
	private boolean active = true;
	/**
	 * Separate from the saved setting: changing it leaves settings.disabled and the snapshot
	 * untouched.
	 */
	private boolean enabled = true;
	/**
	 * Set by requestPrices after every item was asked; resetReady clears it.
	 */
	private boolean ready;

	private Ads() {
	}

	public static synchronized Ads getInstance() {
		if (instance == null)
			instance = new Ads();
		return instance;
	}

	public Settings getSettings() {
		return settings;
	}

	/** Sets up the billing side (the stand-in is always supported). */
	public void init() {
		initialized = true;
	}

	/** The server client turns the ads off for a current version; the saved ad setting (the strip) stays. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Binds (true) or releases (false) the billing connection. */
	public void setActive(boolean active) {
		// A request to bind before init gives false: setActive(true) with initialized false leaves
		// active false, and after init the same call leaves it true.
		this.active = active && initialized;
	}

	/** True while the billing connection is bound. */
	public boolean isAvailable() {
		return active;
	}

	/** Forgets the fetched prices, so they are fetched again. */
	public void resetReady() {
		ready = false;
	}

	public void load(byte[] data) {
		// Cleared first, so a null or empty blob leaves no codes rather than the ones from before.
		delivered.removeAllElements();
		if (data == null || data.length == 0)
			return;
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		// Reads the layout serialize writes: an int count n, then n strings; a count of 0 gives an
		// empty list.
		for (int n = DataIO.readInt(in), i = 0; i < n; i++)
			delivered.addElement(DataIO.readString(in));
	}

	public byte[] serialize() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Count first so load knows how many strings follow.
		DataIO.writeInt(out, delivered.size());
		for (int i = 0; i < delivered.size(); i++)
			DataIO.writeString(out, delivered.elementAt(i));
		return out.toByteArray();
	}

	public void restore(byte[] data) {
		// Only the first byte counts: nonzero means disabled. A null or empty blob leaves the
		// current setting as it is.
		if (data != null && data.length > 0)
			settings.disabled = data[0] != 0;
	}

	public byte[] snapshot() {
		// One byte, 1 or 0, the form restore reads back.
		return new byte[] { (byte) (settings.disabled ? 1 : 0) };
	}

	/** The shop's items; ids as the billing service knows them. Ticket names are "before|after|confirm". */
	private final ShopItem[] items = {
			new ShopItem("ticket_10", "ticket", 10, "チケット|枚|枚", "", 0, -1, "ticket_10"),
			new ShopItem("ticket_55", "ticket", 55, "チケット|枚|枚", "", 0, -1, "ticket_55"),
			new ShopItem("ticket_120", "ticket", 120, "チケット|枚|枚", "", 0, -1, "ticket_120"),
	};
	/** Ids of paid purchases whose report screen was already queued (not yet delivered). */
	private final Vector<String> reported = new Vector<String>();

	/**
	 * Returns the array itself, so the status and price set by requestPrices are seen by every
	 * caller.
	 */
	public ShopItem[] getItems() {
		return items;
	}

	/** Fetches the prices from the billing service (again when force); an item it does not know is sold out. */
	public void requestPrices(boolean force) throws IOException {
		// Cached: without force, a second call after a full pass returns at once.
		if (ready && !force)
			return;
		InAppBillingService service = InAppBillingService.getInstance();
		for (int i = 0; i < items.length; i++) {
			String price = service.getPrice(items[i].getId());
			// Status 1 when the service gives no price for the id, 0 otherwise; the price is
			// stored even when it is null.
			items[i].setStatus(price == null ? 1 : 0);
			items[i].setPrice(price);
		}
		// Reached only after every item was asked, so if a call throws, ready stays false and the
		// next call asks again.
		ready = true;
	}

	/** Queues the report screen of every paid purchase not yet delivered or queued. */
	public void requestInventory(boolean save) throws IOException {
		String[] owned = InAppBillingService.getInstance().getPurchases();
		// A copy used as a multiset: each owned id cancels one matching queued entry. With
		// reported {a} and owned {a, a}, the first a is cancelled, the second is queued, and
		// reported becomes {a, a}.
		Vector<String> queued = new Vector<String>(reported);
		SessionManager session = SessionManager.getInstance();
		boolean added = false;
		for (int i = 0; i < owned.length; i++) {
			// removeElement drops only the first match and answers whether one was found.
			if (queued.removeElement(owned[i]))
				continue;
			reported.addElement(owned[i]);
			session.add(new Product(owned[i]));
			added = true;
		}
		// Commits only when something new was queued, so an unchanged inventory shows no screen
		// and does not save.
		if (added)
			session.commit(save);
	}

	/** Buys the item; an unpaid answer throws, a paid one queues its report screen. */
	public void purchase(ShopItem item) throws IOException {
		int response = InAppBillingService.getInstance().purchase(item.getId());
		// A failed answer throws before anything is queued, so reported and the session stay
		// untouched.
		if (response != InAppBillingService.RESULT_OK)
			throw new IOException("purchase " + item.getId() + ": " + response);
		// Recorded so a later requestInventory that still lists this purchase does not queue it
		// again, and so deliver consumes it.
		reported.addElement(item.getId());
		SessionManager session = SessionManager.getInstance();
		session.add(new Product(item.getId()));
		// Shows the report screen at once and saves afterwards.
		session.commit(true);
	}

	/** True while a paid purchase has not been delivered. */
	public boolean hasPendingPurchase() {
		// Asks the service on every call; nothing here is cached.
		return InAppBillingService.getInstance().getPurchases().length > 0;
	}

	/** Gives the product to the player, consumes its purchase and keeps its code. */
	public void deliver(Product product) {
		// An invalid product is ignored entirely: no stamina, no consume, no code recorded.
		if (!product.isValid())
			return;
		// Only the "ticket" type grants something here, its item amount added as stamina; other
		// types are still recorded.
		if (product.item.getType().equals("ticket"))
			GameMenuScreen.getInstance().playerResources.addStamina(product.item.getAmount());
		// Consumes only when the id was queued by this object, removing one occurrence of it.
		if (reported.removeElement(product.code))
			InAppBillingService.getInstance().consumePurchase(product.code);
		// Recorded whether or not a purchase was consumed; the same code can appear more than
		// once.
		delivered.addElement(product.code);
		// A failed save is ignored; the stamina and the code stay in memory until the next save.
		try {
			SaveManager.getInstance().save();
		} catch (IOException e) {
		}
	}
}
