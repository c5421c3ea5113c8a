/*
 * Immutable outcome of an install bonus: a numeric code, where only 0 counts as success, and a
 * message returned unchanged.
 */
package app.session.bonus;

/** インストールボーナスの結果(0が成功)
 *
 */
public final class BonusResult {
	private final int code;
	private final String message;

	public BonusResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public final boolean isSuccess() {
		return this.code == 0;
	}

	public final int getCode() {
		return this.code;
	}

	public final String getMessage() {
		return this.message;
	}
}
