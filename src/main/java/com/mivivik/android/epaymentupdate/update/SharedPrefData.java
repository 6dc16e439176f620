package com.mivivik.android.epaymentupdate.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivivik.android.epaymentupdate.utils.Utils;

public class SharedPrefData {
    private static final String TAG = "SharedPrefData";
    private static final boolean D = true;

    private Context mContext = null;

    private SharedPreferences pref = null;
    private SharedPreferences.Editor editor = null;

    public SharedPrefData(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        Utils.log(2, D, TAG, "init");
        pref = mContext.getSharedPreferences("EPAYMENT", 0);
        editor = pref.edit();
    }

    /*
     * Read SharedPreference values
     */
    public String getCurrentVersion() {
        Utils.log(2, D, TAG, "getCurrentVersion");
        return pref.getString("EPAYMENT_CURRENT_VERSION", "NULL");
    }

    public String getCustomerID() {
        Utils.log(2, D, TAG, "getCustomerID");
        return pref.getString("EPAYMENT_CUSTOMER_ID", "NULL");
    }

    public boolean getDataNetwork() {
        Utils.log(2, D, TAG, "getDataNetwork");
        return pref.getBoolean("EPAYMENT_DATA_NETWORK", false);
    }

    public String getRevision() {
        Utils.log(2, D, TAG, "getRevision");
        return pref.getString("EPAYMENT_REVISION", "NULL");
    }

    public boolean getStorageUpdate() {
        Utils.log(2, D, TAG, "getStorageUpdate");
        return pref.getBoolean("EPAYMENT_STORAGE_UPDATE", false);
    }

    /*
     * Write SharedPreference values
     */
    public boolean setCurrentVersion(String curVersion) {
        Utils.log(2, D, TAG, "setCurrentVersion");

        editor.putString("EPAYMENT_CURRENT_VERSION", curVersion);
        if (editor.commit()) {
            Utils.log(3, D, TAG, "setCurrentVersion Success = " + curVersion);
            return true;
        } else {
            Utils.log(0, D, TAG, "setCurrentVersion Fail");
            return false;
        }
    }

    public boolean setCustomerID(String customerID) {
        Utils.log(2, D, TAG, "setCustomerID");

        editor.putString("EPAYMENT_CUSTOMER_ID", customerID);
        if (editor.commit()) {
            Utils.log(3, D, TAG, "setCustomerID Success = " + customerID);
            return true;
        } else {
            Utils.log(0, D, TAG, "setCustomerID Fail");
            return false;
        }
    }

    public boolean setDataNetwork(boolean flag) {
        Utils.log(2, D, TAG, "setDataNetwork");

        editor.putBoolean("EPAYMENT_DATA_NETWORK", flag);
        if (editor.commit()) {
            Utils.log(3, D, TAG, "setDataNetwork Success = " + flag);
            return true;
        } else {
            Utils.log(0, D, TAG, "setDataNetwork Fail");
            return false;
        }
    }

    public boolean setRevision(String revisionNum) {
        Utils.log(2, D, TAG, "setRevision");

        editor.putString("EPAYMENT_REVISION", revisionNum);
        if (editor.commit()) {
            Utils.log(3, D, TAG, "setRevision Success = " + revisionNum);
            return true;
        } else {
            Utils.log(0, D, TAG, "setRevision Fail");
            return false;
        }
    }

    public boolean setStorageUpdate(boolean flag) {
        Utils.log(2, D, TAG, "setStorageUpdate");

        editor.putBoolean("EPAYMENT_STORAGE_UPDATE", flag);
        if (editor.commit()) {
            Utils.log(3, D, TAG, "setStorageUpdate Success = " + flag);
            return true;
        } else {
            Utils.log(0, D, TAG, "setStorageUpdate Fail");
            return false;
        }
    }
}
