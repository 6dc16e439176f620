/*
 * Sleeps the current thread for a non-negative number of milliseconds, logging rather than
 * propagating an interruption.
 */
package co.kr.veldazo.android.epayment.serial;

class Utils {

	private static final boolean D = false;
	private static final String TAG = Utils.class.getSimpleName();
	
	protected static void sleepMillis(long time) {
		if(time >= 0) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				LogUtil.log(0, D, TAG, e.toString());
			}
		}
	}
}
