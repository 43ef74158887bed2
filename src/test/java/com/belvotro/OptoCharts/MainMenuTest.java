/*
 * Launches MainMenu under Robolectric and checks what each control starts or shows: chart,
 * settings, remote and device screens, the about, log-in and log-out dialogs, activation requests
 * and the auto-scrolling shortcut strip. The CustomerBuild subclass swaps in resources whose
 * boolean flags and agent text come from static fields, so one test run can act as a KEC, old KEC
 * or ASES build. An @After hook restores those fields, because they outlive each test instance.
 * Helpers start an activity and drain the main looper, take the next started intent, list the
 * latest dialog's texts and click its buttons.
 */
package com.belvotro.OptoCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvotro.optochartsplus.ChartActivity;
import com.belvotro.optochartsplus.RemoteActivity;
import com.belvotro.optochartsplus.UpdatesActivity;
import com.firebase.ui.auth.KickoffActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The main menu as the launcher starts it, on the stand-ins: nobody signed in, licence nodes refused. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** A customer's build: the flags in FLAGS answer true and the agent is AGENT. */
    public static class CustomerBuild extends MainMenu {
        /**
         * Static so the configuration reaches activities that start builds itself; tests add flags
         * before starting, and defaultBuild clears them afterwards.
         */
        static final Set<Integer> FLAGS = new HashSet<>();
        static String AGENT = "General";
        /**
         * Created on first use and then reused, so every lookup on one activity goes through the
         * same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = new FlagResources(super.getResources(), FLAGS) {
                    @Override
                    public CharSequence getText(int id) {
                        // Only the agent id is replaced. Resources.getString reads through
                        // getText, so getString(R.string.agent) also yields AGENT, while every
                        // other id falls through to the wrapped resources.
                        return id == R.string.agent ? AGENT : super.getText(id);
                    }
                };
            }
            return resources;
        }
    }

    /**
     * JUnit makes a fresh test instance per test, but the static fields stay, so without this a
     * flag or agent from one test would leak into the next.
     */
    @After
    public void defaultBuild() {
        CustomerBuild.FLAGS.clear();
        CustomerBuild.AGENT = "General";
    }

    private static <T extends MainMenu> T start(Class<T> cls) {
        // setup runs create, start and resume; idling afterwards lets anything they posted to the
        // main looper finish before the test inspects views.
        T menu = Robolectric.buildActivity(cls).setup().get();
        ShadowLooper.idleMainLooper();
        return menu;
    }

    private static String message(Activity menu) {
        return ((TextView) menu.findViewById(R.id.mainmessage)).getText().toString();
    }

    private static boolean shown(Activity menu, int id) {
        return menu.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Intent started(Activity menu) {
        // Each call removes the next queued intent, so reading it right after a click pairs that
        // intent with that click.
        return shadowOf(menu).getNextStartedActivity();
    }

    private static List<String> dialogTexts() {
        return StartApp.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an AppCompat or a framework AlertDialog; both expose getButton
        // with the same DialogInterface constants, so either kind is handled.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Idles after the click so listeners that post work, such as launching sign-in, finish
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void openChartFromTheButtonAndTheShortcutStripWhichScrollsUntilTouched() {
        MainMenu menu = start(MainMenu.class);

        menu.findViewById(R.id.btn_openchart).performClick();
        assertEquals(ChartActivity.class.getName(), started(menu).getComponent().getClassName());

        RecyclerView strip = menu.findViewById(R.id.menushortcuts_recycler);
        assertEquals(15, strip.getAdapter().getItemCount());
        strip.getChildAt(0).performClick();
        Intent shortcut = started(menu);
        assertEquals(ChartActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(12, shortcut.getIntExtra("shortcut", 0));

        // Three seconds of looper time with no touch must be enough for the strip to have scrolled
        // from offset 0 on its own.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(strip.computeHorizontalScrollOffset() > 0);

        // a swipe on the strip before its first step: it stays where the finger left it
        MainMenu touched = start(MainMenu.class);
        RecyclerView swiped = touched.findViewById(R.id.menushortcuts_recycler);
        long now = SystemClock.uptimeMillis();
        // Down at x=100, then moves to x=20 and x=10, all at y=10: a 90 px drag to the left,
        // delivered before the strip's first automatic step.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_MOVE, 10}}) {
            swiped.dispatchTouchEvent(MotionEvent.obtain(now, now, move[0], move[1], 10, 0));
        }
        int left = swiped.computeHorizontalScrollOffset();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The offset three seconds later must equal the one right after the drag, so a touch stops
        // the automatic scrolling for good.
        assertEquals(left, swiped.computeHorizontalScrollOffset());
    }

    @Test
    public void settingsRemoteAndDevicesOpenTheirScreens() {
        MainMenu menu = start(MainMenu.class);

        menu.findViewById(R.id.buttonsettings).performClick();
        assertEquals(SettingsActivity.class.getName(), started(menu).getComponent().getClassName());
        menu.findViewById(R.id.buttonremote).performClick();
        assertEquals(RemoteNCActivity.class.getName(), started(menu).getComponent().getClassName());
        // A plain click and a long click on the same remote button lead to different screens:
        // RemoteNCActivity and RemoteActivity.
        menu.findViewById(R.id.buttonremote).performLongClick();
        assertEquals(RemoteActivity.class.getName(), started(menu).getComponent().getClassName());
        menu.findViewById(R.id.btn_devices).performClick();
        assertEquals(UpgradeActivity.class.getName(), started(menu).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "television")
    public void aBoxHasNoRemoteButtonOrShortcutStrip() {
        // Under the television qualifier, Robolectric reports a television UI mode. The menu must
        // then keep chart and settings but hide the remote entry and the strip.
        MainMenu menu = start(MainMenu.class);

        assertTrue(shown(menu, R.id.btn_openchart) && shown(menu, R.id.buttonsettings));
        assertFalse(shown(menu, R.id.buttonremote) || shown(menu, R.id.menushortcuts_recycler));
    }

    @Test
    public void aboutShowsTheVersionAndOnKecAndAsesBuildsOpensUpdates() {
        MainMenu menu = start(MainMenu.class);
        menu.findViewById(R.id.btn_about).performClick();
        assertTrue(dialogTexts().contains("version 6.0 V40S0G"));
        // On the default build, the about dialog's update entry is not shown; isShown also
        // requires every ancestor to be visible.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.about_update).isShown());

        CustomerBuild.FLAGS.add(R.bool.isKEC);
        CustomerBuild kec = start(CustomerBuild.class);
        kec.findViewById(R.id.btn_about).performClick();
        assertTrue(dialogTexts().contains(kec.getString(R.string.menu_about_custom)));
        ShadowDialog.getLatestDialog().findViewById(R.id.about_update).performClick();
        assertEquals(UpdatesActivity.class.getName(), started(kec).getComponent().getClassName());

        // Flags are cleared before the ASES case, so only the agent text, not the KEC flag,
        // accounts for the update entry and the different version string.
        CustomerBuild.FLAGS.clear();
        CustomerBuild.AGENT = "ASESVision";
        CustomerBuild ases = start(CustomerBuild.class);
        ases.findViewById(R.id.btn_about).performClick();
        assertTrue(dialogTexts().contains("version 6.0 V40S0A"));
        assertTrue(dialogTexts().contains(ases.getString(R.string.menu_about_custom_ases)));
        ShadowDialog.getLatestDialog().findViewById(R.id.about_update).performClick();
        assertEquals(UpdatesActivity.class.getName(), started(ases).getComponent().getClassName());
    }

    @Test
    public void logInShowsTheNoticeThenSignInWhichIsCancelledAndLogOutResetsTheStatus() {
        MainMenu menu = start(MainMenu.class);
        // Read once up front, because the main message must show this text again after the
        // cancelled sign-in.
        String signInToActivate = menu.getString(R.string.sign_in_to_activate);

        menu.findViewById(R.id.btn_login).performClick();
        assertTrue(dialogTexts().contains(menu.getString(R.string.prelogin_message)));
        // Accepting the pre-login notice is what launches the sign-in flow in KickoffActivity.
        clickDialog(Dialog.BUTTON_POSITIVE);
        Intent signIn = started(menu);
        assertEquals(KickoffActivity.class.getName(), signIn.getComponent().getClassName());
        // A cancelled result must leave the user signed out: log-in shown, log-out hidden and the
        // message unchanged.
        shadowOf(menu).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(menu, R.id.btn_login));
        assertFalse(shown(menu, R.id.btn_logout));
        assertEquals(signInToActivate, message(menu));

        // a trial left from an earlier sign-in; log out asks first, then the status is back to 0
        prefs("purchasestatus").edit().putInt("status", 1).commit();
        // Both the stored status and the activity's field are set to 1, and both must read 0 after
        // confirming, so log-out is checked in memory and in storage.
        menu.purchaseStatus = 1;
        menu.findViewById(R.id.btn_logout).performClick();
        assertTrue(dialogTexts().contains(menu.getString(R.string.log_out) + "?"));
        clickDialog(Dialog.BUTTON_POSITIVE);
        // The fallback of -1 makes a missing key fail the check, so 0 must really have been
        // written.
        assertEquals(0, prefs("purchasestatus").getInt("status", -1));
        assertEquals(0, menu.purchaseStatus);
        assertTrue(shown(menu, R.id.btn_login));
    }

    @Test
    public void requestProOnKecWritesARequestTheDatabaseRefuses() {
        CustomerBuild.FLAGS.add(R.bool.isKEC);
        CustomerBuild menu = start(CustomerBuild.class);
        // A KEC build starts with this message and the request button visible. Pressing it must
        // keep the message, write no status and store no procode.
        assertEquals("Connection error", message(menu));
        assertTrue(shown(menu, R.id.btn_requestpro));

        menu.findViewById(R.id.btn_requestpro).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Connection error", message(menu));
        assertEquals(0, prefs("purchasestatus").getInt("status", 0));
        assertNull(prefs("purchasestatus").getString("procode", null));
    }

    @Test
    public void anOldKecBuildAsksForThePhonePermissionFirst() {
        CustomerBuild.FLAGS.add(R.bool.isKEC);
        CustomerBuild.FLAGS.add(R.bool.oldbuild);
        CustomerBuild menu = start(CustomerBuild.class);
        assertEquals("\"Request activation\" to complete the process", message(menu));

        menu.findViewById(R.id.btn_requestpro).performClick();
        assertTrue(dialogTexts().contains(menu.getString(R.string.permission_needed_message)));
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        // A denial delivered under request code 10 switches the main message to permission_error.
        menu.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(menu.getString(R.string.permission_error), message(menu));

        // the free activation that the permission was asked for needs a signed-in user
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With pendingPermissionRequest set and the permission now granted, a result under request
        // code 2 carries on with the activation. It ends in the server message with no status
        // stored.
        menu.pendingPermissionRequest = true;
        menu.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Unable to connect to our servers", message(menu));
        assertEquals(0, prefs("purchasestatus").getInt("status", 0));
    }

    @Test
    public void theRemoteConfigDefaultsKeepTheMainButtonsShown() {
        // With a stored minimum of 41, the first menu hides chart, settings and remote, and that
        // start overwrites the value with 40.
        prefs("savedsettings").edit().putInt("minversion", 41).commit();
        MainMenu blocked = start(MainMenu.class);
        assertFalse(shown(blocked, R.id.btn_openchart) || shown(blocked, R.id.buttonsettings) || shown(blocked, R.id.buttonremote));
        assertEquals(40, prefs("savedsettings").getInt("minversion", 0));

        // The second start reads the 40 left by the first one and shows the main buttons and the
        // welcome text again.
        MainMenu menu = start(MainMenu.class);
        assertTrue(shown(menu, R.id.btn_openchart) && shown(menu, R.id.buttonsettings) && shown(menu, R.id.buttonremote));
        assertEquals(menu.getString(R.string.welcome_to_optocharts),
                ((TextView) menu.findViewById(R.id.welcome_message)).getText().toString());
    }
}
