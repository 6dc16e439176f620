/*
 * Wraps a reader reached through ModuleCommunication in blocking calls. Each call builds one
 * command from a category byte, a command byte and an optional payload, sends it, waits for the
 * matching response and returns a typed result object. That object holds a status code and, on
 * success, a copy of the response data. Most command methods follow the same path: check the link,
 * claim a flag in the shared mState bit set through setState, send a wakeup, call sendCommand and
 * then receiveResponse, and release the flag with clearState on every exit after the claim.
 * setState lets a synchronous command run only alone, but lets one stop, deinit, reset or complete
 * command join a running asynchronous one. Results of several groups are also kept in fields so
 * clearPacketData can later zero their data arrays.
 */
package co.kr.veldazo.android.epayment.serial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Each instance owns one ModuleCommunication and one lock object, both built in the constructor,
 * and every public command method shares them. The command methods block the calling thread for
 * the whole send-and-receive exchange, so they are meant for worker threads; running one on the
 * main thread only produces a log warning. Results come back as the inner result classes, whose
 * constants name the library codes (4097 and up) and the device status codes (0 to 255) a caller
 * may see.
 */
public class BBReader {
	private static final String TAG = BBReader.class.getSimpleName();

	/**
	 * Passed as the second LogUtil.log argument for routine trace messages; error and warning
	 * messages in this class pass true there instead.
	 */
	private static final boolean D = false;

	/**
	 * Id values for Init's _cid argument. Init sends the value as a single byte, so CID_GENERAL
	 * (187) goes out as 0xBB and any value above 255 keeps only its low 8 bits.
	 */
	public static final int CID_LOTTE = 1;
	public static final int CID_HYUNDAI = 2;
	public static final int CID_KICC = 3;
	public static final int CID_KSNET = 4;
	public static final int CID_FIRSTDATA = 5;
	public static final int CID_NICE = 6;
	public static final int CID_LG = 7;
	public static final int CID_NICE_CARD_EMART = 8;
	public static final int CID_KORAIL = 9;
	public static final int CID_DELTA = 10;
	public static final int CID_ICC_L1 = 11;
	public static final int CID_KOREAN_AIR = 12;
	public static final int CID_MODA = 13;
	public static final int CID_SNB = 14;
	public static final int CID_GENERAL = 187;

	/**
	 * Selectors for clearPacketData, one per stored result field; any other value makes
	 * clearPacketData do nothing.
	 */
	public static final int CMD_RESULT_DEVICE_CONTACT = 0;
	public static final int CMD_RESULT_READER = 1;
	public static final int CMD_RESULT_READER_TASIM = 2;
	public static final int CMD_RESULT_READER_TEST = 3;
	public static final int CMD_RESULT_SECURE = 4;
	public static final int CMD_RESULT_TRANSACTION = 5;
	public static final int CMD_RESULT_UPDATE = 6;

	/**
	 * Bit flags held in mState. setState only combines STATE_ASYNC_CMD with STATE_COMPLETE_CMD or
	 * STATE_WILD_CMD, so mState can reach 0, 1, 2, 4, 8, 5 (4|1) and 12 (4|8); clearState removing
	 * 4 from 12 leaves 8, which is already a single-flag value.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_COMPLETE_CMD = 1;
	private static final int STATE_SYNC_CMD = 2;
	private static final int STATE_ASYNC_CMD = 4;
	private static final int STATE_WILD_CMD = 8;

	/**
	 * Timeouts handed to sendCommand, and to sendFile for UPDATE_FIRMWARE_CMD_TIMEOUT.
	 * StartTransaction, FallBackTransaction, ManualKeyEntry and ReadCardNumber use
	 * TRANSACTION_CMD_TIMEOUT, 105000, far above the 2000 that most commands use. ICTest and
	 * MSRTest use READER_TEST_CMD_TIMEOUT, and the software path of Reset passes a literal 5000.
	 */
	private static final int NORMAL_CMD_TIMEOUT = 2000;
	private static final int TRANSACTION_CMD_TIMEOUT = 105000;
	private static final int READER_TEST_CMD_TIMEOUT = 10000;
	private static final int INTEGRITY_CMD_TIMEOUT = 5000;
	private static final int DEVICE_CONTACT_CMD_TIMEOUT = 5000;
	private static final int TASIM_CMD_TIMEOUT = 10000;
	private static final int UPDATE_FIRMWARE_CMD_TIMEOUT = 5000;
	private static final int UPDATE_END_CMD_TIMEOUT = 6000;
	private static final int IMAGE_UPDATE_CMD_TIMEOUT = 12000;

	public static final int MSG_WHAT_BBREADER = 30;
	public static final int MSG_ARG1_UPDATE_PROGRESS_PERCENT = 101;
	public static final int MSG_ARG1_MSR_EVENT = 102;
	public static final int MSG_ARG1_IC_EVENT = 103;


	private static final String STR_CONNECTION_ERR = "Connection is not established";
	private static final String STR_ARG_ERR = "Argument error";
	private static final String STR_WAKEUP_FAILED = "Wakeup failed";
	private static final String STR_RETRY_AGAIN = "Other command is processing. please retry again, after complete to previous task.";
	private static final String STR_CID_ERR = "CID error";
	private static final String STR_SEND_ERR = "Send error";
	private static final String STR_RESPONSE_ERR = "Response error";
	private static final String STR_DATA_ERR = "Data error";
	private static final String STR_CARD_DATA_ERR = "Card data error";

	/**
	 * Fixed widths. YEAR_LENGTH is the digit count getDatetime expects from the formatted year,
	 * and DATE_TIME_LENGTH is the clock prefix StartTransaction puts before its data.
	 * FILE_SIZE_LENGTH is the size header of the firmware begin step. L1_DATA_LENGTH is the width
	 * of each integer field in L1 payloads and the header getL1Data strips.
	 */
	private static final int YEAR_LENGTH = 4;
	private static final int DATE_TIME_LENGTH = 7;
	private static final int FILE_SIZE_LENGTH = 4;
	private static final int L1_DATA_LENGTH = 4;

	private static final int READER_TEST_TEMP = 1;
	private static final int DEVICE_CONTACT_TEMP = 4;

	private static final int JOIN_TICK = 100;

	private byte mCategoty, mCommand;
	private byte[] mParam;
	private int mLength, mCId;
	/**
	 * Bit set of STATE_* flags for the commands now in flight. It is read and written only inside
	 * blocks synchronized on LOCK_OBJECT (setState, clearState, getState), so threads running
	 * different commands see one consistent value.
	 */
	private int mState;

	/**
	 * Monitor guarding mState. The constructor creates it before its first setState call, which
	 * already needs it.
	 */
	private Object LOCK_OBJECT;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Transport used by every command for connect, wakeup, sendCommand, receiveResponse and the
	 * event calls; built once in the constructor.
	 */
	private ModuleCommunication mModuleComm;

	private boolean mIsTimeout;
	private int mTimeout;
	private boolean mWakeupError;

	/**
	 * Last result object of each group, kept so clearPacketData can zero its data later. Some
	 * methods assign a field after a response packet arrives, whatever its status (for example
	 * L1ContactGetATR and L1ContactTransmit, but not L1ContactInit). A field may therefore hold an
	 * older result than the latest call in that group.
	 */
	private DeviceContactCmdResult deviceContactCmdResult;
	private ReaderCmdResult readerCmdResult;
	private ReaderTasimCmdResult readerTasimCmdResult;
	private ReaderTestCmdResult readerTestCmdResult;
	private SecureCmdResult secureCmdResult;
	private TransactionCmdResult transactionCmdResult;
	private UpdateCmdResult updateCmdResult;

	/**
	 * Category byte sent with each command. A command byte only has meaning within its category,
	 * and several values repeat across groups: 0x12 is ReaderTestCmd.GET_SN,
	 * ReaderTestCmd.TEST_DEVICE and TransactionCmd.GET_CARD_DATA. receiveResponse is given only
	 * the command byte, not the category.
	 */
	private class Category {
		private static final byte SYSTEM = 0x04;
		private static final byte READER = (byte) 0xB5;
		private static final byte CARD_READER = 0x08;
		private static final byte SAM = 0x0D;
		private static final byte TASIM = (byte) 0xB8;
		private static final byte SECURE = (byte) 0xB7;
		private static final byte TRANSACTION = (byte) 0xB6;
		private static final byte MSR = 0x0B;
		private static final byte DEVICE_CONTACT = (byte) 0xC0;
		private static final byte UPDATE = (byte) 0x79;
	}

	/**
	 * Command bytes sent under Category.READER by Init, Deinit, Reset and GetSystemInformation.
	 */
	private class ReaderCmd {
		private static final byte INIT = 0x00;
		private static final byte DEINIT = 0x01;
		private static final byte RESET = 0x02;
		private static final byte GET_TERMINAL_INFO = 0x10;
	}

	/**
	 * Command bytes for the test and query methods, sent under SYSTEM, SAM, CARD_READER or MSR
	 * depending on the method; GET_SN and TEST_DEVICE share 0x12.
	 */
	private class ReaderTestCmd {
		private static final byte GET_SN = 0x12;
		private static final byte SAM_TEST = 0x10;
		private static final byte GET_MSR_PLAINTEXT = 0x0A;
		private static final byte INTEGRITY_CHECK = 0x1B;
		private static final byte GET_IMG_CODE = 0x1A;
		private static final byte TEST_DEVICE = 0x12;
		private static final byte GET_MAJOR_DEVICE_NAME = 0x25;
		private static final byte GET_CID = 0x26;
		private static final byte GET_RELEASE_DATE = 0x27;
		private static final byte GET_REVISION = 0x28;
		private static final byte GET_MODEL_TYPE = 0x29;
	}

	/**
	 * Command bytes sent under Category.TRANSACTION. The START and END event pairs are what
	 * ICEventStart and ICEventStop, and MSREventStart and MSREventStop, send.
	 */
	private class TransactionCmd {
		private static final byte START_TRANSACTION = 0x11;
		private static final byte STOP_TRANSACTION = 0x14;
		private static final byte GET_CARD_DATA = 0x12;
		private static final byte COMPLETE_TRANSACTION = 0x13;
		private static final byte READ_CARD_NUMBER = 0x16;
		private static final byte MANUAL_KEY_ENTRY = 0x17;
		private static final byte FALLBACK_TRANSACTION = 0x15;
		private static final byte MSR_EVENT_START = 0x20;
		private static final byte MSR_EVENT_END = 0x22;
		private static final byte IC_EVENT_START = 0x23;
		private static final byte IC_EVENT_END = 0x25;
	}

	private class SecureCmd {
		private static final byte CHECK_INTEGRITY = 0x70;
		private static final byte REQUEST_KEY_INFORMATION = 0x71;
		private static final byte REQUEST_KEY_DOWNLOAD = 0x72;
	}

	/**
	 * Command bytes sent under Category.TASIM, each with TASIM_CMD_TIMEOUT and each returning a
	 * ReaderTasimCmdResult.
	 */
	private class ReaderTasimCmd {
		private static final byte DOWNLOAD_IPEK_PREPARE = (byte) 0x82;
		private static final byte DOWNLOAD_IPEK_AUTH = (byte) 0x81;
		private static final byte DOWNLOAD_IPEK_APPLY = (byte) 0x83;
		private static final byte UPDATE_IPK_PREPARE = (byte) 0x87;
		private static final byte UPDATE_IPK_APPLY = (byte) 0x88;
		private static final byte UPDATE_IPK_VERIFY = (byte) 0x89;
		private static final byte TASIM_FINALIZE = (byte) 0x80;
	}

