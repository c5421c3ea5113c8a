/*
 * Forwards each bonus result and its data into fields of the one session given at construction,
 * keeping no state of its own between calls.
 */
package app.session.bonus;

/** InstallBonusHelperの結果をセッションに渡す
 *
 */
final class SessionCallback implements InstallBonusHelper.Callback {
	private final AbstractBonusSession session;

	SessionCallback(AbstractBonusSession session) {
		this.session = session;
	}

	@Override
	public final void onResult(BonusResult result, BonusData data) {
		// The data is stored first: waitForResult polls lastResult and then reads pendingData.
		this.session.pendingData = data;
		this.session.lastResult = result;
	}
}
