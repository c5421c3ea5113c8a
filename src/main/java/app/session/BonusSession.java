/*
 * Concrete singleton bonus session that sets version 1, its own client tag, a cap of 100 and its
 * own tier table. Applying a bonus shows an item screen for the amount and then commits it, adding
 * the amount as stamina before the shared bookkeeping runs.
 */
package app.session;

import app.session.bonus.AbstractBonusSession;
import app.session.bonus.BonusData;
import game.util.Counter;
import app.game.SubForm;

public final class BonusSession extends AbstractBonusSession {
	private BonusSession() {
		// These fields are static in the base class, so setting them here changes them for every
		// session.
		version = 1;
		clientTag = "\uff81\uff79\uff6f\uff84";
		bonusCap = new Counter(100);
	}

	public static BonusSession getInstance() {
		if (instance == null) {
			instance = new BonusSession();
		}
		return (BonusSession) instance;
	}

	@Override
	public final boolean applyBonus(BonusData data) {
		// Unlike the base applyBonus, the amount is not clamped to bonusCap before it is shown and
		// committed.
		platform.showForm(SubForm.createItemScreen(data.getAmount()));
		commitBonus(data);
		return true;
	}

	@Override
	protected final int[][] getTiers() {
		return new int[][] { { 0, 100 }, { 100, 60 } };
	}

	@Override
	public final void commitBonus(BonusData data) {
		resources.playerResources.addStamina(data.getAmount());
		super.commitBonus(data);
	}

	@Override
	public final void initialize() {
		super.initialize();
	}
}
