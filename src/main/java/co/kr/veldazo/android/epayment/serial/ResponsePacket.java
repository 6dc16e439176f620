/*
 * Holds one reply from the device: a result byte, a command byte, a private copy of the payload
 * and a sequence byte, each readable through a getter. The constructor logs the fields as hex
 * before storing them.
 */
package co.kr.veldazo.android.epayment.serial;

class ResponsePacket {
	private static final boolean D = false;
	private static final String TAG = "ResponsePacket";

	private byte mResult;
	private byte mCmd;

	private byte[] mData;

	private int mDatalength;

	private byte mSeq;

	protected ResponsePacket() {
		LogUtil.log(3, D, TAG, "ResponsePacket");
	}

	protected ResponsePacket(byte result, byte cmd, byte[] data, byte seq) {
		LogUtil.log(3, D, TAG, "ResponsePackets");

		// For command 0x12 the payload is left out of the log line; other commands log it as hex,
		// or as null.
		if (cmd == (byte) 0x12) {
			LogUtil.log(2, D, TAG, "ResponsePackets - result : "
					+ String.format("%02X", result) + " // cmd : "
					+ String.format("%02X", cmd) + " // seq : "
					+ String.format("%02X", seq));
		} else {
			LogUtil.log(2, D, TAG, "ResponsePackets - result : "
					+ String.format("%02X", result) + " // cmd : "
					+ String.format("%02X", cmd) + " // data : "
					+ ((data != null) ? byteArrayToHex(data) : "null")
					+ " // seq : " + String.format("%02X", seq));
		}

		mResult = result;
		mCmd = cmd;

		mData = null;
		mDatalength = 0;
		// The payload is copied and the caller's array zeroed; null or empty data leaves mData
		// null.
		if (data != null && data.length > 0) {
			mData = new byte[data.length];
			System.arraycopy(data, 0, mData, 0, data.length);
			mDatalength = data.length;
			for (int i = 0; i < data.length; i++) {
				data[i] = 0;
			}
		}

		mSeq = seq;

	}

	/**
	 * Each byte becomes two lowercase hex digits and a space, e.g. {0x0A, 0xFF} gives "0a ff ".
	 */
	private String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder();
		for (final byte b : a)
			sb.append(String.format("%02x ", b & 0xff));
		return sb.toString();
	}

	protected byte getResult() {
		LogUtil.log(3, D, TAG, "getResult : "
				+ (((int) mResult) & 0xFF));
		return mResult;
	}

	protected byte getCmd() {
		LogUtil.log(3, D, TAG, "getCmd");
		return mCmd;
	}

	protected byte[] getData() {
		return mData;
	}

	protected byte getSeq() {
		LogUtil.log(3, D, TAG, "getSeq");
		return mSeq;
	}
}
