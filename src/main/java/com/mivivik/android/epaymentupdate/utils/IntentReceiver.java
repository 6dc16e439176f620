/*
 * On the BOOT_COMPLETED broadcast, deletes the version list, release note and firmware binary
 * files under Consts.USER_STORAGE_PATH, so none of them survives a reboot. Any other action is
 * ignored.
 */
package com.mivivik.android.epaymentupdate.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivivik.android.epaymentupdate.Consts;

import java.io.File;

public class IntentReceiver extends BroadcastReceiver {
    private static final String TAG = IntentReceiver.class.getSimpleName();
    private static final boolean D = Utils.IR;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            clearDataStorageFile();
        }
    }

    private void clearDataStorageFile() {
        Utils.log(Utils.LV_I, D, TAG, "clearDataStorageFile");

        // The file names are appended directly to USER_STORAGE_PATH, so that path must already end
        // with a separator.
        File file_version = new File(Consts.USER_STORAGE_PATH + Consts.FILE_VERSION_LIST_NAME);
        File file_release = new File(Consts.USER_STORAGE_PATH + Consts.FILE_RELEASE_NOTE_NAME);
        File file_binary = new File(Consts.USER_STORAGE_PATH + Consts.FILE_FW_BINARY_NAME);

        // Each file is checked and removed on its own. A missing file is skipped, and the result
        // of delete is not checked.
        if (file_version.exists()) {
            Utils.log(Utils.LV_D, D, TAG, "remove versionlist file");
            file_version.delete();
        }

        if (file_release.exists()) {
            Utils.log(Utils.LV_D, D, TAG, "remove releasenote file");
            file_release.delete();
        }

        if (file_binary.exists()) {
            Utils.log(Utils.LV_D, D, TAG, "remove fwBinary file");
            file_binary.delete();
        }
    }
}
