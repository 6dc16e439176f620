/*
 * Shows the updater's settings screen, built from a preference XML resource. Two switches, storage
 * update and data network, start from the values in SharedPrefData, and any change to them is
 * written straight back there. Two read-only rows show the app version and a payment module
 * summary. onCreate must call init before initPref, because initPref reads mSharedPrefData.
 * onPostCreate then adds a toolbar above the list.
 */
package com.mivivik.android.epaymentupdate;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivivik.android.epaymentupdate.update.SharedPrefData;
import com.mivivik.android.epaymentupdate.utils.Utils;
import com.mivivik.android.epaymentupdate.utils.VersionInfo;


/**
 * The activity is the change and click listener for its own preferences.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private static final boolean D = true;
    private static final String TAG = SettingsActivity.class.getSimpleName();

    public Preference mAppVersionPref;
    public Preference mPaymentVersionPref;
    public SwitchPreference mStorageUpdatePref;
    public SwitchPreference mDataNetworkPref;

    private Context mContext = null;
    /**
     * The store behind both switches; it is created once in init.
     */
    private SharedPrefData mSharedPrefData = null;

    private static final String KEY_STORAGE_UPDATE = "storageUpdateSettings";
    private static final String KEY_DATA_NETWORK = "dataNetworkSettings";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_PAYMENT_VERSION = "paymentVersion";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);

        init();
        initPref();
    }

    /**
     * Creates the store only if it is null, so a second call keeps the existing instance.
     */
    private void init() {
        mContext = this;
        if (mSharedPrefData == null)
            mSharedPrefData = new SharedPrefData(mContext);
    }

    /**
     * Each key must exist in pref_settings, or findPreference returns null and the following call
     * throws.
     */
    private void initPref() {
        mStorageUpdatePref = (SwitchPreference) findPreference(KEY_STORAGE_UPDATE);
        mStorageUpdatePref.setOnPreferenceChangeListener(this);
        mStorageUpdatePref.setChecked(mSharedPrefData.getStorageUpdate());

        mDataNetworkPref = (SwitchPreference) findPreference(KEY_DATA_NETWORK);
        mDataNetworkPref.setOnPreferenceChangeListener(this);
        mDataNetworkPref.setChecked(mSharedPrefData.getDataNetwork());

        mAppVersionPref = findPreference(KEY_APP_VERSION);
        mAppVersionPref.setOnPreferenceClickListener(this);
        mAppVersionPref.setSummary(VersionInfo.APP_VERSION);

        mPaymentVersionPref = findPreference(KEY_PAYMENT_VERSION);
        mPaymentVersionPref.setOnPreferenceClickListener(this);
        mPaymentVersionPref.setSummary(getPaymentModuleInfoENG());

    }

    /**
     * Format is "[customer] version_Rrevision"; for example, current version "1.2" and revision
     * "3" give "[<customer string>] 1.2_R3". The customer part is whatever Utils.getCustomerString
     * returns for the stored ID.
     */
    private String getPaymentModuleInfoENG() {
        Utils.log(Utils.LV_I, D, TAG, "getPaymentModuleInfoENG");
        // Returns an empty summary if the store is missing.
        if (mSharedPrefData == null) return "";
        String strTemp = "[" + Utils.getCustomerString(mSharedPrefData.getCustomerID()) + "] ";
        strTemp = strTemp + mSharedPrefData.getCurrentVersion() + "_";
        strTemp = strTemp + "R" + mSharedPrefData.getRevision();
        return strTemp;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Utils.log(Utils.LV_I, D, TAG, "onPostCreate");
        // Insert the toolbar above the preference list
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
        // Index 0 places the toolbar before the list.
        root.addView(bar, 0);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon acts as back by closing this screen.
                finish();
            }
        });
        bar.setTitle(getString(R.string.settings_activity_name));
        // ARGB opaque white.
        bar.setTitleTextColor(0xffffffff);

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (KEY_STORAGE_UPDATE.equals(key)) {
            // SwitchPreference passes its new state as a Boolean.
            boolean chked = ((Boolean) newValue).booleanValue();
            mSharedPrefData.setStorageUpdate(chked);
            return true;
        } else if (KEY_DATA_NETWORK.equals(key)) {
            boolean chked = ((Boolean) newValue).booleanValue();
            mSharedPrefData.setDataNetwork(chked);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // The payment version row consumes its click without any other action.
        if (KEY_PAYMENT_VERSION.equals(key)) {
            return true;
        }
        return false;
    }
}
