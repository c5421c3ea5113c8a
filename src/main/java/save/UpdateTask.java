/*
 * Body of the thread that SaveManager.checkCheat starts: it activates and pauses the session and
 * sends counters at once, clears running when the session started or anything was thrown, and
 * always marks ConnectForm busy and clears loader.
 */
package save;

import app.ads.session.SessionManager;
import app.billing.ConnectForm;

final class UpdateTask implements Runnable {
	final SaveManager owner;

	UpdateTask(SaveManager owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			SessionManager session = SessionManager.getInstance();
			session.setActive(true);
			session.setPaused(true);
			// the session start also sends the counters collected since boot (cheat)
			owner.sendCounters(null, null, true);
			if (session.isStarted()) {
				owner.running = false;
			}
		} catch (Throwable tr) {
			owner.running = false;
		} finally  {
			ConnectForm.busy = true;
			owner.loader = null;
		}
	}
}
