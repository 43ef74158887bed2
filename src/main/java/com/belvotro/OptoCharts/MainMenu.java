/*
 * Runs the main menu. onCreate migrates stored settings, builds the device id, wires the buttons
 * and an auth listener, and fills a horizontal shortcut list; onResume loads remote config, may
 * upload calibration, and then calls updateMenuState. License state lives in public fields
 * mirrored in two preference files: "savedsettings" (added flags, crashcode, versions) and
 * "purchasestatus" ("status" and "free"). updateMenuState leads to checkProStatus, which ends in
 * activatePro or checkAllowActivation; checkAllowActivation starts watchDeviceStatus and passes an
 * allow flag to AllowActivationListener. resolveDeviceId must run first, because every database
 * path these methods write is built from deviceId.
 */
package com.belvotro.OptoCharts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.AppUtils;
import com.belvotro.optochartsplus.ChartActivity;
import com.belvotro.optochartsplus.RemoteActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kc.AllowActivationListener;
import kc.DeviceHistoryWriteListener;
import kc.MenuScrollRunnable;
import kc.MenuTouchListener;
import kc.NoOpFailureListener;
import kc.PermissionDialogListener;
import kc.PreLoginDialogListener;
import kc.ProDeactivateFailureListener;
import kc.ProDeactivateSuccessListener;
import kc.ProRequestFailureListener;
import kc.ProRequestSuccessListener;
import kc.RemoteConfigObserver;
import kc.ShortcutLayoutManager;
import kc.StartupCompleteListener;
import kc.TrialWriteFailureListener;
import kc.TrialWriteSuccessListener;

import com.belvotro.optochartsplus.help.MenuShortcutAdapter;

import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.database.DatabaseReference;

import com.google.firebase.auth.FirebaseUser;