	/**
	 * Command bytes sent under Category.UPDATE. UpdateFirmware uses them in the order
	 * UPDATE_FW_BEGIN, UPDATE_FW (through sendFile), UPDATE_FW_END, UPDATE_IMAGE_FILE.
	 */
	private class UpdateCmd {
		private static final byte UPDATE_FW_BEGIN = 0x20;
		private static final byte UPDATE_FW = 0x21;
		private static final byte UPDATE_FW_END = 0x22;
		private static final byte GET_FW_VERSION = 0x23;
		private static final byte UPDATE_IMAGE_FILE = 0x24;
	}

	/**
	 * Command bytes sent under Category.DEVICE_CONTACT by the L1Contact methods; each payload
	 * starts with the slot number.
	 */
	private class DeviceContactCmd {
		private static final byte L1_INIT = 0x30;
		private static final byte L1_DEINIT = 0x31;
		private static final byte L1_POWER_UP = 0x32;
		private static final byte L1_POWER_DOWN = 0x34;
		private static final byte L1_RESET = 0x33;
		private static final byte L1_TRANSMIT = 0x35;
		private static final byte L1_GET_STATUS = 0x36;
		private static final byte L1_GET_ATR = 0x37;
	}

	/**
	 * Bounds for the slot argument of the L1Contact methods: only 0, 1 and 2 pass their range
	 * check.
	 */
	private class SlotNum {
		private static final int SLOT_IC = 0;
		private static final int SLOT_SAM1 = 1;
		private static final int SLOT_SAM2 = 2;
	}

	/**
	 * Values GetPinpadStatus returns: it passes 0 and 1 through and turns any other value into -1.
	 */
	public class  PinpadState {
		public static final int PINPAD_ATTACH = 0;
		public static final int PINPAD_DETACH = 1;
		public static final int PINPAD_STATE_ERROR = -1;
	}

	/**
	 * Result of READER-category commands. getResult holds either a library code (4097 and above,
	 * or whatever nonzero value sendCommand returned) or the reader's status masked to 0-255, so
	 * the two groups cannot collide. getData stays null unless a method copied response data in,
	 * which the methods here do only on status 0.
	 */
	public class ReaderCmdResult {
		public static final int LIB_SUCCESS = 0;

		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;

		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;

		public static final int LIB_SERIAL_FAIL = 4105;

		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;

		public static final int ERR_NOT_SUPPORTED_API = 160;
		public static final int ERR_INVALID_DATA = 161;
		public static final int ERR_TRANSACTION_STATE = 162;
		public static final int ERR_NOT_TRANSACTION_STATE = 163;
		public static final int ERR_INVALID_LENGTH = 164;

		public static final int ERR_TER_NOT_INIT = 208;
		public static final int ERR_TER_IC_FAIL = 209;
		public static final int ERR_TER_NFC_FAIL = 210;
		public static final int ERR_TER_MSR_FAIL = 211;
		public static final int ERR_TER_IFM_FAIL = 212;
		private byte[] mData;
		private int mResult;

		/**
		 * Copies referenceValue into a fresh mData array, then overwrites every byte of
		 * referenceValue with zero, so afterwards only this object holds the bytes. Null or empty
		 * input changes nothing and leaves mData null on a new object. The command methods
		 * therefore call setData(null) as a no-op default.
		 */
		private void setData(byte[] referenceValue) {
			LogUtil.log(2, D, TAG, "RCR setData");
			if (referenceValue != null && referenceValue.length > 0) {
				mData = new byte[referenceValue.length];
				System.arraycopy(referenceValue, 0, mData, 0, referenceValue.length);


				// The zeroing has to come after the arraycopy; done first, it would copy zeros.
				for (int i = 0; i < referenceValue.length; i++) {
					referenceValue[i] = 0x00;
				}
			}
		}

		private void setResult(int value) {
			LogUtil.log(2, D, TAG, "RCR setResult : " + value);
			mResult = value;
		}

		/**
		 * Returns the internal array rather than a copy, so clearPacketData zeroing it also blanks
		 * the array a caller got from this call.
		 */
		public final byte[] getData() {
			LogUtil.log(2, D, TAG, "RCR getData");
			return mData;
		}

		public final int getResult() {
			LogUtil.log(2, D, TAG, "RCR getResult : " + mResult);
			return mResult;
		}
	}

	/**
	 * Result of transaction-category commands. Besides status and data it carries a description.
	 * StartTransaction, FallBackTransaction, ManualKeyEntry and ReadCardNumber report device
	 * statuses 0 to 20 as LIB_SUCCESS plus that value here. Other methods leave EMPTY_DESCRIPTION,
	 * or the int default 0 where they never set it.
	 */
	public class TransactionCmdResult {
		public static final int LIB_SUCCESS = 0;

		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;

		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;

		public static final int LIB_SERIAL_FAIL = 4105;

		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;

		public static final int ERR_NOT_SUPPORTED_API = 160;
		public static final int ERR_INVALID_DATA = 161;
		public static final int ERR_TRANSACTION_STATE = 162;
		public static final int ERR_NOT_TRANSACTION_STATE = 163;
		public static final int ERR_INVALID_LENGTH = 164;

		public static final int ERR_CT_NOT_FALLBACK_CARD = 199;
		public static final int ERR_MSR_READ_FAIL = 202;
		public static final int ERR_MSR_READ_TIMEOUT = 203;
		public static final int ERR_MSR_USE_IC_FIRST = 204;
		public static final int ERR_MSR_EVENT_MODE = 205;
		public static final int ERR_MSR_ENC_FAIL = 206;

		/**
		 * Outcome values stored by setResultDescription. For example, a device status of 5 from
		 * StartTransaction becomes result LIB_SUCCESS with description BBEMV_CT_FALLBACK. A status
		 * of 199 instead becomes result 199 with description EMPTY_DESCRIPTION.
		 */
		public class Description {
			public static final int EMPTY_DESCRIPTION = -1;

			public static final int BBEMV_CT_CANCEL = 4;
			public static final int BBEMV_CT_FALLBACK = 5;
			public static final int BBEMV_CT_NO_CARD = 6;
			public static final int BBEMV_CT_NO_FALLBACK = 7;
			public static final int BBEMV_MSR_READ = 8;
			public static final int BBEMV_CT_ONLINE = 9;
			public static final int BBEMV_CT_AUTHREQ = 10;

			/**
			 * Inclusive bounds of the device status range the transaction methods treat as a
			 * description rather than an error; statuses 21 to 255 pass through as the result
			 * itself.
			 */
			private static final int DESCRIPTION_MIN = 0;
			private static final int DESCRIPTION_MAX = 20;

		}

		private byte[] mData;
		private int mResult;
		/**
		 * Stays at the int default 0 for results built by ICEventStart, ICEventStop, MSREventStart
		 * and MSREventStop, which never call setResultDescription. The other transaction methods
		 * set EMPTY_DESCRIPTION (-1) first.
		 */
		private int mResultDescription;

		/**
		 * Same copy-then-wipe rule as ReaderCmdResult.setData: the source array is zeroed after
		 * copying, and null or empty input is ignored.
		 */
		private void setData(byte[] referenceValue) {
			LogUtil.log(2, D, TAG, "TCR setData");
			if (referenceValue != null && referenceValue.length > 0) {
				mData = new byte[referenceValue.length];
				System.arraycopy(referenceValue, 0, mData, 0, referenceValue.length);


				for (int i = 0; i < referenceValue.length; i++) {
					referenceValue[i] = 0x00;
				}
			}
		}

		private void setResult(int value) {
			LogUtil.log(2, D, TAG, "TCR setResult : " + value);
			mResult = value;
		}

		private void setResultDescription(int value)
		{
			LogUtil.log(2, D, TAG, "TCR setResultDescription : " + value);
			mResultDescription = value;
		}

		/**
		 * Internal array, not a copy; clearPacketData(CMD_RESULT_TRANSACTION) zeroes it in place
		 * when this object is the stored transactionCmdResult.
		 */
		public final byte[] getData() {
			LogUtil.log(2, D, TAG, "TCR getData");
			return mData;
		}

		public final int getResult() {
			LogUtil.log(2, D, TAG, "TCR getResult : " + mResult);
			return mResult;
		}

		public final int getResultDescription()
		{
			LogUtil.log(2, D, TAG, "TCR getResultDescription : " + mResultDescription);
			return mResultDescription;
		}
	}

	/**
	 * Result of the test and query commands (serial number, revision, model type, ICTest, MSRTest
	 * and similar). It adds LIB_CARD_DATA_ERROR, which MSRTest sets when any of the three track
	 * lengths in its response is zero.
	 */
	public class ReaderTestCmdResult {
		public static final int LIB_SUCCESS = 0;

		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;

		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREADY_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;

		public static final int LIB_SERIAL_FAIL = 4105;

		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		public static final int LIB_CARD_DATA_ERROR = 4355;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;

		private byte[] mData;
		private int mResult;

		/**
		 * Copies, then zeroes the source, and ignores null or empty input like the other result
		 * classes; a response buffer passed in loses its contents.
		 */
		private void setData(byte[] referenceValue) {
			LogUtil.log(2, D, TAG, "RCR setData");
			if (referenceValue != null && referenceValue.length > 0) {
				mData = new byte[referenceValue.length];
				System.arraycopy(referenceValue, 0, mData, 0, referenceValue.length);


				for (int i = 0; i < referenceValue.length; i++) {
					referenceValue[i] = 0x00;
				}
			}
		}

		private void setResult(int value) {
			LogUtil.log(2, D, TAG, "RCR setResult : " + value);
			mResult = value;
		}

		public final byte[] getData() {
			LogUtil.log(2, D, TAG, "RCR getData");
			return mData;
		}

		public final int getResult() {
			LogUtil.log(2, D, TAG, "SCR getResult : " + mResult);
			return mResult;
		}
	}

	/**
	 * Result of TASIM-category commands. Its ERR_* values (177 to 190) lie inside the 0-255 range,
	 * so they arrive as the masked response status, not as library codes.
	 */
	public class ReaderTasimCmdResult {
		public static final int LIB_SUCCESS = 0;

		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;

		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;

		public static final int LIB_SERIAL_FAIL = 4105;

		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;

		public static final int ERR_IPEK_AUTH = 177;
		public static final int ERR_IPEK_PREPARE1 = 178;
		public static final int ERR_IPEK_PREPARE2 = 179;
		public static final int ERR_IPEK_APPLY = 180;
		public static final int ERR_IPK_PREPARE = 181;
		public static final int ERR_IPK_APPLY = 182;
		public static final int ERR_IPK_VERIFY = 183;
		public static final int ERR_IPK_RESTORE = 184;
		public static final int ERR_IPEK_TR31 = 186;
		public static final int ERR_IPEK_DECRYPT = 187;
		public static final int ERR_IPEK_MAC = 188;
		public static final int ERR_IPEK_LOAD = 189;
		public static final int ERR_IPEK_GENERATION = 190;

		private byte[] mData;
		private int mResult;

		/**
		 * Copy-then-zero with null or empty input ignored, as in the other result classes.
		 */
		private void setData(byte[] referenceValue) {
			LogUtil.log(2, D, TAG, "RCR setData");
			if (referenceValue != null && referenceValue.length > 0) {
				mData = new byte[referenceValue.length];
				System.arraycopy(referenceValue, 0, mData, 0, referenceValue.length);


				for (int i = 0; i < referenceValue.length; i++) {
					referenceValue[i] = 0x00;
				}
			}
		}

		private void setResult(int value) {
			LogUtil.log(2, D, TAG, "RCR setResult : " + value);
			mResult = value;
		}

		public final byte[] getData() {
			LogUtil.log(2, D, TAG, "RCR getData");
			return mData;
		}

		public final int getResult() {
			LogUtil.log(2, D, TAG, "SCR getResult : " + mResult);
			return mResult;
		}
	}

