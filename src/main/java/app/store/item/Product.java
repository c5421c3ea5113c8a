/*
 * Resolves a purchased or restored product code to the shop item with the same ID by a linear scan
 * of the ad singleton's item list, and derives a display name from it. An unknown code leaves item
 * null and the name empty, and isValid then returns false.
 */
package app.store.item;

import app.ads.Ads;
import ralrarex.android.util.SafeString;
import ralrarex.android.util.StringUtil;

/** 購入や復元で届いた商品
 *
 */
public final class Product {
	// 商品ID(ShopItemのID)
	public final String code;
	// 対応するアイテム(不明なIDはnull)
	public final ShopItem item;
	// 報告に表示する名前
	public String name;
	// 報告の文("前|後"の間に名前が入る)
	public SafeString message;

	public Product(String code) {
		this.code = code;
		ShopItem found = null;
		ShopItem[] items = Ads.getInstance().getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getId().equals(code)) {
				found = items[i];
				break;
			}
		}
		this.item = found;
		if (found == null) {
			this.name = "";
		} else if (found.getType().equals("ticket")) {
			// チケットは"前|後|確認"の前と後の間に枚数を入れる
			String[] parts = StringUtil.split(found.getName(), "|");
			// For a name "A|B|C" and amount 5 this yields "A5B"; a name without '|' yields just
			// the first part followed by the amount.
			this.name = parts[0] + found.getAmount() + (parts.length > 1 ? parts[1] : "");
		} else {
			this.name = found.getName();
		}
		this.message = new SafeString("|");
	}

	public final boolean isValid() {
		return this.item != null;
	}

	@Override
	public final String toString() {
		return "Product:" + this.code;
	}
}
