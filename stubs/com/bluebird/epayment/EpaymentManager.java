/*
 * Stand-in for the device's "epayment" system service, which talks to the payment module over its
 * serial line. This file is not the device's code: it opens and closes a simulated port, takes the
 * frames written to it and hands queued reply frames to BBEpaymentRead.
 */
package com.bluebird.epayment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EpaymentManager {
    private final LinkedBlockingQueue<byte[]> mReplies = new LinkedBlockingQueue<>();
    private volatile boolean mOpen;

    public int BBEpaymentOpen() {
        mOpen = true;
        return 0;
    }

    public int BBEpaymentClose() {
        mOpen = false;
        mReplies.clear();
        return 0;
    }

    public byte[] BBEpaymentRead() {
        try {
            return mReplies.poll(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public int BBEpaymentWrite(byte[] data) {
        return mOpen ? data.length : -1;
    }

    public int BBEpaymentWakeup() {
        return 0;
    }

    public int BBEpaymentReset() {
        return 0;
    }

    public int BBEpaymentGetStatus() {
        return mOpen ? 0 : 1;
    }
}
