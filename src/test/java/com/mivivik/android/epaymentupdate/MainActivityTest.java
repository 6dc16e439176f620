package com.mivivik.android.epaymentupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bluebird.epayment.EpaymentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class MainActivityTest {

    static MainActivity launch(EpaymentManager manager) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).setSystemService("epayment", manager);
        return controller.setup().get();
    }

    /** Runs the UI thread's queue until the condition holds. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass. Each pass then idles the main looper and
        // sleeps 50 ms, so background threads and posted UI work both make progress, and the wait
        // fails after 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The open dialog other than the progress one, or null. */
    static AlertDialog openDialog() {
        AlertDialog open = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is a subclass of AlertDialog, so it has to be excluded by name. When
            // several dialogs are showing, the last one in the shown list wins.
            if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog)) open = (AlertDialog) dialog;
        }
        return open;
    }

    /** Whether a module command runs. */
    static boolean commandRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Any live thread whose class name ends in "$CommandThread" counts, so this matches a
            // nested class of that name in any outer class.
            if (thread.getClass().getName().endsWith("$CommandThread")) return true;
        }
        return false;
    }

    /** Whether a module command runs or its progress dialog shows. */
    static boolean busy() {
        if (commandRunning()) return true;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.ProgressDialog) return true;
        }
        return false;
    }

    /** Each test ends only once its module commands have, so that none runs on into the next. */
    @After
    public void finishCommands() throws InterruptedException {
        // Waiting here means a command still working on one test's module cannot deliver results
        // into the next test.
        await(() -> !commandRunning());
    }

    @Test
    public void launchShowsModuleVersion() throws Exception {
        MainActivity activity = launch(new EpaymentManager(3, "20240315", 2));
        TextView current = activity.findViewById(R.id.tv_currentVersion);
        await(() -> current.getText().length() > 0);
        assertEquals("20240315", current.getText().toString());
        assertTrue(activity.findViewById(R.id.bt_updateCheck).isEnabled());
    }

    @Test
    public void launchWithoutModuleAnswerShowsNotAttachedError() throws Exception {
        MainActivity activity = launch(new EpaymentManager() {
            @Override
            public int BBEpaymentWrite(byte[] data) {
                return data.length;
            }
        });
        await(() -> openDialog() != null);
        TextView message = openDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.not_attached_backcover), message.getText().toString());
        // The update check stays disabled when no module answered.
        assertFalse(activity.findViewById(R.id.bt_updateCheck).isEnabled());
    }

    @Test
    public void moduleWithoutCustomerIdAsksForIt() throws Exception {
        MainActivity activity = launch(new EpaymentManager(0, "20240101", 1));
        // The wait also requires not busy, so the progress dialog of the launch commands has
        // closed before the title is read.
        await(() -> openDialog() != null && !busy());
        assertEquals(activity.getString(R.string.set_customerID), shadowOf(openDialog()).getTitle().toString());
    }

    @Test
    public void tenHiddenTapsSelectCustomerAndInitModule() throws Exception {
        EpaymentManager module = new EpaymentManager();
        MainActivity activity = launch(module);
        await(() -> activity.findViewById(R.id.bt_updateCheck).isEnabled());
        // Ten clicks on the hidden text open the customer list dialog.
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.mainHiddenText).performClick();
        }
        await(() -> openDialog() != null && !busy());
        ListView list = openDialog().getListView();
        // Picking list position 2 and confirming must set the module's customer ID to 3.
        list.performItemClick(list.getChildAt(2), 2, 2);
        openDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> module.getCustomerId() == 3 && !busy());

        // Reopened and saved as shown: the first entry, checked, is saved.
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.mainHiddenText).performClick();
        }
        await(() -> openDialog() != null && !busy());
        openDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> module.getCustomerId() == 1);
    }
}
