/*
 * Launches the external install-bonus activity with an explicit intent carrying the encoded
 * request. It turns that activity's result into a BonusResult, plus BonusData on success,
 * delivered to the registered callback. launchBonusFlow stores the fixed request code 11000 and
 * the callback, which handleResult later uses to recognise and answer the matching result.
 * Failures are reported through the callback with a negative code instead of being thrown: -1 null
 * or unreadable data, -2 no matching activity, -3 canceled, -4 unknown result code, -5 other
 * errors. Logging happens only when debug is set, and nothing here turns it on.
 */
package app.session.bonus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import ralrarex.android.service.AppLauncher;
import ralrarex.android.util.SafeString;

public final class InstallBonusHelper {
	/**
	 * Action and extra keys are wrapped in SafeString and read with getValue when building or
	 * parsing intents.
	 */
	public static final SafeString installBonusAction = new SafeString("net.pelratra.android.INSTALL_BONUS");
	public static final SafeString responseExtra = new SafeString("net.pelratra.android.Response");
	public static final SafeString dataVersionExtra = new SafeString("net.pelratra.android.InstallBonusDataVersion");
	public static final SafeString dataExtra = new SafeString("net.pelratra.android.InstallBonusData");
	/**
	 * Set only by launchBonusFlow; until then it is 0, so handleResult only matches request code
	 * 0.
	 */
	private int requestCode;
	private boolean debug;
	private String logTag;
	private Callback callback;

	public InstallBonusHelper() {
		this.debug = false;
		this.logTag = "IbHelper";
	}

	private void logDebug(String message) {
		if (this.debug) {
			Log.d(this.logTag, message);
		}
	}

	private void logError(String message) {
		if (this.debug) {
			Log.e(this.logTag, "Install bonus error: " + message);
		}
	}

	public final void disableLogging() {
		this.debug = false;
	}

	public final void launchBonusFlow(Activity activity, SafeString data, Callback callback) {
		try {
			Intent intent = new Intent(installBonusAction.getValue());
			// Targets a specific component named by AppLauncher rather than any handler of the
			// action.
			intent.setClassName(AppLauncher.clubPackage.getValue(), AppLauncher.mainActivity.getValue());
			intent.putExtra(dataVersionExtra.getValue(), 100);
			intent.putExtra(dataExtra.getValue(), data.getValue());
			logDebug(new StringBuilder("Launching nexa bonus intent for install bonus. Request code: ")
					.append(Integer.toString(11000)).toString());
			// Request code and callback are stored before the query, so even a failed launch
			// leaves them set for a later handleResult.
			this.requestCode = 11000;
			this.callback = callback;
			// An empty resolution list is turned into ActivityNotFoundException, so it takes the
			// same -2 path as a failed start.
			List activities = activity.getPackageManager().queryIntentActivities(intent, 0);
			if (activities.isEmpty()) {
				throw new ActivityNotFoundException();
			}
			activity.startActivityForResult(intent, 11000);
		} catch (ActivityNotFoundException e) {
			logError("ActivityNotFoundException while launching nexa bonus flow for install bonus");
			BonusResult result = new BonusResult(-2,
					"Activity not found exception while starting bonus flow");
			// The callback receives null BonusData on every failure path.
			if (callback != null) {
				callback.onResult(result, null);
			}
		} catch (Exception e) {
			logError("Exception while launching nexa bonus flow for install bonus");
			if (this.debug) {
				e.printStackTrace();
			}
			BonusResult result = new BonusResult(-5, "Exception while starting bonus flow");
			if (callback != null) {
				callback.onResult(result, null);
			}
		}
	}

	public final boolean handleResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// Results with any other request code are left alone and return false.
		if (requestCode == this.requestCode) {
			if (data == null) {
				logError("Received data is null.");
				BonusResult result = new BonusResult(-1, "Received data is null.");
				if (this.callback != null) {
					this.callback.onResult(result, null);
				}
				handled = true;
			} else {
				// A missing response extra defaults to 0, which counts as success.
				int response = data.getIntExtra(responseExtra.getValue(), 0);
				String installBonusData = data.getStringExtra(dataExtra.getValue());
				// Result codes -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED; only OK with
				// response 0 can yield BonusData.
				if (resultCode == -1 && response == 0) {
					logDebug("Successful resultcode from nexabonus activity.");
					logDebug("Install bonus data: " + installBonusData);
					logDebug("Extras: " + data.getExtras());
					if (installBonusData == null) {
						logError("BUG: either install bonus data is null.");
						logDebug("Extras: " + data.getExtras());
						BonusResult result = new BonusResult(-5, "NexaBonus returned null install bonus data");
						if (this.callback != null) {
							this.callback.onResult(result, null);
						}
						// Returns early with true, like the parse failure below, skipping the
						// shared handled assignment.
						return true;
					}
					BonusData bonusData;
					try {
						bonusData = new BonusData(installBonusData);
					} catch (Exception e) {
						logError("Failed to read install bonus data.");
						if (this.debug) {
							e.printStackTrace();
						}
						BonusResult result = new BonusResult(-1, "Failed to read install bonus data.");
						if (this.callback != null) {
							this.callback.onResult(result, null);
						}
						return true;
					}
					if (this.callback != null) {
						this.callback.onResult(new BonusResult(0, "Success"), bonusData);
					}
				} else if (resultCode == -1) {
					logDebug("Result code was OK but nexa club response was not OK: " + response);
					if (this.callback != null) {
						BonusResult result = new BonusResult(response, "Problem install bonus.");
						this.callback.onResult(result, null);
					}
				} else if (resultCode == 0) {
					logDebug("Install bonus canceled - Response: " + response);
					BonusResult result = new BonusResult(-3, "User canceled.");
					if (this.callback != null) {
						this.callback.onResult(result, null);
					}
				} else {
					logError("Install bonus failed. Result code: " + Integer.toString(resultCode) + ". Response: "
							+ response);
					BonusResult result = new BonusResult(-4, "Unknown install bonus response.");
					if (this.callback != null) {
						this.callback.onResult(result, null);
					}
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Single result sink; data is non-null only together with code 0.
	 */
	public interface Callback {
		void onResult(BonusResult result, BonusData data);
	}
}
