/*
 * Provides one shared serial link to the payment device: it owns a SerialController, splits
 * outgoing data into chunks and runs a worker thread that forwards incoming buffers to the
 * registered IModuleRecvCallback. getSerial creates or rebinds the single instance, open starts
 * the port and a fresh worker, write is accepted only while the state is STATE_INITIALIZED, and
 * close stops the worker before closing the port. The worker first discards input until the line
 * has been quiet for 60 ms, then reads and forwards buffers until stopped, until the state leaves
 * STATE_INITIALIZED, or until interrupted.
 */
package co.kr.veldazo.android.epayment.serial;

import android.content.Context;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

class SerialInterface {
    // State enum
    private static final int STATE_INITIALIZED = 1;
    /**
     * Payloads longer than this many bytes are sent as several writes.
     */
    private static final int DEFAULT_CHUNK_SIZE = 200;
    /**
     * Milliseconds without new data that end the worker's start-up drain.
     */
    private static final int CLEAR_BUFFER_TIMEOUT = 60;
    private static final int STATE_NONE = 0;
    private static final boolean D = false;
    private static final String TAG = "SerialInterface";
    private static SerialInterface sInstance = null;
    private int mState;
    private WorkerThread mWorkerThread;
    private IModuleRecvCallback mModuleRecvCallback;
    private Context mContext;
    private SerialController mController;

    private SerialInterface(Context context, Handler handler, IModuleRecvCallback callback) {
        LogUtil.log(3, D, TAG, "SerialInterface");

        mContext = context;
        mController = new SerialController(mContext);
        setState(STATE_NONE);
        mModuleRecvCallback = callback;
    }

    /**
     * The first valid call builds the instance; later calls rebind its context, controller and
     * callback, so all callers share one port and only the latest callback receives data. Any null
     * argument returns null and leaves the instance unchanged.
     */
    public static synchronized SerialInterface getSerial(Context context, Handler handler, IModuleRecvCallback callback) {
        LogUtil.log(3, D, TAG, "getSerial");

        if ((context == null) || (handler == null) || (callback == null)) {
            LogUtil.log(0, true, TAG, "getReader argument Error");
            return null;
        }
        if (sInstance == null) {
            sInstance = new SerialInterface(context, handler, callback);
        } else {
            synchronized (sInstance) {
                sInstance.reinit(context, handler, callback);
            }
        }

        return sInstance;
    }

    private void reinit(Context context, Handler handler, IModuleRecvCallback cb) {
        mContext = context;
        if (mController != null) {
            mController.reinit(mContext);
        } else {
            mController = new SerialController(mContext);
        }

        mModuleRecvCallback = cb;
    }

    private synchronized void setState(int state) {
        LogUtil.log(3, D, TAG, "setState");

        mState = state;
    }

    protected int write(byte[] data, int offset, int length) {
        // Calls that pass the same array are serialized on it.
        if (data == null)
            return -1;
        synchronized (data) {
            int ret = -1;
            if (offset < 0)
                return ret;
            if (data == null || data.length <= 0)
                return ret;
            // The range offset..offset+length must fit inside data.
            if (data.length < (offset + length))
                return ret;
            // Writes are refused until open has succeeded.
            if (mState != STATE_INITIALIZED)
                return ret;
            if (mController == null)
                return ret;

            int chunkLength = length;

            // Example: length 450 gives two 200-byte writes from offset and offset+200, each
            // followed by Utils.sleepMillis(3), then a 50-byte write from offset+400; only the
            // last write's result is returned.
            if (chunkLength > DEFAULT_CHUNK_SIZE) {
                int chunkCount = chunkLength / DEFAULT_CHUNK_SIZE;
                int remain = chunkLength % DEFAULT_CHUNK_SIZE;

                byte outDataBuffer[];

                int i;
                for (i = 0; i < chunkCount; ++i) {
                    outDataBuffer = new byte[DEFAULT_CHUNK_SIZE];
                    System.arraycopy(data, i * DEFAULT_CHUNK_SIZE + offset, outDataBuffer, 0, outDataBuffer.length);
                    ret = mController.write(outDataBuffer);
                    Utils.sleepMillis(3);
                }

                if (remain != 0) {
                    outDataBuffer = new byte[remain];
                    System.arraycopy(data, i * DEFAULT_CHUNK_SIZE + offset, outDataBuffer, 0, outDataBuffer.length);
                    ret = mController.write(outDataBuffer);
                }
            } else {
                // A length of zero builds an empty array, which the controller rejects with -1.
                byte[] outBuffer = new byte[length];
                System.arraycopy(data, offset, outBuffer, 0, length);
                ret = mController.write(outBuffer);
            }
            return ret;
        }
    }

