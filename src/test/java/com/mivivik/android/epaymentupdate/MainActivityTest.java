package com.mivivik.android.epaymentupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.bluebird.epayment.EpaymentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch(EpaymentManager manager) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).setSystemService("epayment", manager);
        return controller.setup().get();
    }

    /** Waits on the UI thread's queue until a dialog other than the progress one opens. */
    static AlertDialog awaitDialog(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) return dialog;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void launchWithoutModuleAnswerShowsNotAttachedError() throws Exception {
        MainActivity activity = launch(new EpaymentManager());
        AlertDialog dialog = awaitDialog(15000);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.not_attached_backcover), message.getText().toString());
        assertFalse(activity.findViewById(R.id.bt_updateCheck).isEnabled());
    }
}
