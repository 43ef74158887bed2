/*
 * Drives UpdatesActivity under Robolectric against Firebase data that the tests write themselves.
 * Update info is published under GENERAL, and the files the screen downloads are placed under the
 * app's files directory in "firebase-storage/", where the storage download reads them. A typical
 * test starts the screen with permissions granted, marks it signed in, clicks check and drains the
 * main looper. It then clicks a download button and polls until the copy thread's result shows,
 * and finally checks the install intent the button fires.
 */
package com.belvotro.optochartsplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.database.DatabaseHelper;
import com.belvotro.optochartsplus.help.LoadingDialogs;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdatesActivityTest {
    /**
     * Path of the update info node; the main APK object sits at the same path plus ".apk".
     */
    private static final String GENERAL = "Updates/Custom/General/general";
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * Every permission the screen asks for, granted by the tests that need a full check.
     */
    private static final String[] ALL = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static UpdatesActivity start(String... permissions) {
        // Granted before the activity is built, so the checks in its setup already see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        UpdatesActivity screen = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        // Runs what startup posted to the main looper, so results such as the toast checked at the
        // start of checkWithoutTheServersSaysSo are in place on return.
        idle();
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> node(Object... keysAndValues) {
        Map<String, Object> node = new HashMap<>();
        // Arguments come in key, value pairs: an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) node.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return node;
    }

    /** Publishes update info where the screen reads it, then checks as the signed-in agent would. */
    private static UpdatesActivity check(Map<String, Object> info) {
        // A null map clears the node, which checkWithoutTheServersSaysSo uses to publish no update
        // info.
        FirebaseDatabase.getInstance().getReference(GENERAL).setValue(info);
        UpdatesActivity screen = start(ALL);
        screen.isAdmin = true; // the agent's sign-in, which the auth stand-in never grants: the test begins behind it
        // The click reads the node published above; the idle that follows delivers the result to
        // the screen.
        screen.findViewById(R.id.update_check).performClick();
        idle();
        return screen;
    }

    private static byte[] putInBucket(String object, int size) throws Exception {
        // Object names contain slashes, so the parent directories are created before writing.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage/" + object);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Bytes follow i * 31 cut to a byte, so a shifted or truncated copy fails the
        // byte-for-byte compare.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** Clicks, then waits for the download's copy thread and runs what it posted, until the view shows done. */
    private static void download(View button, View shownWhenDone, String textWhenDone) throws Exception {
        button.performClick();
        // The copy runs on another thread, so one idle is not enough: up to 500 rounds of idle
        // plus a 10 ms sleep, about five seconds, give it time to finish and post its result.
        for (int i = 0; i < 500; i++) {
            idle();
            // With no text given, done means the view became visible; otherwise it means the
            // button's label changed to that text.
            if (textWhenDone == null ? shownWhenDone.getVisibility() == View.VISIBLE
                    : ((TextView) shownWhenDone).getText().toString().equals(textWhenDone)) return;
            Thread.sleep(10);
        }
        throw new AssertionError("download did not finish");
    }

    /** The install intent's content URI, from the file provider, names the expected file. */
    private static void assertInstalls(UpdatesActivity screen, int button, File apk) throws Exception {
        screen.findViewById(button).performClick();
        // Consumes the started intent, so each call needs its own click; if nothing was started
        // this is null and the next line throws.
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.belvotro.OptoCharts.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the provider proves the URI resolves to the expected file by name and length,
        // not just that it is well formed.
        try (Cursor file = screen.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(apk.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void checkShowsANewerVersionAndEnablesDownload() {
        // The running build counts as version 40, so 41 is offered as newer.
        UpdatesActivity screen = check(node("version", 41, "subversion", 0, "size", 100, "whatsnew", "Faster charts"));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.msg_notuptodate).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.msg_uptodate).getVisibility());
        assertEquals("Faster charts", ((TextView) screen.findViewById(R.id.whatsnew)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.update_download).getVisibility());
        // Only the prefix is compared because the rest is the time of the check.
        assertTrue(((TextView) screen.findViewById(R.id.update_lastchecked)).getText().toString().startsWith("Last checked: "));
        assertEquals("6.0 V40S0G", ((TextView) screen.findViewById(R.id.currentversion)).getText().toString());
    }

    @Test
    public void checkAtVersion40SaysUpToDate() {
        UpdatesActivity screen = check(node("version", 40, "subversion", 0, "size", 100));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.msg_uptodate).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.msg_notuptodate).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.update_download).getVisibility());
    }

    @Test
    public void checkWithoutTheServersSaysSo() {
        // Without the signed-in flag, startup reports that sign-in is unavailable and a click on
        // check only asks to wait.
        UpdatesActivity screen = start(ALL);
        assertEquals("Can't reach the servers: Sign-in is not available.", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.update_check).performClick();
        assertEquals("Waiting for the server, try again in a moment", ShadowToast.getTextOfLatestToast());

        // With the node cleared the check reports a connection error, and the screen keeps showing
        // the up-to-date message.
        screen = check(null);
        assertEquals("Connection error. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.msg_uptodate).getVisibility());
    }

    @Test
    public void downloadCopiesTheApkWithProgressAndInstallsIt() throws Exception {
        byte[] apk = putInBucket("Updates/Custom/General/general.apk", 300 * 1024);
        UpdatesActivity screen = check(node("version", 41, "subversion", 0, "size", 300));

        download(screen.findViewById(R.id.update_download), screen.findViewById(R.id.update_now), null);

        // The download is saved as apks/optocharts.apk in external storage, whatever the object is
        // called.
        File saved = new File(Environment.getExternalStorageDirectory(), "apks/optocharts.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // The progress dialog is a static field of LoadingDialogs; it ends at 100 and is dismissed
        // when the copy completes.
        assertEquals(100, LoadingDialogs.progressDialog.getProgress());
        assertFalse(LoadingDialogs.progressDialog.isShowing());
        assertInstalls(screen, R.id.update_now, saved);
    }

    @Test
    public void aLocalApkIsFoundOrPickedAndInstalled() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File usb = new File(storage, "usb");
        new File(usb, "picked").mkdirs();
        // The same file is copied twice: once where the screen looks by itself, once deeper for
        // the picker.
        Files.copy(new File("target/resources.ap_").toPath(), new File(usb, "OptoCharts.apk").toPath());
        Files.copy(new File("target/resources.ap_").toPath(), new File(usb, "picked/New.apk").toPath());
        // Only read access is granted, which is enough to find and install a local file.
        UpdatesActivity screen = start(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Without any picking, the local button finds usb/OptoCharts.apk by itself.
        assertInstalls(screen, R.id.update_local, new File(usb, "OptoCharts.apk"));

        screen.findViewById(R.id.selectLocal).performClick();
        // Each click opens the next folder's dialog, walking from the storage root down to the
        // file.
        for (String entry : new String[]{storage.getName(), "usb", "picked", "New.apk"}) {
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int position = 0;
            while (!entry.equals(list.getAdapter().getItem(position))) position++;
            list.performItemClick(null, position, 0);
            idle();
        }
        assertInstalls(screen, R.id.update_local, new File(usb, "picked/New.apk"));
    }

    @Test
    public void theServicesControllerAndMirrorAppButtonsDownloadAndInstall() throws Exception {
        // Installed versions 1 and 5 are each one below the gmsversion 2 and controllerversion 6
        // published below, so both updates are offered; the mirror app's package is not installed
        // at all.
        for (String[] installed : new String[][]{{"com.google.android.gms", "1"}, {"com.google.codelabs.cosu", "5"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = installed[0];
            info.setLongVersionCode(Long.parseLong(installed[1]));
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        putInBucket("Updates/services/services.apk", 1000);
        putInBucket("Updates/Custom/General/controller.apk", 1000);
        putInBucket("Updates/Custom/General/mirrorapp.apk", 1000);
        // Version 40 equals the running build, so only the three side apps are offered, not the
        // main update.
        UpdatesActivity screen = check(node("version", 40, "subversion", 0, "size", 100, "gmsversion", 2,
                "controllerversion", 6, "mirrorapp", node("package", "com.apowersoft.mirror", "version", 3)));

        File apks = new File(Environment.getExternalStorageDirectory(), "apks");
        Button services = screen.findViewById(R.id.update_services);
        // The label carries the offered version, 2.
        assertEquals("Download services update file (2)", services.getText().toString());
        // Each button changes its own label when its file is saved, so it is both clicked and
        // watched.
        download(services, services, "Update services now");
        assertInstalls(screen, R.id.update_services, new File(apks, "services.apk"));
        Button controller = screen.findViewById(R.id.update_controller);
        download(controller, controller, "Update controller now");
        assertInstalls(screen, R.id.update_controller, new File(apks, "controller.apk"));
        Button mirror = screen.findViewById(R.id.update_mirrorapp);
        download(mirror, mirror, "Update mirror app now");
        assertInstalls(screen, R.id.update_mirrorapp, new File(apks, "mirrorapp.apk"));
        // the clock is past 2020, so no time settings; pushed settings never arrive (see below)
        assertEquals(View.GONE, screen.findViewById(R.id.time_settings).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.update_prefs).getVisibility());
    }

    @Test
    public void activationKeysPushedSettingsAndResetOrdersAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new DatabaseHelper(app).insertVideo(1, "surical", "v.mp4", "v", "1_v.mp4", "", "file:///v", null, 0);
        app.getSharedPreferences("savedsettings", 0).edit().putInt("defaultchart", 14).commit();
        UpdatesActivity screen = start(ALL);
        // The device node is keyed by the screen's own deviceId.
        DatabaseReference device = FirebaseDatabase.getInstance().getReference("OptoChartsPlus/General/ProDevices").child(screen.deviceId);
        // Both writes are expected to fail, and nothing they carry takes effect: no purchase
        // status, defaultchart stays 14 rather than 11, and the RESETALL order leaves the one
        // video row.
        Task<Void> key = device.child("Activation").child("Key").setValue("K3Y");
        Task<Void> pushed = device.child("Preferences").setValue(node("version", 2,
                "Data", node("All", "savedsettings:Int:defaultchart:11", "Orders", "RESETALL")));

        // what the agent's sign-in starts: watching the activation key and the pushed settings
        for (String watch : new String[]{"watchActivationKey", "checkOnlinePreferences"}) {
            // Private methods reached by reflection, since sign-in never happens here; renaming
            // either makes this throw NoSuchMethodException.
            Method method = UpdatesActivity.class.getDeclaredMethod(watch);
            method.setAccessible(true);
            method.invoke(screen);
        }
        // Delivers whatever the listeners received before the assertions run.
        idle();

        assertFalse(key.isSuccessful());
        assertFalse(pushed.isSuccessful());
        assertEquals(View.GONE, screen.findViewById(R.id.update_prefs).getVisibility());
        assertTrue(app.getSharedPreferences("purchasestatus", 0).getAll().isEmpty());
        assertEquals(14, app.getSharedPreferences("savedsettings", 0).getInt("defaultchart", 0));
        try (Cursor videos = new DatabaseHelper(app).queryVideos()) {
            assertEquals(1, videos.getCount());
        }
    }
}
