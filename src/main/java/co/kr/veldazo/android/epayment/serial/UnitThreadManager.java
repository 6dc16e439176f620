/*
 * Keeps the running UnitThreads by id, the sequence byte of the frame each one wrote, and wakes
 * the one a reply is for. A reply that comes before its thread waits is kept as pending and
 * delivered once the thread reports STATE_WAITING.
 */
package co.kr.veldazo.android.epayment.serial;

import java.util.HashMap;
import java.util.HashSet;

class UnitThreadManager implements IStateCallback {
    private static final boolean D = false;
    private static final String TAG = UnitThreadManager.class.getSimpleName();

    private static UnitThreadManager sInstance = null;

    private final HashMap<Integer, ModuleCommunication.UnitThread> mThreads = new HashMap<>();
    private final HashSet<Integer> mWaiting = new HashSet<>();
    private final HashSet<Integer> mPending = new HashSet<>();

    protected static synchronized UnitThreadManager getInstance() {
        if(sInstance == null) {
            sInstance = new UnitThreadManager();
        }
        return sInstance;
    }

    /**
     * Registers the thread under its id, dropping any pending notify left from an earlier thread
     * with that id, and starts it.
     */
    protected void execute(ModuleCommunication.UnitThread thread) {
        LogUtil.log(2, D, TAG, "execute id = " + thread.getUnitThreadId());
        synchronized (this) {
            mThreads.put(thread.getUnitThreadId(), thread);
            mWaiting.remove(thread.getUnitThreadId());
            mPending.remove(thread.getUnitThreadId());
        }
        thread.setStateChangeCallback(this);
        thread.start();
    }

    /**
     * Wakes the thread for id if it waits, otherwise keeps the notify as pending. The thread is
     * called outside this lock, because its state callback takes this lock.
     */
    protected void notifyThread(int id) {
        LogUtil.log(2, D, TAG, "notifyThread id = " + id);
        ModuleCommunication.UnitThread thread = null;
        synchronized (this) {
            if(mWaiting.contains(id)) {
                thread = mThreads.get(id);
            } else {
                mPending.add(id);
            }
        }
        if(thread != null) {
            thread.notifyThread();
        }
    }

    /**
     * Called before the state field changes and while the thread holds its own locks, so a
     * pending notify is delivered from a new thread, which gets in once the wait has begun.
     */
    @Override
    public void onStateChanged(int id, int oldState, int newState) {
        synchronized (this) {
            if(newState != ModuleCommunication.UnitThread.STATE_WAITING) {
                mWaiting.remove(id);
                return;
            }
            mWaiting.add(id);
            final ModuleCommunication.UnitThread thread = mThreads.get(id);
            if(mPending.remove(id) && thread != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        thread.notifyThread();
                    }
                }).start();
            }
        }
    }

    protected synchronized void shutdown() {
        LogUtil.log(2, D, TAG, "shutdown");
        for(ModuleCommunication.UnitThread thread : mThreads.values()) {
            thread.interrupt();
        }
        mThreads.clear();
        mWaiting.clear();
        mPending.clear();
    }
}