	/**
	 * Result of SECURE-category commands. Its ERR_SEC_* codes start at 224, which is status byte
	 * 0xE0 after the & 0xff mask.
	 */
	public class SecureCmdResult {
		public static final int LIB_SUCCESS = 0;

		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;

		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;

		public static final int LIB_SERIAL_FAIL = 4105;

		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;

		public static final int ERR_NOT_SUPPORTED_API = 160;
		public static final int ERR_INVALID_DATA = 161;
		public static final int ERR_TRANSACTION_STATE = 162;
		public static final int ERR_NOT_TRANSACTION_STATE = 163;
		public static final int ERR_INVALID_LENGTH = 164;

		public static final int ERR_SEC_INTEGRITY_APP = 224;
		public static final int ERR_SEC_INTEGRITY_KEY = 225;
		public static final int ERR_SEC_DIK = 226;
		public static final int ERR_SEC_PMK = 227;
		public static final int ERR_SEC_CUSTOMER_SECURE_LIB = 228;
		public static final int ERR_SEC_KEY_NOT_EXIST = 229;

		private byte[] mData;
		private int mResult;

		/**
		 * Copy-then-zero. Data returned by CheckIntegrity(byte[]), RequestKeyDownload and
		 * RequestKeyInformation passes through here, so the packet array handed in is blanked.
		 */
		private void setData(byte[] referenceValue) {
			LogUtil.log(2, D, TAG, "SCR setData");
			if (referenceValue != null && referenceValue.length > 0) {
				mData = new byte[referenceValue.length];
				System.arraycopy(referenceValue, 0, mData, 0, referenceValue.length);


				for (int i = 0; i < referenceValue.length; i++) {
					referenceValue[i] = 0x00;
				}
			}
		}

		private void setResult(int value) {
			LogUtil.log(2, D, TAG, "SCR setResult : " + value);
			mResult = value;
		}

		public final byte[] getData() {
			LogUtil.log(2, D, TAG, "SCR getData");
			return mData;
		}

		public final int getResult() {
			LogUtil.log(2, D, TAG, "SCR getResult : " + mResult);
			return mResult;
		}
	}

	/**
	 * Result of the L1Contact commands. Codes 1 to 26 are device statuses. L1ContactGetATR and
	 * L1ContactTransmit attach data on status 0; the other L1Contact methods return only the
	 * status.
	 */
	public class DeviceContactCmdResult {
		public static final int LIB_SUCCESS = 0;

		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;

		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;

		public static final int LIB_SERIAL_FAIL = 4105;

		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;

		public static final int ERR_INVALID_FUNCTION = 1;
		public static final int ERR_FILE_NOT_FOUND = 2;
		public static final int ERR_ACCESS_DENIED = 3;
		public static final int ERR_INVALID_HANDLE = 4;
		public static final int ERR_INVALID_DATA = 5;
		public static final int ERR_NOT_READY = 6;
		public static final int ERR_BAD_COMMAND = 7;
		public static final int ERR_NOT_SUPPORTED = 8;
		public static final int ERR_INVALID_PARAMETER = 9;
		public static final int ERR_OPEN_FAILED = 10;
		public static final int ERR_INSUFFICIENT_BUFFER = 11;
		public static final int ERR_ALREADY_EXISTS = 12;
		public static final int ERR_WAIT_TIMEOUT = 13;
		public static final int ERR_DEVICE_NOT_CONNECTED = 14;
		public static final int ERR_CANCELLED = 15;
		public static final int ERR_RETRY = 16;
		public static final int ERR_NO_MORE_DEVICES = 17;
		public static final int ERR_FILE_READ = 18;
		public static final int ERR_ALREADY_OPEN = 19;
		public static final int ERR_IOCTL = 20;
		public static final int ERR_CRC = 21;
		public static final int ERR_NO_LOGIN = 22;
		public static final int ERR_CANNOT_GET_SHM = 23;
		public static final int ERR_UNDEFINED = 24;
		public static final int ERR_NORMALFAILURE = 25;
		public static final int ERR_INACTIVE = 26;

		private byte[] mData;
		private int mResult;

		/**
		 * Copy-then-zero, with null or empty input ignored.
		 */
		private void setData(byte[] referenceValue) {
			LogUtil.log(2, D, TAG, "RCR setData");
			if (referenceValue != null && referenceValue.length > 0) {
				mData = new byte[referenceValue.length];
				System.arraycopy(referenceValue, 0, mData, 0, referenceValue.length);


				for (int i = 0; i < referenceValue.length; i++) {
					referenceValue[i] = 0x00;
				}
			}
		}

		private void setResult(int value) {
			LogUtil.log(2, D, TAG, "RCR setResult : " + value);
			mResult = value;
		}

		public final byte[] getData() {
			LogUtil.log(2, D, TAG, "RCR getData");
			return mData;
		}

		public final int getResult() {
			LogUtil.log(2, D, TAG, "SCR getResult : " + mResult);
			return mResult;
		}
	}

	/**
	 * Result of UpdateFirmware. That method chains several steps, so getResult holds the status of
	 * the last step reached: the first failing step, or the UPDATE_IMAGE_FILE status when every
	 * earlier step returned 0.
	 */
	public class UpdateCmdResult {
		public static final int LIB_SUCCESS = 0;

		public static final int LIB_CONNECTION_ERROR = 4097;
		public static final int LIB_INVALID_PARAMETER = 4098;
		public static final int LIB_SENDCOMMAND_ERROR = 4099;
		public static final int LIB_RECVRESPONSE_ERROR = 4100;

		public static final int LIB_ALREADY_INIT = 4101;
		public static final int LIB_ALREAD_DEINIT = 4102;
		public static final int LIB_FILE_ERROR = 4103;
		public static final int LIB_ALLOC_ERROR = 4104;

		public static final int LIB_SERIAL_FAIL = 4105;

		public static final int LIB_OTHER_CMD_RUNNING_ERROR = 4353;
		public static final int LIB_NOT_SUPPORTED_YET = 4354;
		public static final int LIB_UNKNOWN_EXCEPTION = 4112;

		public static final int INVALID_PARAMETER = 33;
		public static final int ERROR_IMAGE_LENGTH = 39;
		public static final int ERROR_INVALID_IMAGE = 40;

		private byte[] mData;
		private int mResult;

		/**
		 * Copy-then-zero, with null or empty input ignored, matching the other result classes.
		 */
		private void setData(byte[] referenceValue) {
			LogUtil.log(2, D, TAG, "UCR setData");
			if (referenceValue != null && referenceValue.length > 0) {
				mData = new byte[referenceValue.length];
				System.arraycopy(referenceValue, 0, mData, 0, referenceValue.length);


				for (int i = 0; i < referenceValue.length; i++) {
					referenceValue[i] = 0x00;
				}
			}
		}

		private void setResult(int value) {
			LogUtil.log(2, D, TAG, "UCR setResult : " + value);
			mResult = value;
		}

		public final byte[] getData() {
			LogUtil.log(2, D, TAG, "UCR getData");
			return mData;
		}

		public final int getResult() {
			LogUtil.log(2, D, TAG, "UCR getResult : " + mResult);
			return mResult;
		}
	}

	/**
	 * Stores context and handler, sets mCId to -1 and the state to idle, then builds
	 * ModuleCommunication with the same context and handler. No connect call is made here; Init
	 * and GetCustomerID are the methods that call connect.
	 */
	public BBReader(Context context, Handler handler) {
		LogUtil.log(2, D, TAG, "BBReader");

		mContext = context;
		mHandler = handler;
		// -1 means no Init has succeeded yet; Init overwrites it only when the reader answers with
		// status 0.
		mCId = -1;
		LOCK_OBJECT = new Object();
		mIsTimeout = false;
		mWakeupError = false;
		setState(STATE_NONE);
		mModuleComm = new ModuleCommunication(mContext, mHandler);

	}

	/**
	 * Link check most commands run before claiming state. It is also false when mModuleComm is
	 * null. A failed check therefore returns early without touching mState and needs no
	 * clearState.
	 */
	private final boolean IsSerialInited() {
		boolean ret = false;

		// Check for serial connection (1 = connected)
		if (mModuleComm != null && mModuleComm.getConnectionState() == 1)
			ret = true;

		return ret;
	}

	/**
	 * Called after the state is claimed and before each sendCommand. A false return, including for
	 * a null mModuleComm, makes the caller report LIB_CONNECTION_ERROR and release its state bit.
	 */
	private final boolean Wakeup() {
		LogUtil.log(2, D, TAG, "Wakeup");
		boolean ret = false;

		// Send wakeup
		if (mModuleComm != null && mModuleComm.wakeup()) {
			Utils.sleepMillis(50L); // sleep after wakeup succeeded
			ret = true;
		}

		return ret;
	}

	/**
	 * Removes only the given bit, under the same lock as setState. Example: a StopTransaction
	 * joining a running StartTransaction moves mState from 4 to 12. Its clearState(STATE_WILD_CMD)
	 * turns 12 back into 4, and the transaction's own clearState(STATE_ASYNC_CMD) then gives 0.
	 * Clearing a bit that is not set changes nothing.
	 */
	private void clearState(int state) {
		synchronized (LOCK_OBJECT) {
			mState &= ~state;
		}
	}

	/**
	 * Builds the seven-byte clock prefix StartTransaction uses, from the device's local time:
	 * century, year within century, month, day, hour, minute and second, each as one plain binary
	 * byte.
	 */
	private byte[] getDatetime() {
		LogUtil.log(2, D, TAG, "getDatetime");
		byte[] rawDatetime = new byte[DATE_TIME_LENGTH];
		GregorianCalendar now = new GregorianCalendar();
		// %04d pads to four digits, so the length check fails, and the else branch runs, only for
		// a year of five or more digits.
		String tempYear = String.format("%04d", now.get(Calendar.YEAR));
		if (tempYear != null && tempYear.length() == YEAR_LENGTH) {
			// Each two-digit half is parsed as a decimal number, so each byte holds 0 to 99 in
			// binary.
			rawDatetime[0] = (byte) Integer.parseInt(tempYear.substring(0, 2));
			rawDatetime[1] = (byte) Integer.parseInt(tempYear.substring(2, 4));
		} else {
			rawDatetime[0] = 0;
			rawDatetime[1] = 0;
		}
		// Calendar.MONTH counts from 0, so January is sent as 1 and December as 12.
		rawDatetime[2] = (byte) (now.get(Calendar.MONTH) + 1);
		rawDatetime[3] = (byte) now.get(Calendar.DATE);
		// HOUR_OF_DAY gives the 24-hour value 0 to 23.
		rawDatetime[4] = (byte) now.get(Calendar.HOUR_OF_DAY);
		rawDatetime[5] = (byte) now.get(Calendar.MINUTE);
		rawDatetime[6] = (byte) now.get(Calendar.SECOND);

		return rawDatetime;
	}

	/**
	 * Encodes size as four big-endian bytes through an eight-digit hex string. Example: 70000
	 * formats as "00011170", and the four pairs parse to 0x00, 0x01, 0x11 and 0x70.
	 */
	private byte[] getFilesize(int size) {
		LogUtil.log(2, D, TAG, "getFilesize = " + size);
		byte[] rawFilesize = new byte[FILE_SIZE_LENGTH];
		String formatFilesize = String.format("%08x", size);
		rawFilesize[0] = (byte) Integer.parseInt(formatFilesize.substring(0, 2), 16);
		rawFilesize[1] = (byte) Integer.parseInt(formatFilesize.substring(2, 4), 16);
		rawFilesize[2] = (byte) Integer.parseInt(formatFilesize.substring(4, 6), 16);
		rawFilesize[3] = (byte) Integer.parseInt(formatFilesize.substring(6, 8), 16);

		return rawFilesize;
	}

