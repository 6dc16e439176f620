/*
 * Shared constants for the e-payment updater: result codes, preference keys, server and file
 * names, storage paths and I/O sizes. Result codes are grouped by hundreds, with 1xx for
 * environment checks, 2xx for downloads and 3xx for updates, so callers can tell which stage
 * produced a value. The preference keys name entries in the preference file called by
 * PREF_EPAYMENT.
 */
package com.mivivik.android.epaymentupdate;

import android.os.Environment;


public class Consts
{
	/**
	 * Download results; 205 is not assigned, so code that handles every case should not expect a
	 * contiguous range.
	 */
	public static final int EPAY_DOWNLOAD_UNKNOWN = 200;
	public static final int EPAY_DOWNLOAD_SUCCESS = 201;
	public static final int EPAY_DOWNLOAD_FAIL_WEB_FILE_INVALID = 202;
	public static final int EPAY_DOWNLOAD_FAIL_FILE = 203;
	public static final int EPAY_DOWNLOAD_FAIL_HTTP = 204;
	public static final int EPAY_DOWNLOAD_FAIL_RUNNING_DOWNLOAD = 206;
	public static final int EPAY_DOWNLOAD_FAIL_CANCEL = 207;
	public static final int EPAY_DOWNLOAD_FAIL_URL_INVALID = 208;
	public static final int EPAY_DOWNLOAD_FAIL_WEB_FILE_NOT_EXIST = 209;

	/**
	 * Environment check results, from 100 to 106.
	 */
	public static final int EPAY_ENVIRONMENT_CHECK_UNKNOWN = 100;
	public static final int EPAY_ENVIRONMENT_CHECK_SUCCESS = 101;
	public static final int EPAY_ENVIRONMENT_CHECK_FAIL_NETWORK_CHECK = 102;
	public static final int EPAY_ENVIRONMENT_NOT_ATTACHED = 103;

	public static final int EPAY_ENVIRONMENT_SET_CUSTOMER_ID = 104;

	public static final int EPAY_ENVIRONMENT_UNMOUNTED_SDCARD = 105;
	public static final int EPAY_ENVIRONMENT_FILE_NOT_EXIST = 106;

	public static final int EPAY_CHECK_SUPPORT_VERSION = -1;
	
	/**
	 * Firmware update results, from 300 to 308.
	 */
	public static final int EPAY_UPDATE_UNKNOWN = 300;
	public static final int EPAY_UPDATE_AVAILABLE = 301;
	public static final int EPAY_UPDATE_AVAILABLE_STORAGE = 302;
	public static final int EPAY_UPDATE_SUCCESS = 303;
	public static final int EPAY_UPDATE_FAIL = 304;
	public static final int EPAY_UPDATE_FAIL_INVALID_FILE = 305;
	public static final int EPAY_UPDATE_FAIL_NEWEST_VERSION = 306;
	public static final int EPAY_UPDATE_FAIL_TIME_OUT = 307;
		
	public static final int EPAY_UPDATE_FAIL_NOT_INITED_SERIAL	= 308;

	public static final String PREF_EPAYMENT = "EPAYMENT";
	
	/**
	 * Keys for the customer ID, the current version, the revision and the two switch settings,
	 * read and written through the shared preferences.
	 */
	public static final String PREF_CUSTOMER_ID = "EPAYMENT_CUSTOMER_ID"; 
	public static final String PREF_CURRENT_VERSION = "EPAYMENT_CURRENT_VERSION";
	public static final String PREF_REVISION = "EPAYMENT_REVISION";
	public static final String PREF_STORAGE_UPDATE = "EPAYMENT_STORAGE_UPDATE";
	public static final String PREF_DATA_NETWORK = "EPAYMENT_DATA_NETWORK";
	
	public static final String SERVER_ROOT_PATH = "http://update.vendor.example/Epayment";
	public static final String FILE_RELEASE_NOTE_NAME = "releasenote.txt";
	public static final String FILE_VERSION_LIST_NAME = "versionlist.txt";
	public static final String FILE_FW_BINARY_NAME = "EpaymentFirmware.bin"; 
	/**
	 * Name of the partial download, "EpaymentFirmware.bin.downloading"; it takes the binary's name
	 * only after the download finishes.
	 */
	public static final String FILE_NAME_UPDATE_ZIP_TEMP = FILE_FW_BINARY_NAME + ".downloading";
	
	/**
	 * Resolved once, when the class loads, to an "EPayment" folder on external storage, with a
	 * trailing slash so that file names can be appended directly.
	 */
	public static final String USER_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EPayment/";

	/**
	 * These two paths are not final, so other code can reassign them at run time.
	 */
	public static String SDCARD_DIRECTORY = "/storage/sdcard1";
	public static String USB_DIRECTORY = "/storage/usb";
	public static final int BBSYSTEM_EXTERNAL_SDCARD = 1;
	public static final int BBSYSTEM_EXTERNAL_OTG = 2;

	/**
	 * 30 seconds, expressed in milliseconds.
	 */
	public static final int DEFAULT_TIMEOUT = 30 * 1000;
	public static final int FD_BUFFER_SIZE = 1024;
}
