/*
 * The start: runs the app as the host would, under Robolectric, with the device stand-in registered
 * as the "epayment" service. It prints the screen, then performs each word of -Dclicks in turn and
 * prints it again: a view id is clicked, ok/save/cancel/itemN act on the open dialog,
 * action_settings opens the settings screen (where a preference key toggles that switch and back
 * leaves it), boot sends BOOT_COMPLETED, and sdcard puts a firmware file on the SD card. The update
 * server stand-in serves stubs/server-files, and a mounted SD card is on external storage.
 */
package com.mivivik.android.epaymentupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.widget.ListView;
import android.widget.TextView;

import com.bluebird.epayment.EpaymentManager;
import com.example.vendor.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(HostRunner.class)
public class Start {
    /**
     * Set only while the settings screen is open. act and describe switch to settings handling
     * when it is non-null.
     */
    private MainActivity mMain;
    private SettingsActivity mSettings;
    private final EpaymentManager mModule = new EpaymentManager();
    /**
     * A relative path, resolved against the working directory of the test run.
     */
    static final File SERVER_FILES = new File("stubs/server-files");
    static final File FIRMWARE = new File(SERVER_FILES, "Epayment/CUSTOMER_01/20240601/EpaymentFirmware.bin");

    /** Mounts a removable SD card volume on external storage and returns its folder. */
    static File mountSdCard() {
        // The card folder lies under Robolectric's external storage directory. mkdirs makes
        // repeated calls harmless.
        File card = new File(Environment.getExternalStorageDirectory(), "sdcard1");
        card.mkdirs();
        // Registering the folder as a mounted, removable volume lets the app find it when it looks
        // for an SD card.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("public:179,1", card, "SD card", UserHandle.of(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        return card;
    }

    @Test
    public void start() throws Exception {
        // The server starts before the activity is launched, so an update check made during launch
        // can already reach it. It is stopped after the last word.
        UpdateServer server = new UpdateServer(SERVER_FILES);
        File card = mountSdCard();
        mMain = MainActivityTest.launch(mModule);
        print("start");
        // Words may be separated by whitespace or commas. Splitting an empty property yields one
        // empty word, which is skipped.
        for (String word : System.getProperty("clicks", "").trim().split("[\\s,]+")) {
            if (word.isEmpty()) continue;
            if (word.equals("sdcard")) {
                // REPLACE_EXISTING lets "sdcard" be given more than once.
                Files.copy(FIRMWARE.toPath(), new File(card, "EpaymentFirmware.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                act(word);
            }
            print(word);
        }
        server.stop();
    }

    private void act(String word) {
        // The dialog is read before acting, but only the ok, save, cancel and item branch uses it.
        AlertDialog dialog = MainActivityTest.openDialog();
        // Branch order matters. While settings is open, every word other than "back" is taken as a
        // preference key, so main-screen ids and dialog words cannot be used until "back".
        if (word.equals("boot")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (word.equals("action_settings")) {
            shadowOf(mMain).clickMenuItem(R.id.action_settings);
            Intent intent = shadowOf(mMain).getNextStartedActivity();
            mSettings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        } else if (mSettings != null && word.equals("back")) {
            mSettings.finish();
            mSettings = null;
        } else if (mSettings != null) {
            Preference p = mSettings.findPreference(word);
            boolean value = !((TwoStatePreference) p).isChecked();
            // The change listener is called directly, and the switch flips only if the listener
            // accepts the value.
            if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
                ((TwoStatePreference) p).setChecked(value);
            }
        } else if (dialog != null && word.matches("ok|save|cancel|item\\d+")) {
            if (word.startsWith("item")) {
                // The digits after "item" give the list position, so "item2" clicks the third
                // entry.
                int position = Integer.parseInt(word.substring(4));
                ListView list = dialog.getListView();
                list.performItemClick(list.getChildAt(position), position, position);
            } else {
                // "cancel" presses the negative button, and both "ok" and "save" press the
                // positive one.
                dialog.getButton(word.equals("cancel") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            }
        } else {
            // Any other word is looked up as an id resource name in the app's package, and that
            // view is clicked.
            int id = mMain.getResources().getIdentifier(word, "id", mMain.getPackageName());
            mMain.findViewById(id).performClick();
        }
    }

    /** Lets the app's threads and UI queue run until the screen stays the same for a second. */
    private String screen() throws InterruptedException {
        String last = null;
        long stable = System.currentTimeMillis();
        // Each pass idles the main looper and takes a snapshot. A changed snapshot restarts the
        // one-second stability timer.
        for (long end = stable + 120000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = describe();
            if (!now.equals(last)) {
                last = now;
                stable = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stable > 1000 && !MainActivityTest.busy()) {
                break;
            }
        }
        return last;
    }

    private void print(String step) throws InterruptedException {
        System.out.println("== after " + step + "\n" + screen());
    }

    private String describe() {
        StringBuilder s = new StringBuilder();
        // While settings is open, only its preferences are described. Each line shows key, title,
        // summary, and the on state for switches.
        if (mSettings != null) {
            PreferenceScreen screen = mSettings.getPreferenceScreen();
            s.append("[settings]\n");
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference p = screen.getPreference(i);
                s.append(p.getKey()).append(": ").append(p.getTitle()).append(" | ").append(p.getSummary());
                if (p instanceof TwoStatePreference) s.append(" | on=").append(((TwoStatePreference) p).isChecked());
                s.append('\n');
            }
            return s.toString();
        }
        for (int id : new int[] {R.id.tv_currentVersion, R.id.tv_updateVersion, R.id.tv_releaseNote}) {
            s.append(mMain.getResources().getResourceEntryName(id)).append(": ")
                    .append(((TextView) mMain.findViewById(id)).getText()).append('\n');
        }
        s.append("bt_updateCheck enabled=").append(mMain.findViewById(R.id.bt_updateCheck).isEnabled())
                .append(", bt_updateStart enabled=").append(mMain.findViewById(R.id.bt_updateStart).isEnabled()).append('\n');
        // The module's own state is shown with the screen: customer ID, the number of firmware
        // bytes written, and how often PowerManager was asked to reboot.
        s.append("module customer ID=").append(mModule.getCustomerId()).append(", firmware written=")
                .append(mModule.getFirmware().length).append(" bytes, reboots=")
                .append(shadowOf(mMain.getSystemService(PowerManager.class)).getTimesRebooted()).append('\n');
        AlertDialog dialog = MainActivityTest.openDialog();
        if (dialog != null) {
            ShadowAlertDialog d = shadowOf(dialog);
            s.append("dialog: ").append(d.getTitle()).append(" | ").append(d.getMessage());
            ListView list = dialog.getListView();
            // The list check covers dialogs that have no list, which print only their title and
            // message.
            for (int i = 0; list != null && i < list.getCount(); i++) {
                s.append("\n  item").append(i).append(": ").append(list.getItemAtPosition(i));
            }
            s.append('\n');
        }
        return s.toString();
    }
}
