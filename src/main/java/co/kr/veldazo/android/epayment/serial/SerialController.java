/*
 * Wraps the platform epayment system service, reached through EpaymentManager, with the open,
 * close, read, write, wakeup, reset and status calls the serial layer needs. Each operation first
 * checks that the manager was obtained and otherwise returns a failure value of -1, false or null.
 * Service results are mapped to booleans or small ints, and read hands out a copy of each buffer.
 */
package co.kr.veldazo.android.epayment.serial;

import android.content.Context;

import com.bluebird.epayment.EpaymentManager;

class SerialController {
    private static final int SERIAL_ERROR = -1;
    private static final boolean D = false;
    private static final String TAG = "SerialController";
    private Context mContext;
    private EpaymentManager mManager;

    protected SerialController(Context ctx) {
        LogUtil.log(3, D, TAG, "SerialController");

        mContext = ctx;
        try {
            // If the EpaymentManager class is absent the lookup throws NoClassDefFoundError,
            // mManager stays null and every later call fails through isManagerInited.
            mManager = (EpaymentManager) mContext.getSystemService("epayment");
        } catch (NoClassDefFoundError e) {
            LogUtil.log(0, true, TAG, "Can't find Epayment class");
        }
    }

    private boolean isManagerInited() {
        if (mManager == null) {
            LogUtil.log(0, true, TAG, "Serial is not inited");
            return false;
        }

        return true;
    }

    protected int write(byte[] data) {
        if (!isManagerInited())
            return -1;

        if (data == null || data.length <= 0) {
            LogUtil.log(0, true, TAG, "write data error");
            return -1;
        }

        // The service's return value is passed through unchanged.
        return mManager.BBEpaymentWrite(data);
    }

    protected void reinit(Context ctx) {
        LogUtil.log(3, D, TAG, "reinit");

        mContext = ctx;
        try {
            // When this lookup throws, the manager from the previous lookup is kept.
            mManager = (EpaymentManager) mContext.getSystemService("epayment");
        } catch (NoClassDefFoundError e) {
            LogUtil.log(0, true, TAG, "Can't find Epayment class");
        }
    }

    protected boolean open() {
        LogUtil.log(3, D, TAG, "open");

        if (!isManagerInited())
            return false;

        // open and close count any result except -1 as success, while wakeupDevice and reset
        // require exactly 0.
        return mManager.BBEpaymentOpen() != SERIAL_ERROR;
    }

    protected boolean close() {
        LogUtil.log(3, D, TAG, "close");

        if (!isManagerInited())
            return false;

        return mManager.BBEpaymentClose() != SERIAL_ERROR;
    }

    protected final byte[] read() {
        if (!isManagerInited())
            return null;

        byte[] readBuffer;
        byte[] outDataBuffer = null;

        readBuffer = mManager.BBEpaymentRead();
        // The service buffer is copied and then zeroed; a null or empty read returns null.
        if (readBuffer != null && readBuffer.length > 0) {
            outDataBuffer = new byte[readBuffer.length];
            System.arraycopy(readBuffer, 0, outDataBuffer, 0, readBuffer.length);
            for (int i = 0; i < readBuffer.length; i++) {
                readBuffer[i] = 0;
            }
        }
        return outDataBuffer;
    }

    protected boolean wakeupDevice() {
        LogUtil.log(3, D, TAG, "wakeupDevice");

        if (!isManagerInited())
            return false;

        return mManager.BBEpaymentWakeup() == 0;
    }

    protected boolean reset() {
        LogUtil.log(3, D, TAG, "reset1");

        if (!isManagerInited())
            return false;

        return mManager.BBEpaymentReset() == 0;
    }

    protected int getPinpadStatus() {
        LogUtil.log(3, D, TAG, "getPinpadStatus");

        if (!isManagerInited())
            return -1;

        int status = mManager.BBEpaymentGetStatus();
        // Status 0 maps to 0 and is logged as ATTACH, 1 maps to 1 and is logged as DETACH, and any
        // other value maps to -1.
        if (status == 0) {
            LogUtil.log(2, D, TAG, "[getPinpadStatus] ATTACH");
            return 0;
        } else if (status == 1) {
            LogUtil.log(1, D, TAG, "[getPinpadStatus] DETACH");
            return 1;
        } else {
            LogUtil.log(0, D, TAG, "[getPinpadStatus] Error");
            return -1;
        }
    }

}
