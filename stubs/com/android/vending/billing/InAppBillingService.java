// Stand-in for the Play in-app billing service (Play billing is not served here). It knows the shop's
// product ids and their prices, answers every purchase unpaid, and answers paid only after a
// test's own call to setPaid(true). Paid purchases stay owned until consumed.
package com.android.vending.billing;

import java.util.Vector;

public final class InAppBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;

	private static InAppBillingService instance;

	// product id, price
	private static final String[][] LISTING = {
			{ "ticket_10", "￥100" },
			{ "ticket_55", "￥500" },
			{ "ticket_120", "￥1,000" },
	};

	private final Vector<String> owned = new Vector<String>();
	private boolean paid;

	private InAppBillingService() {
	}

	public static synchronized InAppBillingService getInstance() {
		if (instance == null) {
			instance = new InAppBillingService();
		}
		return instance;
	}

	/** Only a test calls this: true makes the following purchases answer paid. */
	public synchronized void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** The price text of a product, or null if the store does not know it. */
	public synchronized String getPrice(String productId) {
		for (int i = 0; i < LISTING.length; i++) {
			if (LISTING[i][0].equals(productId)) {
				return LISTING[i][1];
			}
		}
		return null;
	}

	public synchronized int purchase(String productId) {
		if (getPrice(productId) == null) {
			return RESULT_ITEM_UNAVAILABLE;
		}
		if (!this.paid) {
			return RESULT_USER_CANCELED;
		}
		this.owned.addElement(productId);
		return RESULT_OK;
	}

	/** Paid purchases not yet consumed. */
	public synchronized String[] getPurchases() {
		String[] ids = new String[this.owned.size()];
		this.owned.copyInto(ids);
		return ids;
	}

	public synchronized int consumePurchase(String productId) {
		return this.owned.removeElement(productId) ? RESULT_OK : RESULT_ITEM_UNAVAILABLE;
	}
}
