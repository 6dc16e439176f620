/*
 * Acts as a stopwatch thread: run spins until mTimeout milliseconds of elapsed realtime pass and
 * then marks a timeout, while cancel ends the wait early with the timeout flag cleared. Callers
 * poll isTimeout to tell the two outcomes apart.
 */
package co.kr.veldazo.android.epayment.serial;

import android.os.SystemClock;

class ResponseThread extends Thread {
	public static final long RESPONSE_TIME_LIMIT = 200;

	private static final boolean D = false;
	private static final String TAG = "ResponseThread";

	private long mTimeout;
	private volatile boolean mIsLoop;

	private volatile boolean mIsTimeout;

	public ResponseThread(long defTimeout) {
		LogUtil.log(3, D, TAG, "ResponseThread");

		mIsTimeout = false;
		mIsLoop = true;
		// Zero selects the 200 ms default; any other value, e.g. 500, is used as given.
		mTimeout = (defTimeout == 0) ? RESPONSE_TIME_LIMIT : defTimeout;
	}

	public void cancel() {
		mIsLoop = false;
		mIsTimeout = false;
	}

	public boolean isTimeout() {
		return mIsTimeout;
	}

	@Override
	public void run() {
		LogUtil.log(3, D, TAG, "ResponseThread::run...");
		// elapsedRealtime is monotonic, so changes to the wall clock do not shorten or stretch the
		// wait.
		long start = SystemClock.elapsedRealtime();
		mIsTimeout = false;

		LogUtil.log(3, D, TAG, "Enter ResponseThread loop");
		while (mIsLoop) {
			if ((SystemClock.elapsedRealtime() - start) > mTimeout) {
				mIsLoop = false;
				mIsTimeout = true;
				break;
			}
		}
		LogUtil.log(3, D, TAG, "Escape ResponseThread loop");
	}

	public void setTimeout(long timeout) {
		LogUtil.log(3, D, TAG, "setTimeout");
		mTimeout = (timeout == 0) ? RESPONSE_TIME_LIMIT : timeout;
	}

	public void setTimeoutDefault() {
		LogUtil.log(3, D, TAG, "setTimeoutDefault");
		mTimeout = RESPONSE_TIME_LIMIT;
	}
}
