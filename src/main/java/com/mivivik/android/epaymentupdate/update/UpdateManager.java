/*
 * Drives the update flow. updateCheck confirms a usable network, downloads a version list and
 * picks the newest version above the stored current one; doUpdate then downloads that version's
 * firmware under a temporary name and renames it once the download succeeds. doDownloadReleaseNote
 * fetches a text note into RELEASENOTE, and externalUpdateCheck looks for a package on the SD card
 * instead. All downloads go through one FileDownloader under a partial wake lock, and doCancel
 * aborts it. The downloader, preference store and wake lock are static, so each new instance
 * replaces them for all instances.
 */
package com.mivivik.android.epaymentupdate.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.mivivik.android.epaymentupdate.Consts;
import com.mivivik.android.epaymentupdate.MainActivity;
import com.mivivik.android.epaymentupdate.utils.BluebirdSystem;
import com.mivivik.android.epaymentupdate.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private static final boolean D = true;

    /**
     * Static, so shared by all instances and replaced by each constructor; doCancel aborts
     * whichever downloader the latest constructor created.
     */
    private static BluebirdSystem mBluebirdSystem = null;
    private static FileDownloader mDownloader = null;
    private static SharedPrefData mSharedPrefData = null;

    /**
     * A partial wake lock keeps the CPU running during a download even if the screen turns off.
     */
    private static PowerManager.WakeLock wakelock = null;
    private static PowerManager pm = null;

    private Context mContext = null;
    private MainActivity mMainActivity = null;

    /**
     * Set by doUpdateCheckFile when an update is found; doUpdate reads UPDATE_URL, so updateCheck
     * must have succeeded first.
     */
    public String UPDATE_VERSION = null;
    public String UPDATE_URL = null;
    public StringBuffer RELEASENOTE = null;

    protected final Object updateLock = new Object();
    protected final Object secondaryLock = new Object();

    /**
     * versionList holds the lines of the downloaded list, and availableVersions the lines newer
     * than the current version, in file order; versionListResult keeps the last list download's
     * code for doGetVersionList.
     */
    ArrayList<String> versionList = null;
    ArrayList<String> availableVersions = null;
    private int versionListResult = 0;

    public UpdateManager(Context context, MainActivity mainActivity) {
        mContext = context;

        pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FirmwareUpdate");

        versionList = new ArrayList<>();
        availableVersions = new ArrayList<>();
        RELEASENOTE = new StringBuffer();

        mMainActivity = mainActivity;
        mDownloader = new FileDownloader(mContext, mMainActivity);
        mSharedPrefData = new SharedPrefData(mContext);

        mBluebirdSystem = new BluebirdSystem(mContext);
    }

    /*
     * POINT 1. Check Available version that return boolean type
     * 1. current vs update version
     * 2. return boolean type
     */
    private boolean checkAvailableVersion(String cur, String upt) {
        Utils.log(Utils.LV_I, D, TAG, "checkAvailableVersion");
        Utils.log(Utils.LV_W, D, TAG, "cur = " + cur + ", up = " + upt);

        // Numeric, not text, comparison: cur "9" and upt "10" give 9 < 10, so true; both strings
        // must be decimal integers or parseInt throws NumberFormatException.
        int curValue = Integer.parseInt(cur);
        int uptValue = Integer.parseInt(upt);
        boolean result = curValue < uptValue;

        return result;
    }

    /*
     * POINT 2. Checking Environment that return error message
     * 1. Check Network status
     * 2. Return errCode
     */
    private int checkEnvirionment(Context context) {
        Utils.log(Utils.LV_I, D, TAG, "checkEnvirionment");

        int errCode = 0;

        if (checkNetworksStatus(context)) {
            errCode = Consts.EPAY_ENVIRONMENT_CHECK_SUCCESS;
        } else {
            errCode = Consts.EPAY_ENVIRONMENT_CHECK_FAIL_NETWORK_CHECK;
        }

        return errCode;
    }

    /*
     * POINT 3. Check the Network Services' status
     * 1. Refer to Data Network status
     * 2. Return boolean type
     */
    private boolean checkNetworksStatus(Context context) {
        Utils.log(Utils.LV_I, D, TAG, "checkNetworksStatus");

        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mNet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // With the data-network preference on, either connected Wi-Fi or mobile data passes, Wi-Fi
        // checked first; with it off (the default), only connected Wi-Fi passes.
        if (mSharedPrefData.getDataNetwork()) {
            // WIFI or MOBILE
            if (wifi.isAvailable() && wifi.isConnected()) {
                result = true;
            } else {
                if (mNet.isAvailable() && mNet.isConnected()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } else {
            // WIFI
            if (wifi.isAvailable() && wifi.isConnected()) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    private void completeDownload() {
        Utils.log(Utils.LV_I, D, TAG, "completeDownload");

        /* Rename downloaded binary to the final firmware file name */
        File downloadedBinaryFile = new File(Consts.USER_STORAGE_PATH + Consts.FILE_NAME_UPDATE_ZIP_TEMP);

        // The older firmware file is deleted first so the rename can put the new download in its
        // place; if no temp file exists, nothing changes.
        if (downloadedBinaryFile.exists()) {
            File downloadCompleteFile = new File(Consts.USER_STORAGE_PATH + Consts.FILE_FW_BINARY_NAME);
            if (downloadCompleteFile.exists()) {
                downloadCompleteFile.delete();
            }
            downloadedBinaryFile.renameTo(downloadCompleteFile);
        }
    }

    private int doBinaryDownload(String src, String dest) {
        Utils.log(Utils.LV_I, D, TAG, "doBinaryDownload");

        return doDownload(src, dest);
    }

    /**
     * The wake lock is held only around the download call; FileDownloader reports failures as
     * result codes, so the release below runs for every result.
     */
    private int doDownload(String src, String dest) {
        Utils.log(Utils.LV_I, D, TAG, "doDownload");

        int result;

        // 1. Wake Lock Set
        wakeLockOn();

        // 2. Download
        result = mDownloader.download(src, dest);

        // 3. Wake Lock Release
        wakeLockOff();

        return result;
    }

    private ArrayList<String> doDownloadVersionList(String src, String dest) {
        Utils.log(Utils.LV_I, D, TAG, "doDownloadVersionList");

        ArrayList<String> list = null;

        // 1. Download version list file for download
        File releaseNote = new File(dest);
        // if file if exist then delete
        if (releaseNote.exists()) {
            // The old copy has to go because FileDownloader resumes onto an existing file, which
            // would extend a stale list instead of replacing it.
            releaseNote.delete();
        }
        versionListResult = doDownload(src, dest);
        if (versionListResult == Consts.EPAY_DOWNLOAD_SUCCESS) {
            // 2. Read a version list file
            list = Utils.doReadFile(releaseNote);
        }
        // Empty check
        if (list == null || list.size() <= 0) {
            return null;
        }

        return list;
    }

    /*
     * POINT 4. Update Check
     * 1. Get version list
     * 2. Check update url
     */
    private int doUpdateCheckFile(String url) {
        Utils.log(Utils.LV_I, D, TAG, "doUpdateCheckFile");

        int errCode;

        errCode = doGetVersionList(url);

        // The list file must run from oldest to newest, because the last entry that passed the
        // filter is taken: with current 100 and list 101, 103, the update is 103.
        if (errCode == Consts.EPAY_UPDATE_AVAILABLE) {
            // The newest available version is the last one in the list
            UPDATE_VERSION = availableVersions.get(availableVersions.size() - 1);
            UPDATE_URL = Utils.makePath(url, UPDATE_VERSION);

            Utils.log(Utils.LV_D, D, TAG, "UPDATE_URL = " + UPDATE_URL);
        }

        return errCode;
    }

    private void wakeLockOff() {
        Utils.log(Utils.LV_I, D, TAG, "wakeLockOff");

        if (wakelock != null) {
            if (wakelock.isHeld()) {
                wakelock.release();
            }
        }
    }

    private void wakeLockOn() {
        Utils.log(Utils.LV_I, D, TAG, "wakeLockOn");

        if (wakelock != null) {
            if (!wakelock.isHeld()) {
                wakelock.acquire();
            }
        }
    }

    public void doCancel() {
        Utils.log(Utils.LV_I, D, TAG, "doCancel");
        // Only flags the shared downloader; the running download call then returns the cancel code
        // and releases the wake lock itself.
        mDownloader.abort();
    }

    /*
     * OPTION 1. Get release note
     * 1. Download a release note
     * 2. Read a release note file
     * 3. Fill the RELEASENOTE buffer
     */
    public int doDownloadReleaseNote(String src, String dest) {
        Utils.log(Utils.LV_I, D, TAG, "downloadReleaseNoteFile");

        int result;

        // 1. Make a release note
        File releaseNote = new File(dest);
        // if file if exist then delete
        if (releaseNote.exists()) {
            releaseNote.delete();
        }

        // delete treats an end past the length as the length, so this empties the buffer before
        // the new note is read.
        RELEASENOTE.delete(0, RELEASENOTE.capacity());

        result = doDownload(src, dest);

        // The download code is returned as is; a successful download of an empty file leaves
        // RELEASENOTE empty.
        if (result == Consts.EPAY_DOWNLOAD_SUCCESS) {
            // 2. Read a release note file
            ArrayList<String> list = Utils.doReadFile(releaseNote);

            // Check List valid
            if (list.size() >= 1) {
                // Each line gets its newline back, so RELEASENOTE holds the note as multi-line
                // text.
                for (int i = 0; i < list.size(); i++) {
                    String content = list.get(i);
                    RELEASENOTE.append(content + "\n");
                }
            }
        }

        Utils.log(Utils.LV_D, D, TAG, "============= " + RELEASENOTE);

        return result;
    }

    public int doGetVersionList(String url) {
        Utils.log(Utils.LV_I, D, TAG, "doGetVersionList");

        int checkVersion = 0;

        // versionList existence check
        if (versionList != null) {
            if (versionList.size() != 0) {
                versionList.clear();
            }
        }
        if (availableVersions != null) {
            if (availableVersions.size() != 0)  {
                availableVersions.clear();
            }
        }

        // To make Version list URL
        versionList = doDownloadVersionList(Utils.makePath(url, Consts.FILE_VERSION_LIST_NAME), Consts.USER_STORAGE_PATH + Consts.FILE_VERSION_LIST_NAME);

        Utils.log(Utils.LV_D, D, TAG, Utils.makePath(url, Consts.FILE_VERSION_LIST_NAME));

        // Target versions checking
        if (mSharedPrefData == null) {
            new SharedPrefData(mContext);
        }

        String currentVersion = mSharedPrefData.getCurrentVersion();
        Utils.log(Utils.LV_D, D, TAG, "mSharedPrefData.getCurrentVersion() = " + mSharedPrefData.getCurrentVersion());

        if (versionList != null) {
            // Read a version list file
            if (versionList.size() > 0) {
                // Blank lines are skipped, and every other line must be a numeric version: current
                // 102 and list 101, 103, 104 leave availableVersions as 103, 104.
                for (int i = 0; i < versionList.size(); i++) {
                    String targetVersion = versionList.get(i);
                    if (!targetVersion.equals("")) {
                        /*
                         * 현재 버전과 대상 버전을 비교하여 최신 버전이면 차례 차례로 추가
                         * 단, 다른자료는 추가하지 않는다.
                         */
                        if (checkAvailableVersion(currentVersion, targetVersion)) {
                            availableVersions.add(targetVersion);
                        }
                    } else {
                        Utils.log(Utils.LV_W, D, TAG, "availableList - 'update' is blank");
                    }
                }
            }
        }

        // Package exist check
        if (availableVersions.size() > 0) {
            // Checked in order: any newer version means an update; otherwise a failed list
            // download reports its own code; otherwise the list arrived with nothing newer, so the
            // device is up to date.
            checkVersion = Consts.EPAY_UPDATE_AVAILABLE;
        } else if (versionListResult != Consts.EPAY_DOWNLOAD_SUCCESS) {
            // The version list could not be downloaded
            checkVersion = versionListResult;
        } else {
            checkVersion = Consts.EPAY_UPDATE_FAIL_NEWEST_VERSION;
        }

        return checkVersion;
    }

    public int doUpdate() {
        Utils.log(Utils.LV_I, D, TAG, "doUpdate");

        // UPDATE_URL comes from the last successful updateCheck, and the firmware path is built on
        // it.
        String url = UPDATE_URL;
        int errCode;

        // To download a firmware
        errCode = doBinaryDownload(Utils.makePath(url, Consts.FILE_FW_BINARY_NAME), Consts.USER_STORAGE_PATH + Consts.FILE_NAME_UPDATE_ZIP_TEMP);
        Utils.log(Utils.LV_D, D, TAG, Utils.makePath(url, Consts.FILE_FW_BINARY_NAME));

        // The temp file is renamed only on success, so a failed or cancelled download stays under
        // the temp name and the next doUpdate resumes from its end.
        if (errCode == Consts.EPAY_DOWNLOAD_SUCCESS) {
            // Rename complete name to download completed.
            completeDownload();
        }

        return errCode;
    }

    public int externalUpdateCheck(String packagePath) {
        Utils.log(Utils.LV_I, D, TAG, "externalUpdateCheck");

        int errorCode;

        // Returns the unmounted-SD-card code when the system helper does not report an external SD
        // card; otherwise it only checks that packagePath exists.
        if (mBluebirdSystem.getExternalStoragePath(Consts.BBSYSTEM_EXTERNAL_SDCARD)) {
            File externalFile = new File(packagePath);

            if (externalFile.exists()) {
                errorCode = Consts.EPAY_UPDATE_AVAILABLE_STORAGE;
            } else {
                Utils.log(Utils.LV_E, D, TAG, "Bin file does not exist in SDCard");
                errorCode = Consts.EPAY_ENVIRONMENT_FILE_NOT_EXIST;
            }
        } else {
            Utils.log(Utils.LV_E, D, TAG, "Unmounted external SDCard");
            errorCode = Consts.EPAY_ENVIRONMENT_UNMOUNTED_SDCARD;
        }

        return errorCode;
    }

    public int updateCheck(String versionPath) {
        Utils.log(Utils.LV_I, D, TAG, "updateCheck");

        // updateLock lets one check run at a time per instance, so a second caller waits until the
        // first finishes its downloads.
        int errCode;

        // Update Lock
        synchronized(updateLock) {
            // 1. Check Environment
            errCode = checkEnvirionment(mContext);
            // Returning here leaves the synchronized block and releases updateLock.
            if (errCode != Consts.EPAY_ENVIRONMENT_CHECK_SUCCESS) {
                return errCode;
            }

            // 2. Check version file & update url
            errCode = doUpdateCheckFile(versionPath);
        }

        return errCode;
    }
}