    protected boolean open() {
        LogUtil.log(3, D, TAG, "open");

        if (mController == null)
            return false;

        if (mController.open()) {
            // An earlier worker is told to stop and, if alive, joined before the new one starts,
            // so their reads do not overlap unless the join is interrupted.
            if (mWorkerThread != null) {
                try {
                    mWorkerThread.stopLoop();
                    if (mWorkerThread.isAlive()) {
                        mWorkerThread.join();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mWorkerThread = null;
            }

            // Set before start because the worker's main loop runs only while the state is
            // STATE_INITIALIZED.
            setState(STATE_INITIALIZED);

            mWorkerThread = new WorkerThread();
            mWorkerThread.setName("EpayWorker");
            mWorkerThread.start();
            return true;
        }

        return false;
    }

    protected boolean close() {
        LogUtil.log(3, D, TAG, "close");

        // The worker is stopped and joined before the port is closed, so its reads end first.
        if (mWorkerThread != null) {
            try {
                mWorkerThread.stopLoop();
                if (mWorkerThread.isAlive()) {
                    mWorkerThread.join();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mWorkerThread = null;
        }

        if (mController == null) {
            setState(STATE_NONE);
            return false;
        }

        // If the controller fails to close, the state stays STATE_INITIALIZED.
        if (mController.close()) {
            setState(STATE_NONE);
            return true;
        }

        return false;
    }

    protected boolean wakeup() {
        LogUtil.log(3, D, TAG, "wakeup");

        if (mController == null)
            return false;

        if (mController.wakeupDevice()) {
            return true;
        }

        return false;
    }

    protected boolean reset() {
        LogUtil.log(3, D, TAG, "reset2");

        if (mController == null)
            return false;

        if (mController.reset())
            return true;

        return false;
    }

    protected int getPinpadStatus() {
        LogUtil.log(3, D, TAG, "getPinpadStatus");

        if (mController == null)
            return -1;

        // Returns -1 without a controller, otherwise the controller's 0, 1 or -1.
        return mController.getPinpadStatus();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Reads on its own thread in two phases: a drain that throws input away, then a loop that
     * forwards each buffer to the callback.
     */
    private class WorkerThread extends Thread {
        private volatile boolean mLoopFlag;
        private Timer mClearTimer;
        private TimerTask mClearTimerTask;
        private boolean mClearBuffer;

        WorkerThread() {
            LogUtil.log(3, D, TAG, "WorkerThread");

            // Cleared by stopLoop, even while the drain runs.
            mLoopFlag = true;
            mClearBuffer = false;
        }

        /**
         * Runs on the Timer thread and ends the drain loop in run.
         */
        private void clearTimeout() {

            mClearBuffer = false;
        }

        /**
         * Each call cancels the previous timer, so the 60 ms window counts from the latest call.
         */
        private void startClearTimer() {
            stopClearTimer();

            mClearTimerTask = new TimerTask() {
                @Override
                public void run() {
                    clearTimeout();
                }
            };

            mClearTimer = new Timer();
            mClearTimer.schedule(mClearTimerTask, CLEAR_BUFFER_TIMEOUT);
        }

        private void stopClearTimer() {
            if (mClearTimer != null) {
                mClearTimer.cancel();
                mClearTimer = null;
            }
        }

        protected void stopLoop() {
            mLoopFlag = false;
        }

        @Override
        public void run() {
            LogUtil.log(3, D, TAG, "WorkerThread run +");
            byte[] readBuffer;
            byte[] outDataBuffer;

            try {
                // Drain phase: every non-empty read restarts the timer, so input arriving at 0 and
                // 40 ms ends the drain about 100 ms in; the data read here is dropped.
                mClearBuffer = true;
                startClearTimer();
                do {
                    readBuffer = mController.read();
                    if (readBuffer != null && readBuffer.length > 0) {
                        startClearTimer();
                    }
                } while (mClearBuffer);
                stopClearTimer();

                if (mController == null)
                    mLoopFlag = false;

                // Stops on stopLoop, when the state leaves STATE_INITIALIZED, or on interruption.
                while (mLoopFlag && SerialInterface.this.getState() == STATE_INITIALIZED && !Thread.currentThread().isInterrupted()) {

                    readBuffer = mController.read();
                    if (readBuffer != null && readBuffer.length > 0) {
                        // The controller's buffer is copied and zeroed, and the callback gets the
                        // copy.
                        outDataBuffer = new byte[readBuffer.length];
                        System.arraycopy(readBuffer, 0, outDataBuffer, 0, readBuffer.length);
                        for (int i = 0; i < readBuffer.length; i++) {
                            readBuffer[i] = 0;
                        }
                        mModuleRecvCallback.recvPacket(outDataBuffer);
                    }


                }
                mLoopFlag = false;
            } catch (Exception e) {
                // Any exception ends the thread with its interrupt flag set.
                Thread.currentThread().interrupt();
            }
            LogUtil.log(3, D, TAG, "WorkerThread run -");
            return;
        }
    }
}