	/**
	 * Returns the bytes after the first L1_DATA_LENGTH bytes of data, so a 10-byte input gives its
	 * last 6 bytes. Null or empty input returns null, and any non-empty input must hold at least
	 * the 4-byte header.
	 */
	private byte[] getL1Data(byte[] data) {
		byte[] l1Data = null;
		if (data != null && data.length > 0) {
			l1Data = new byte[data.length - L1_DATA_LENGTH];
			System.arraycopy(data, L1_DATA_LENGTH, l1Data, 0, data.length - L1_DATA_LENGTH);
		} else {
			return null;
		}

		return l1Data;
	}

	/**
	 * Reads the first L1_DATA_LENGTH bytes as one int through LogUtil.bytesToInt, whose byte order
	 * is defined there. Null or empty input yields 0, and non-empty input must be at least 4 bytes
	 * long.
	 */
	private int getL1DataLen(byte[] data) {
		int len = 0;
		if (data != null && data.length > 0) {
			byte[] temp = new byte[L1_DATA_LENGTH];
			System.arraycopy(data, 0, temp, 0, L1_DATA_LENGTH);
			len = LogUtil.bytesToInt(temp);
		}
		return len;
	}

	/**
	 * Read under LOCK_OBJECT so it sees the value another thread last wrote through setState or
	 * clearState.
	 */
	private int getState() {
		synchronized (LOCK_OBJECT) {
			return mState;
		}
	}

	/**
	 * Compares the main looper's thread with the current one and only logs a warning when they
	 * match. Every command calls it but ignores the result, so a command started on the main
	 * thread still runs there.
	 */
	private final boolean isMainThread() {
		LogUtil.log(2, D, TAG, "isMainThread");

		boolean isMain = false;
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			isMain = true;
			LogUtil.log(1, true, TAG, "You should not run command in main thread.");
		}

