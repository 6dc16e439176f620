package com.mivivik.android.epaymentupdate;

import static com.mivivik.android.epaymentupdate.MainActivityTest.await;
import static com.mivivik.android.epaymentupdate.MainActivityTest.openDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bluebird.epayment.EpaymentManager;
import com.example.vendor.UpdateServer;
import com.mivivik.android.epaymentupdate.update.SharedPrefData;
import com.mivivik.android.epaymentupdate.update.UpdateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class UpdateTest {
    private UpdateServer mServer;
    private final EpaymentManager mModule = new EpaymentManager();

    @Before
    public void startServer() throws Exception {
        // A fresh server is started for each test and stopped in stopServer.
        mServer = new UpdateServer(Start.SERVER_FILES);
    }

    @After
    public void stopServer() throws Exception {
        // Command threads must finish before the server stops, so that none fails mid-request or
        // runs on into the next test.
        await(() -> !MainActivityTest.commandRunning());
        mServer.stop();
    }

    private MainActivity ready(boolean dataNetwork, boolean storage) throws Exception {
        // The preferences are written before launch, so the activity reads them during startup.
        SharedPrefData prefs = new SharedPrefData(RuntimeEnvironment.getApplication());
        prefs.setDataNetwork(dataNetwork);
        prefs.setStorageUpdate(storage);
        MainActivity activity = MainActivityTest.launch(mModule);
        // Waiting for the check button and for idle ensures that the launch-time module commands
        // have ended before a test clicks anything.
        await(() -> activity.findViewById(R.id.bt_updateCheck).isEnabled() && !MainActivityTest.busy());
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertMessage(Activity activity, int message) throws InterruptedException {
        // The dialog may appear only after background work, so the test waits for it before
        // reading its message view.
        await(() -> openDialog() != null);
        assertEquals(activity.getString(message), ((TextView) openDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Runs the update check and waits until Update start is offered. */
    private static void checkUntilOffered(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.bt_updateCheck).performClick();
        await(() -> activity.findViewById(R.id.bt_updateStart).isEnabled());
    }

    private int reboots(Activity activity) {
        return shadowOf(activity.getSystemService(PowerManager.class)).getTimesRebooted();
    }

    @Test
    public void onlineCheckShowsNewerVersionAndReleaseNote() throws Exception {
        MainActivity activity = ready(true, false);
        activity.findViewById(R.id.bt_updateCheck).performClick();
        // The update version and the release note may arrive separately, so the wait requires both
        // the start button and a non-empty note.
        await(() -> activity.findViewById(R.id.bt_updateStart).isEnabled() && text(activity, R.id.tv_releaseNote).length() > 0);
        // The offered version matches the date folder of FIRMWARE on the server.
        assertEquals("20240601", text(activity, R.id.tv_updateVersion));
        assertTrue(text(activity, R.id.tv_releaseNote).startsWith("CUSTOMER_01 firmware 20240601"));
    }

    @Test
    public void onlineStartWritesFirmwareResetsAndReboots() throws Exception {
        MainActivity activity = ready(true, false);
        checkUntilOffered(activity);
        activity.findViewById(R.id.bt_updateStart).performClick();
        // Reaching one reboot means the whole update has run. The firmware in the module must then
        // equal the server's file byte for byte.
        await(() -> reboots(activity) == 1);
        assertArrayEquals(Files.readAllBytes(Start.FIRMWARE.toPath()), mModule.getFirmware());
        // The downloaded copy in user storage is removed once the update is done.
        assertFalse(new File(Consts.USER_STORAGE_PATH, "EpaymentFirmware.bin").exists());
    }

    @Test
    public void checkWithoutAllowedNetworkShowsNetworkError() throws Exception {
        // With the data network not allowed and storage update off, the check must stop at the
        // network error and offer no update.
        MainActivity activity = ready(false, false);
        activity.findViewById(R.id.bt_updateCheck).performClick();
        assertMessage(activity, R.string.network_error);
        assertFalse(activity.findViewById(R.id.bt_updateStart).isEnabled());
    }

    @Test
    public void moduleOnNewestVersionIsNotOfferedAnUpdate() throws Exception {
        EpaymentManager module = new EpaymentManager(2, "20240301", 1);
        // The preference is set directly, not through ready, because this test uses its own module
        // instead of mModule.
        new SharedPrefData(RuntimeEnvironment.getApplication()).setDataNetwork(true);
        MainActivity activity = MainActivityTest.launch(module);
        // Here the wait is for the module's version to be shown, before the check is started.
        await(() -> text(activity, R.id.tv_currentVersion).equals("20240301"));
        activity.findViewById(R.id.bt_updateCheck).performClick();
        assertMessage(activity, R.string.using_lastest);
        assertFalse(activity.findViewById(R.id.bt_updateStart).isEnabled());
    }

    @Test
    public void sdCardCheckNeedsCardAndFileThenUpdatesFromIt() throws Exception {
        // Only storage update is on. The three stages below go from no card, to a card without the
        // file, to a card with the file.
        MainActivity activity = ready(false, true);
        activity.findViewById(R.id.bt_updateCheck).performClick();
        assertMessage(activity, R.string.external_unmounted_sdcard);
        // Each error dialog is dismissed and gone before the next click, otherwise openDialog
        // could return the old dialog and assertMessage would pass on stale text.
        openDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> openDialog() == null);

        File card = Start.mountSdCard();
        activity.findViewById(R.id.bt_updateCheck).performClick();
        assertMessage(activity, R.string.external_file_not_exist);
        openDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> openDialog() == null);

        // The copy is named EpaymentFirmware.bin at the card root, where the check looks for it.
        Files.copy(Start.FIRMWARE.toPath(), new File(card, "EpaymentFirmware.bin").toPath());
        checkUntilOffered(activity);
        activity.findViewById(R.id.bt_updateStart).performClick();
        await(() -> reboots(activity) == 1);
        assertArrayEquals(Files.readAllBytes(Start.FIRMWARE.toPath()), mModule.getFirmware());
    }

    @Test
    public void downloadResumesAPartialFileOrStartsItOverOnAWholeAnswer() throws Exception {
        byte[] firmware = Files.readAllBytes(Start.FIRMWARE.toPath());
        File partial = new File(Consts.USER_STORAGE_PATH, "EpaymentFirmware.bin.downloading");
        partial.getParentFile().mkdirs();
        // A partial download holds the first 1000 bytes of the real firmware.
        Files.write(partial.toPath(), Arrays.copyOf(firmware, 1000));
        // The manager is built with no second argument and driven directly through doUpdate,
        // without the activity.
        UpdateManager manager = new UpdateManager(RuntimeEnvironment.getApplication(), null);
        manager.UPDATE_URL = "http://update.vendor.example/Epayment/CUSTOMER_01/20240601";
        // The result must be the whole firmware, so the first 1000 bytes are kept and the rest is
        // added on.
        assertEquals(Consts.EPAY_DOWNLOAD_SUCCESS, manager.doUpdate());
        assertArrayEquals(firmware, Files.readAllBytes(new File(Consts.USER_STORAGE_PATH, "EpaymentFirmware.bin").toPath()));

        // In place of the server: one that ignores Range and answers with the whole file.
        Files.write(partial.toPath(), Arrays.copyOf(firmware, 1000));
        // Port 0 picks a free port, and the backlog of 1 on loopback is enough for the one
        // connection it serves.
        ServerSocket whole = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = whole.accept(); OutputStream out = socket.getOutputStream()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The request headers are read up to the blank line and ignored, so any Range
                // asked for has no effect.
                while (!request.readLine().isEmpty()) { }
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + firmware.length + "\r\n\r\n").getBytes());
                out.write(firmware);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // http.proxyPort is pointed at this socket's port so that the download is sent to it in
        // place of the server.
        System.setProperty("http.proxyPort", String.valueOf(whole.getLocalPort()));
        assertEquals(Consts.EPAY_DOWNLOAD_SUCCESS, manager.doUpdate());
        // After a 200 with the whole file, the saved file must equal the firmware exactly. Had the
        // answer been appended to the 1000-byte partial, the file would be 1000 bytes too long and
        // the check would fail.
        assertArrayEquals(firmware, Files.readAllBytes(new File(Consts.USER_STORAGE_PATH, "EpaymentFirmware.bin").toPath()));
        whole.close();
    }

    @Test
    public void cancelClosesTheRunningCheck() throws Exception {
        MainActivity activity = ready(true, false);
        activity.findViewById(R.id.bt_updateCheck).performClick();
        // The check's progress dialog must already be showing right after the click.
        Dialog check = ShadowDialog.getLatestDialog();
        assertTrue(check instanceof ProgressDialog && check.isShowing());
        // Cancelling the dialog must end the check with the cancel_msg toast and leave the dialog
        // closed.
        check.cancel();
        await(() -> ShadowToast.showedToast(activity.getString(R.string.cancel_msg)));
        assertFalse(check.isShowing());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        MainActivity activity = ready(true, false);
        checkUntilOffered(activity);
        // In place of the server: the firmware's first kilobyte, then the next only once released.
        CountDownLatch release = new CountDownLatch(1);
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = slow.accept(); OutputStream out = socket.getOutputStream()) {
                // The server declares 6000 bytes but sends 1024, then holds the rest until
                // release, so the download stays in progress while the test cancels.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 6000\r\n\r\n".getBytes());
                out.write(new byte[1024]);
                out.flush();
                release.await();
                out.write(new byte[1024]);
                out.flush();
                // The socket stays open a second after the second chunk before the thread closes
                // it.
                Thread.sleep(1000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));

        activity.findViewById(R.id.bt_updateStart).performClick();
        // The wait is for the dialog titled binary_downloading_title, not just any progress
        // dialog, because the check's dialog comes first.
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.binary_downloading_title).equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle()));
        Dialog progress = ShadowDialog.getLatestDialog();
        ((ProgressDialog) progress).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !progress.isShowing());
        // Data flows again only after the dialog has closed, so the download goes on only once the
        // cancel has been made.
        release.countDown();
        await(() -> ShadowToast.showedToast(activity.getString(R.string.cancel)));
        // A cancelled download must never reach the module, so its firmware stays empty.
        assertEquals(0, mModule.getFirmware().length);
        slow.close();
    }

    @Test
    public void settingsSwitchesAreKeptAndVersionsShown() throws Exception {
        // ready(false, false) starts both switches off, so accepting true through each listener
        // must store true.
        ready(false, false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.mDataNetworkPref.getOnPreferenceChangeListener().onPreferenceChange(settings.mDataNetworkPref, true);
        settings.mStorageUpdatePref.getOnPreferenceChangeListener().onPreferenceChange(settings.mStorageUpdatePref, true);
        SharedPrefData prefs = new SharedPrefData(settings);
        assertTrue(prefs.getDataNetwork() && prefs.getStorageUpdate());
        // The payment version summary shows the default module's customer and release.
        assertEquals("[CUSTOMER_01] 20240101_R1", settings.mPaymentVersionPref.getSummary());
        // Three parents above the preference list lies the layout whose first child is taken as
        // the toolbar. Clicking its ImageButton children must finish the activity.
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void bootDeletesDownloadedFiles() throws Exception {
        File folder = new File(Consts.USER_STORAGE_PATH);
        folder.mkdirs();
        // Every file the app downloads is created, one byte each, in user storage.
        for (String name : new String[] {"versionlist.txt", "releasenote.txt", "EpaymentFirmware.bin"}) {
            Files.write(new File(folder, name).toPath(), new byte[] {1});
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the boot receiver, after which the folder must be empty.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, folder.list().length);
    }
}