public class MainMenu extends AppCompatActivity {
    /**
     * Default for getInt reads of the version counters and crashcode; onCreate treats a crashcode
     * of zero as never generated and replaces it.
     */
    public static final int defaultCode = 0;
    /**
     * Must be a field initializer, because registerForActivityResult may only be called before the
     * activity is created. On RESULT_OK it hides login, shows logout, sets loggedIn and reports
     * success. Cancelled or failed sign-ins leave the buttons and the flag unchanged.
     */
    public final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new FirebaseAuthUIActivityResultContract(), new ActivityResultCallback<FirebaseAuthUIAuthenticationResult>() {
                @Override
                public final void onActivityResult(FirebaseAuthUIAuthenticationResult result) {
                    FirebaseAuthUIAuthenticationResult authResult = result;
                    if (authResult.getResultCode() == Activity.RESULT_OK) {
                        findViewById(R.id.btn_login).setVisibility(View.GONE);
                        loggedIn = true;
                        findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
                        showMessage(getString(R.string.success_logged_in));
                    }
                }
            });
    /**
     * Billing client connected in onCreate. Its purchases listener ignores every update; the setup
     * result goes to StartupCompleteListener.
     */
    public BillingClient startupHelper;
    /**
     * Session copies of the savedsettings flags "isfirst", "isadded", "isaddedasfree" and
     * "isaddedaspro", reloaded in onCreate and updateMenuState. hasDeviceId and hasPhonePermission
     * are set only inside resolveDeviceId and gate every pro request path.
     */
    public boolean isFirstRun = false, deviceAdded = false, freeAdded = false, proAdded = false, loggedIn = false, hasDeviceId = false, hasPhonePermission = false;
    public SharedPreferences savedSettings;
    /**
     * Read by onRequestPermissionsResult: a result for request code 2 starts activateFullVersion
     * only while this is true, and clears it first so the activation runs once per request.
     */
    public boolean pendingPermissionRequest = false;
    public SharedPreferences.Editor prefsEditor;
    public TextView mainMessage, welcomeText;
    public FirebaseAuth firebaseAuth;
    public FirebaseAuth.AuthStateListener auth_listener;
    public boolean isTvBox = false, isPro = false, isKec = false, isCustom = false;
    /**
     * Mirror of "status" in purchasestatus. The code reacts to these values: 0 after logout or a
     * remote hold, 1 from markTrialStatus, 5 or more sets isPro, and 10 or 11 survive a logout
     * unchanged.
     */
    public int purchaseStatus = 0;
    public String agent = "";
    /**
     * deviceId is produced by resolveDeviceId. When useLongId is set it ends in "c" plus
     * crashcode, which other methods strip to recover the serial. proKey is read from "procode",
     * or "propluscode" on TV boxes.
     */
    public String deviceId = null, proKey = null;
    /**
     * showMainButtons goes false when the version gate in onCreate or applyRemoteMessages blocks
     * build 40; showMenuButtons then hides chart, remote and settings.
     */
    public boolean showMainButtons = true, useLongId = false, isEnabled = true;
    public FirebaseRemoteConfig remoteConfig;
    public FirebaseAnalytics analytics;
    /**
     * State of the single status listener that watchDeviceStatus keeps: the reference, the
     * listener and the path, whose uid decides whether the listener is reused. listenerAttached
     * becomes true on the first data delivery and false on cancel or detach, and both detach
     * branches need all three fields set.
     */
    public ValueEventListener pendingListener = null;
    public DatabaseReference pendingRef = null;
    public String statusPath = null;
    public boolean listenerAttached = false;


    // método para enviar la solicitud de activación Pro (solo KEC)
    public static void requestProMail(MainMenu menu) {
        FirebaseUser user = menu.firebaseAuth.getCurrentUser();
        // Writes nothing unless an id, phone permission and a KEC build are all present. The
        // current user may be null, in which case only the device fields identify the request.
        if (!menu.hasDeviceId || !menu.hasPhonePermission || !menu.isKec) {
            return;
        }
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("OptoChartsPlus")
                .child("KentuckyEyeCare").child("Requests").child(menu.deviceId).child("RequestData");
        Date now = new Date();
        Map<String, Object> updates = new HashMap<>();
        if (user != null) {
            updates.put("UserEmail", user.getEmail());
            updates.put("UserUID", user.getUid());
            updates.put("User", user.getDisplayName());
        } else {
            updates.put("User", null);
        }
        updates.put("isPro", menu.isPro);
        updates.put("DeviceID", menu.deviceId);
        updates.put("LongID", menu.useLongId);
        // crashcode defaults to 0 here, so a device that never generated one reports 0 rather than
        // the 1234 used when stripping ids.
        updates.put("crashcode", menu.savedSettings.getInt("crashcode", 0));
        updates.put("AndroidSerial", Settings.Secure.getString(menu.getContentResolver(), Settings.Secure.ANDROID_ID));
        updates.put("TimeMillis", String.valueOf(now.getTime()));
        updates.put("Time", now.toString());
        updates.put("UnixTime", ServerValue.TIMESTAMP);
        updates.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
        updates.put("IsTVBox", menu.isTvBox);
        updates.put("IsKEC", menu.isKec);
        updates.put("IsVIP", menu.isCustom);
        updates.put("PurchaseStatus", menu.purchaseStatus);
        updates.put("Codeversion", 4);
        updates.put("APKversion", 40);
        // setValue replaces the whole RequestData node, so a repeat request for the same deviceId
        // overwrites the earlier one. No listener is attached, so a failed write shows nothing on
        // screen.
        ref.setValue(updates);
    }

    // método para iniciar la solicitud de activación con pago
    public static void activatePro(MainMenu menu) {
        // The progress text appears only on a first run or before pro was recorded; the id checks
        // just below can replace it at once with a failure message.
        if (menu.isFirstRun || !menu.proAdded) {
            menu.showMessage(menu.getString(R.string.registering_pro) + "...");
        }
        // Null and empty ids give the same failure text. The empty case gets a trailing "..", so
        // the two can be told apart on screen.
        if (menu.deviceId == null) {
            menu.showMessage(menu.getString(R.string.failed_activate) + ": " + menu.getString(R.string.id_error));
            return;
        } else if (menu.deviceId.isEmpty()) {
            menu.showMessage(menu.getString(R.string.failed_activate) + ": " + menu.getString(R.string.id_error) + "..");
            return;
        }
        // Without both an id and phone permission, the method ends silently after the progress
        // message.
        if (menu.hasDeviceId && menu.hasPhonePermission) {
            FirebaseUser user = menu.firebaseAuth.getCurrentUser();
            FirebaseDatabase db = FirebaseDatabase.getInstance();
            // The target is chosen in order: the public Pro node by default, the KEC node when
            // isKec, and the agent's own node when the agent contains "Choroida". The last
            // assignment wins, so that agent overrides even a KEC build.
            DatabaseReference ref = db
                    .getReference("OptoChartsPublic").child("Pro").child("Devices")
                    .child(menu.deviceId).child("ActivationData");
            if (menu.isKec)
                ref = db.getReference("OptoChartsPlus").child("KentuckyEyeCare").child("ProDevices").child(menu.deviceId).child("ActivationData");
            if (menu.agent.contains("Choroida"))
                ref = db.getReference("OptoChartsPlus").child(menu.agent).child("ProDevices").child(menu.deviceId).child("ActivationData");
            menu.getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
            Date now = new Date();
            Map<String, Object> updates = new HashMap<>();
            if (user != null) {
                updates.put("UserEmail", user.getEmail());
                updates.put("UserUID", user.getUid());
                updates.put("User", user.getDisplayName());
            } else {
                updates.put("User", null);
            }
            updates.put("isPro", menu.isPro);
            updates.put("isKEC", menu.isKec);
            updates.put("longID", menu.useLongId);
            updates.put("crashcode", menu.savedSettings.getInt("crashcode", 0));
            // Key carries the locally stored pro code, which checkProStatus may just have replaced
            // with the server key after it passed the license check.
            updates.put("Key", menu.proKey);
            updates.put("DeviceID", menu.deviceId);
            updates.put("AndroidSerial", Settings.Secure.getString(menu.getContentResolver(), Settings.Secure.ANDROID_ID));
            updates.put("TimeMillis", String.valueOf(now.getTime()));
            updates.put("Time", now.toString());
            updates.put("UnixTime", ServerValue.TIMESTAMP);
            updates.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
            updates.put("IsTVBox", menu.isTvBox);
            updates.put("PurchaseStatus", menu.purchaseStatus);
            updates.put("Codeversion", 4);
            updates.put("APKversion", 40);
            // push() adds a child with a generated key under ActivationData, so every attempt is
            // kept as its own record. ProRequestSuccessListener and ProRequestFailureListener
            // receive the outcome with this menu and the user.
            ref.push()
                    .setValue(updates)
                    .addOnCompleteListener(new ProRequestSuccessListener(menu, user))
                    .addOnFailureListener(new ProRequestFailureListener(menu));
        }
    }


    // método para intentar activar la versión completa
    public final void activateFullVersion() {

        // Progress shows only before the free activation is recorded. A missing user then replaces
        // it with a sign-in prompt, worded for a server connection on KEC builds.
        if (isFirstRun || !freeAdded) {
            showMessage(getString(R.string.registering_full_version) + " ....");
        }
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) {
            showMessage(isKec ? "Unable to connect to our servers" : getString(R.string.sign_in_to_activate) + " ..");
            return;
        }
        String uid = user.getUid();
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        // Strips the crashcode suffix that resolveDeviceId adds to long ids. With deviceId
        // "a1b2c4321" and crashcode 4321 the serial is "a1b2". An id without that suffix is left
        // unchanged, and the 1234 default matters only when no crashcode was stored.
        String serial = deviceId.replace("c" + savedSettings.getInt("crashcode", 1234), "");
        // The default target is this device's entry under the user's Active devices. KEC builds
        // and "Choroida" agents write a Trial child of their pro device node instead, and the
        // agent check is applied last.
        DatabaseReference ref = db
                .getReference("OptoChartsPublic").child("Activation").child("Users").child(uid).child("Devices").child("Active").child(deviceId);
        if (isKec)
            ref = db.getReference("OptoChartsPlus").child("KentuckyEyeCare").child("ProDevices").child(deviceId).child("Trial");
        if (agent.contains("Choroida"))
            ref = db.getReference("OptoChartsPlus").child(agent).child("ProDevices").child(deviceId).child("Trial");

        Date now = new Date();
        Map<String, Object> updates = new HashMap<>();
        // Active and Status mark the device as activated; watchDeviceStatus later reacts when the
        // server changes the history Status to "OnHold" or "O-Deactivate".
        updates.put("Active", true);
        updates.put("Status", "Active");
        updates.put("TimeMillis", String.valueOf(now.getTime()));
        updates.put("Time", now.toString());
        updates.put("UnixTime", ServerValue.TIMESTAMP);
        // Keeps the first stored activation date and falls back to now only when none was saved.
        // The success handler stores the date only on the first switch to free.
        updates.put("ActivationDate", savedSettings.getString("ActivationDate", now.toString()));
        updates.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
        updates.put("Pro", isPro);
        updates.put("isTVBox", isTvBox);
        updates.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        updates.put("Serial", serial);
        updates.put("DeviceID", deviceId);
        updates.put("longID", useLongId);
        updates.put("crashcode", savedSettings.getInt("crashcode", 0));
        updates.put("Email", user.getEmail());
        updates.put("Name", user.getDisplayName());
        updates.put("Codeversion", 4);
        updates.put("APKversion", 40);
        updates.put("Androidversion", Build.VERSION.RELEASE);
        // Sends the "free" flag as it was before this write, so true marks a repeat activation of
        // this install.
        updates.put("isActivated", getSharedPreferences("purchasestatus", Context.MODE_PRIVATE).getBoolean("free", false));
        // Calibration is included only when a positive pxsinmillix is stored; the Y value is read
        // only in that case and may still be 0.
        float pixelsX = savedSettings.getFloat("pxsinmillix", 0);
        if (pixelsX > 0) {
            float pixelsY = savedSettings.getFloat("pxsinmilliy", 0);
            updates.put("PixelsInMilliX", pixelsX);
            updates.put("PixelsInMilliY", pixelsY);
        }


        // KEC builds and "Choroida" agents replace the single Trial node. All other builds use one
        // multi-path update, so the active entry and every history entry change together.
        if (isKec || agent.contains("Choroida")) {
            ref.setValue(updates)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                            // Success marks the device as added and sets status 1 through
                            // markTrialStatus. It also clears "last" and "past" and sets
                            // overridedefaulttrial, so applyRemoteMessages stops overwriting
                            // trialminutes. The message, analytics event and ActivationDate are
                            // recorded only when "free" was not yet true, so a reactivation keeps
                            // the first date.
                            if (task.isSuccessful()) {
                                saveBoolean(MainMenu.this, "isfirst", false);
                                saveBoolean(MainMenu.this, "isaddedasfree", true);
                                saveBoolean(MainMenu.this, "isadded", true);
                                markTrialStatus(MainMenu.this);
                                SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                                boolean free = purchaseStatus.getBoolean("free", false);
                                SharedPreferences.Editor tempEdit = getSharedPreferences("savedsettings", Context.MODE_PRIVATE).edit();
                                tempEdit.remove("last");
                                tempEdit.remove("past");
                                tempEdit.putBoolean("overridedefaulttrial", true);
                                tempEdit.apply();
                                if (!free) {
                                    SharedPreferences.Editor editor = purchaseStatus.edit();
                                    editor.putBoolean("free", true);
                                    editor.apply();
                                    showMessage(getString(R.string.enjoy_full_version));
                                    Bundle bundle = new Bundle();
                                    bundle.putString("serial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                                    // getEmail can return null for accounts without an email, and
                                    // calling toString on that value would throw inside this
                                    // callback.
                                    bundle.putString("email", user.getEmail().toString());
                                    bundle.putString("uid", user.getUid().toString());
                                    analytics.logEvent("free_updated", bundle);
                                    String trialDate = now.toString();
                                    prefsEditor.putString("ActivationDate", trialDate);
                                    prefsEditor.apply();
                                }
                                // User properties are set on every success, including
                                // reactivations, so analytics always reflects free rather than pro
                                // for this device.
                                analytics.setUserProperty("Pro", String.valueOf(false));
                                analytics.setUserProperty("Free", String.valueOf(true));
                                deviceAdded = true;
                                isFirstRun = false;
                                freeAdded = true;
                                // The request button stays hidden afterwards: updateMenuState
                                // shows it for KEC only at a status other than 1, and
                                // markTrialStatus has just set 1.
                                findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
                            } else {
                                // An unsuccessful write clears the local "free" flag and
                                // isaddedasfree. It then falls back to a pro request on KEC
                                // builds, or to trial registration through registerDevice
                                // otherwise.
                                SharedPreferences.Editor editor = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE).edit();
                                showMessage(getString(R.string.unable_add_free));
                                editor.putBoolean("free", false);
                                saveBoolean(MainMenu.this, "isaddedasfree", false);
                                freeAdded = false;
                                editor.apply();
                                if (isKec)
                                    requestProMail(MainMenu.this);
                                else
                                    registerDevice(MainMenu.this);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Task completion listeners also run on failure, so the branch above
                            // has already handled this; only a placeholder message is added for
                            // non-KEC builds.
                            if (!isKec) {
                                showMessage(".......");
                            }
                        }
                    });
        } else {
            ref = db
                    .getReference("OptoChartsPublic").child("Activation").child("Users").child(uid).child("Devices");
            Map<String, Object> refMap = new HashMap<>();
            // Keys are relative to the user's Devices node. For example, deviceId "a1b2c4321" with
            // crashcode 4321 writes Active/a1b2c4321, History/MainDevices/a1b2/Status,
            // History/MainDevices/a1b2/Variants/4321 and History/DeviceCodes/a1b2c4321.
            // updateChildren applies all of them atomically.
            refMap.put("/Active/" + deviceId, updates);
            refMap.put("/History/MainDevices/" + deviceId.replace("c" + savedSettings.getInt("crashcode", 1234), "") + "/Status", "Active");
            refMap.put("/History/MainDevices/" + deviceId.replace("c" + savedSettings.getInt("crashcode", 1234), "") + "/Variants/" + savedSettings.getInt("crashcode", 1234), updates);
            refMap.put("/History/DeviceCodes/" + deviceId, updates);
            ref.updateChildren(refMap)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                            // Same success handling as the single-node branch: added flags, status
                            // 1, trial override, first-time free flag, date and analytics.
                            if (task.isSuccessful()) {
                                saveBoolean(MainMenu.this, "isfirst", false);
                                saveBoolean(MainMenu.this, "isaddedasfree", true);
                                saveBoolean(MainMenu.this, "isadded", true);
                                markTrialStatus(MainMenu.this);
                                SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                                boolean free = purchaseStatus.getBoolean("free", false);
                                SharedPreferences.Editor tempEdit = getSharedPreferences("savedsettings", Context.MODE_PRIVATE).edit();
                                tempEdit.remove("last");
                                tempEdit.remove("past");
                                tempEdit.putBoolean("overridedefaulttrial", true);
                                tempEdit.apply();
                                if (!free) {
                                    SharedPreferences.Editor editor = purchaseStatus.edit();
                                    editor.putBoolean("free", true);
                                    editor.apply();
                                    showMessage(getString(R.string.enjoy_full_version));
                                    Bundle bundle = new Bundle();
                                    bundle.putString("serial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                                    bundle.putString("email", user.getEmail().toString());
                                    bundle.putString("uid", user.getUid().toString());
                                    analytics.logEvent("free_updated", bundle);
                                    String trialDate = now.toString();
                                    prefsEditor.putString("ActivationDate", trialDate);
                                    prefsEditor.apply();
                                }
                                analytics.setUserProperty("Pro", String.valueOf(false));
                                analytics.setUserProperty("Free", String.valueOf(true));
                                deviceAdded = true;
                                isFirstRun = false;
                                freeAdded = true;
                                findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
                            } else {
                                SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                                // When "free" was already set, the failure counts as a failed
                                // reactivation. The local flag is kept, and an Error child is
                                // written next to the watched Status node, but only if
                                // watchDeviceStatus has set pendingRef.
                                if (purchaseStatus.getBoolean("free", false)) {
                                    showMessage(getString(R.string.contact_asap) + ". " + getString(R.string.unable_add_free));
                                    if (pendingRef != null) {
                                        pendingRef.getParent().child("Error").setValue("Unable to reactivate " + savedSettings.getInt("crashcode", 0));
                                    }
                                } else {
                                    // For a first activation, the failure also clears
                                    // isaddedasfree and freeAdded, so the device is again treated
                                    // as not added.
                                    showMessage(getString(R.string.unable_add_free));
                                    if (pendingRef != null) {
                                        pendingRef.getParent().child("Error").setValue("Unable to activate " + savedSettings.getInt("crashcode", 0));
                                    }
                                    saveBoolean(MainMenu.this, "isaddedasfree", false);
                                    freeAdded = false;
                                }
                                // After either failure message, the flow still continues with a
                                // pro request on KEC builds or trial registration elsewhere.
                                if (isKec)
                                    requestProMail(MainMenu.this);
                                else
                                    registerDevice(MainMenu.this);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Runs after the completion handler for the same failed write, so
                            // non-KEC builds see its message and Error text. This listener does
                            // not fall back to registerDevice.
                            if (!isKec) {
                                SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                                if (purchaseStatus.getBoolean("free", false)) {
                                    showMessage(getString(R.string.contact_asap) + ".... " + getString(R.string.unable_add_free));
                                    if (pendingRef != null) {
                                        pendingRef.getParent().child("Error").setValue("Unable to reactivate " + savedSettings.getInt("crashcode", 0));
                                    }
                                } else {
                                    showMessage(getString(R.string.unable_add_free));
                                    if (pendingRef != null) {
                                        pendingRef.getParent().child("Error").setValue("Unable to activate " + savedSettings.getInt("crashcode", 0));
                                    }
                                    saveBoolean(MainMenu.this, "isaddedasfree", false);
                                    freeAdded = false;
                                }
                            }
                        }
                    });
        }

    }

    // método para activar en el servidor el intento de prueba gratuita
    public static void registerDevice(MainMenu menu) {
        // Registers a trial record. Progress shows only before the device is recorded, and a
        // missing user ends with a sign-in prompt and no write.
        if (menu.isFirstRun || !menu.deviceAdded) {
            menu.showMessage(menu.getString(R.string.registering_device) + ".....");
        }
        FirebaseUser user = menu.firebaseAuth.getCurrentUser();
        if (user == null) {
            menu.showMessage(menu.getString(R.string.sign_in_to_activate) + "...");
            return;
        }
        String uid = user.getUid();
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        // The serial here is the raw ANDROID_ID, not the stripped deviceId that
        // activateFullVersion and watchDeviceStatus use.
        String serial = Settings.Secure.getString(menu.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The refMap keys below are relative to this reference. It is the public root by default;
        // for "Choroida" agents it is this device's own TrialDevices entry, so those writes nest
        // inside that entry.
        DatabaseReference ref = db
                .getReference("OptoChartsPublic");
        if (menu.agent.contains("Choroida"))
            ref = db.getReference("OptoChartsPlus").child(menu.agent).child("Users").child(uid).child("TrialDevices").child(serial);
        menu.getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
        Date now = new Date();
        Map<String, Object> updates = new HashMap<>();
        updates.put("TimeMillis", String.valueOf(now.getTime()));
        updates.put("Time", now.toString());
        updates.put("UnixTime", ServerValue.TIMESTAMP);
        updates.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
        updates.put("Pro", menu.isPro);
        updates.put("uid", uid);
        // Device id fields are included only when resolveDeviceId produced a non-empty id; the
        // trial record is written without them otherwise.
        if (menu.deviceId != null && !menu.deviceId.isEmpty()) {
            updates.put("DeviceID", menu.deviceId);
            updates.put("longID", menu.useLongId);
            updates.put("crashcode", menu.savedSettings.getInt("crashcode", 0));
        }
        updates.put("Serial", serial);
        updates.put("PurchaseStatus", menu.purchaseStatus);
        updates.put("Codeversion", 4);
        updates.put("isTVBox", menu.isTvBox);
        updates.put("APKversion", 40);
        updates.put("UserEmail", user.getEmail());
        updates.put("UserUID", user.getUid());
        updates.put("User", user.getDisplayName());
        updates.put("UnixTime", ServerValue.TIMESTAMP);


        Map<String, Object> refMap = new HashMap<>();
        // Four paths go in one update: the user's trial entry, a reverse link from serial to user
        // that holds crashcode, a copy per crashcode, and a device-type flag. A TV box with
        // crashcode 4321 writes TrialDevices/<serial>/Variants/4321/<uid> and sets
        // Users/<uid>/Data/TVActive to true.
        refMap.put("/Users/" + uid + "/TrialDevices/" + serial, updates);
        refMap.put("/TrialDevices/" + serial + "/Users/" + uid, menu.savedSettings.getInt("crashcode", 1234));
        refMap.put("/TrialDevices/" + serial + "/Variants/" + menu.savedSettings.getInt("crashcode", 1234) + "/" + uid, updates);
        String what = menu.isTvBox ? "TVActive" : "PhoneActive";
        refMap.put("/Users/" + uid + "/Data/" + what, true);

        // TrialWriteSuccessListener and TrialWriteFailureListener receive the result together with
        // this menu and the user.
        ref.updateChildren(refMap)
                .addOnCompleteListener(new TrialWriteSuccessListener(menu, user))
                .addOnFailureListener(new TrialWriteFailureListener(menu));
    }

    /**
     * Writes through the activity's shared prefsEditor and applies at once, so other puts already
     * queued on that editor are applied too. prefsEditor must already be assigned, which onCreate
     * does before any caller can run.
     */
    public static void saveBoolean(MainMenu menu, String name, boolean value) {
        menu.prefsEditor.putBoolean(name, value);
        menu.prefsEditor.apply();
    }

    /**
     * Keeps at most one live listener, on this user's Status node for the stripped device id. When
     * signed out it detaches that listener. If statusPath already holds this uid it keeps the
     * listener; for a different user it detaches the old one before attaching a new one.
     */
    public final void watchDeviceStatus() {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) {
            if (listenerAttached && pendingListener != null && pendingRef != null) {
                pendingRef.removeEventListener(pendingListener);
                pendingRef = null;
                pendingListener = null;
                listenerAttached = false;
            }
            return;
        } else if (listenerAttached && pendingListener != null && pendingRef != null) {
            if (statusPath.contains(user.getUid())) {
                return;
            }
            pendingRef.removeEventListener(pendingListener);
            pendingRef = null;
            pendingListener = null;
            listenerAttached = false;
        }
        user.getEmail();
        // A null deviceId leaves nothing attached, because the path is built from it.
        if (deviceId == null)
            return;
        // With uid "u1", deviceId "a1b2c4321" and crashcode 4321 the path is
        // OptoChartsPublic/Activation/Users/u1/Devices/History/MainDevices/a1b2/Status.
        // activateFullVersion writes "Active" to this same node.
        statusPath = "OptoChartsPublic/Activation/Users/" + user.getUid() + "/Devices/History/MainDevices/" + deviceId.replace("c" + savedSettings.getInt("crashcode", 1234), "") + "/Status";
        pendingRef = FirebaseDatabase.getInstance().getReference(statusPath);
        pendingListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                listenerAttached = true;
                // An absent status is ignored; any other value is cast to String, so the node must
                // hold text.
                if (dataSnapshot.getValue() == null) {
                    return;
                }
                String status = (String) dataSnapshot.getValue();
                SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                purchaseStatus.getBoolean("free", false);
                // Only "OnHold" and "O-Deactivate" act. Status goes to 0, and "free",
                // overridedefaulttrial, isaddedasfree and isadded go to false. commit writes
                // synchronously, so the reset is stored before the server node is changed below.
                if (status.equals("OnHold") || status.equals("O-Deactivate")) {
                    SharedPreferences.Editor tempEdit = purchaseStatus.edit();
                    tempEdit.putInt("status", 0);
                    tempEdit.putBoolean("free", false);
                    tempEdit.commit();
                    MainMenu.this.purchaseStatus = 0;
                    tempEdit = getSharedPreferences("savedsettings", Context.MODE_PRIVATE).edit();
                    tempEdit.putBoolean("overridedefaulttrial", false);
                    tempEdit.putBoolean("isaddedasfree", false);
                    tempEdit.putBoolean("isadded", false);
                    tempEdit.commit();
                    purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                    tempEdit = purchaseStatus.edit();
                    tempEdit.putInt("status", 0);
                    tempEdit.putBoolean("free", false);
                    tempEdit.commit();
                    MainMenu.this.purchaseStatus = 0;
                    SharedPreferences savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                    tempEdit = savedSettings.edit();
                    tempEdit.putBoolean("overridedefaulttrial", false);
                    tempEdit.putBoolean("isaddedasfree", false);
                    tempEdit.putBoolean("isadded", false);
                    tempEdit.commit();
                    // Here the crashcode default is 0, so the stripped id matches the other paths
                    // only when a crashcode is stored.
                    String deviceId2 = deviceId.replace("c" + savedSettings.getInt("crashcode", defaultCode), "");
                    FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                    // Only the "General" agent on non-custom builds with a user writes a Demo
                    // status and history copies. These mirror the paths activateFullVersion wrote
                    // as Active, and DeviceHistoryWriteListener handles the result.
                    if ("General".equals(agent) && !isCustom && currentUser != null) {
                        DatabaseReference ref = FirebaseDatabase.getInstance()
                                .getReference("OptoChartsPublic").child("Activation").child("Users").child(currentUser.getUid()).child("Devices");
                        Date now = new Date();
                        Map<String, Object> updates = new HashMap<>();
                        updates.put("TimeMillis", String.valueOf(now.getTime()));
                        updates.put("Time", now.toString());
                        updates.put("UnixTime", ServerValue.TIMESTAMP);
                        updates.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        updates.put("Serial", deviceId2);
                        updates.put("DeviceID", deviceId);
                        updates.put("longID", useLongId);
                        updates.put("crashcode", savedSettings.getInt("crashcode", defaultCode));
                        updates.put("Email", currentUser.getEmail());
                        updates.put("Codeversion", 4);
                        updates.put("Active", false);
                        updates.put("Status", "Demo");
                        Map<String, Object> refMap =
                                new HashMap<>();
                        refMap.put("/History/MainDevices/" + deviceId2 + "/Status", "Demo");
                        refMap.put("/History/MainDevices/" + deviceId2 + "/Variants/" + savedSettings.getInt("crashcode", 1234), updates);
                        refMap.put("/History/DeviceCodes/" + deviceId, updates);

                        ref.updateChildren(refMap).addOnCompleteListener(
                                new DeviceHistoryWriteListener(MainMenu.this, deviceId2, savedSettings, ref))
                                .addOnFailureListener(new NoOpFailureListener());
                    }
                    // Setting the watched node to "Deactivated" fires this listener again. That
                    // value matches neither trigger, so the reset runs once per server change.
                    pendingRef.setValue("Deactivated");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // After a cancel, listenerAttached is false, so the next call skips both detach
                // branches and attaches a fresh listener.
                listenerAttached = false;
            }
        };
        // registra el listener de valores sobre la ruta de estado
        pendingRef.addValueEventListener(pendingListener);
    }

    /**
     * Sets status 1 in memory and in purchasestatus with apply. updateMenuState treats 1 as the
     * state that keeps the request button hidden.
     */
    public static void markTrialStatus(MainMenu menu) {
        menu.purchaseStatus = 1;
        SharedPreferences purchaseStatus = menu.getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor tempEdit = purchaseStatus.edit();
        tempEdit.putInt("status", 1);
        tempEdit.apply();
    }

    public final void checkAllowActivation() {
        // Does nothing while signed out. It first attaches or reuses the status watcher, then
        // reads the allow flag once (from an admin node on KEC builds), and leaves the decision to
        // AllowActivationListener.
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null) {
            watchDeviceStatus();
            user.getEmail();
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            Query ref = database
                    .getReference("OptoChartsPublic").child("Activation").child("AllowActivation");
            if (isKec)
                ref = database.getReference("OptoChartsPlus").child("KentuckyEyeCare").child("Admin").child("ActivePro");
            ref.addListenerForSingleValueEvent(
                    new AllowActivationListener(this));
        }
    }


    /**
     * Reads and acts on this device's pro record. On a first run without login it prompts but
     * continues. A missing id returns, with a prompt only for logged-out non-KEC builds; without
     * both id and permission nothing is read.
     */
    public final void checkProStatus() {
        if (isFirstRun && !loggedIn)
            showMessage(!isKec ? getString(R.string.sign_in_to_activate) : "Not connected to our servers yet");
        if (deviceId == null || deviceId.isEmpty()) {
            if (loggedIn || isKec)
                return;
            showMessage(getString(R.string.sign_in_to_activate));
            return;
        } else if (hasDeviceId && hasPhonePermission) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            Query ref = database
                    .getReference("OptoChartsPublic").child("Pro").child("Devices").child(deviceId);
            if (isKec)
                ref = database.getReference("OptoChartsPlus").child("KentuckyEyeCare").child("ProDevices").child(deviceId);
            if (agent.contains("Choroida"))
                ref = database.getReference("OptoChartsPlus").child(agent).child("ProDevices").child(deviceId);
            // One read of the pro device node, whose path follows the same agent order as
            // activatePro. The branches below are tested in order, so an Active flag of false wins
            // over any Key or ActivationData.
            ref.addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            boolean exists;
                            SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                            // proKey is reloaded from the stored code before the snapshot is
                            // compared, so the Key branch sees the last code saved on this device.
                            if (isTvBox)
                                proKey = purchaseStatus.getString("propluscode", null);
                            else
                                proKey = purchaseStatus.getString("procode", null);
                            // A missing Active child counts as active; only a stored false leads
                            // to deactivation.
                            if (dataSnapshot.child("Active").exists()) {
                                try {
                                    exists = (boolean) dataSnapshot.child("Active").getValue();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    exists = true;
                                }
                            } else {
                                exists = true;
                            }
                            if (!exists) {
                                // Unless "removedpro" is set, deactivation clears every
                                // purchasestatus entry. After the commit the reads return
                                // defaults, status 0 and proKey "", and those values go into a
                                // pushed DeactivationData record whose path follows the same agent
                                // order.
                                if (!(savedSettings.getBoolean("removedpro", false))) {
                                    showMessage("------");
                                    purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor tempE = purchaseStatus.edit();
                                    tempE.clear();
                                    if (tempE.commit()) {
                                        MainMenu.this.purchaseStatus = purchaseStatus.getInt("status", 0);
                                        if (MainMenu.this.purchaseStatus >= 5)
                                            isPro = true;
                                        proKey = purchaseStatus.getString(isTvBox ? "propluscode" : "procode", "");
                                        if (deviceId == null) {
                                            showMessage(getString(R.string.failed) + ": " + getString(R.string.id_error));
                                            return;
                                        } else if (deviceId.isEmpty()) {
                                            showMessage(getString(R.string.failed) + ": " + getString(R.string.id_error));
                                            return;
                                        }
                                        FirebaseUser user = firebaseAuth.getCurrentUser();
                                        FirebaseDatabase db = FirebaseDatabase.getInstance();
                                        DatabaseReference ref = db
                                                .getReference("OptoChartsPublic").child("Pro").child("Devices")
                                                .child(deviceId).child("DeactivationData");
                                        if (isKec)
                                            ref = db.getReference("OptoChartsPlus").child("KentuckyEyeCare").child("ProDevices")
                                                    .child(deviceId).child("DeactivationData");
                                        if (agent.contains("Choroida"))
                                            ref = db.getReference("OptoChartsPlus").child(agent).child("ProDevices")
                                                    .child(deviceId).child("DeactivationData");
                                        Date now = new Date();
                                        Map<String, Object> updates = new HashMap<>();
                                        if (user != null) {
                                            updates.put("UserEmail", user.getEmail());
                                            updates.put("UserUID", user.getUid());
                                            updates.put("User", user.getDisplayName());
                                        } else {
                                            updates.put("User", null);
                                        }
                                        updates.put("isPro", isPro);
                                        updates.put("Key", proKey);
                                        updates.put("DeviceID", deviceId);
                                        updates.put("longID", useLongId);
                                        updates.put("crashcode", savedSettings.getInt("crashcode", 0));
                                        updates.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                                        updates.put("TimeMillis", String.valueOf(now.getTime()));
                                        updates.put("Time", now.toString());
                                        updates.put("UnixTime", ServerValue.TIMESTAMP);
                                        updates.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
                                        updates.put("IsTVBox", isTvBox);
                                        updates.put("PurchaseStatus", MainMenu.this.purchaseStatus);
                                        updates.put("Codeversion", 4);
                                        updates.put("APKversion", 40);
                                        // Each deactivation is appended under its own generated
                                        // key; ProDeactivateSuccessListener receives the menu and
                                        // the user.
                                        ref.push()
                                                .setValue(updates)
                                                .addOnCompleteListener(new ProDeactivateSuccessListener(MainMenu.this, user))
                                                .addOnFailureListener(new ProDeactivateFailureListener());
                                    }
                                } else {
                                    // With "removedpro" set, the device is only marked as not
                                    // added and the allow check runs; KEC builds run it only when
                                    // logged in.
                                    saveBoolean(MainMenu.this, "isaddedaspro", false);
                                    proAdded = false;
                                    if (!isKec || (isKec && loggedIn)) {
                                        checkAllowActivation();
                                    }
                                }
                            } else if ((dataSnapshot.child("Key").exists())) {
                                String key = (String) dataSnapshot.child("Key").getValue();
                                // The server key is checked again when no ActivationData exists,
                                // when pro is not recorded for this session, or when the key
                                // differs from the stored code; otherwise nothing happens.
                                if (!dataSnapshot.child("ActivationData").exists() || (!proAdded || (key != null && !key.equals(proKey)))) {
                                    proKey = key;
                                    // An OverrideKey of true skips the code comparison entirely.
                                    boolean oKey = dataSnapshot.child("OverrideKey").exists() ? (boolean) dataSnapshot.child("OverrideKey").getValue() : false;
                                    key = proKey;
                                    boolean keyMatches = false;
                                    // The expected code comes from AppUtils.buildLicenseKey for
                                    // this deviceId, with a flag for whether the key contains "@".
                                    // The "@" is removed before comparing, so key "@K9" is checked
                                    // as "K9". A returned string "null" counts as no match.
                                    if (deviceId != null && !deviceId.isEmpty() && key != "" && key != null) {
                                        String start = AppUtils.buildLicenseKey(MainMenu.this, deviceId, key.contains("@"));
                                        if (!start.equals("null")) {
                                            keyMatches = key.replace("@", "").equals(start);
                                        }
                                    }
                                    // A mismatch only shows "Code error"; proKey has already been
                                    // replaced by the server key.
                                    if (!keyMatches && !oKey)
                                        showMessage("Code error");
                                    else
                                        activatePro(MainMenu.this);
                                }
                            } else if ((dataSnapshot.child("ActivationData").exists())) {
                                // ActivationData without a Key only records that pro was added.
                                SharedPreferences savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                                proAdded = true;
                                SharedPreferences.Editor prefsEditor = savedSettings.edit();
                                prefsEditor.putBoolean("isaddedaspro", true);
                                prefsEditor.apply();
                            } else if (!(dataSnapshot.child("ActivationData").exists()) && proKey != null) {
                                SharedPreferences savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                                proAdded = false;
                                SharedPreferences.Editor prefsEditor = savedSettings.edit();
                                prefsEditor.putBoolean("isaddedaspro", false);
                                prefsEditor.apply();
                                activatePro(MainMenu.this);
                            } else {
                                // No pro record at all falls back to the free-activation check.
                                saveBoolean(MainMenu.this, "isaddedaspro", false);
                                proAdded = false;

                                if (!isKec || (isKec && loggedIn)) {
                                    checkAllowActivation();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read is handled like a missing pro record.
                            if (!isKec || (isKec && loggedIn))
                                checkAllowActivation();
                        }
                    });
        }
    }


    /**
     * Recomputes menu state from preferences. Custom builds other than ASESVision and the
     * "Choroida" agents return before anything is read.
     */
    public final void updateMenuState() {
        if (isCustom && !agent.equals("ASESVision") && !agent.contains("Choroida"))
            return;
        purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE).getInt("status", 0);
        isFirstRun = savedSettings.getBoolean("isfirst", true);
        deviceAdded = savedSettings.getBoolean("isadded", false);
        proAdded = savedSettings.getBoolean("isaddedaspro", false);
        freeAdded = savedSettings.getBoolean("isaddedasfree", false);
        // A stored status of 5 or more sets isPro; a lower status does not clear it.
        if (purchaseStatus >= 5)
            isPro = true;

        // Hidden whenever the build is not KEC, is pro, or is at status 1; only the branch below
        // can show the button again.
        if (isPro || !isKec || purchaseStatus == 1) {
            findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
        }
        // With an id, the server record decides. Without one, a KEC build that may still request
        // shows the button, and a KEC build that is pro or at status 1 reports "Error !!". A
        // non-KEC build prompts for sign-in, runs the allow check, or reports missing permission.
        if (hasDeviceId) {
            checkProStatus();
        } else {
            if (!isPro && isKec && purchaseStatus != 1) {
                findViewById(R.id.btn_requestpro).setVisibility(View.VISIBLE);
            } else if (!isKec) {
                if (isFirstRun && !loggedIn) {
                    showMessage(getString(R.string.sign_in_to_activate));
                } else if (!isPro && loggedIn) {
                    checkAllowActivation();
                } else if (isPro && !hasPhonePermission) {
                    showMessage(getString(R.string.pro) + ": " + getString(R.string.permission_error));
                }
            } else {
                showMessage("Error !!");
            }
        }
    }

    /**
     * Empty text becomes 0: "" gives 0 and "45" gives 45. Text that is not a number throws
     * NumberFormatException.
     */
    public static int parseIntOrZero(String string) {
        return !string.isEmpty() ? Integer.parseInt(string) : 0;
    }

    /**
     * Copies the active remote config values into savedsettings, so the next start can apply the
     * version gate and messages before any fetch. It then applies the gate and welcome text right
     * away.
     */
    public final void applyRemoteMessages() {
        SharedPreferences.Editor prefsEditor = savedSettings.edit();
        // The device message key includes the build number: "message_v40" on phones and
        // "message_bv40" on TV boxes.
        String deviceMessage = remoteConfig.getString((isTvBox ? "message_bv" : "message_v") + 40);
        prefsEditor.putString("message", remoteConfig.getString("message"));
        prefsEditor.putString("payments", remoteConfig.getString("payments"));
        prefsEditor.putBoolean("externalupdates", remoteConfig.getBoolean("externalupdates"));
        prefsEditor.putString("promocodes", remoteConfig.getString("promocodes"));
        prefsEditor.putString((!isTvBox ? "message_v" : "message_bv") + 40, deviceMessage);
        int minVersion = parseIntOrZero(remoteConfig.getString("minversion"));
        int minBoxVersion = parseIntOrZero(remoteConfig.getString("minboxversion"));
        // Once an activation has set overridedefaulttrial, trialminutes is no longer overwritten.
        // "Choroida" agents take their value from "choroidaminutes".
        if (!savedSettings.getBoolean("overridedefaulttrial", false)) {
            if (agent.contains("Choroida"))
                prefsEditor.putInt("trialminutes", parseIntOrZero(remoteConfig.getString("choroidaminutes")));
            else
                prefsEditor.putInt("trialminutes", parseIntOrZero(remoteConfig.getString("trialminutes")));
        }
        prefsEditor.putInt("freeminutes", parseIntOrZero(remoteConfig.getString("freeminutes")));
        prefsEditor.putInt("minversion", minVersion);
        prefsEditor.putInt("minboxversion", minBoxVersion);
        String whatsappContact = remoteConfig.getString("whatsappcontact");
        // An empty contact stores 0; any other text must parse as a long.
        prefsEditor.putLong("whatsappcontact", !whatsappContact.isEmpty() ? Long.parseLong(whatsappContact) : 0L);
        prefsEditor.putString("telegramcontact", remoteConfig.getString("telegramcontact"));
        prefsEditor.putString("educationvideos", remoteConfig.getString("educationvideos"));
        String excludedVersions = remoteConfig.getString("excludedversions");
        prefsEditor.putString("excludedversions", excludedVersions);
        prefsEditor.apply();
        // Build 40 is blocked when the minimum for its device type exceeds 40, or when the
        // excluded list contains ",40," (phones) or ",b40," (TV boxes). Commas are needed on both
        // sides: "0,38,40," blocks a phone, but "0,40" does not.
        if (minVersion > 40 && !isTvBox) {
            showMainButtons = false;
            showMenuButtons();
        } else if (minBoxVersion > 40 && isTvBox) {
            showMainButtons = false;
            showMenuButtons();
        } else if (excludedVersions.contains((isTvBox ? ",b" : ",") + 40 + ","))
        {
            showMainButtons = false;
            showMenuButtons();
        }
        // The welcome text falls back from the device message to the general message, then to the
        // built-in string.
        if (deviceMessage.isEmpty()) {
            deviceMessage = remoteConfig.getString("message");
        }
        if (deviceMessage.isEmpty()) {
            deviceMessage = getString(R.string.welcome_to_optocharts);
        }
        welcomeText.setText(deviceMessage);
    }

    // método para obtener el id único del dispositivo; en builds antiguas se necesita el permiso "READ_PHONE_STATE"
    public final void resolveDeviceId() {
        // Cleared first, so a failed lookup never leaves an id from an earlier call.
        deviceId = null;
        hasDeviceId = false;
        // Only old builds try hardware ids, and only with READ_PHONE_STATE granted. Without it the
        // method returns with deviceId null and hasDeviceId false, which blocks every pro path.
        if (getResources().getBoolean(R.bool.oldbuild)) {
            if (ContextCompat.checkSelfPermission(MainMenu.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                hasPhonePermission = false;
                return;
            } else
                hasPhonePermission = true;
            try {
                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                // The hardware id is read only below Android Q; any exception leaves deviceId
                // null, and the next source is tried.
                if (telephonyManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    deviceId = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
                hasDeviceId = false;
            }
            if (deviceId == null || deviceId.isEmpty()) {
                // Without a hardware id the build serial is tried, and the id is marked long
                // whether or not the serial is found.
                useLongId = true;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        deviceId = Build.getSerial();
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        deviceId = Build.SERIAL;
                    }
                } catch (Exception e) {
                    hasDeviceId = false;
                }
            }
        } else {
            // Newer builds skip hardware ids and always use the long ANDROID_ID form; permission
            // counts as granted.
            useLongId = true;
            hasPhonePermission = true;
        }
        // "unknown", which some devices report as a serial, is treated as missing and replaced by
        // ANDROID_ID.
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals("unknown")) {
            useLongId = true;
            deviceId = Settings.Secure.getString(MainMenu.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (!useLongId) {
            // A hardware id that AppUtils.isValidDeviceId rejects is switched to the long form as
            // well.
            useLongId = !AppUtils.isValidDeviceId(deviceId);
        }
        if (useLongId) {
            // Long ids get "c" and the crashcode appended, so ANDROID_ID "9f2e" with crashcode
            // 4321 becomes "9f2ec4321". A crashcode of 0 gives a "c0" suffix. Callers strip this
            // suffix to recover the serial.
            deviceId = deviceId + "c" + savedSettings.getInt("crashcode", 0);
        }
        // Analytics and Crashlytics are tagged with the final id, suffix included.
        analytics.setUserProperty("DeviceID", deviceId);
        FirebaseCrashlytics.getInstance().setUserId(deviceId);
        // Custom builds write a LastConnection entry on every call, so each login click or
        // permission result that reruns this method rewrites it. The path follows the agent
        // resource, or the agent field for "Choroida".
        if (isCustom) {
            String temp = deviceId;
            DatabaseReference ref = FirebaseDatabase.getInstance()
                    .getReference("OptoChartsPlus").child(getResources().getString(R.string.agent)).child("ProDevices").child(temp).child("LastConnection");
            if (agent.contains("Choroida"))
                ref = FirebaseDatabase.getInstance().getReference("OptoChartsPlus")
                        .child(agent).child("ProDevices").child(temp).child("LastConnection");
            Map<String, Object> updates = new HashMap<>();
            updates.put("time", new Date().toString());
            updates.put("UnixTime", ServerValue.TIMESTAMP);
            updates.put("DeviceID", temp);
            updates.put("longID", useLongId);
            updates.put("crashcode", savedSettings.getInt("crashcode", 0));
            updates.put("AndroidSerial", Settings.Secure.getString(MainMenu.this.getContentResolver(), Settings.Secure.ANDROID_ID));
            updates.put("APKversion", 40);
            updates.put("APKsubversion", 0);
            ref.setValue(updates);

        }
        // Reached on every path except the missing-permission return, so hasDeviceId ends true
        // even after a caught exception.
        hasDeviceId = true;
    }

    public final void showMessage(String message) {
        // Messages containing the domain fragment tested here are dropped, so the greeting for the
        // built-in account never replaces mainMessage.
        if (message.contains("@maker.example"))
            return;
        mainMessage.setText(message);
    }

    public final void showMenuButtons() {
        Button openChart = findViewById(R.id.btn_openchart);
        Button settings = findViewById(R.id.buttonsettings);
        Button requestPro = findViewById(R.id.btn_activatepro);
        Button activate = findViewById(R.id.btn_activatetrial);
        Button remote = findViewById(R.id.buttonremote);
        // A blocked build hides chart, remote and settings and shows the deprecation message. An
        // allowed build shows them with the chart button focused. The remote button appears only
        // on non-box builds, where a long press opens RemoteActivity instead of RemoteNCActivity.
        if (showMainButtons) {
            openChart.setVisibility(View.VISIBLE);
            openChart.requestFocus();
            openChart.setOnClickListener((view) -> startActivity(new Intent(MainMenu.this, ChartActivity.class)));
            if (!getResources().getBoolean(R.bool.isBox)) {
                remote.setVisibility(View.VISIBLE);
                remote.setOnClickListener((clickedView) -> startActivity(new Intent(MainMenu.this, RemoteNCActivity.class)));
                remote.setOnLongClickListener(v -> {
                    startActivity(new Intent(MainMenu.this, RemoteActivity.class));
                    return true;
                });
            } else {
                remote.setVisibility(View.GONE);
            }
            settings.setOnClickListener((clickedView) -> startActivity(new Intent(MainMenu.this, SettingsActivity.class)));
            settings.setVisibility(View.VISIBLE);
        } else {
            openChart.setVisibility(View.GONE);
            remote.setVisibility(View.GONE);
            settings.setVisibility(View.GONE);
            showMessage(getString(R.string.deprecated_version_message));
        }
        // btn_activatepro and btn_activatetrial are hidden on every call, whatever the gate
        // decides.
        requestPro.setVisibility(View.GONE);
        activate.setVisibility(View.GONE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles sign-in results sent with request code 1, separately from activityLauncher;
        // success updates the same buttons and flag.
        if (requestCode == 1) {
            IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                findViewById(R.id.btn_login).setVisibility(View.GONE);
                loggedIn = true;
                findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
                Button devices_button = findViewById(R.id.btn_devices);
                showMessage(getString(R.string.success_logged_in));
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // startService can throw IllegalStateException when the app may not start services from
        // the background. That case is ignored, and the menu still loads.
        try {
            startService(new Intent(this, BackService.class));
        } catch (IllegalStateException ignored) {
        }
        // Result code 1 is set before anything else, so a caller that started this activity for a
        // result receives 1 whenever it closes.
        setResult(1);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        firebaseAuth = FirebaseAuth.getInstance();

        setContentView(R.layout.activity_main_menu);
        PurchasesUpdatedListener purchasesListener = (billingResult, purchases) -> { };
        startupHelper = BillingClient.newBuilder(this).enablePendingPurchases().setListener(purchasesListener).build();
        // The connection is asynchronous; StartupCompleteListener receives the setup result later
        // with this activity.
        startupHelper.startConnection(new StartupCompleteListener(this));
        // Build-variant flags come from resources and are fixed per build. agent also chooses
        // database paths in most methods here.
        isTvBox = getResources().getBoolean(R.bool.isBox);
        isKec = getResources().getBoolean(R.bool.isKEC);
        isCustom = getResources().getBoolean(R.bool.iscustom);
        mainMessage = findViewById(R.id.mainmessage);
        welcomeText = findViewById(R.id.welcome_message);
        agent = getResources().getString(R.string.agent);
        analytics.setUserProperty("VIP", isCustom ? "true" : "false");
        analytics.setUserProperty("Custom", !isKec ? "KEC" : "false");
        analytics.setUserProperty("Agent", getResources().getString(R.string.agent));

        // KEC builds sign in with a built-in account; the resulting auth change reaches
        // auth_listener, which calls updateMenuState. "Choroida" agents swap the logo and hide the
        // About button.
        if (isKec) {
            firebaseAuth.signInWithEmailAndPassword("customer@maker.example", "PASSWORD_PLACEHOLDER");
            welcomeText.setText("Welcome to your customized OptoCharts");
            ImageView img_vip = findViewById(R.id.optocharts_logo);
            Glide.with(this)
                    .load(R.raw.kec_logo)
                    .into(img_vip);
        } else if (agent.contains("Choroida")) {
            welcomeText.setText("Welcome to your professional Charts");
            ImageView img_chor = findViewById(R.id.optocharts_logo);
            Glide.with(this)
                    .load(R.raw.choroida_logo)
                    .into(img_chor);
            findViewById(R.id.btn_about).setVisibility(View.GONE);
        }
        findViewById(R.id.optocharts_logo).setOnLongClickListener(v -> {
            AppUtils.showToast(MainMenu.this, "Version 6.0");
            return true;
        });
        // With id and permission the button sends requestProMail. Otherwise only old builds
        // lacking READ_PHONE_STATE on Android M or later get a dialog whose continue button is
        // handled by PermissionDialogListener; every other case does nothing.
        findViewById(R.id.btn_requestpro).setOnClickListener((view) -> {
            if (hasDeviceId && hasPhonePermission)
                requestProMail(MainMenu.this);
            else {
                if (!getResources().getBoolean(R.bool.oldbuild))
                    return;
                if (ContextCompat.checkSelfPermission(MainMenu.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainMenu.this);
                    alertDialog.setTitle(R.string.permission_needed);
                    alertDialog.setMessage(R.string.permission_needed_message);
                    alertDialog.setPositiveButton(R.string.continue_, new PermissionDialogListener(MainMenu.this));
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                }
            }
        });
        findViewById(R.id.btn_about).setOnClickListener(new AboutClickListener(this));
        Button login_buttonv = findViewById(R.id.btn_login);
        FirebaseUser user = firebaseAuth.getCurrentUser();
        // Non-KEC builds sign out a session left on the built-in account's domain and ignore the
        // result.
        if (!isKec && user != null) {
            if (user.getEmail() != null) {
                if (user.getEmail().contains("@maker.example")) {
                    AuthUI.getInstance().signOut(this).addOnCompleteListener(
                            new EmptyCompletionListener());
                }
            }
        }
        FirebaseUser signedInUser = firebaseAuth.getCurrentUser();
        login_buttonv.setOnClickListener((view) -> {
            // Sign-in opens directly on KEC builds or once a purchase status is stored, after
            // resolveDeviceId refreshes the id. Otherwise a notice dialog is shown, and
            // PreLoginDialogListener handles its confirm button.
            if (isKec || purchaseStatus != 0) {
                resolveDeviceId();
                List<AuthUI.IdpConfig> emailProviderv =
                        Collections.singletonList(new AuthUI.IdpConfig.EmailBuilder().build());

                AuthUI.SignInIntentBuilder signInBuilder = AuthUI.getInstance().createSignInIntentBuilder();
                signInBuilder.setAvailableProviders(emailProviderv);
                Intent sign_inv = signInBuilder.build();

                activityLauncher.launch(sign_inv);
            } else {
                AppUtils.showTwoButtonDialog(MainMenu.this,
                        getString(R.string.developer_notice),
                        getString(R.string.prelogin_message),
                        getString(R.string.ok) + ", " + getString(R.string.log_in),
                        new PreLoginDialogListener(MainMenu.this),
                        getString(R.string.cancel));
            }

        });
        Button logout_buttonv = findViewById(R.id.btn_logout);
        Button options_buttonv = findViewById(R.id.btn_devices);
        logout_buttonv.setOnClickListener((clickedview) -> {
            // Logout asks for confirmation; the sign-out then reaches auth_listener, which resets
            // the local license flags.
            AlertDialog.Builder logout_dialog = new AlertDialog.Builder(this);
            logout_dialog.setMessage(MainMenu.this.getString(R.string.log_out) + "?");

            logout_dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AuthUI.getInstance().signOut(MainMenu.this);
                }
            });
            logout_dialog.setNegativeButton(R.string.cancel, new DismissCancelListener());
            logout_dialog.show();
        });

        options_buttonv.setOnClickListener((clickedview) -> startActivity(new Intent(MainMenu.this, UpgradeActivity.class)));
        // savedSettings and prefsEditor are assigned only here, so saveBoolean, resolveDeviceId
        // and the version code below cannot run before this point.
        savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        prefsEditor = savedSettings.edit();
        // Version log entries use day.month.year, hour:minute and the zone offset.
        DateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm Z");
        String date = df.format(new Date());
        if (!isTvBox) {
            // Phone migration, run when the stored codeversion is below 40; TV boxes use the
            // codeboxversion keys further down.
            if (savedSettings.getInt("codeversion", defaultCode) < 40) {
                // añade un botón en la posición 13 de la configuración del control remoto
                String rbt = savedSettings.getString("remotebuttons", null);
                if (rbt != null) {
                    String[] rbt_array = rbt.split(",");
                    // Only a 45-entry list is upgraded. A "0" is inserted before old entry 13,
                    // giving 46 entries with a trailing comma, so the old entry 13 moves to
                    // position 14. Lists of any other length are left as they are.
                    if (rbt_array.length == 45) {
                        StringBuilder new_rbt = new StringBuilder();
                        for (int x = 0; x < 45; x++) {
                            if (x == 13) {
                                new_rbt.append("0,");
                            }
                            new_rbt.append(rbt_array[x]).append(",");
                        }
                        prefsEditor.putString("remotebuttons", new_rbt.toString());
                    }
                }
                // A missing crashcode becomes a random value from 1000 to 9999, because
                // nextInt(9000) yields 0 to 8999. It then stays fixed and forms the long-id
                // suffix.
                if (savedSettings.getInt("crashcode", defaultCode) == 0) {
                    Random random = new Random();
                    prefsEditor.putInt("crashcode", 1000 + random.nextInt(9000));
                }
                // cierra la sesión en instalaciones muy antiguas
                if (savedSettings.getInt("codeversion", defaultCode) < 6) {
                    AuthUI.getInstance().signOut(this);
                }
                // reinicia los datos de tiempo de suspensión del dispositivo
                if (savedSettings.getInt("codeversion", defaultCode) < 31) {
                    prefsEditor.remove("sleeptime");
                    prefsEditor.remove("sleeptime");
                    prefsEditor.remove("devicesleeptime");
                }
                // Stamps codeversion 40 and reopens the editor. The log entry is prepended, so the
                // newest comes first, as "40(0) @ <date> & <older entries>".
                prefsEditor.putInt("codeversion", 40);
                prefsEditor.apply();
                savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                prefsEditor = savedSettings.edit();
                SharedPreferences updateSettings = getSharedPreferences("updates", Context.MODE_PRIVATE);
                SharedPreferences.Editor updateEditor = updateSettings.edit();
                updateEditor.putString("versionlog", "40(0) @ " + date + " & " + updateSettings.getString("versionlog", ""));
                updateEditor.apply();
            } else if (savedSettings.getInt("codeversion", defaultCode) > 40) {
                SharedPreferences updateSettings = getSharedPreferences("updates", Context.MODE_PRIVATE);
                SharedPreferences.Editor updateEditor = updateSettings.edit();
                updateEditor.putString("versionlog", "40(0) @ " + date + " & " + updateSettings.getString("versionlog", ""));
                updateEditor.apply();
            } else if (savedSettings.getInt("codesubversion", defaultCode) != 0) {
                SharedPreferences updateSettings = getSharedPreferences("updates", Context.MODE_PRIVATE);
                SharedPreferences.Editor updateEditor = updateSettings.edit();
                updateEditor.putString("versionlog", "40(0) @ " + date + " & " + updateSettings.getString("versionlog", ""));
                updateEditor.apply();
                prefsEditor.putInt("codesubversion", 0);
                prefsEditor.apply();
                savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                prefsEditor = savedSettings.edit();
            }
        } else {
            // TV box migration, with the same steps as the phone branch but using the
            // codeboxversion and codeboxsubversion keys.
            if (savedSettings.getInt("codeboxversion", defaultCode) < 40) {
                // añade un botón en la posición 13 de la configuración del control remoto
                String rbt = savedSettings.getString("remotebuttons", null);
                if (rbt != null) {
                    String[] rbt_array = rbt.split(",");
                    if (rbt_array.length == 45) {
                        StringBuilder new_rbt = new StringBuilder();
                        for (int x = 0; x < 45; x++) {
                            if (x == 13) {
                                new_rbt.append("0,");
                            }
                            new_rbt.append(rbt_array[x]).append(",");
                        }
                        prefsEditor.putString("remotebuttons", new_rbt.toString());
                    }
                }
                if (savedSettings.getInt("crashcode", defaultCode) == 0) {
                    Random random = new Random();
                    prefsEditor.putInt("crashcode", 1000 + random.nextInt(9000));
                }
                // cierra la sesión en instalaciones muy antiguas
                if (savedSettings.getInt("codeboxversion", defaultCode) < 6) {
                    AuthUI.getInstance().signOut(this);
                }
                // reinicia los datos de tiempo de suspensión del dispositivo
                if (savedSettings.getInt("codeversion", defaultCode) < 31) {
                    prefsEditor.remove("sleeptime");
                    prefsEditor.remove("sleeptime");
                    prefsEditor.remove("devicesleeptime");
                }
                prefsEditor.putInt("codeboxversion", 40);
                prefsEditor.apply();
                savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                prefsEditor = savedSettings.edit();
                SharedPreferences updateSettings = getSharedPreferences("updates", Context.MODE_PRIVATE);
                SharedPreferences.Editor updateEditor = updateSettings.edit();
                updateEditor.putString("versionlog", "40(0) @ " + date + " & " + updateSettings.getString("versionlog", ""));
                updateEditor.apply();
            } else if (savedSettings.getInt("codeboxversion", defaultCode) > 40) {
                SharedPreferences updateSettings = getSharedPreferences("updates", Context.MODE_PRIVATE);
                SharedPreferences.Editor updateEditor = updateSettings.edit();
                updateEditor.putString("versionlog", "40(0) @ " + date + " & " + updateSettings.getString("versionlog", ""));
                updateEditor.apply();
            } else if (savedSettings.getInt("codeboxsubversion", defaultCode) != 0) {
                SharedPreferences updateSettings = getSharedPreferences("updates", Context.MODE_PRIVATE);
                SharedPreferences.Editor updateEditor = updateSettings.edit();
                updateEditor.putString("versionlog", "40(0) @ " + date + " & " + updateSettings.getString("versionlog", ""));
                updateEditor.apply();
                prefsEditor.putInt("codeboxsubversion", 0);
                prefsEditor.apply();
                savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                prefsEditor = savedSettings.edit();
            }
        }


        // Runs after the migration. apply() updates the in-memory preferences at once, so a
        // crashcode generated above is already used for the suffix.
        resolveDeviceId();
        // Startup version gate from values saved by applyRemoteMessages. The defaults of 40 and
        // "0" never block, so a first start shows the buttons until remote config says otherwise.
        int minVersion = savedSettings.getInt("minversion", 40);
        int minBoxVersion = savedSettings.getInt("minboxversion", 40);
        String excludedVersions = savedSettings.getString("excludedversions", "0");
        if (minVersion > 40 && !isTvBox) {
            showMainButtons = false;
            showMenuButtons();
        } else if (minBoxVersion > 40 && isTvBox) {
            showMainButtons = false;
            showMenuButtons();
        } else if (excludedVersions.contains((isTvBox ? ",b" : ",") + 40 + ","))
        {
            showMainButtons = false;
            showMenuButtons();
        }
        String welcomeMessage = savedSettings.getString((isTvBox ? "message_bv" : "message_v") + 40, "");
        if (welcomeMessage.isEmpty()) {
            welcomeMessage = savedSettings.getString("message", "");
        }
        if (welcomeMessage.isEmpty()) {
            welcomeMessage = getString(R.string.welcome_to_optocharts);
        }
        welcomeText.setText(welcomeMessage);
        // Session flags and status are loaded here, before auth_listener or updateMenuState read
        // them.
        isFirstRun = savedSettings.getBoolean("isfirst", true);
        deviceAdded = savedSettings.getBoolean("isadded", false);
        proAdded = savedSettings.getBoolean("isaddedaspro", false);
        freeAdded = savedSettings.getBoolean("isaddedasfree", false);
        SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
        this.purchaseStatus = purchaseStatus.getInt("status", 0);
        // FirebaseAuth calls this when it is registered and on each sign-in or sign-out. When
        // signed in, KEC builds refresh the menu and all others run the allow check.
        auth_listener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                Button logout_button = findViewById(R.id.btn_logout);
                Button login_button = findViewById(R.id.btn_login);
                if (user != null) {
                    loggedIn = true;
                    login_button.setVisibility(View.GONE);
                    // Login and logout buttons are managed only for non-custom, non-KEC builds and
                    // for the ASESVision and "Choroida" agents; && binds tighter than ||.
                    if (!isKec && !isCustom || agent.equals("ASESVision") || agent.contains("Choroida"))
                        logout_button.setVisibility(View.VISIBLE);
                    if (!isKec)
                        showMessage("Logged with " + firebaseAuth.getCurrentUser().getEmail());
                    analytics.setUserProperty("UID", user.getUid());
                    analytics.setUserProperty("Email", user.getEmail());
                    if (isKec)
                        updateMenuState();
                    else
                        checkAllowActivation();
                } else {
                    loggedIn = false;
                    if (!isKec && !isCustom || agent.equals("ASESVision") || agent.contains("Choroida"))
                        login_button.setVisibility(View.VISIBLE);
                    logout_button.setVisibility(View.GONE);
                    // Logged-out messages: KEC builds blame the connection when an id and
                    // permission exist, otherwise they point to the request button. Other builds
                    // prompt on a first run or report the logout.
                    if (isFirstRun) {
                        if (MainMenu.this.purchaseStatus == 0) {
                            if (isKec) {
                                if (hasDeviceId && hasPhonePermission)
                                    showMessage("Connection error");
                                else
                                    showMessage("\"Request activation\" to complete the process");
                            } else {
                                showMessage(getString(R.string.sign_in_to_activate));
                            }
                        }
                        login_button.setText(R.string.sign_in);
                    } else {
                        if (isKec) {
                            if (hasDeviceId && hasPhonePermission)
                                showMessage("Connection error");
                            else
                                showMessage("\"Request activation\" to complete the process");
                        } else
                            showMessage("Logged out");
                    }
                    analytics.setUserProperty("UID", null);
                    analytics.setUserProperty("Email", null);
                    SharedPreferences.Editor tempE = purchaseStatus.edit();
                    SharedPreferences.Editor tempE2 = getSharedPreferences("savedsettings", Context.MODE_PRIVATE).edit();
                    // On sign-out, status drops to 0 unless the build is custom, status is 10 or
                    // 11, or status is 1 with "manualtrial" set. "free", isaddedasfree and isadded
                    // are cleared in every case, with commit.
                    if (!isCustom && !(MainMenu.this.purchaseStatus == 11 || MainMenu.this.purchaseStatus == 10) && !(MainMenu.this.purchaseStatus == 1 && purchaseStatus.getBoolean("manualtrial", false))) {
                        tempE.putInt("status", 0);
                        MainMenu.this.purchaseStatus = 0;
                        tempE2.putBoolean("overridedefaulttrial", false);
                    }
                    tempE.putBoolean("free", false);
                    tempE.commit();
                    tempE2.putBoolean("isaddedasfree", false);
                    tempE2.putBoolean("isadded", false);
                    tempE2.commit();
                    // With no user, this detaches the status listener.
                    watchDeviceStatus();
                }
            }
        };
        firebaseAuth.addAuthStateListener(auth_listener);
        showMenuButtons();


        // Initial login state, taken from the user captured after the leftover-session sign-out
        // was requested; auth_listener overrides it as events arrive.
        if (isFirstRun && signedInUser == null) {
            loggedIn = false;
            if (!isKec && !isCustom || agent.equals("ASESVision") || agent.contains("Choroida"))
                login_buttonv.setVisibility(View.VISIBLE);
            if (this.purchaseStatus == 0) {
                showMessage(isKec ? "Unable to connect" : getString(R.string.sign_in_to_activate));
            }
            login_buttonv.setText(R.string.sign_in);
        } else if (signedInUser != null) {
            loggedIn = true;
            login_buttonv.setVisibility(View.GONE);
            if (!isKec && !isCustom || agent.equals("ASESVision") || agent.contains("Choroida"))
                logout_buttonv.setVisibility(View.VISIBLE);
            if (!isKec && !isCustom || agent.equals("ASESVision") || agent.contains("Choroida"))
                showMessage(getString(R.string.logged_with) + " " + signedInUser.getEmail());
        } else {
            loggedIn = false;
            if (!isKec && !isCustom || agent.equals("ASESVision") || agent.contains("Choroida"))
                login_buttonv.setVisibility(View.VISIBLE);

        }
        // TV boxes never show the login button; custom non-KEC boxes also hide the message line.
        if (isTvBox) {
            if (!isKec && getResources().getBoolean(R.bool.iscustom)) {
                mainMessage.setVisibility(View.GONE);
            }
            login_buttonv.setVisibility(View.GONE);
        }
        // Shortcuts appear only on non-TV phones that are not custom, or on the ASESVision and
        // "Choroida" agents.
        if (getResources().getBoolean(R.bool.istv) || isTvBox || isCustom && !agent.equals("ASESVision") && !agent.contains("Choroida")) {
            findViewById(R.id.menushortcuts_recycler).setVisibility(View.GONE);
        } else {

            List<ShortcutItem> shortcuts = new ArrayList<>();
            String[] shortcutNames = {
                    getString(R.string.chart_c),
                    getString(R.string.chart_a),
                    getString(R.string.chart_e),
                    getString(R.string.contrast),
                    getString(R.string.amsler_grid),
                    getString(R.string.color_vision),
                    getString(R.string.okn_drum),
                    getString(R.string.astigmatism),
                    getString(R.string.duochrome_test),
                    getString(R.string.worth_four_dot),
                    getString(R.string.target),
                    getString(R.string.chart_c_oblique),
                    getString(R.string.chart_n),
                    getString(R.string.chart_peds),
                    getString(R.string.chart_illiterate)
            };
            // Codes pair with shortcutNames by index, so the first name maps to 12 and the fourth
            // to 90. The loop bound 15 must match both arrays.
            int[] shortcutCodes = {12, 14, 11, 90, 25, 26, 28, 21, 27, 24, 22, 13, 15, 16, 17};
            for (int i = 0; i < 15; i++) {
                shortcuts.add(new ShortcutItem(shortcutNames[i], shortcutCodes[i]));
            }
            RecyclerView shortcutsRecycler = findViewById(R.id.menushortcuts_recycler);
            LinearLayoutManager layoutManager = new ShortcutLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            shortcutsRecycler.setLayoutManager(layoutManager);
            // MenuTouchListener and the custom layout manager receive this activity together with
            // the recycler, for touch handling and layout.
            shortcutsRecycler.setOnTouchListener(new MenuTouchListener(MainMenu.this));
            MenuShortcutAdapter shortcutAdapter = new MenuShortcutAdapter(this, shortcuts);
            shortcutsRecycler.setAdapter(shortcutAdapter);
            Handler h = new Handler();
            // Scrolling starts after 1000 ms; MenuScrollRunnable receives the handler, the adapter
            // and the list.
            h.postDelayed(new MenuScrollRunnable(MainMenu.this, shortcutAdapter, shortcutsRecycler, h), 1000);
        }
    }

    @Override
    public final void onDestroy() {
        // Stops the service started in onCreate and removes auth_listener, so FirebaseAuth no
        // longer calls back into this activity.
        stopService(new Intent(MainMenu.this, BackService.class));
        if (auth_listener != null) firebaseAuth.removeAuthStateListener(auth_listener);
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 applies only while pendingPermissionRequest is set. The id is rebuilt, and free
        // activation starts when both id and permission are now present.
        if (requestCode == 2
                && pendingPermissionRequest) {
            pendingPermissionRequest = false;
            resolveDeviceId();
            if (hasPhonePermission && hasDeviceId)
                activateFullVersion();
            else showMessage(getString(R.string.permission_error));
        }
        // Code 10 rebuilds the id and, on success, hides the request button and reads the pro
        // record again.
        if (requestCode == 10) {
            resolveDeviceId();
            if (hasPhonePermission && hasDeviceId) {
                findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
                checkProStatus();
            } else
                showMessage(getString(R.string.permission_error));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Defaults cover every key applyRemoteMessages reads. The device message key is built the
        // same way, e.g. "message_v40" on phones.
        HashMap<String, Object> defaults = new HashMap<>();
        defaults.put("message", getString(R.string.welcome_to_optocharts));
        defaults.put((isTvBox ? "message_bv" : "message_v") + 40, "");
        defaults.put("minversion", 40);
        defaults.put("whatsappcontact", 0);
        defaults.put("telegramcontact", "");
        defaults.put("minboxversion", 40);
        defaults.put("trialminutes", 32);
        defaults.put("choroidaminutes", 32);
        defaults.put("freeminutes", 60);
        defaults.put("excludedversions", "0");
        defaults.put("educationvideos", "free, vip, phone, tv");
        defaults.put("payments", "googleplay");
        defaults.put("promocodes", "");
        defaults.put("externalupdates", false);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(defaults);
        // Runs before the fetch, so it applies the values already active. RemoteConfigObserver
        // receives the fetch result, and the activity-scoped listener is dropped when the activity
        // stops.
        applyRemoteMessages();
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new RemoteConfigObserver(this));
        float pxX = savedSettings.getFloat("pxsinmillix", 0);
        // Calibration is shared once, and only when the user is logged in, it has not been shared
        // yet, and a positive pxsinmillix is stored.
        if (loggedIn && !savedSettings.getBoolean("sharedcalibrationauto", false) && pxX > 0) {
            String serial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (serial != null && !serial.isEmpty()) {
                float pxY = savedSettings.getFloat("pxsinmilliy", 0);
                // Dots are replaced because Firebase Realtime Database keys may not contain ".".
                String manufacturer = Build.MANUFACTURER.replace(".", "_");
                String model = Build.MODEL.replace(".", "_");
                String deviceName = manufacturer + " - " + model;
                DatabaseReference ref;
                FirebaseDatabase db = FirebaseDatabase.getInstance();
                ref = db
                        .getReference("CalibrationData").child("Shared").child(isTvBox ? "TVs" : "NonTVs").child(deviceName).child("Auto").child(serial);
                Map<String, Object> values = new HashMap<>();
                values.put("PixelsInMilliX", pxX);
                values.put("PixelsInMilliY", pxY);
                values.put("ScreenSize", savedSettings.getFloat("screensize", 0));
                values.put("Android", Build.VERSION.RELEASE);
                ref.setValue(values)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {

                                // The flag is set only after a successful write, so a failed
                                // upload is retried on the next resume.
                                if (task.isSuccessful()) {
                                    SharedPreferences.Editor storedData = savedSettings.edit();
                                    storedData.putBoolean("sharedcalibrationauto", true);
                                    storedData.apply();
                                }
                            }
                        });
            }
        }
        // Runs on every resume, so the license state is rechecked whenever the menu returns to the
        // front.
        updateMenuState();
    }


    /**
     * Label and chart code for one shortcut; MenuShortcutAdapter receives the list built in
     * onCreate.
     */
    public final class ShortcutItem {
        public String label = "";
        public int code = 0;

        public ShortcutItem(String text, int code) {
            label = text;
            this.code = code;
        }
    }

}
