/*
 * Finds a mounted removable SD card or USB drive and stores its root path in the shared static
 * fields Consts.SDCARD_DIRECTORY or Consts.USB_DIRECTORY, which other code reads. On API 23 and
 * newer it walks the StorageManager volume list and tells the two kinds apart by whether a volume
 * id contains "179". On older releases it probes fixed /storage paths through getVolumeState. Call
 * getExternalStoragePath before reading those fields. After a false result, a field may still hold
 * a fallback path or an earlier value.
 */
package com.mivivik.android.epaymentupdate.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.mivivik.android.epaymentupdate.Consts;

public class BluebirdSystem {
    private static final String TAG = BluebirdSystem.class.getSimpleName();
    private static final boolean D = Utils.BS;

    private StorageManager mStorageManager;
    private Context mContext;

    public BluebirdSystem(Context c) {
        this.mContext = c;
        // The StorageManager is fetched once here and serves both the volume listing and
        // isMountState.
        this.mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Returns true only when the volume state equals MEDIA_MOUNTED, ignoring case. Only the pre-23
     * branch calls it.
     */
    private boolean isMountState(String path) {
        if (mStorageManager.getVolumeState(path).equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * @param storgeState 1:Sdcard, 2:USB
     * @return true if the requested external storage was found mounted
     */
    public boolean getExternalStoragePath(int storgeState) {
        Utils.log(Utils.LV_I, D, TAG, "getExternalStoragePath");
        if (Build.VERSION.SDK_INT >= 23) {
            Utils.log(Utils.LV_W, D, TAG, "Build.VERSION.SDK_INT >= 23");
            int i;

            StorageVolume[] volumes = mStorageManager.getVolumeList();
            for (i = 0; i < volumes.length; i++) {
                String volumesPath = volumes[i].getPath();
                boolean removable = volumes[i].isRemovable();
                String desc = volumes[i].getId();

                // Non-removable volumes are skipped, so built-in storage never matches either
                // request.
                if (removable) {
                    if (storgeState == Consts.BBSYSTEM_EXTERNAL_SDCARD) {
                        // The first removable volume whose id contains "179" wins, and its path
                        // becomes the SD card directory. Volumes after it are not examined.
                        if (desc.contains("179")) {
                            Consts.SDCARD_DIRECTORY = volumesPath;
                            Utils.log(Utils.LV_D, D, TAG, "Consts.SDCARD_DIRECTORY = " + Consts.SDCARD_DIRECTORY);
                            Utils.log(Utils.LV_E, D, TAG, "Mounted External SDCard");
                            return true;
                        } else {
                            Utils.log(Utils.LV_E, D, TAG, "Not mounted External SDCard");
                            continue;
                        }
                    } else if (storgeState == Consts.BBSYSTEM_EXTERNAL_OTG) {
                        // For USB the test is inverted. The first removable volume whose id lacks
                        // "179" is taken, so if an SD card is listed before a USB drive, the loop
                        // skips the card and returns the drive.
                        if (!desc.contains("179")) {
                            Consts.USB_DIRECTORY = volumesPath;
                            Utils.log(Utils.LV_D, D, TAG, "Consts.USB_DIRECTORY = " + Consts.USB_DIRECTORY);
                            Utils.log(Utils.LV_E, D, TAG, "Mounted External OTG");
                            return true;
                        } else {
                            Utils.log(Utils.LV_E, D, TAG, "Not mounted External OTG");
                            continue;
                        }
                    }
                }
            }
            // Also reached when storgeState is neither 1 nor 2, because no branch inside the loop
            // then matches.
            return false;
        } else {
            Utils.log(Utils.LV_W, D, TAG, "Build.VERSION.SDK_INT < 23");
            if (storgeState == Consts.BBSYSTEM_EXTERNAL_SDCARD) {
                // The path is stored before the mount check, so it stays set even when false is
                // returned.
                Consts.SDCARD_DIRECTORY = "/storage/sdcard1";
                Utils.log(Utils.LV_D, D, TAG, "Consts.SDCARD_DIRECTORY = " + Consts.SDCARD_DIRECTORY);

                if (isMountState("/storage/sdcard1")) {
                    Utils.log(Utils.LV_E, D, TAG, "Mounted External SDCard");
                    return true;
                } else {
                    Utils.log(Utils.LV_E, D, TAG, "Not mounted External SDCard");
                }
            } else if (storgeState == Consts.BBSYSTEM_EXTERNAL_OTG) {
                // Drive A is tried before drive B. If neither is mounted, the field is set to
                // /storage/usb and false is returned.
                if (isMountState("/storage/UsbDriveA")) {
                    Consts.USB_DIRECTORY = "/storage/UsbDriveA";
                    Utils.log(Utils.LV_D, D, TAG, "Consts.USB_DIRECTORY = " + Consts.USB_DIRECTORY);
                    Utils.log(Utils.LV_E, D, TAG, "Mounted External OTG");
                    return true;
                } else if (isMountState("/storage/UsbDriveB")) {
                    Consts.USB_DIRECTORY = "/storage/UsbDriveB";
                    Utils.log(Utils.LV_D, D, TAG, "Consts.USB_DIRECTORY = " + Consts.USB_DIRECTORY);
                    Utils.log(Utils.LV_E, D, TAG, "Mounted External OTG");
                    return true;
                } else {
                    Consts.USB_DIRECTORY = "/storage/usb";
                    Utils.log(Utils.LV_D, D, TAG, "Consts.USB_DIRECTORY = " + Consts.USB_DIRECTORY);
                    Utils.log(Utils.LV_E, D, TAG, "Not mounted External OTG");
                }
            }
        }

        return false;
    }

}
