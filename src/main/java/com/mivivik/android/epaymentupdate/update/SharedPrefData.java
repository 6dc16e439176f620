/*
 * Wraps one private SharedPreferences file that holds the update settings: current version,
 * customer ID, revision and two boolean flags. The constructor runs init, which opens the file and
 * creates the single Editor that every setter shares. Getters return the string "NULL" for a
 * missing string and false for a missing flag. Each setter stages one value, commits at once and
 * returns whether the commit succeeded.
 */
package com.mivivik.android.epaymentupdate.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivivik.android.epaymentupdate.Consts;
import com.mivivik.android.epaymentupdate.utils.Utils;

public class SharedPrefData {
    private static final String TAG = "SharedPrefData";
    private static final boolean D = true;

    private Context mContext = null;

    private SharedPreferences pref = null;
    /**
     * One Editor for the object's lifetime; because every setter commits at once, no staged value
     * is left pending between calls.
     */
    private SharedPreferences.Editor editor = null;

    public SharedPrefData(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        Utils.log(Utils.LV_I, D, TAG, "init");
        pref = mContext.getSharedPreferences(Consts.PREF_EPAYMENT, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /*
     * Read SharedPreference values
     */
    public String getCurrentVersion() {
        Utils.log(Utils.LV_I, D, TAG, "getCurrentVersion");
        // "NULL" means no version was ever stored; UpdateManager parses this value as an integer,
        // so a numeric version has to be stored before an update check.
        return pref.getString(Consts.PREF_CURRENT_VERSION, "NULL");
    }

    public String getCustomerID() {
        Utils.log(Utils.LV_I, D, TAG, "getCustomerID");
        return pref.getString(Consts.PREF_CUSTOMER_ID, "NULL");
    }

    public boolean getDataNetwork() {
        Utils.log(Utils.LV_I, D, TAG, "getDataNetwork");
        // Defaults to false, which limits UpdateManager's network check to Wi-Fi.
        return pref.getBoolean(Consts.PREF_DATA_NETWORK, false);
    }

    public String getRevision() {
        Utils.log(Utils.LV_I, D, TAG, "getRevision");
        return pref.getString(Consts.PREF_REVISION, "NULL");
    }

    public boolean getStorageUpdate() {
        Utils.log(Utils.LV_I, D, TAG, "getStorageUpdate");
        // Defaults to false when the flag was never written.
        return pref.getBoolean(Consts.PREF_STORAGE_UPDATE, false);
    }

    /*
     * Write SharedPreference values
     */
    public boolean setCurrentVersion(String curVersion) {
        Utils.log(Utils.LV_I, D, TAG, "setCurrentVersion");

        editor.putString(Consts.PREF_CURRENT_VERSION, curVersion);
        // commit writes synchronously and returns false if writing to storage fails; each setter
        // below follows the same pattern.
        if (editor.commit()) {
            Utils.log(Utils.LV_D, D, TAG, "setCurrentVersion Success = " + curVersion);
            return true;
        } else {
            Utils.log(Utils.LV_E, D, TAG, "setCurrentVersion Fail");
            return false;
        }
    }

    public boolean setCustomerID(String customerID) {
        Utils.log(Utils.LV_I, D, TAG, "setCustomerID");

        editor.putString(Consts.PREF_CUSTOMER_ID, customerID);
        if (editor.commit()) {
            Utils.log(Utils.LV_D, D, TAG, "setCustomerID Success = " + customerID);
            return true;
        } else {
            Utils.log(Utils.LV_E, D, TAG, "setCustomerID Fail");
            return false;
        }
    }

    public boolean setDataNetwork(boolean flag) {
        Utils.log(Utils.LV_I, D, TAG, "setDataNetwork");

        editor.putBoolean(Consts.PREF_DATA_NETWORK, flag);
        if (editor.commit()) {
            Utils.log(Utils.LV_D, D, TAG, "setDataNetwork Success = " + flag);
            return true;
        } else {
            Utils.log(Utils.LV_E, D, TAG, "setDataNetwork Fail");
            return false;
        }
    }

    public boolean setRevision(String revisionNum) {
        Utils.log(Utils.LV_I, D, TAG, "setRevision");

        editor.putString(Consts.PREF_REVISION, revisionNum);
        if (editor.commit()) {
            Utils.log(Utils.LV_D, D, TAG, "setRevision Success = " + revisionNum);
            return true;
        } else {
            Utils.log(Utils.LV_E, D, TAG, "setRevision Fail");
            return false;
        }
    }

    public boolean setStorageUpdate(boolean flag) {
        Utils.log(Utils.LV_I, D, TAG, "setStorageUpdate");

        editor.putBoolean(Consts.PREF_STORAGE_UPDATE, flag);
        if (editor.commit()) {
            Utils.log(Utils.LV_D, D, TAG, "setStorageUpdate Success = " + flag);
            return true;
        } else {
            Utils.log(Utils.LV_E, D, TAG, "setStorageUpdate Fail");
            return false;
        }
    }
}
