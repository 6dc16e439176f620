/*
 * Holds one event received from the device as a result byte, a command byte, a private copy of the
 * payload and a sequence byte; only the result and the payload can be read back.
 */
package co.kr.veldazo.android.epayment.serial;

class EventPacket {
    private static final boolean D = false;
    private static final String TAG = "EventPacket";
    private byte mResult;
    private byte mCmd;

    private byte[] mData;

    private int mDatalength;

    private byte mSeq;

    protected EventPacket() {
        LogUtil.log(3, D, TAG, "EventPacket");
    }

    protected EventPacket(byte result, byte cmd, byte[] data, byte seq) {
        LogUtil.log(3, D, TAG, "EventPacket");

        mResult = result;
        mCmd = cmd;

        mData = null;
        mDatalength = 0;
        // Null or empty data leaves mData null and the length 0, so getData may return null.
        if (data != null && data.length > 0) {
            mData = new byte[data.length];
            // 인자로 들어온 data를 mData로 복사한 다음 원본은 0으로 지운다
            System.arraycopy(data, 0, mData, 0, data.length);
            mDatalength = data.length;
            for (int i = 0; i < data.length; i++) {
                data[i] = 0;
            }
        }

        mSeq = seq;
    }

    protected byte getResult() {
        LogUtil.log(3, D, TAG, "getResult");
        return mResult;
    }

    protected byte[] getData() {
        return mData;
    }
}