		return isMain;
	}

	/**
	 * Tries to claim a state for a new command and returns false when it conflicts with what is
	 * running. STATE_NONE always resets to idle, and from idle any flag is accepted. A synchronous
	 * command blocks everything. A running asynchronous command accepts one COMPLETE or WILD
	 * joiner at a time, and every other current value refuses. Callers turn false into
	 * LIB_OTHER_CMD_RUNNING_ERROR.
	 */
	private boolean setState(int state) {
		LogUtil.log(2, D, TAG, "setState");
		boolean ret = false;
		synchronized (LOCK_OBJECT) {
			// Used by the constructor; it replaces all flags at once rather than clearing one.
			if (state == STATE_NONE) {
				LogUtil.log(2, D, TAG, "setState : state = STATE_NONE -> return true");

				mState = STATE_NONE;
				ret = true;
			} else {
				// Idle: the requested flag becomes the whole state; StartTransaction sets 4 and
				// GetSerialNumber sets 2.
				if (mState == STATE_NONE) {
					LogUtil.log(2, D, TAG, "setState : mState ( = " + mState + " ) = STATE_NONE -> return true");
					mState = state;
					ret = true;
				} else if (mState == STATE_SYNC_CMD) {
					LogUtil.log(2, D, TAG, "setState : mState ( = " + mState + " ) = STATE_SYNC_CMD -> reuturn false");
				} else if (mState == STATE_ASYNC_CMD) {
					if (state == STATE_WILD_CMD) {
						LogUtil.log(2, D, TAG, "setState : mState ( = " + mState + " ) = STATE_ASYNC_CMD && state ( = " + state + " = STATE_WILD_CMD -> return true");
						mState |= state;
						ret = true;
					} else if (state == STATE_COMPLETE_CMD) {
						LogUtil.log(2, D, TAG, "setState : mState ( = " + mState + " ) = STATE_ASYNC_CMD && state ( = " + state + " = STATE_COMPLETE_CMD -> return true");
						mState |= state;
						ret = true;
					} else
						LogUtil.log(2, D, TAG, "setState : mState ( = " + mState + " ) = nothing -> return false");
				} else
					LogUtil.log(2, D, TAG, "setState : mState ( = " + mState + " ) = nothing -> return false");
			}
		}

		return ret;
	}

	/**
	 * Sends SECURE/CHECK_INTEGRITY with an empty payload and INTEGRITY_CMD_TIMEOUT. Only the
	 * status is returned: no response data is copied in, and secureCmdResult keeps its earlier
	 * value.
	 */
	public final SecureCmdResult CheckIntegrity() {
		LogUtil.log(2, D, TAG, "!!!!! CheckIntegrity !!!!!");

		// The main-thread check only logs; its return value is not used.
		isMainThread();

		SecureCmdResult result = new SecureCmdResult();
		// setData ignores null, so mData stays null; every early return therefore carries a status
		// and no data.
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(SecureCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Arguments are category, command, payload length, payload and timeout; a zero length with
		// a null payload sends the command alone.
		int ret = mModuleComm.sendCommand(
				Category.SECURE,
				SecureCmd.CHECK_INTEGRITY,
				(short) 0,
				null,
				INTEGRITY_CMD_TIMEOUT
		);

		// Any nonzero return from sendCommand becomes the result as is, so callers can see
		// sendCommand's own codes in place of a device status.
		if (ret != SecureCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// receiveResponse is keyed by the command byte alone; a null packet is reported as
		// LIB_RECVRESPONSE_ERROR.
		ResponsePacket packet = mModuleComm.receiveResponse(SecureCmd.CHECK_INTEGRITY);

		if (packet != null) {
			// & 0xff keeps the low 8 bits of the status, so a status byte 0xE0 reads as 224
			// (ERR_SEC_INTEGRITY_APP) rather than as a negative value.
			result.setResult(packet.getResult() & 0xff);
		} else {
			result.setResult(SecureCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Released on the success path too, so the next command can claim the state.
		clearState(STATE_SYNC_CMD);

		return result;
	}

	/**
	 * Same exchange as CheckIntegrity() but with a caller payload. On status 0 the response data
	 * is copied into the result, and the result is kept in secureCmdResult.
	 */
	public final SecureCmdResult CheckIntegrity(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! CheckIntegrity - data !!!!!");

		isMainThread();

		SecureCmdResult result = new SecureCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(SecureCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// sendCommand gets a copy of data, never the caller's array, and null data sends length 0.
		// The (short) cast keeps only 16 bits, so a payload longer than 32767 bytes is announced
		// with a wrapped length.
		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.SECURE,
				SecureCmd.CHECK_INTEGRITY,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				INTEGRITY_CMD_TIMEOUT
		);

		if (ret != SecureCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(SecureCmd.CHECK_INTEGRITY);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			// Data is copied only for status 0, and setData also zeroes the packet array it is
			// given.
			if (packetResult == SecureCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(SecureCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		// Kept so clearPacketData(CMD_RESULT_SECURE) can zero this data later.
		secureCmdResult = result;

		return result;
	}

	/**
	 * Runs an integrity check under Category.SYSTEM with ReaderTestCmd.INTEGRITY_CHECK (0x1B) and
	 * NORMAL_CMD_TIMEOUT. It returns a ReaderTestCmdResult with data on status 0, separate from
	 * the SECURE-category command of CheckIntegrity.
	 */
	public final ReaderTestCmdResult CheckIntegrityDev() {
		LogUtil.log(2, D, TAG, "!!!!! CheckIntegrityDev !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.SYSTEM,
				ReaderTestCmd.INTEGRITY_CHECK,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.INTEGRITY_CHECK);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	/**
	 * Sends TRANSACTION/COMPLETE_TRANSACTION with a copy of the caller's data. It is the only
	 * method claiming STATE_COMPLETE_CMD, so it may run while an asynchronous transaction holds
	 * state 4, giving 5. It is refused during a synchronous command or while another joiner is
	 * active.
	 */
	public final TransactionCmdResult CompleteTransaction(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! CompleteTransaction !!!!!");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);
		// Preset so every early return reports -1 rather than the int default 0.
		result.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to complete command
		if (!setState(STATE_COMPLETE_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			// Each failure after setState clears the same bit it claimed; leaving that bit set
			// would make setState refuse every later command.
			clearState(STATE_COMPLETE_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.COMPLETE_TRANSACTION,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_COMPLETE_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.COMPLETE_TRANSACTION);

		if (packet != null) {
			// Status 0 copies data. Unlike StartTransaction, statuses 1 to 20 are reported here as
			// the result, not as a description.
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == TransactionCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_COMPLETE_CMD);
			return result;
		}

		clearState(STATE_COMPLETE_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * Sends READER/DEINIT under STATE_WILD_CMD, so it can run while an asynchronous command holds
	 * the state. On status 0 it also disconnects mModuleComm; only Init and GetCustomerID call
	 * connect again. The hardware path of Reset calls this before resetting.
	 */
	public final ReaderCmdResult Deinit() {
		LogUtil.log(2, D, TAG, "!!!!! Deinit !!!!!");

		isMainThread();

		ReaderCmdResult result = new ReaderCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to wild command
		if (!setState(STATE_WILD_CMD)) {
			result.setResult(ReaderCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_WILD_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.READER,
				ReaderCmd.DEINIT,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_WILD_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderCmd.DEINIT);

		if (packet != null) {
			// A nonzero status leaves the link as it was; only status 0 leads to disconnect.
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderCmdResult.LIB_SUCCESS)
				mModuleComm.disconnect();
		} else {
			result.setResult(ReaderCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_WILD_CMD);
			return result;
		}

		clearState(STATE_WILD_CMD);

		return result;
	}

	/**
	 * Sends TASIM/DOWNLOAD_IPEK_APPLY (0x83) with a copy of data and TASIM_CMD_TIMEOUT. On status
	 * 0 the response data is returned and the result kept in readerTasimCmdResult.
	 */
	public final ReaderTasimCmdResult DownloadIPEKApply(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! DownloadIpekApply !!!!!");

		isMainThread();

		ReaderTasimCmdResult result = new ReaderTasimCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TASIM,
				ReaderTasimCmd.DOWNLOAD_IPEK_APPLY,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				TASIM_CMD_TIMEOUT
		);

		if (ret != ReaderTasimCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTasimCmd.DOWNLOAD_IPEK_APPLY);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTasimCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTasimCmdResult = result;

		return result;
	}

	/**
	 * Same exchange as DownloadIPEKApply, with DOWNLOAD_IPEK_AUTH (0x81) as the command byte.
	 */
	public final ReaderTasimCmdResult DownloadIPEKAuth(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! DownloadIpekAuth !!!!!");

		isMainThread();

		ReaderTasimCmdResult result = new ReaderTasimCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TASIM,
				ReaderTasimCmd.DOWNLOAD_IPEK_AUTH,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				TASIM_CMD_TIMEOUT
		);

		if (ret != ReaderTasimCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTasimCmd.DOWNLOAD_IPEK_AUTH);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTasimCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTasimCmdResult = result;

		return result;
	}

	/**
	 * Same exchange, with DOWNLOAD_IPEK_PREPARE (0x82). None of the TASIM methods checks which
	 * TASIM step ran before it, so any required order rests with the caller and the reader's
	 * status.
	 */
	public final ReaderTasimCmdResult DownloadIPEKPrepare(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! DownloadIpekPrepare !!!!!");

		isMainThread();

		ReaderTasimCmdResult result = new ReaderTasimCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TASIM,
				ReaderTasimCmd.DOWNLOAD_IPEK_PREPARE,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				TASIM_CMD_TIMEOUT
		);

		if (ret != ReaderTasimCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTasimCmd.DOWNLOAD_IPEK_PREPARE);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTasimCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTasimCmdResult = result;

		return result;
	}

	/**
	 * Sends TRANSACTION/FALLBACK_TRANSACTION under STATE_ASYNC_CMD with TRANSACTION_CMD_TIMEOUT,
	 * so StopTransaction, Deinit, Reset or CompleteTransaction may join while it waits. The
	 * response status is split into a success outcome or an error as traced below.
	 */
	public final TransactionCmdResult FallBackTransaction(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! FallBackTransaction !!!!!");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);
		result.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to asynchronize
		if (!setState(STATE_ASYNC_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.FALLBACK_TRANSACTION,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				TRANSACTION_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.FALLBACK_TRANSACTION);

		if (packet != null) {
			int retVal = packet.getResult() & 0xff;

			// Statuses 0 to 20 count as success, with the value as description and the data
			// copied; for example 9 gives LIB_SUCCESS and BBEMV_CT_ONLINE. Statuses 21 to 255
			// become the result, with no data and description -1.
			if (retVal >= TransactionCmdResult.Description.DESCRIPTION_MIN &&
					retVal <= TransactionCmdResult.Description.DESCRIPTION_MAX) {
				result.setResult(TransactionCmdResult.LIB_SUCCESS);
				result.setResultDescription(retVal);
				result.setData(packet.getData());
			} else {
				result.setResult(retVal);
			}
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		clearState(STATE_ASYNC_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * Sends TRANSACTION/GET_CARD_DATA with no payload under STATE_SYNC_CMD and NORMAL_CMD_TIMEOUT.
	 * After the result is built, it zeroes the packet data and calls clearResponse for the same
	 * command byte, whatever the status.
	 */
	public final TransactionCmdResult GetCardData() {
		LogUtil.log(2, D, TAG, "!!!!! GetCardData !!!!!!");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);
		result.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.GET_CARD_DATA,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.GET_CARD_DATA);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == TransactionCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// This wipe runs on every status, including a nonzero one where setData was never called
		// on the packet data.
		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++) packet.getData()[i] = (byte) 0x00;
		}

		// Called only after the response has been read and wiped.
		mModuleComm.clearResponse(TransactionCmd.GET_CARD_DATA);

		clearState(STATE_SYNC_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * GetCardData with a caller payload. A copy of data is sent with its length, and the same wipe
	 * and clearResponse follow once the result is built.
	 */
	public final TransactionCmdResult GetCardData(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! GetCardData - data !!!!!");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);
		result.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.GET_CARD_DATA,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.GET_CARD_DATA);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == TransactionCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Zeroes whatever packet.getData() returns, on success and failure alike, before the
		// response is dropped.
		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++) packet.getData()[i] = (byte) 0x00;
		}

		mModuleComm.clearResponse(TransactionCmd.GET_CARD_DATA);

		clearState(STATE_SYNC_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * The only query that calls connect before its link check, so it can run before Init. Sends
	 * SYSTEM/GET_CID (0x26) and returns the reader's data on status 0.
	 */
	public final ReaderTestCmdResult GetCustomerID() {
		LogUtil.log(2, D, TAG, "!!!!! GetCustomerID !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// connect is called every time, even on an open link; the IsSerialInited check that
		// follows decides whether the command goes ahead.
		mModuleComm.connect();

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.SYSTEM,
				ReaderTestCmd.GET_CID,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.GET_CID);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
			}
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	/**
	 * Sends SYSTEM/GET_IMG_CODE (0x1A) with no payload and returns the data on status 0.
	 */
	public final ReaderTestCmdResult GetImageCode() {
		LogUtil.log(2, D, TAG, "!!!!! GetImageCode !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.SYSTEM,
				ReaderTestCmd.GET_IMG_CODE,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.GET_IMG_CODE);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
			}
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	/**
	 * Returns a fixed string without touching the reader, the link or the state.
	 */
	public final String GetLibraryVersion() {
		String version = "";

		version = "BBEPAY-B1.3.5.1";

		return version;
	}

	/**
	 * Sends SYSTEM/GET_MAJOR_DEVICE_NAME (0x25); data on status 0 is kept in readerTestCmdResult.
	 */
	public final ReaderTestCmdResult GetMajorDeviceName() {
		LogUtil.log(2, D, TAG, "!!!!! GetMajorDeviceName !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.SYSTEM,
				ReaderTestCmd.GET_MAJOR_DEVICE_NAME,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.GET_MAJOR_DEVICE_NAME);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	/**
	 * Sends SYSTEM/GET_MODEL_TYPE (0x29) in the same flow as the other SYSTEM queries, with data
	 * on status 0.
	 */
	public final ReaderTestCmdResult GetModelType() {
		LogUtil.log(2, D, TAG, "!!!!! GetModelType !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.SYSTEM,
				ReaderTestCmd.GET_MODEL_TYPE,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.GET_MODEL_TYPE);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	// return value : 	PinpadState.PINPAD_ATTACH -> pinpad is attached
	//					PinpadState.PINPAD_DETACH -> pinpad is detached
	//					PinpadState.PINPAD_STATE_ERROR -> pinpad is exceptional state
	public final int GetPinpadStatus() {
		LogUtil.log(2, D, TAG, " !!!!! GetPinpadStatus !!!!!");

		int ret = -1;

		// Read straight from mModuleComm, with no link check, setState or wakeup, so it can be
		// called while another command holds the state.
		int state = mModuleComm.getPinpadState();

		// Any value other than 0 or 1 leaves ret at -1, PINPAD_STATE_ERROR.
		if (state == 0)
			ret = 0;
		else if (state == 1)
			ret = 1;

		return ret;
	}

	/**
	 * Sends SYSTEM/GET_RELEASE_DATE (0x27) and returns the data on status 0.
	 */
	public final ReaderTestCmdResult GetReleaseDate() {
		LogUtil.log(2, D, TAG, "!!!!! GetReleaseDate !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.SYSTEM,
				ReaderTestCmd.GET_RELEASE_DATE,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.GET_RELEASE_DATE);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	/**
	 * Sends SYSTEM/GET_REVISION (0x28) and returns the data on status 0.
	 */
	public final ReaderTestCmdResult GetRevision() {
		LogUtil.log(2, D, TAG, "!!!!! GetRevision !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.SYSTEM,
				ReaderTestCmd.GET_REVISION,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.GET_REVISION);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	/**
	 * Sends SYSTEM/GET_SN (0x12) with NORMAL_CMD_TIMEOUT; ICTest sends the same command byte under
	 * CARD_READER.
	 */
	public final ReaderTestCmdResult GetSerialNumber() {
		LogUtil.log(2, D, TAG, "!!!!! GetSerialNumber !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.SYSTEM,
				ReaderTestCmd.GET_SN,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.GET_SN);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
			}
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	/**
	 * Sends READER/GET_TERMINAL_INFO (0x10). On status 0 it returns the data and keeps the result
	 * in readerCmdResult.
	 */
	public final ReaderCmdResult GetSystemInformation() {
		LogUtil.log(2, D, TAG, "!!!!! GetSystemInformation !!!!!");

		isMainThread();

		ReaderCmdResult result = new ReaderCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.READER,
				ReaderCmd.GET_TERMINAL_INFO,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderCmd.GET_TERMINAL_INFO);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerCmdResult = result;

		return result;
	}

	/**
	 * Sends TRANSACTION/IC_EVENT_START under STATE_SYNC_CMD; on status 0 it also calls
	 * mModuleComm.startIcEvent. The result never gets a description, so getResultDescription
	 * returns 0.
	 */
	public final TransactionCmdResult ICEventStart() {
		LogUtil.log(2, D, TAG, "ICEventStart");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.IC_EVENT_START,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.IC_EVENT_START);

		// Assigned only in the non-null branch; the null branch returns, so the log below always
		// has a value.
		int packetResult;
		if (packet != null) {
			packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == TransactionCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
				LogUtil.log(3, true, TAG, "IC Card LIB_SUCCESS");
				mModuleComm.startIcEvent();
			}
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// result.getResult() inside this message also writes its own trace line.
		LogUtil.log(
				3,
				true,
				TAG,
				"result : " + packetResult + " // packet.getResult() : " + packet.getResult() + " // r.getResult() : " + result.getResult()
		);

		// Wipes the packet data and drops the stored response whatever the status, as GetCardData
		// does.
		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++) packet.getData()[i] = (byte) 0x00;
		}

		mModuleComm.clearResponse(TransactionCmd.IC_EVENT_START);

		clearState(STATE_SYNC_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * Sends TRANSACTION/IC_EVENT_END. Only status 0 calls mModuleComm.stopIcEvent, so a refused or
	 * failed stop never reaches that call.
	 */
	public final TransactionCmdResult ICEventStop() {
		LogUtil.log(2, D, TAG, "ICEventStop");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.IC_EVENT_END,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.IC_EVENT_END);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == TransactionCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
				mModuleComm.stopIcEvent();
			}
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++) packet.getData()[i] = (byte) 0x00;
		}

		mModuleComm.clearResponse(TransactionCmd.IC_EVENT_END);

		clearState(STATE_SYNC_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * Sends byte 0x12 (ReaderTestCmd.GET_SN) under Category.CARD_READER with
	 * READER_TEST_CMD_TIMEOUT. It claims STATE_ASYNC_CMD rather than SYNC, so a WILD or COMPLETE
	 * command may join while it waits.
	 */
	public final ReaderTestCmdResult ICTest() {
		LogUtil.log(2, D, TAG, "!!!!! ICTest !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to asynchronize
		if (!setState(STATE_ASYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.CARD_READER,
				ReaderTestCmd.GET_SN,
				(short) 0,
				null,
				READER_TEST_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		// Matched by command byte 0x12 alone, the same byte GetSerialNumber waits for.
		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.GET_SN);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
			}
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		clearState(STATE_ASYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	/**
	 * Sends READER/INIT with the one-byte id. Unlike the other commands, it claims the state
	 * before any link check and calls connect itself when the link is down. Its only connection
	 * error therefore comes from Wakeup. On status 0 it records the id in mCId.
	 */
	public final ReaderCmdResult Init(int _cid) {
		LogUtil.log(2, D, TAG, "!!!!! Init - cid : " + _cid + " !!!!!");

		isMainThread();

		ReaderCmdResult result = new ReaderCmdResult();
		result.setData(null);

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// connect runs only when IsSerialInited is false, so an open link is kept as is.
		if (!IsSerialInited())
			mModuleComm.connect();

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// (byte) keeps the low 8 bits: 187 is sent as 0xBB, and 300 would be sent as 0x2C.
		byte[] paramData = new byte[] { (byte) _cid };

		int ret = mModuleComm.sendCommand(
				Category.READER,
				ReaderCmd.INIT,
				(short) paramData.length,
				paramData,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderCmd.INIT);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			// A nonzero status leaves mCId at its earlier value, which is -1 before any success.
			if (packetResult == ReaderCmdResult.LIB_SUCCESS)
				mCId = _cid;
		} else {
			result.setResult(ReaderCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerCmdResult = result;

		return result;
	}

	/**
	 * Sends SAM/SAM_TEST (0x10) with no payload and returns the data on status 0.
	 */
	public final ReaderTestCmdResult IsSAMInserted() {
		LogUtil.log(2, D, TAG, "!!!!! IsSAMInserted !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.SAM,
				ReaderTestCmd.SAM_TEST,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.SAM_TEST);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	/**
	 * Sends DEVICE_CONTACT/L1_GET_STATUS with the slot as payload and returns only the status;
	 * which status means a card is present is up to the reader.
	 */
	public final DeviceContactCmdResult L1ContactCheckInserted(int slot) {
		LogUtil.log(2, D, TAG, "!!!!! L1ContactCheckInserted !!!!!");

		isMainThread();

		DeviceContactCmdResult result = new DeviceContactCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// The slot is checked after the state is claimed, so this path must clear it; slots
		// outside 0 to 2 never reach Wakeup.
		if (slot < SlotNum.SLOT_IC || slot > SlotNum.SLOT_SAM2) {
			result.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(0, true, TAG, STR_DATA_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// The slot goes out in LogUtil.intToBytes form, and the copy into tempData gives
		// sendCommand its own array.
		byte[] paramData = LogUtil.intToBytes(slot);
		byte[] tempData = new byte[paramData.length];
		System.arraycopy(paramData, 0, tempData, 0, paramData.length);

		int ret = mModuleComm.sendCommand(
				Category.DEVICE_CONTACT,
				DeviceContactCmd.L1_GET_STATUS,
				(short) tempData.length,
				tempData,
				DEVICE_CONTACT_CMD_TIMEOUT
		);

		if (ret != DeviceContactCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(DeviceContactCmd.L1_GET_STATUS);

		if (packet != null) {
			// Only the status is kept; no data is copied, even on status 0.
			result.setResult(packet.getResult() & 0xff);
		} else {
			result.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		return result;
	}

	/**
	 * Sends DEVICE_CONTACT/L1_DEINIT for the slot and returns only the status; the result is not
	 * kept for clearPacketData.
	 */
	public final DeviceContactCmdResult L1ContactDeinit(int slot) {
		LogUtil.log(2, D, TAG, "!!!!! L1ContactDeinit !!!!!");

		isMainThread();

		DeviceContactCmdResult result = new DeviceContactCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		if (slot < SlotNum.SLOT_IC || slot > SlotNum.SLOT_SAM2) {
			result.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(0, true, TAG, STR_DATA_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = LogUtil.intToBytes(slot);
		byte[] tempData = new byte[paramData.length];
		System.arraycopy(paramData, 0, tempData, 0, paramData.length);

		int ret = mModuleComm.sendCommand(
				Category.DEVICE_CONTACT,
				DeviceContactCmd.L1_DEINIT,
				(short) tempData.length,
				tempData,
				DEVICE_CONTACT_CMD_TIMEOUT
		);

		if (ret != DeviceContactCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(DeviceContactCmd.L1_DEINIT);

		if (packet != null) {
			result.setResult(packet.getResult() & 0xff);
		} else {
			result.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		return result;
	}

	/**
	 * Sends DEVICE_CONTACT/L1_GET_ATR for the slot. On status 0 the data is returned, and the
	 * result is kept in deviceContactCmdResult.
	 */
	public final DeviceContactCmdResult L1ContactGetATR(int slot) {
		LogUtil.log(2, D, TAG, "!!!!! L1ContactGetATR !!!!!");

		isMainThread();

		DeviceContactCmdResult result = new DeviceContactCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		if (slot < SlotNum.SLOT_IC || slot > SlotNum.SLOT_SAM2) {
			result.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(0, true, TAG, STR_DATA_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = LogUtil.intToBytes(slot);
		byte[] tempData = new byte[paramData.length];
		System.arraycopy(paramData, 0, tempData, 0, paramData.length);

		int ret = mModuleComm.sendCommand(
				Category.DEVICE_CONTACT,
				DeviceContactCmd.L1_GET_ATR,
				(short) tempData.length,
				tempData,
				DEVICE_CONTACT_CMD_TIMEOUT
		);

		if (ret != DeviceContactCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(DeviceContactCmd.L1_GET_ATR);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == DeviceContactCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
			}
		} else {
			result.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		deviceContactCmdResult = result;

		return result;
	}

	/**
	 * Sends DEVICE_CONTACT/L1_INIT for the slot and returns only the status.
	 */
	public final DeviceContactCmdResult L1ContactInit(int slot) {
		LogUtil.log(2, D, TAG, "!!!!! L1ContactInit !!!!!");

		isMainThread();

		DeviceContactCmdResult result = new DeviceContactCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		if (slot < SlotNum.SLOT_IC || slot > SlotNum.SLOT_SAM2) {
			result.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(0, true, TAG, STR_DATA_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = LogUtil.intToBytes(slot);
		byte[] tempData = new byte[paramData.length];
		System.arraycopy(paramData, 0, tempData, 0, paramData.length);

		int ret = mModuleComm.sendCommand(
				Category.DEVICE_CONTACT,
				DeviceContactCmd.L1_INIT,
				(short) tempData.length,
				tempData,
				DEVICE_CONTACT_CMD_TIMEOUT
		);

		if (ret != DeviceContactCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(DeviceContactCmd.L1_INIT);

		if (packet != null) {
			result.setResult(packet.getResult() & 0xff);
		} else {
			result.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		return result;
	}

	/**
	 * Sends DEVICE_CONTACT/L1_POWER_DOWN for the slot and returns only the status.
	 */
	public final DeviceContactCmdResult L1ContactPowerDown(int slot) {
		LogUtil.log(2, D, TAG, "!!!!! L1ContactPowerDown !!!!!");

		isMainThread();

		DeviceContactCmdResult result = new DeviceContactCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		if (slot < SlotNum.SLOT_IC || slot > SlotNum.SLOT_SAM2) {
			result.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(0, true, TAG, STR_DATA_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = LogUtil.intToBytes(slot);
		byte[] tempData = new byte[paramData.length];
		System.arraycopy(paramData, 0, tempData, 0, paramData.length);

		int ret = mModuleComm.sendCommand(
				Category.DEVICE_CONTACT,
				DeviceContactCmd.L1_POWER_DOWN,
				(short) tempData.length,
				tempData,
				DEVICE_CONTACT_CMD_TIMEOUT
		);

		if (ret != DeviceContactCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(DeviceContactCmd.L1_POWER_DOWN);

		if (packet != null) {
			result.setResult(packet.getResult() & 0xff);
		} else {
			result.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		return result;
	}

	/**
	 * Sends DEVICE_CONTACT/L1_POWER_UP for the slot and returns only the status. Nothing here
	 * requires a power-up before L1ContactTransmit or L1ContactGetATR; the reader answers with its
	 * own status.
	 */
	public final DeviceContactCmdResult L1ContactPowerUp(int slot) {
		LogUtil.log(2, D, TAG, "!!!!! L1ContactPowerUp !!!!!");

		isMainThread();

		DeviceContactCmdResult result = new DeviceContactCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		if (slot < SlotNum.SLOT_IC || slot > SlotNum.SLOT_SAM2) {
			result.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(0, true, TAG, STR_DATA_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = LogUtil.intToBytes(slot);
		byte[] tempData = new byte[paramData.length];
		System.arraycopy(paramData, 0, tempData, 0, paramData.length);

		int ret = mModuleComm.sendCommand(
				Category.DEVICE_CONTACT,
				DeviceContactCmd.L1_POWER_UP,
				(short) tempData.length,
				tempData,
				DEVICE_CONTACT_CMD_TIMEOUT
		);

		if (ret != DeviceContactCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(DeviceContactCmd.L1_POWER_UP);

		if (packet != null) {
			result.setResult(packet.getResult() & 0xff);
		} else {
			result.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		return result;
	}

	/**
	 * Sends DEVICE_CONTACT/L1_RESET for the slot and returns only the status. This is separate
	 * from Reset, which goes through Category.READER.
	 */
	public final DeviceContactCmdResult L1ContactReset(int slot) {
		LogUtil.log(2, D, TAG, "!!!!! L1ContactReset !!!!!");

		isMainThread();

		DeviceContactCmdResult result = new DeviceContactCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		if (slot < SlotNum.SLOT_IC || slot > SlotNum.SLOT_SAM2) {
			result.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(0, true, TAG, STR_DATA_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = LogUtil.intToBytes(slot);
		byte[] tempData = new byte[paramData.length];
		System.arraycopy(paramData, 0, tempData, 0, paramData.length);

		int ret = mModuleComm.sendCommand(
				Category.DEVICE_CONTACT,
				DeviceContactCmd.L1_RESET,
				(short) tempData.length,
				tempData,
				DEVICE_CONTACT_CMD_TIMEOUT
		);

		if (ret != DeviceContactCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(DeviceContactCmd.L1_RESET);

		if (packet != null) {
			result.setResult(packet.getResult() & 0xff);
		} else {
			result.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		return result;
	}

	/**
	 * Sends DEVICE_CONTACT/L1_TRANSMIT with slot, length and apdu, and returns the reply data on
	 * status 0. apdu must be non-null, because its length is read to build the payload.
	 */
	public final DeviceContactCmdResult L1ContactTransmit(int slot, byte[] apdu) {
		LogUtil.log(2, D, TAG, "!!!!! L1ContactTransmit !!!!!");

		isMainThread();

		DeviceContactCmdResult result = new DeviceContactCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(DeviceContactCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		if (slot < SlotNum.SLOT_IC || slot > SlotNum.SLOT_SAM2) {
			result.setResult(DeviceContactCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(0, true, TAG, STR_DATA_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(DeviceContactCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Payload layout: slot at offset 0, apdu length at L1_DATA_LENGTH (4), apdu bytes from
		// offset 8. For example, a 5-byte apdu gives a 13-byte payload. The fixed offsets line up
		// only while intToBytes returns 4 bytes.
		byte[] paramData1 = LogUtil.intToBytes(slot);
		byte[] paramData2 = LogUtil.intToBytes(apdu.length);
		byte[] tempData = new byte[paramData1.length + paramData2.length + apdu.length];
		System.arraycopy(paramData1, 0, tempData, 0, paramData1.length);
		System.arraycopy(paramData2, 0, tempData, L1_DATA_LENGTH, paramData2.length);
		System.arraycopy(apdu, 0, tempData, L1_DATA_LENGTH * 2, apdu.length);

		int ret = mModuleComm.sendCommand(
				Category.DEVICE_CONTACT,
				DeviceContactCmd.L1_TRANSMIT,
				(short) tempData.length,
				tempData,
				DEVICE_CONTACT_CMD_TIMEOUT
		);

		if (ret != DeviceContactCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(DeviceContactCmd.L1_TRANSMIT);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == DeviceContactCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
			}
		} else {
			result.setResult(DeviceContactCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		deviceContactCmdResult = result;

		return result;
	}

	/**
	 * Sends TRANSACTION/MSR_EVENT_START under STATE_SYNC_CMD; on status 0 it also calls
	 * mModuleComm.startMsrEvent. The packet data is wiped and clearResponse called whatever the
	 * status, and no description is set.
	 */
	public final TransactionCmdResult MSREventStart() {
		LogUtil.log(2, D, TAG, "!!!!! MSREventStart !!!!!");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.MSR_EVENT_START,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.MSR_EVENT_START);

		// Assigned only when a packet arrived; the null case returns before the log reads it.
		int packetResult;
		if (packet != null) {
			packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == TransactionCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
				mModuleComm.startMsrEvent();
			}
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		LogUtil.log(
				3,
				true,
				TAG,
				"result : " + packetResult + " // packet.getResult() : " + packet.getResult()
		);

		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++) packet.getData()[i] = (byte) 0x00;
		}

		mModuleComm.clearResponse(TransactionCmd.MSR_EVENT_START);

		clearState(STATE_SYNC_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * Sends TRANSACTION/MSR_EVENT_END; mModuleComm.stopMsrEvent runs only on status 0, and the
	 * packet is then wiped and cleared as in MSREventStart.
	 */
	public final TransactionCmdResult MSREventStop() {
		LogUtil.log(2, D, TAG, "!!!!! MSREventStop !!!!!");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.MSR_EVENT_END,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.MSR_EVENT_END);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == TransactionCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
				mModuleComm.stopMsrEvent();
			}
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++) packet.getData()[i] = (byte) 0x00;
		}

		mModuleComm.clearResponse(TransactionCmd.MSR_EVENT_END);

		clearState(STATE_SYNC_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * Sends MSR/GET_MSR_PLAINTEXT with sec times 1000 in the payload, under STATE_ASYNC_CMD and
	 * READER_TEST_CMD_TIMEOUT. It checks the three track lengths in the reply before looking at
	 * the status.
	 */
	public final ReaderTestCmdResult MSRTest(int sec) {
		LogUtil.log(2, D, TAG, "!!!!! MSRTest !!!!!");

		isMainThread();

		ReaderTestCmdResult result = new ReaderTestCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to asynchronize
		if (!setState(STATE_ASYNC_CMD)) {
			result.setResult(ReaderTestCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// sec * 1000 goes through intToBytes, so 5 becomes 5000.
		byte[] paramData1 = LogUtil.intToBytes(sec * 1000);

		// A sec of 0 or less is refused after the state was claimed, so the state is released
		// here.
		if (sec <= 0) {
			result.setResult(ReaderTestCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(0, true, TAG, STR_DATA_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTestCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		// The payload is one leading zero byte followed by the converted value; with a 4-byte int
		// that makes 5 bytes.
		byte[] paramData = new byte[paramData1.length + 1];
		System.arraycopy(paramData1, 0, paramData, 1, paramData1.length);

		int ret = mModuleComm.sendCommand(
				Category.MSR,
				ReaderTestCmd.GET_MSR_PLAINTEXT,
				(short) paramData.length,
				paramData,
				READER_TEST_CMD_TIMEOUT
		);

		if (ret != ReaderTestCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTestCmd.GET_MSR_PLAINTEXT);

		if (packet != null) {
			// The reply is read as three length-prefixed tracks: data[0] is the length of track 1,
			// the next length follows its bytes, and the third follows track 2. For example,
			// [3,a,b,c,2,d,e,1,f] gives lengths 3, 2 (index 4) and 1 (index 7). The lengths are
			// unsigned bytes, and a length past the end of the data reads as 0.
			if (packet.getData() != null) {
				byte[] data = packet.getData();
				int nTrack1Length = data.length > 0 ? data[0] & 0xff : 0;
				LogUtil.log(1, true, TAG, "track1 : " + nTrack1Length);
				int nTrack2Length = data.length > 0 + 1 + nTrack1Length ? data[0 + 1 + nTrack1Length] & 0xff : 0;
				LogUtil.log(1, true, TAG, "track2 : " + nTrack2Length);
				int nTrack3Length = data.length > 0 + 1 + nTrack1Length + 1 + nTrack2Length
						? data[0 + 1 + nTrack1Length + 1 + nTrack2Length] & 0xff : 0;
				LogUtil.log(1, true, TAG, "track3 : " + nTrack3Length);
				// Any zero or missing length returns LIB_CARD_DATA_ERROR with no data, before the
				// status byte is read.
				if (nTrack1Length == 0 || nTrack2Length == 0 || nTrack3Length == 0) {
					result.setResult(ReaderTestCmdResult.LIB_CARD_DATA_ERROR);
					LogUtil.log(0, true, TAG, STR_CARD_DATA_ERR);
					clearState(STATE_ASYNC_CMD);
					return result;
				}
			}

			// Reached when the packet had no data or all three lengths were nonzero; data is
			// copied only for status 0.
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTestCmdResult.LIB_SUCCESS) {
				result.setData(packet.getData());
			}
		} else {
			result.setResult(ReaderTestCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		clearState(STATE_ASYNC_CMD);

		readerTestCmdResult = result;

		return result;
	}

	/**
	 * Sends TRANSACTION/MANUAL_KEY_ENTRY with a copy of data, under STATE_ASYNC_CMD and
	 * TRANSACTION_CMD_TIMEOUT. A status of 0 to 20 becomes LIB_SUCCESS with that value as
	 * description and the data attached; higher statuses become the result.
	 */
	public final TransactionCmdResult ManualKeyEntry(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! ManualKeyEntry !!!!!");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);
		result.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to asynchronize
		if (!setState(STATE_ASYNC_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.MANUAL_KEY_ENTRY,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				TRANSACTION_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.MANUAL_KEY_ENTRY);

		if (packet != null) {
			int retVal = packet.getResult() & 0xff;

			// Example: status 7 gives LIB_SUCCESS with description BBEMV_CT_NO_FALLBACK, while
			// status 202 gives result 202 (ERR_MSR_READ_FAIL) and description -1.
			if (retVal >= TransactionCmdResult.Description.DESCRIPTION_MIN &&
					retVal <= TransactionCmdResult.Description.DESCRIPTION_MAX) {
				result.setResult(TransactionCmdResult.LIB_SUCCESS);
				result.setResultDescription(retVal);
				result.setData(packet.getData());
			} else {
				result.setResult(retVal);
			}
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		clearState(STATE_ASYNC_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * Sends TRANSACTION/READ_CARD_NUMBER with a copy of data, using the same async state, long
	 * timeout and 0-to-20 description split as ManualKeyEntry.
	 */
	public final TransactionCmdResult ReadCardNumber(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! ReadCardNumber !!!!!");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);
		result.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to asynchronize
		if (!setState(STATE_ASYNC_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.READ_CARD_NUMBER,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				TRANSACTION_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.READ_CARD_NUMBER);

		if (packet != null) {
			int retVal = packet.getResult() & 0xff;

			if (retVal >= TransactionCmdResult.Description.DESCRIPTION_MIN &&
					retVal <= TransactionCmdResult.Description.DESCRIPTION_MAX) {
				result.setResult(TransactionCmdResult.LIB_SUCCESS);
				result.setResultDescription(retVal);
				result.setData(packet.getData());
			} else {
				result.setResult(retVal);
			}
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		clearState(STATE_ASYNC_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * Sends SECURE/REQUEST_KEY_DOWNLOAD with a copy of data. Data on status 0 goes into the
	 * result, then the packet data is zeroed and clearResponse called whatever the status.
	 */
	public final SecureCmdResult RequestKeyDownload(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! RequestKeyDownload !!!!!");

		isMainThread();

		SecureCmdResult result = new SecureCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(SecureCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.SECURE,
				SecureCmd.REQUEST_KEY_DOWNLOAD,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != SecureCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(SecureCmd.REQUEST_KEY_DOWNLOAD);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == SecureCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(SecureCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++) packet.getData()[i] = (byte) 0x00;
		}

		mModuleComm.clearResponse(SecureCmd.REQUEST_KEY_DOWNLOAD);

		clearState(STATE_SYNC_CMD);

		secureCmdResult = result;

		return result;
	}

	/**
	 * Sends SECURE/REQUEST_KEY_INFORMATION with the same copy, wipe and clearResponse sequence as
	 * RequestKeyDownload, and keeps the result in secureCmdResult.
	 */
	public final SecureCmdResult RequestKeyInformation(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! RequestKeyInformation !!!!!");

		isMainThread();

		SecureCmdResult result = new SecureCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(SecureCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(SecureCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.SECURE,
				SecureCmd.REQUEST_KEY_INFORMATION,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != SecureCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(SecureCmd.REQUEST_KEY_INFORMATION);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == SecureCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(SecureCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		if (packet.getData() != null) {
			for (int i = 0; i < packet.getData().length; i++) packet.getData()[i] = (byte) 0x00;
		}

		mModuleComm.clearResponse(SecureCmd.REQUEST_KEY_INFORMATION);

		clearState(STATE_SYNC_CMD);

		secureCmdResult = result;

		return result;
	}

	/**
	 * With reset true, sends READER/RESET with type as one byte under STATE_WILD_CMD and returns
	 * the status. With reset false, calls Deinit and then mModuleComm.reset, mapping its boolean
	 * to LIB_SUCCESS or LIB_CONNECTION_ERROR.
	 */
	public final ReaderCmdResult Reset(int type, boolean reset) {
		LogUtil.log(2, D, TAG, "!!!!! Reset !!!!!");

		isMainThread();

		ReaderCmdResult result = new ReaderCmdResult();
		result.setData(null);

		if (reset) {
			LogUtil.log(2, D, TAG, "SW Reset");
			// Check connection
			if (!IsSerialInited()) {
				result.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
				LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
				return result;
			}

			// Set state to wild command
			if (!setState(STATE_WILD_CMD)) {
				result.setResult(ReaderCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
				LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
				return result;
			}

			// type must fit in one unsigned byte, since it is sent as paramData[0]. The check
			// comes after the claim, so the state is cleared here.
			if (type < 0 || type > 255) {
				result.setResult(ReaderCmdResult.LIB_INVALID_PARAMETER);
				LogUtil.log(0, true, TAG, STR_ARG_ERR);
				clearState(STATE_WILD_CMD);
				return result;
			}

			// Send wakeup
			if (!Wakeup()) {
				result.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
				LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
				clearState(STATE_WILD_CMD);
				return result;
			}

			byte[] paramData = new byte[]{(byte) type};

			int ret = mModuleComm.sendCommand(
					Category.READER,
					ReaderCmd.RESET,
					(short) paramData.length,
					paramData,
					5000
			);

			if (ret != ReaderCmdResult.LIB_SUCCESS) {
				result.setResult(ret);
				LogUtil.log(0, true, TAG, STR_SEND_ERR);
				clearState(STATE_WILD_CMD);
				return result;
			}

			ResponsePacket packet = mModuleComm.receiveResponse(ReaderCmd.RESET);

			if (packet != null) {
				result.setResult(packet.getResult() & 0xff);
			} else {
				result.setResult(ReaderCmdResult.LIB_RECVRESPONSE_ERROR);
				LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
				clearState(STATE_WILD_CMD);
				return result;
			}

			clearState(STATE_WILD_CMD);
		} else {
			// Deinit's result is not checked, so mModuleComm.reset runs even if Deinit was refused
			// or failed. This path claims no state beyond what Deinit claims and releases.
			LogUtil.log(2, D, TAG, "HW Reset");
			Deinit();
			boolean ret = mModuleComm.reset();
			if (ret)
				result.setResult(ReaderCmdResult.LIB_SUCCESS);
			else
				result.setResult(ReaderCmdResult.LIB_CONNECTION_ERROR);
		}

		return result;
	}

	/**
	 * Sends TRANSACTION/START_TRANSACTION under STATE_ASYNC_CMD with TRANSACTION_CMD_TIMEOUT, so
	 * StopTransaction, Deinit, Reset or CompleteTransaction can join while the reader works. The
	 * response status is split into a description or an error as in FallBackTransaction.
	 */
	public final TransactionCmdResult StartTransaction(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! StartTransaction !!!!!");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);
		result.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to asynchronize
		if (!setState(STATE_ASYNC_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		// Non-null data is sent after the 7-byte getDatetime prefix, so 20 bytes of data give a
		// 27-byte payload with the data from offset 7. Null data sends no payload and no clock
		// bytes.
		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length + DATE_TIME_LENGTH];

			byte[] datetime = getDatetime();

			System.arraycopy(datetime, 0, paramData, 0, datetime.length);
			System.arraycopy(data, 0, paramData, DATE_TIME_LENGTH, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.START_TRANSACTION,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				TRANSACTION_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.START_TRANSACTION);

		if (packet != null) {
			int retVal = packet.getResult() & 0xff;

			if (retVal >= TransactionCmdResult.Description.DESCRIPTION_MIN &&
					retVal <= TransactionCmdResult.Description.DESCRIPTION_MAX) {
				result.setResult(TransactionCmdResult.LIB_SUCCESS);
				result.setResultDescription(retVal);
				result.setData(packet.getData());
			} else {
				result.setResult(retVal);
			}
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_ASYNC_CMD);
			return result;
		}

		clearState(STATE_ASYNC_CMD);

		transactionCmdResult = result;

		return result;
	}

	/**
	 * Sends TRANSACTION/STOP_TRANSACTION under STATE_WILD_CMD. It is accepted while an async
	 * transaction holds state 4, giving 12, but refused during a synchronous command. It returns
	 * only the status, with description -1.
	 */
	public final TransactionCmdResult StopTransaction() {
		LogUtil.log(2, D, TAG, "!!!!! StopTransaction !!!!!");

		isMainThread();

		TransactionCmdResult result = new TransactionCmdResult();
		result.setData(null);
		result.setResultDescription(TransactionCmdResult.Description.EMPTY_DESCRIPTION);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to wild command
		if (!setState(STATE_WILD_CMD)) {
			result.setResult(TransactionCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(TransactionCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_WILD_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.TRANSACTION,
				TransactionCmd.STOP_TRANSACTION,
				(short) 0,
				null,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != TransactionCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_WILD_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(TransactionCmd.STOP_TRANSACTION);

		if (packet != null) {
			// Only the status is kept; no data is copied and the result is not stored for
			// clearPacketData.
			result.setResult(packet.getResult() & 0xff);
		} else {
			result.setResult(TransactionCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_WILD_CMD);
			return result;
		}

		clearState(STATE_WILD_CMD);

		return result;
	}

	/**
	 * Sends TASIM/TASIM_FINALIZE with no payload and TASIM_CMD_TIMEOUT; data on status 0 is kept
	 * in readerTasimCmdResult.
	 */
	public final ReaderTasimCmdResult TasimFinalize() {
		LogUtil.log(2, D, TAG, "!!!!! DownloadIpekAuth !!!!!");

		isMainThread();

		ReaderTasimCmdResult result = new ReaderTasimCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		int ret = mModuleComm.sendCommand(
				Category.TASIM,
				ReaderTasimCmd.TASIM_FINALIZE,
				(short) 0,
				null,
				TASIM_CMD_TIMEOUT
		);

		if (ret != ReaderTasimCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTasimCmd.TASIM_FINALIZE);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTasimCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTasimCmdResult = result;

		return result;
	}

	/**
	 * Runs four exchanges in order under one STATE_SYNC_CMD claim: UPDATE_FW_BEGIN with the file
	 * size, the file through sendFile as UPDATE_FW, UPDATE_FW_END, then UPDATE_IMAGE_FILE with
	 * type. Each step must return status 0 before the next is sent. The first failure returns that
	 * step's status and clears the state.
	 */
	public final UpdateCmdResult UpdateFirmware(String filePath, int type) {
		LogUtil.log(2, D, TAG, "!!!!! UpdateFirmware !!!!!");

		isMainThread();

		UpdateCmdResult result = new UpdateCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(UpdateCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(UpdateCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		File file = new File(filePath);

		// A missing file gives LIB_FILE_ERROR before any wakeup or send.
		if (file == null || !file.exists()) {
			result.setResult(UpdateCmdResult.LIB_FILE_ERROR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// The long file length is cast to int for getFilesize; a file of zero length is refused
		// just below.
		int size = (int) file.length();

		if (size <= 0) {
			result.setResult(UpdateCmdResult.LIB_FILE_ERROR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Only 0 and 1 are accepted for type, which is sent as one byte in the last step.
		if (type != 0 && type != 1) {
			result.setResult(UpdateCmdResult.LIB_INVALID_PARAMETER);
			LogUtil.log(0, true, TAG, STR_ARG_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(UpdateCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// Four big-endian size bytes from getFilesize; 70000 gives 00 01 11 70.
		byte[] paramData = getFilesize(size);

		int ret = mModuleComm.sendCommand(
				Category.UPDATE,
				UpdateCmd.UPDATE_FW_BEGIN,
				(short) paramData.length,
				paramData,
				NORMAL_CMD_TIMEOUT
		);

		if (ret != UpdateCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(UpdateCmd.UPDATE_FW_BEGIN);

		if (packet != null) {
			int packetResult = (packet.getResult() & 0xff);
			result.setResult(packetResult);
			if (packetResult == UpdateCmdResult.LIB_SUCCESS) {
				// sendFile runs only after the begin step returned 0, and a false return from it
				// is mapped to LIB_SENDCOMMAND_ERROR.
				if (!mModuleComm.sendFile(
						filePath,
						Category.UPDATE,
						UpdateCmd.UPDATE_FW,
						(short) 0,
						null,
						UPDATE_FIRMWARE_CMD_TIMEOUT
				)
				) {
					result.setResult(UpdateCmdResult.LIB_SENDCOMMAND_ERROR);
					LogUtil.log(0, true, TAG, STR_SEND_ERR);
					LogUtil.log(0, D, TAG, "alex test 2");
					clearState(STATE_SYNC_CMD);
					return result;
				}
			} else {
				// The nonzero begin status is already in result, so the method returns it without
				// sending the file.
				clearState(STATE_SYNC_CMD);
				return result;
			}
		} else {
			result.setResult(UpdateCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// After sendFile, one response for UPDATE_FW is awaited; a nonzero status stops before the
		// end step.
		packet = mModuleComm.receiveResponse(UpdateCmd.UPDATE_FW);

		if (packet != null) {
			int packetResult = (packet.getResult() & 0xff);
			result.setResult(packetResult);
			if (packetResult != UpdateCmdResult.LIB_SUCCESS) {
				clearState(STATE_SYNC_CMD);
				return result;
			}
		} else {
			result.setResult(UpdateCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// The end step has no payload and uses UPDATE_END_CMD_TIMEOUT.
		ret = mModuleComm.sendCommand(
				Category.UPDATE,
				UpdateCmd.UPDATE_FW_END,
				(short) 0,
				null,
				UPDATE_END_CMD_TIMEOUT
		);

		if (ret != UpdateCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		packet = mModuleComm.receiveResponse(UpdateCmd.UPDATE_FW_END);

		if (packet != null) {
			int packetResult = (packet.getResult() & 0xff);
			result.setResult(packetResult);
			if (packetResult != UpdateCmdResult.LIB_SUCCESS) {
				clearState(STATE_SYNC_CMD);
				return result;
			}
		} else {
			result.setResult(UpdateCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		// The final step carries type as its only byte, with the longest update timeout,
		// IMAGE_UPDATE_CMD_TIMEOUT.
		paramData = new byte[]{(byte) type};

		ret = mModuleComm.sendCommand(
				Category.UPDATE,
				UpdateCmd.UPDATE_IMAGE_FILE,
				(short) paramData.length,
				paramData,
				IMAGE_UPDATE_CMD_TIMEOUT
		);

		if (ret != UpdateCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		packet = mModuleComm.receiveResponse(UpdateCmd.UPDATE_IMAGE_FILE);

		// The status of the image step becomes the method's final result; no step returns data.
		if (packet != null)
			result.setResult(packet.getResult() & 0xff);
		else {
			result.setResult(UpdateCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		return result;
	}

	/**
	 * Sends TASIM/UPDATE_IPK_APPLY (0x88) with a copy of data; data on status 0 is kept in
	 * readerTasimCmdResult.
	 */
	public final ReaderTasimCmdResult UpdateIPKApply(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! UpdateIpkApply !!!!!");

		isMainThread();

		ReaderTasimCmdResult result = new ReaderTasimCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TASIM,
				ReaderTasimCmd.UPDATE_IPK_APPLY,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				TASIM_CMD_TIMEOUT
		);

		if (ret != ReaderTasimCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTasimCmd.UPDATE_IPK_APPLY);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTasimCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTasimCmdResult = result;

		return result;
	}

	/**
	 * Sends TASIM/UPDATE_IPK_PREPARE (0x87) in the same flow as the other TASIM methods, with data
	 * on status 0.
	 */
	public final ReaderTasimCmdResult UpdateIPKPrepare(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! UpdateIpkPrepare !!!!!");

		isMainThread();

		ReaderTasimCmdResult result = new ReaderTasimCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TASIM,
				ReaderTasimCmd.UPDATE_IPK_PREPARE,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				TASIM_CMD_TIMEOUT
		);

		if (ret != ReaderTasimCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTasimCmd.UPDATE_IPK_PREPARE);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTasimCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTasimCmdResult = result;

		return result;
	}

	/**
	 * Sends TASIM/UPDATE_IPK_VERIFY (0x89) in the same flow, returning data on status 0.
	 */
	public final ReaderTasimCmdResult UpdateIPKVerify(byte[] data) {
		LogUtil.log(2, D, TAG, "!!!!! UpdateIpkVerify !!!!!");

		isMainThread();

		ReaderTasimCmdResult result = new ReaderTasimCmdResult();
		result.setData(null);

		// Check connection
		if (!IsSerialInited()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(2, true, TAG, STR_CONNECTION_ERR);
			return result;
		}

		// Set state to synchronize
		if (!setState(STATE_SYNC_CMD)) {
			result.setResult(ReaderTasimCmdResult.LIB_OTHER_CMD_RUNNING_ERROR);
			LogUtil.log(0, true, TAG, STR_RETRY_AGAIN);
			return result;
		}

		// Send wakeup
		if (!Wakeup()) {
			result.setResult(ReaderTasimCmdResult.LIB_CONNECTION_ERROR);
			LogUtil.log(0, true, TAG, STR_WAKEUP_FAILED);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		byte[] paramData = null;
		if (data != null) {
			paramData = new byte[data.length];
			System.arraycopy(data, 0, paramData, 0, data.length);
		}

		int ret = mModuleComm.sendCommand(
				Category.TASIM,
				ReaderTasimCmd.UPDATE_IPK_VERIFY,
				paramData != null ? (short) paramData.length : 0,
				paramData,
				TASIM_CMD_TIMEOUT
		);

		if (ret != ReaderTasimCmdResult.LIB_SUCCESS) {
			result.setResult(ret);
			LogUtil.log(0, true, TAG, STR_SEND_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		ResponsePacket packet = mModuleComm.receiveResponse(ReaderTasimCmd.UPDATE_IPK_VERIFY);

		if (packet != null) {
			int packetResult = packet.getResult() & 0xff;
			result.setResult(packetResult);
			if (packetResult == ReaderTasimCmdResult.LIB_SUCCESS)
				result.setData(packet.getData());
		} else {
			result.setResult(ReaderTasimCmdResult.LIB_RECVRESPONSE_ERROR);
			LogUtil.log(0, true, TAG, STR_RESPONSE_ERR);
			clearState(STATE_SYNC_CMD);
			return result;
		}

		clearState(STATE_SYNC_CMD);

		readerTasimCmdResult = result;

		return result;
	}

	/**
	 * Zeroes in place the data array of the stored result chosen by cmdId, a CMD_RESULT_* value.
	 * getData returns the internal array, so any reference a caller still holds to that data is
	 * blanked too. An unknown cmdId, a null stored result or null data does nothing.
	 */
	public final void clearPacketData(int cmdId) {
		byte[]cmd = null;
		switch (cmdId) {
			case CMD_RESULT_DEVICE_CONTACT:
				if (deviceContactCmdResult != null) {
					cmd = deviceContactCmdResult.getData();
				}
				break;
			case CMD_RESULT_READER:
				if (readerCmdResult != null) {
					cmd = readerCmdResult.getData();
				}
				break;

			case CMD_RESULT_READER_TASIM:
				if (readerTasimCmdResult != null) {
					cmd = readerTasimCmdResult.getData();
				}
				break;

			case CMD_RESULT_READER_TEST:
				if (readerTestCmdResult != null) {
					cmd = readerTestCmdResult.getData();
				}
				break;

			case CMD_RESULT_SECURE:
				if (secureCmdResult != null) {
					cmd = secureCmdResult.getData();
				}

				break;

			case CMD_RESULT_TRANSACTION:
				if (transactionCmdResult != null) {
					cmd = transactionCmdResult.getData();
				}

				break;
			case CMD_RESULT_UPDATE:
				if (updateCmdResult != null) {
					cmd = updateCmdResult.getData();
				}

				break;
		}

		// Overwrites the bytes but keeps the array and its length; the result object still returns
		// the same, now zeroed, array.
		if (cmd != null) {
			for (int i = 0; i < cmd.length; i++) {
				cmd[i] = 0x00;
			}
		}

	}
}
