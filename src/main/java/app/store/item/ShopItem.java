/*
 * Describes one shop item: catalogue fields fixed once in the constructor, plus a price and a sale
 * status that change later. price starts as an empty string and setPrice maps null to empty, so
 * getPrice never returns null. toString shows only the ID.
 */
package app.store.item;

/** ショップで売るアイテム
 *
 */
public final class ShopItem {
	// 商品ID
	private final String id;
	// 種類("ticket"など)
	private final String type;
	// 手に入る数
	private final int amount;
	// 表示名(チケットは"前|後|確認画面"の3つに区切る)
	private final String name;
	// 説明文
	private final String description;
	// 種類(0は規約への同意を一度だけ求める)
	private final int category;
	// グループ内のランク(-1はグループなし)
	private final int rank;
	// グループ
	private final Object group;
	// 価格(未取得は"")
	private String price = "";
	// 0:販売中 1:売り切れ
	private int status;

	/**
	 * Price and status are not constructor arguments: price stays "" and status stays 0 until
	 * their setters run.
	 */
	public ShopItem(String id, String type, int amount, String name, String description,
			int category, int rank, Object group) {
		this.id = id;
		this.type = type;
		this.amount = amount;
		this.name = name;
		this.description = description;
		this.category = category;
		this.rank = rank;
		this.group = group;
	}

	public final String getId() {
		return this.id;
	}

	public final int getStatus() {
		return this.status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final String getType() {
		return this.type;
	}

	public final int getAmount() {
		return this.amount;
	}

	public final int getRank() {
		return this.rank;
	}

	public final Object getGroup() {
		return this.group;
	}

	public final String getPrice() {
		return this.price;
	}

	public final void setPrice(String price) {
		// Null becomes "", so a caller can test the price with length() without checking for null
		// first.
		this.price = price == null ? "" : price;
	}

	public final String getName() {
		return this.name;
	}

	public final String getDescription() {
		return this.description;
	}

	public final int getCategory() {
		return this.category;
	}

	@Override
	public final String toString() {
		return "ShopItem:" + this.id;
	}
}
