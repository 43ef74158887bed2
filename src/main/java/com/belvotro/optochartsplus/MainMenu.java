/*
 * Runs the app's start menu: it reads build flags and saved preferences, works out a device
 * identifier, and reconciles the device's trial, free or pro state with records read and written
 * through the Firebase database chains. onCreate loads preferences, migrates old settings,
 * resolves the ID, registers a callback with auth.a and wires the buttons. onResume fetches remote
 * config and calls refreshStatus, which leads on to verifyProActivation, checkProStatus and the
 * register and remove methods. These methods share the boolean flags and purchaseStatus and copy
 * them into the "savedsettings" and "purchasestatus" preference files. Every server callback may
 * start the next step, so flags must be stored before the next call runs.
 */
package com.belvotro.optochartsplus;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.as;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.h.k;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.r;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.help.MenuShortcutAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Every flag below starts at its declared default and is overwritten from preferences in onCreate
 * and refreshStatus. The Firebase callbacks update the field and its preference together, so later
 * reads of either agree.
 */
public class MainMenu extends android.support.v7.app.c {

    TextView messageView;
    TextView welcomeView;
    FirebaseAnalytics analytics;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Mirrors the "isfirst" preference, which defaults to true. It is cleared only in the success
     * callbacks of the trial, free and pro registrations.
     */
    boolean isFirstRun = false;
    boolean isNewLaunch = true;
    boolean isAdded = false;
    boolean isAddedAsFree = false;
    boolean isAddedAsPro = false;
    boolean isLoggedIn = false;
    /**
     * Set true at the end of every resolveDeviceId run that gets past the permission check, even
     * when only ANDROID_ID was found. When the permission is denied it keeps its previous value.
     */
    boolean hasDeviceId = false;
    boolean hasPhonePermission = false;
    /**
     * Set only by the Continue button of the prompt in checkProStatus, so that request code 2 in
     * onRequestPermissionsResult knows a free registration is waiting for the ID.
     */
    boolean awaitingPermission = false;
    boolean checkedServer = false;
    boolean isTvBox = false;
    boolean isPro = false;
    boolean isKec = false;
    boolean isVip = false;
    /**
     * Cached copy of "status" in the "purchasestatus" file. It is set to 1 after a trial or free
     * registration and to 10 (phone) or 11 (TV box) after a pro registration. Any value of 5 or
     * more makes refreshStatus set isPro.
     */
    int purchaseStatus = 0;
    String agent = "";
    /**
     * Stays null until resolveDeviceId succeeds. When the value comes from a fallback source it
     * ends with "c" and the crash code.
     */
    String deviceId = null;
    /**
     * Loaded from "propluscode" on TV boxes and from "procode" otherwise. verifyProActivation
     * replaces it with the server's "Key" when one is present.
     */
    String proKey = null;
    /**
     * Cleared when the remote or cached config rules out version 32. setupButtons then hides the
     * chart, remote and settings buttons, and nothing here sets it back to true.
     */
    private boolean showShortcuts = true;
    /**
     * True when the ID did not come from TelephonyManager. It is sent to the server as "longID" or
     * "LongID" and adds the crash-code suffix to the ID.
     */
    boolean fallbackId = false;
    private FirebaseAuth auth;
    /**
     * Cleared by any touch on the shortcut list, or when the automatic scroll passes the end.
     * Either one stops the Handler loop in setupShortcuts.
     */
    boolean autoScroll = true;
    private com.google.firebase.remoteconfig.a remoteConfig;

    /**
     * Drops any text that contains the filtered account domain string, so that text never reaches
     * messageView. Any other text replaces what is currently shown.
     */
    private void showMessage(String message){
        if(message.contains("@vendor.example")){
            return;
        }
        messageView.setText(message);
    }

    /**
     * Writes through the shared editor of "savedsettings", which onCreate assigns, so neither
     * helper may run before that. apply() updates memory at once and writes to disk in the
     * background.
     */
    private void putPref(String name, String value){
        editor.putString(name,value);
        editor.apply();
    }
    private void putPrefFlag(String name, boolean value){
        editor.putBoolean(name,value);
        editor.apply();
    }

    /**
     * Updates the field and the "status" key together, so refreshStatus, which rereads the key,
     * agrees with the field.
     */
    private void setPurchaseStatus(int status){
        purchaseStatus = status;
        SharedPreferences prefs = getSharedPreferences("purchasestatus", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("status", purchaseStatus);
        editor.apply();
    }

    /**
     * Called only from resolveDeviceId, and only on isVip builds. The chain starts from the agent
     * resource string and is rebuilt from the agent field when it contains the marker string. The
     * map carries the time, the resolved ID, the fallback flag and the crash code, and no
     * completion listener is attached to the write.
     */
    private void registerLastConnection(String deviceId){
        com.google.firebase.a.d db = com.google.firebase.a.f.a()
                .a("OptoChartsPlus")
                .a(getResources().getString(R.string.agent))
                .a("ProDevices")
                .a(deviceId)
                .a("LastConnection");
        if(agent.contains("Choroida")){
            db = com.google.firebase.a.f.a()
                    .a("OptoChartsPlus")
                    .a(agent)
                    .a("ProDevices")
                    .a(deviceId)
                    .a("LastConnection");
        }
        Map<String,Object> data = new HashMap<String,Object>();
        Date current = new Date();
        data.put("time",current.toString());
        data.put("DeviceID", deviceId);
        data.put("longID", fallbackId);
        data.put("crashcode", prefs.getInt("crashcode",0));
        data.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("APKversion", 32);
        data.put("APKsubversion", 0);
        db.a(data);
    }

    /**
     * Returns false when proKey is missing or activation is null, or when AppUtils.buildLicenseKey
     * returns the literal text "null". Whether activation contains '@' is passed to the builder,
     * and every '@' is removed before the comparison, so "ab@cd" is compared as "abcd".
     */
    private boolean checkActivationCode(String activation){
        if(proKey == null || proKey.isEmpty() || activation == ""){
            return false;
        }
        if(activation == null) return false;
        String key = AppUtils.buildLicenseKey(this, proKey, activation.contains("@"));
        if(key.equals("null")){
            return false;
        }
        return (activation.replace("@","").equals(key));
    }

    /**
     * Called once from onCreate, and again whenever the version check clears showShortcuts. With
     * shortcuts shown it wires the chart and settings buttons and, on non-box builds, the remote
     * button. When they are hidden, all three buttons go and the deprecated-version message
     * appears. The two activation buttons are hidden in both cases.
     */
    private void setupButtons(){
        final Button openChart = findViewById(R.id.btn_openchart);
        Button settings = findViewById(R.id.buttonsettings);
        Button activate = findViewById(R.id.btn_activatepro);
        Button activateFill = findViewById(R.id.btn_activatetrial);
        final Button remotes = findViewById(R.id.buttonremote);
        if(showShortcuts) {
            openChart.setVisibility(View.VISIBLE);
            openChart.requestFocus();
            openChart.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(MainMenu.this, ChartActivity.class));
                }
            });
            if(!getResources().getBoolean(R.bool.isBox)) {
                remotes.setVisibility(View.VISIBLE);
                remotes.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(new Intent(MainMenu.this, RemoteNCActivity.class));
                    }
                });
                // A long press opens RemoteActivity, while a normal click opens RemoteNCActivity.
                remotes.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        startActivity(new Intent(MainMenu.this, RemoteActivity.class));
                        return true;
                    }
                });
            }
            else{
                remotes.setVisibility(View.GONE);
            }
            settings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(MainMenu.this, SettingsActivity.class));
                }
            });
            settings.setVisibility(View.VISIBLE);
        }
        else{
            openChart.setVisibility(View.GONE);
            remotes.setVisibility(View.GONE);
            settings.setVisibility(View.GONE);
            showMessage(getString(R.string.deprecated_version_message));
        }
        activate.setVisibility(View.GONE);
        activateFill.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless auth.a() is non-null. It reads the flag under the public "Free"/"isFree"
     * keys, or under the admin keys on isKec builds. The callback then chooses between
     * registerFreeDevice, a permission prompt, and the trial or request fallback.
     */
    private void checkProStatus() {
        if (auth.a() != null) {
            r user = auth.a();
            user.i();
            com.google.firebase.a.f db = com.google.firebase.a.f.a();
            com.google.firebase.a.d freeres = db.a("OptoChartsPublic")
                    .a("Free")
                    .a("isFree");
            com.google.firebase.a.d res = freeres;
            if(isKec){
                res = db.a("OptoChartsPlus")
                    .a("KentuckyEyeCare")
                    .a("Admin")
                    .a("ActivePro");
            }
            res.a(new com.google.firebase.a.n() {
                @Override
                public void a(com.google.firebase.a.a dataSnapshot) {
                    // checkedServer records that an answer arrived. A null snapshot leaves active
                    // false, and a non-null one is cast to Boolean from dataSnapshot.c().
                    checkedServer = true;
                    boolean active = false;
                    if (dataSnapshot != null) {
                        active = (Boolean) dataSnapshot.c();
                    }
                    if (active) {
                        // With the flag on and an ID resolved, the device goes straight to
                        // registerFreeDevice. With permission granted but no ID, only a message is
                        // shown.
                        if (hasDeviceId) {
                            registerFreeDevice();
                        }
                        else{
                            if(hasPhonePermission) {
                                showMessage(getString(R.string.cant_find_device_code) + "...");
                            }else{
                                // On Android M and later a dialog explains the need for the
                                // permission. Its Continue button sets awaitingPermission and
                                // requests READ_PHONE_STATE with code 2.
                                // onRequestPermissionsResult then resolves the ID and calls
                                // registerFreeDevice. Below M only a toast is shown.
                                if(android.support.v4.app.a.b(MainMenu.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        android.support.v7.app.b.a prompt = new android.support.v7.app.b.a(MainMenu.this);
                                        prompt.a(R.string.permission_needed).b(R.string.permission_needed_message_forfree)
                                                .a(R.string.continue_, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        awaitingPermission = true;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}
                                                                    , 2);
                                                        }
                                                    }
                                                }).a(true);
                                        prompt.c();
                                    }else{
                                        AppUtils.showToast(MainMenu.this, getString(R.string.permission_error));
                                    }
                                }
                            }
                        }
                    } else if(active || !isAdded){
                        if(isKec) {
                            submitRequest();
                        }else{
                            registerTrialDevice();
                        }
                    }
                }

                @Override
                public void a(com.google.firebase.a.b databaseError) {
                    if(isKec) {
                        submitRequest();
                    }else{
                        registerTrialDevice();
                    }
                }
            });
        }
    }

    /**
     * Looks up this device's pro record and reconciles it with local state. It needs a non-empty
     * deviceId, hasDeviceId and hasPhonePermission, and otherwise does at most show a sign-in
     * message. The lookup chain starts with the public keys, is replaced on isKec builds, and is
     * replaced again when agent contains the marker string, so the agent check wins if both apply.
     */
    private void verifyProActivation() {
        if (isFirstRun && !isLoggedIn) {
            showMessage((isKec ? "Not connected to our servers yet" : getString(R.string.sign_in_to_activate)));
        }
        if (deviceId != null && !deviceId.isEmpty()) {
            if (hasDeviceId) {
                if(!hasPhonePermission)return;
                // check here if the current device is registered as pro
                com.google.firebase.a.f db = com.google.firebase.a.f.a();
                com.google.firebase.a.d proeditionreference = db.a("OptoChartsPublic")
                        .a("Pro")
                        .a("Devices")
                        .a(deviceId);
                com.google.firebase.a.d proedition = proeditionreference;
                if(isKec) {
                    proedition = db.a("OptoChartsPlus")
                            .a("KentuckyEyeCare")
                            .a("ProDevices")
                            .a(deviceId);
                }
                if(agent.contains("Choroida")) {
                    proedition = db.a("OptoChartsPlus")
                            .a(agent)
                            .a("ProDevices")
                            .a(deviceId);
                }
                proedition.a(new com.google.firebase.a.n() {
                    @Override
                    public void a(com.google.firebase.a.a dataSnapshot) {
                        // proKey is reloaded from preferences on every answer, from the same key
                        // that registerProDevice wrote for this device type.
                        SharedPreferences status = getSharedPreferences("purchasestatus", 0);
                        proKey = (isTvBox) ?
                                status.getString("propluscode", null) : status.getString("procode", null);
                        // active starts as true, so a record whose "Active" check fails counts as
                        // active. The NullPointerException catch keeps it true when the value
                        // cannot be unboxed.
                        boolean active = true;
                        if(dataSnapshot.a("Active").b()) {
                            try{
                                active = (Boolean) dataSnapshot.a("Active").c();
                            }catch (NullPointerException ex){
                                ex.printStackTrace();
                                active = true;
                            }
                        }
                        if (active) {
                            // The server "Key" is handled first. If the ActivationData check
                            // passes, isAddedAsPro is set and the key is null or equal to the
                            // local one, nothing changes. Otherwise the server key replaces proKey
                            // and must pass checkActivationCode unless "OverrideKey" holds true.
                            // Only then does registerProDevice write the activation.
                            if(dataSnapshot.a("Key").b()) {
                                String key = (String) dataSnapshot.a("Key").c();
                                // Already activated with the same key
                                if(dataSnapshot.a("ActivationData").b() && isAddedAsPro
                                        && (key == null || key.equals(proKey))) {
                                    return;
                                }
                                proKey = key;
                                boolean overrideKey = dataSnapshot.a("OverrideKey").b()
                                        ? (Boolean) dataSnapshot.a("OverrideKey").c() : false;
                                if(!checkActivationCode(proKey) && !overrideKey) {
                                    showMessage("Code error");
                                    return;
                                }
                                registerProDevice();
                                return;
                            }
                            // With no Key but with ActivationData, the device is taken as already
                            // activated. Only the isaddedaspro flag is stored, through a new
                            // editor on "savedsettings" rather than the shared one.
                            if(dataSnapshot.a("ActivationData").b()) {
                                SharedPreferences prefs = getSharedPreferences("savedsettings", 0);
                                isAddedAsPro = true;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isaddedaspro", isAddedAsPro);
                                editor.apply();
                                return;
                            }
                            // With neither Key nor ActivationData but with a locally saved key,
                            // the flag is reset and registerProDevice tries to activate with that
                            // local key.
                            if(!dataSnapshot.a("ActivationData").b() && proKey != null){
                                SharedPreferences prefs = getSharedPreferences("savedsettings", 0);
                                isAddedAsPro = false;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isaddedaspro", isAddedAsPro);
                                editor.apply();
                                registerProDevice();
                                return;
                            }
                            // With no key anywhere the device is not pro here, so the flag is
                            // cleared and control falls through to checkProStatus.
                            isAddedAsPro = false;
                            putPrefFlag("isaddedaspro",isAddedAsPro);
                        } else {
                            // An inactive record triggers removeProDevice only while "removedpro"
                            // is unset. removeProDevice sets it on success and registerProDevice
                            // clears it, so later launches don't repeat the deactivation write.
                            if (!prefs.getBoolean("removedpro", false)) {
                                removeProDevice();
                                return;
                            }
                            putPrefFlag("isaddedaspro",false);
                            isAddedAsPro = false;
                        }
                        // The test reduces to !isKec || isLoggedIn: isKec builds ask for the free
                        // flag only after sign-in.
                        if(!isKec || (isKec && isLoggedIn)) {
                            checkProStatus();
                        }
                    }

                    @Override
                    public void a(com.google.firebase.a.b databaseError) {
                        // A failed lookup falls back to the same free-flag check, under the same
                        // sign-in rule.
                        if(!isKec || (isKec && isLoggedIn)) {
                            checkProStatus();
                        }
                    }
                });
            }
        } else{
            if (!isLoggedIn && !isKec) {
                showMessage(getString(R.string.sign_in_to_activate));
            }
        }
    }

    /**
     * Writes a trial record keyed by the uid and the ANDROID_ID, or under the agent keys when
     * agent contains the marker string. If auth.a() returns null it only shows the sign-in
     * message. The resolved-ID fields are added only when deviceId is non-empty.
     */
    private void registerTrialDevice() {
        // Progress text appears only on a first run or for a device not yet added, so repeated
        // registrations stay quiet.
        if (isFirstRun || !isAdded) {
            showMessage(getString(R.string.registering_device) + ".....");
        }
        r user = auth.a();
        if (user != null) {
            final r u = user;
            String uid = user.a();
            com.google.firebase.a.f db = com.google.firebase.a.f.a();

            final String serial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            com.google.firebase.a.d trialres = db.a("OptoChartsPublic")
                    .a("Users")
                    .a(uid)
                    .a("TrialDevices")
                    .a(serial);
            com.google.firebase.a.d res = trialres;
            if(agent.contains("Choroida")) {
                res = db.a("OptoChartsPlus")
                        .a(agent)
                        .a("Users")
                        .a(uid)
                        .a("TrialDevices")
                        .a(serial);
            }
            getSharedPreferences("purchasestatus", 0);

            // Date object
            Date date = new Date();

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("TimeMillis", String.valueOf(date.getTime()));
            data.put("Time", date.toString());
            // For example, manufacturer "M", model "X1" and release "9" give "M - X1 - 9".
            data.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
            data.put("Pro", isPro);
            data.put("uid", uid);
            if (deviceId != null && !deviceId.isEmpty()) {
                data.put("DeviceID", deviceId);
                data.put("longID", fallbackId);
                data.put("crashcode", prefs.getInt("crashcode",0));
            }
            data.put("Serial", serial);
            data.put("PurchaseStatus", purchaseStatus);
            data.put("Codeversion", 3);
            data.put("APKversion", 32);
            res.a(data)
                    .a(new com.google.android.gms.h.e<Void>() {
                        @Override
                        public void a(k<Void> task) {
                            // When task.b() holds, a first run logs "trial_added", sets status 1
                            // and removes "last" and "past" from "savedsettings". A device not yet
                            // added also logs "added". Both then store isfirst false and isadded
                            // true, which stops the progress text on later launches.
                            if (task.b()) {
                                if (isFirstRun) {
                                    showMessage("Added device successfully");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("serial", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
                                    bundle.putString("email", u.i());
                                    bundle.putString("uid", u.a());
                                    bundle.putString("deviceid", deviceId);
                                    analytics.a("trial_added",bundle);
                                    setPurchaseStatus(1);
                                    SharedPreferences prefs = getSharedPreferences("savedsettings", 0);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.remove("last");
                                    editor.remove("past");
                                    editor.apply();
                                }
                                if (!isAdded) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("serial", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
                                    bundle.putString("email", u.i());
                                    bundle.putString("uid", u.a());
                                    bundle.putString("deviceid", deviceId);
                                    analytics.a("added",bundle);
                                }
                                analytics.a("Pro",String.valueOf(false));
                                analytics.a("Free",String.valueOf(false));
                                analytics.a("Trial",String.valueOf(true));
                                putPrefFlag("isfirst", false);
                                putPrefFlag("isadded", true);
                                isAdded = true;
                                isFirstRun = false;
                            }
                        }
                    })
                    .a(new com.google.android.gms.h.f() {
                        @Override
                        public void a(Exception e) {
                            // A failed write is reported only on a first run, and the flags stay
                            // as they were, so the next refresh tries again.
                            if (isFirstRun) {
                                showMessage(getString(R.string.failed_add_device));
                            }
                        }
                    });
        } else {
            showMessage(getString(R.string.sign_in_to_activate) + "...");
            return;
        }
    }

    /**
     * Writes an ActivationData record for deviceId and, when task.b() holds, stores the key and
     * pro status locally. A null or empty deviceId shows an ID error, and a missing hasDeviceId or
     * phone permission returns silently. The record chain uses the same precedence as
     * verifyProActivation: public keys, then isKec, then the agent marker.
     */
    private void registerProDevice() {
        if (isFirstRun || !isAddedAsPro) {
            showMessage(getString(R.string.registering_pro) + "...");
        }
        if (deviceId == null) {
            showMessage(getString(R.string.failed_activate) + ": " + getString(R.string.id_error));
            return;
        }
        if (deviceId.isEmpty()) {
            showMessage(getString(R.string.failed_activate) + ": " + getString(R.string.id_error) + "..");
            return;
        }
        if (hasDeviceId) {
            if(!hasPhonePermission)return;
            // check here if the current device is registered
            final r user = auth.a();
            com.google.firebase.a.f db = com.google.firebase.a.f.a();
            com.google.firebase.a.d res1 = db.a("OptoChartsPublic")
                    .a("Pro")
                    .a("Devices")
                    .a(deviceId)
                    .a("ActivationData");
            com.google.firebase.a.d res = res1;
            if(isKec) {
                res = db.a("OptoChartsPlus")
                        .a("KentuckyEyeCare")
                        .a("ProDevices")
                        .a(deviceId)
                        .a("ActivationData");
            }
            if(agent.contains("Choroida")) {
                res = db.a("OptoChartsPlus")
                        .a(agent)
                        .a("ProDevices")
                        .a(deviceId)
                        .a("ActivationData");
            }
            final com.google.firebase.a.d finalRes = res;
            getSharedPreferences("purchasestatus", 0);
            // Date object
            Date date = new Date();
            Map<String, Object> data = new HashMap<String, Object>();
            String uid = null;
            // verifyProActivation can reach here without a signed-in user. The map then carries
            // only User as null, with no email or UID.
            if (user != null) {
                data.put("UserEmail", user.i());
                data.put("UserUID", user.a());
                uid = user.g();
            }
            data.put("User", uid);
            data.put("isPro", isPro);
            data.put("isKEC",isKec);
            data.put("longID",fallbackId);
            data.put("crashcode", prefs.getInt("crashcode",0));
            data.put("Key", proKey);
            data.put("DeviceID", deviceId);
            data.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            data.put("TimeMillis", String.valueOf(date.getTime()));
            data.put("Time", date.toString());
            data.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
            data.put("IsTVBox", isTvBox);
            data.put("PurchaseStatus", purchaseStatus);
            data.put("Codeversion", 3);
            data.put("APKversion", 32);
            finalRes.a().a(data)
                    .a(new com.google.android.gms.h.e<Void>() {
                        @Override
                        public void a(k<Void> task) {
                            // TV boxes get status 11 with the key in "propluscode", and other
                            // devices get 10 with "procode". Both values are at least 5, so
                            // refreshStatus sets isPro from them.
                            if (task.b()) {
                                com.google.firebase.analytics.FirebaseAnalytics analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(MainMenu.this);
                                showMessage(getString(R.string.added_pro));
                                Bundle bundle = new Bundle();
                                bundle.putString("serial", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
                                bundle.putString("deviceid", deviceId);
                                if (user != null) {
                                    bundle.putString("email", user.i());
                                    bundle.putString("uid", user.a());
                                } else {
                                    bundle.putString("User", null);
                                }
                                analytics.a("pro_added",bundle);
                                putPrefFlag("isaddedaspro", true);
                                isAddedAsPro = true;
                                SharedPreferences prefs = getSharedPreferences("purchasestatus", 0);
                                SharedPreferences.Editor editor = prefs.edit();
                                int status = 10;
                                if (isTvBox) {
                                    status = 11;
                                    editor.putString("propluscode", proKey);
                                }
                                else {
                                    editor.putString("procode", proKey);
                                }
                                editor.putInt("status", status);
                                editor.apply();
                                putPrefFlag("isfirst", false);
                                putPrefFlag("isadded", true);
                                // Clearing "removedpro" lets removeProDevice run again if the
                                // server later marks this device inactive.
                                putPrefFlag("removedpro", false);
                                isAdded = true;
                                isFirstRun = false;
                                isPro = true;
                                analytics.a("Pro",String.valueOf(true));
                                analytics.a("Free",String.valueOf(false));
                                // Hides the request button once the device is pro, which matches
                                // refreshStatus hiding it whenever isPro is true.
                                findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
                            }
                        }
                    })
                    .a(new com.google.android.gms.h.f() {
                        @Override
                        public void a(Exception e) {
                            showMessage(getString(R.string.failed_pro) + ":" + getString(R.string.connection_error) + "..");
                        }
                    });
        } else {
            return;
        }

    }

    /**
     * Empties the whole "purchasestatus" file with commit(), which writes synchronously and
     * returns false on failure, and in that case nothing else happens. After the clear every read
     * returns its default: status 0, so isPro keeps its previous value, and proKey becomes the
     * empty string. The record then goes under DeactivationData, with the usual path precedence.
     */
    private void removeProDevice() {
        showMessage("------");
        SharedPreferences prefs = getSharedPreferences("purchasestatus", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        if (!editor.commit()) {
            return;
        }
        purchaseStatus = prefs.getInt("status", 0);
        if (purchaseStatus >= 5) isPro = true;
        proKey = isTvBox ?
                prefs.getString("propluscode", "") : prefs.getString("procode", "") ;
        if (deviceId == null) {
            showMessage(getString(R.string.failed) + ": " + getString(R.string.id_error));
            return;
        }
        if (deviceId.isEmpty()) {
            showMessage(getString(R.string.failed) + ": " + getString(R.string.id_error));
            return;
        }
        final r user = auth.a();
        com.google.firebase.a.f db = com.google.firebase.a.f.a();
        com.google.firebase.a.d deletionres = db.a("OptoChartsPublic")
                .a("Pro")
                .a("Devices")
                .a(deviceId)
                .a("DeactivationData");
        com.google.firebase.a.d res = deletionres;
        if(isKec){
            res = db.a("OptoChartsPlus")
                    .a("KentuckyEyeCare")
                    .a("ProDevices")
                    .a(deviceId)
                    .a("DeactivationData");
        }
        if(agent.contains("Choroida")){
            res = db.a("OptoChartsPlus")
                    .a(agent)
                    .a("ProDevices")
                    .a(deviceId)
                    .a("DeactivationData");
        }
        Date date = new Date();
        Map<String, Object> data = new HashMap<String, Object>();
        String uid = null;
        if (user != null) {
            data.put("UserEmail", user.i());
            data.put("UserUID", user.a());
            uid = user.g();
        }
        data.put("User", uid);
        data.put("isPro", isPro);
        data.put("Key", proKey);
        data.put("DeviceID", deviceId);
        data.put("longID",fallbackId);
        data.put("crashcode", this.prefs.getInt("crashcode",0));
        data.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("TimeMillis", String.valueOf(date.getTime()));
        data.put("Time", date.toString());
        data.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
        data.put("IsTVBox", isTvBox);
        data.put("PurchaseStatus", purchaseStatus);
        data.put("Codeversion", 3);
        data.put("APKversion", 32);
        res
                .a().a(data)
                .a(new com.google.android.gms.h.e<Void>() {
                    @Override
                    public void a(k<Void> task) {
                        // When task.b() holds, the added flags drop and "removedpro" is set so
                        // verifyProActivation won't call this again. Non-isKec builds then check
                        // the free flag.
                        if (task.b()) {
                            com.google.firebase.analytics.FirebaseAnalytics analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(MainMenu.this);
                            Bundle bundle = new Bundle();
                            bundle.putString("serial", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
                            bundle.putString("deviceid", deviceId);
                            if (user != null) {
                                bundle.putString("email",user.i());
                                bundle.putString("uid", user.a());
                            } else {
                                bundle.putString("User", null);
                            }
                            analytics.a("pro_removed", bundle);
                            putPrefFlag("isaddedaspro", false);
                            isAddedAsPro = false;
                            putPrefFlag("isadded", false);
                            isAdded = false;
                            analytics.a("Pro",String.valueOf(false));
                            putPrefFlag("removedpro", true);
                            if(!isKec) {
                                checkProStatus();
                            }
                        }
                    }
                })
                .a(new com.google.android.gms.h.f() {
                    @Override
                    public void a(Exception e) {
                    }
                });
    }

    /**
     * Records the device as free. On the public chain the record is keyed by uid and deviceId,
     * while isKec and agent-marker builds key it by deviceId with a "Trial" child. It needs
     * auth.a() to be non-null and shows only a message otherwise. deviceId is not checked here
     * because both callers come here only when hasDeviceId is true.
     */
    private void registerFreeDevice() {
        if (isFirstRun || !isAddedAsFree) {
            showMessage(getString(R.string.registering_full_version) + " ....");
        }
        final r user = auth.a();
        if (user != null) {
            String uid = user.a();
            // check here if the current device is registered as free
            com.google.firebase.a.f db = com.google.firebase.a.f.a();
            final String serial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            com.google.firebase.a.d freepathres = db.a("OptoChartsPublic")
                    .a("Free")
                    .a("Devices")
                    .a(uid)
                    .a(deviceId);
            com.google.firebase.a.d res = freepathres;
            if(isKec) {

                res =db.a("OptoChartsPlus")
                        .a("KentuckyEyeCare")
                        .a("ProDevices")
                        .a(deviceId)
                        .a("Trial");
            }
            if(agent.contains("Choroida")) {
                res = db.a("OptoChartsPlus")
                        .a(agent)
                        .a("ProDevices")
                        .a(deviceId)
                        .a("Trial");
            }
            // Date object
            Date date = new Date();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("TimeMillis", String.valueOf(date.getTime()));
            data.put("Time", date.toString());
            // After the first success "ActivationDate" is stored, so later writes resend that
            // date. Before then the current time is sent.
            data.put("ActivationDate", prefs.getString("ActivationDate", date.toString()));
            data.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
            data.put("Pro", isPro);
            data.put("isTVBox", isTvBox);
            data.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            data.put("Serial", serial);
            data.put("DeviceID", deviceId);
            data.put("longID", fallbackId);
            data.put("crashcode", prefs.getInt("crashcode",0));
            data.put("Email", user.i());
            data.put("Codeversion", 3);
            data.put("APKversion", 32);
            data.put("Androidversion", Build.VERSION.RELEASE);
            data.put("isFree", getSharedPreferences("purchasestatus", 0).getBoolean("free", false));
            // The calibration pair is sent only once pxsinmillix is positive. The Y value is read
            // alongside it without a check of its own.
            float x = prefs.getFloat("pxsinmillix",0f);
            if(x > 0){
                float y = prefs.getFloat("pxsinmilliy",0f);
                data.put("PixelsInMilliX", x);
                data.put("PixelsInMilliY", y);
            }
            res.a(data)
                    .a(new com.google.android.gms.h.e<Void>() {
                        @Override
                        public void a(k<Void> task) {
                            if (task.b()) {
                                setPurchaseStatus(1);
                                SharedPreferences prefs = getSharedPreferences("purchasestatus", 0);
                                // wasFree is read before "free" is set, so the message, the
                                // "free_updated" event and ActivationDate are recorded only on the
                                // first success. setPurchaseStatus(1) also makes refreshStatus
                                // hide the request button.
                                boolean wasFree = prefs.getBoolean("free", false);
                                SharedPreferences settingsprefs = getSharedPreferences("savedsettings", 0);
                                SharedPreferences.Editor settingseditor = settingsprefs.edit();
                                settingseditor.remove("last");
                                settingseditor.remove("past");
                                settingseditor.apply();
                                if (!wasFree) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("free", true);
                                    editor.apply();
                                    showMessage(getString(R.string.enjoy_full_version));
                                    Bundle bundle = new Bundle();
                                    bundle.putString("serial", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
                                    bundle.putString("email", user.i().toString());
                                    bundle.putString("uid", user.a().toString());
                                    analytics.a("free_updated",bundle);
                                    putPref("ActivationDate",date.toString());
                                }
                                analytics.a("Pro",String.valueOf(false));
                                analytics.a("Free",String.valueOf(true));
                                putPrefFlag("isfirst", false);
                                putPrefFlag("isaddedasfree", true);
                                putPrefFlag("isadded", true);
                                isAdded = true;
                                isAddedAsFree = true;
                                isFirstRun = false;
                                findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
                            } else {
                                // When task.b() is false, the free flags are cleared. The method
                                // falls back to submitRequest or registerTrialDevice, as
                                // checkProStatus does when the flag is off.
                                SharedPreferences prefs = getSharedPreferences("purchasestatus", 0);
                                SharedPreferences.Editor editor = prefs.edit();
                                showMessage(getString(R.string.unable_add_free));
                                editor.putBoolean("free", false);
                                putPrefFlag("isaddedasfree", false);
                                isAddedAsFree = false;
                                editor.apply();
                                if(isKec){
                                    submitRequest();
                                }
                                else {
                                    registerTrialDevice();
                                }
                            }
                            // Set on both outcomes, but only after the callback's other steps have
                            // run.
                            checkedServer = true;
                        }
                    })
                    .a(new com.google.android.gms.h.f() {
                        @Override
                        public void a(Exception e) {
                            // An exception shows a placeholder message on non-isKec builds and
                            // leaves every flag unchanged.
                            if(!isKec) {
                                showMessage(".......");
                            }
                        }
                    });
        } else {
            showMessage((isKec ?
                    "Unable to connect to our servers" :
                    getString(R.string.sign_in_to_activate) + " .."));
            return;
        }
    }

    /**
     * Rereads state from both preference files and picks the next server step. It runs on every
     * onResume and, on isKec builds, from the auth.a callback after sign-in. isVip builds return
     * at once unless agent matches one of the two agent strings tested here.
     */
    private void refreshStatus(){
        if(isVip && !agent.equals("ASESVision") && !agent.contains("Choroida"))return;
        SharedPreferences purchasestatus = getSharedPreferences("purchasestatus", 0);
        purchaseStatus = purchasestatus.getInt("status", 0);
        isFirstRun = prefs.getBoolean("isfirst", true);
        isAdded = prefs.getBoolean("isadded", false);
        isAddedAsPro = prefs.getBoolean("isaddedaspro", false);
        isAddedAsFree = prefs.getBoolean("isaddedasfree", false);
        // Statuses 10 and 11 from registerProDevice pass this test. isPro is never set back to
        // false here.
        if (purchaseStatus >= 5) isPro = true;
        // The request button stays visible only on isKec builds that are not pro and whose status
        // is not 1.
        if(isPro || !isKec || purchaseStatus == 1){
            findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
        }
        // With an ID, verifyProActivation takes over. Without one, isKec builds show the request
        // button, and other builds either prompt for sign-in on a first run or check the free flag
        // once signed in.
        if (hasDeviceId) {
            verifyProActivation();
        }
        else if(!isPro && isKec && purchaseStatus != 1){
            findViewById(R.id.btn_requestpro).setVisibility(View.VISIBLE);
        }
        else if(!isKec) {
            if (isFirstRun && !isLoggedIn) {
                showMessage(getString(R.string.sign_in_to_activate));
            }
            else if(!isPro && isLoggedIn){
                checkProStatus();
            }
            else if(!isPro){
            }
            else if(hasPhonePermission){
            }
            else{
                // Reached only when isPro is true and hasPhonePermission is false, and the
                // first-run sign-in case has not applied.
                showMessage(getString(R.string.pro) + ": " + getString(R.string.permission_error));
            }
        }
    }

    /**
     * Installs the defaults and applies them at once, so preferences and the welcome text are set
     * before the network answers. When the task from remoteConfig.c() reports task.b(),
     * remoteConfig.b() runs and the values are applied again. The defaults of 32 for both minimums
     * and "0" for the excluded list keep this build enabled.
     */
    private void fetchRemoteConfig(){
        Map<String,Object> defaultConfig = new HashMap<>();
        defaultConfig.put("message",getString(R.string.welcome_to_optocharts));
        // The version-specific message key is "message_v32" on phones and "message_bv32" on boxes.
        // Its empty default makes applyRemoteConfig fall back to the general message.
        defaultConfig.put((isTvBox ? "message_bv" : "message_v")
                        + String.valueOf(32),
                "");
        defaultConfig.put("minversion",32);
        defaultConfig.put("whatsappcontact",0);
        defaultConfig.put("telegramcontact","");
        defaultConfig.put("minboxversion",32);
        defaultConfig.put("trialminutes",32);
        defaultConfig.put("choroidaminutes",32);
        defaultConfig.put("freeminutes", 60);
        defaultConfig.put("excludedversions","0");
        defaultConfig.put("educationvideos","free, vip, phone, tv");
        defaultConfig.put("payments","googleplay");
        defaultConfig.put("promocodes","");
        remoteConfig = com.google.firebase.remoteconfig.a.a();
        remoteConfig.a(defaultConfig);
        applyRemoteConfig();
        remoteConfig.c()
                .a(this, new com.google.android.gms.h.e<Void>() {
                    @Override
                    public void a(k<Void> task) {
                        if (task.b()) {
                            remoteConfig.b();
                            applyRemoteConfig();
                        }
                    }
                });
    }

    /**
     * Copies the config into "savedsettings" so that onCreate can apply it on the next launch
     * before any fetch completes. The minimum, minute and contact keys must hold numeric strings,
     * because Integer.valueOf and Long.valueOf throw NumberFormatException otherwise.
     */
    private void applyRemoteConfig(){
        SharedPreferences.Editor editor = prefs.edit();
        String specific = remoteConfig.a((isTvBox ? "message_bv" : "message_v")
                            + String.valueOf(32));
        String message = remoteConfig.a("message");
        editor.putString("message", message);
        editor.putString("payments",remoteConfig.a("payments"));
        editor.putString("promocodes",remoteConfig.a("promocodes"));
        editor.putString(
                (isTvBox ? "message_bv" : "message_v") + String.valueOf(32),
                specific);
        int minversion = Integer.valueOf(remoteConfig.a("minversion"));
        int minboxversion = Integer.valueOf(remoteConfig.a("minboxversion"));
        // A locally set "overridedefaulttrial" keeps the stored trial minutes. Otherwise
        // agent-marker builds take a separate minutes key.
        if(!prefs.getBoolean("overridedefaulttrial", false)) {
            editor.putInt("trialminutes", Integer.valueOf(agent.contains("Choroida") ? remoteConfig.a("choroidaminutes") :
                    remoteConfig.a("trialminutes")));
        }
        editor.putInt("freeminutes", Integer.valueOf(remoteConfig.a("freeminutes")));
        editor.putInt("minversion", minversion);
        editor.putInt("minboxversion", minboxversion);
        editor.putLong("whatsappcontact",Long.valueOf(remoteConfig.a("whatsappcontact")));
        editor.putString("telegramcontact",remoteConfig.a("telegramcontact"));
        editor.putString("educationvideos",remoteConfig.a("educationvideos"));
        String excludedversions = remoteConfig.a("excludedversions");
        editor.putString("excludedversions",excludedversions);
        editor.apply();
        // The menu is hidden when this platform's minimum exceeds 32, or when the excluded list
        // contains the version wrapped in commas. For example "0,31,32," hides a phone build,
        // which looks for ",32,", but not a box build, which looks for ",b32,". The surrounding
        // commas stop "132" from matching, and an entry at the very start of the list is never
        // matched.
        if((minversion > 32 && !isTvBox)
                || (minboxversion > 32 && isTvBox)
                || excludedversions.contains((isTvBox ? ",b" : ",") + String.valueOf(32) + ","))
        {
            showShortcuts = false;
            setupButtons();
        }
        // The welcome text falls back from the version message to the general message and then to
        // the built-in string, so it is never blank.
        if(specific.isEmpty())specific = remoteConfig.a("message");
        if (specific.isEmpty()) specific = getString(R.string.welcome_to_optocharts);
        welcomeView.setText(specific);
    }

    /**
     * Without READ_PHONE_STATE it only clears hasPhonePermission and returns, leaving deviceId and
     * hasDeviceId as they were. Otherwise it tries TelephonyManager.getDeviceId, then the build
     * serial, and finally ANDROID_ID. The result is passed to analytics.a and
     * com.crashlytics.android.a.b, and isVip builds also write registerLastConnection.
     */
    private void resolveDeviceId(){
        if(android.support.v4.app.a.b(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            hasPhonePermission = false;
            return;
        }
        else{
            hasPhonePermission = true;
        }
        // The reset comes before the lookups, so an ID from an earlier call can't survive a failed
        // lookup.
        deviceId = null;
        hasDeviceId = false;
        try {
            TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tel != null) {
                // getDeviceId is tried only below Android Q. On Q and later deviceId stays null
                // and the later steps supply it. Any exception is caught and leaves deviceId as it
                // was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        deviceId = tel.getDeviceId();
                } else {
                    deviceId = tel.getDeviceId();
                }
            }
        }
        catch(Exception ex){
            hasDeviceId = false;
        }
        if (!(deviceId != null && !deviceId.isEmpty())){
            fallbackId = true;
            try {
                // The serial is tried below Q as well: Build.getSerial on O through P, and the
                // Build.SERIAL field before O.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        deviceId = Build.getSerial();
                }
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    deviceId = Build.SERIAL;
                }
            }
            catch(Exception ex){
                hasDeviceId = false;
            }
        }
        // LAST RESORT
        if (!(deviceId != null && !deviceId.isEmpty()) || deviceId.equals("unknown")){
            fallbackId = true;
            deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        }

        // Fallback IDs get "c" plus the crash code, so ANDROID_ID "f00d" with crashcode 4321
        // becomes "f00dc4321". Migration keeps the crash code in 1000–9999, so the suffix usually
        // has four digits.
        if(fallbackId)deviceId += "c" + String.valueOf(prefs.getInt("crashcode",0));

        analytics.a("DeviceID",deviceId);
        com.crashlytics.android.a.b(deviceId);
        if(isVip){
            registerLastConnection(deviceId);
        }

        hasDeviceId = true;
    }

    /**
     * Both branches call resolveDeviceId before launching the sign-in intent with request code 1,
     * which onActivityResult handles. Non-isKec devices with status 0 first see a notice dialog,
     * and only its confirm button continues.
     */
    private void startLogin(){
        if (!isKec && purchaseStatus == 0) {
            String title = getString(R.string.developer_notice);
            String message = getString(R.string.prelogin_message);
            AppUtils.showTwoButtonDialog(this, title, message, getString(R.string.ok)
                    + ", "
                    + getString(R.string.log_in), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resolveDeviceId();
                        List<com.firebase.ui.auth.a.b> providers = Arrays.asList(
                                new com.firebase.ui.auth.a.b.c().b());
                        startActivityForResult(
                                com.firebase.ui.auth.a.b().d().a(providers).a(),
                                1);
                    }
                },
                getString(R.string.cancel));
            return;
        }
        else{
            resolveDeviceId();
            List<com.firebase.ui.auth.a.b> providers = Arrays.asList(
                    new com.firebase.ui.auth.a.b.c().b());
            startActivityForResult(
                    com.firebase.ui.auth.a.b().d().a(providers).a(),
                    1);
        }
    }

    /**
     * TV builds, TV boxes and isVip builds other than the two agent strings hide the shortcut
     * strip and return. All other builds fill a horizontal list and start a timed automatic
     * scroll.
     */
    private void setupShortcuts(){
        if(getResources().getBoolean(R.bool.istv) ||
                isTvBox || (isVip && !agent.equals("ASESVision") && !agent.contains("Choroida")))
        {
            findViewById(R.id.menushortcuts_recycler).setVisibility(View.GONE);
            return;
        }
        final ArrayList<ChartItem> shortcuts = new ArrayList<>();
        // test_codes and test_names are parallel arrays of 15 entries, so their order must match.
        // Each ChartItem gets the code at its own index and that index as its position.
        int[] test_codes = {12, 14, 11, 90, 25, 26, 28, 21, 27, 24, 22, 13, 15, 16, 17};
        String[] test_names = {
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
        for(int i = 0; i<test_names.length;i++){
            shortcuts.add(new ChartItem(test_names[i], test_codes[i], i));
        }
        final RecyclerView rv = findViewById(R.id.menushortcuts_recycler);
        LinearLayoutManager layout = new LinearLayoutManager(this)
        {
            @Override
            public void a(RecyclerView recyclerView, RecyclerView.u state, int position) {
                as smoothScroller = new as(MainMenu.this) {
                    //This returns the milliseconds it takes to
                    //scroll one pixel.
                    @Override
                    protected float a(DisplayMetrics displayMetrics) {
                        // At 320 dpi this gives 12.5 ms per pixel and at 160 dpi 25 ms, so one
                        // density-independent pixel always takes 25 ms.
                        return 4000f/displayMetrics.densityDpi;
                    }
                };

                smoothScroller.d(position);
                a(smoothScroller);

            }
        };
        layout.b(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(layout);
        rv.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                autoScroll = false;
                // Returning false leaves the touch to the list, so manual scrolling still works
                // after autoScroll is cleared.
                return false;
            }
        });
        final MenuShortcutAdapter mAdapter = new MenuShortcutAdapter(shortcuts, MainMenu.this);
        rv.setAdapter(mAdapter);
        final Handler handler = new Handler();
        // Scroll through the shortcuts once, one per second, until the user touches the list
        handler.postDelayed(new Runnable() {
            // The runnable reposts itself every second while autoScroll holds, advancing pos
            // before passing it to rv.b. If mAdapter.c() is 15, positions 1 to 15 are passed; the
            // next run finds pos equal to 15, resets it to 0 and clears autoScroll, which ends the
            // loop.
            int pos = 0;

            @Override
            public void run() {
                if(pos == mAdapter.c()){
                    pos = 0;
                    autoScroll = false;
                }
                if(pos < mAdapter.c() && autoScroll) {
                    rv.b(++pos);
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Acts only when the permission is missing and the device runs Android M or later; below M
     * nothing is shown. Continue requests the permission with code 10, which
     * onRequestPermissionsResult turns into verifyProActivation.
     */
    private void requestPhonePermission(){
        if(android.support.v4.app.a.b(MainMenu.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.support.v7.app.b.a prompt = new android.support.v7.app.b.a(MainMenu.this);
                prompt.a(R.string.permission_needed).b(R.string.permission_needed_message)
                        .a(R.string.continue_, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}
                                            , 10);
                                }
                            }
                        }).a(true);
                prompt.c();
            }
        }
    }

    /**
     * Runs only on isKec builds with a resolved ID and phone permission, and otherwise returns
     * without a message. The request is written under deviceId with no completion listener, so
     * success and failure look the same to the caller.
     */
    private void submitRequest(){
        if(!hasDeviceId || !hasPhonePermission || !isKec)return;
        final r user = auth.a();
        com.google.firebase.a.f db = com.google.firebase.a.f.a();
        com.google.firebase.a.d requestres = db.a("OptoChartsPlus")
                .a("KentuckyEyeCare")
                .a("Requests")
                .a(deviceId)
                .a("RequestData");
        com.google.firebase.a.d finalRes = requestres;

        Date date = new Date();
        Map<String, Object> data = new HashMap<String, Object>();
        String uid = null;
        if (user != null) {
            data.put("UserEmail", user.i());
            data.put("UserUID", user.a());
            uid = user.g();
        }
        data.put("User", uid);
        data.put("isPro", isPro);
        data.put("DeviceID", deviceId);
        data.put("LongID", fallbackId);
        data.put("crashcode", prefs.getInt("crashcode",0));
        data.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("TimeMillis", String.valueOf(date.getTime()));
        data.put("Time", date.toString());
        data.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
        data.put("IsTVBox", isTvBox);
        data.put("IsKEC", isKec);
        data.put("IsVIP", isVip);
        data.put("PurchaseStatus", purchaseStatus);
        data.put("Codeversion", 3);
        data.put("APKversion", 32);
        finalRes.a(data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==1) {
            com.firebase.ui.auth.e.a(data);
            if (resultCode == RESULT_OK) {
            // Successfully signed in
                Button login = findViewById(R.id.btn_login);
                login.setVisibility(View.GONE);
                isLoggedIn = true;
                Button logout = findViewById(R.id.btn_logout);
                logout.setVisibility(View.VISIBLE);
                showMessage(getString(R.string.success_logged_in));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // startService can throw IllegalStateException when the app may not start services; it
            // is caught so the menu still opens.
            startService(new Intent(this, BackService.class));
        } catch (IllegalStateException Exception) {
        }

        setResult(1);
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        auth = FirebaseAuth.getInstance();
        setContentView(R.layout.activity_main_menu);

        // These three flags come from boolean resources, so each build has fixed values, and later
        // code reads the fields rather than the resources.
        if (getResources().getBoolean(R.bool.isBox)) {
            isTvBox = true;
        }
        if (getResources().getBoolean(R.bool.isKEC)) {
            isKec = true;
        }
        if (getResources().getBoolean(R.bool.iscustom)){
            isVip = true;
        }

        messageView = findViewById(R.id.mainmessage);
        welcomeView = findViewById(R.id.welcome_message);
        agent = getResources().getString(R.string.agent);

        analytics.a("VIP",(isVip ? "true" : "false"));
        analytics.a("Custom", (isKec ? "false" : "KEC"));
        analytics.a("Agent",getResources().getString(R.string.agent));

        if (isKec) {
            // Auto add KEC USER
            auth.a("clinic@vendor.example", "YOUR_PASSWORD");

            welcomeView.setText("Welcome to your customized OptoCharts");
            ImageView logoview = findViewById(R.id.optocharts_logo);
            com.b.a.c
                    .a(this)
                    .a(Integer.valueOf(R.raw.kec_logo))
                    .a(logoview);
        }

        else if(agent.contains("Choroida")){
            // Agent-marker builds get their own welcome text and logo, and they also lose the
            // About button.
            welcomeView.setText("Welcome to your professional Charts");
            ImageView logoview = findViewById(R.id.optocharts_logo);
            com.b.a.c
                    .a(this)
                    .a(Integer.valueOf(R.raw.choroida_logo))
                    .a(logoview);

            findViewById(R.id.btn_about).setVisibility(View.GONE);
        }
        ((View) findViewById(R.id.optocharts_logo)).setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                // A long press on the logo shows the app version as a toast.
                AppUtils.showToast(MainMenu.this, "Version 5.2");
                return true;
            }
        });
        findViewById(R.id.btn_requestpro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an ID or the permission the button asks for it first, and code 10 then
                // continues to verifyProActivation. Otherwise it sends the request directly.
                if(!hasDeviceId || !hasPhonePermission) {
                    requestPhonePermission();
                }
                else{
                    submitRequest();
                }
            }
        });
        findViewById(R.id.btn_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.b.a prompt = new android.support.v7.app.b.a(MainMenu.this);
                prompt.a(true);
                View aboutview = getLayoutInflater().inflate(R.layout.activity_about, null);
                String packageName = getApplicationContext().getPackageName();
                // The version line adds " Plus" when the package name contains "plus", then
                // "V32S0" and the first character of the agent. With an agent starting "X" it
                // reads "version 5.2 Plus V32S0X", and substring(0,1) needs a non-empty agent.
                packageName = packageName != null ?
                        packageName.toLowerCase().contains("plus")
                                ? " Plus"
                                : ""
                        : "";
                ((TextView) aboutview.findViewById(R.id.about_version))
                        .setText("version 5.2" + packageName + " V"
                                + String.valueOf(32)
                                + "S"
                                + String.valueOf(0)
                                + getResources().getString(R.string.agent).substring(0,1)
                        );
                if (isKec) {
                    aboutview.findViewById(R.id.about_custom).setVisibility(View.VISIBLE);
                    Button updates = aboutview.findViewById(R.id.about_update);
                    updates.setVisibility(View.VISIBLE);
                    updates.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainMenu.this, UpdatesActivity.class));
                        }
                    });
                }
                else if(getResources().getString(R.string.agent).equals("ASESVision")){
                    aboutview.findViewById(R.id.about_custom_ASES).setVisibility(View.VISIBLE);
                    Button updates = aboutview.findViewById(R.id.about_update);
                    updates.setVisibility(View.VISIBLE);
                    updates.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainMenu.this, UpdatesActivity.class));
                        }
                    });
                }
                prompt.b(aboutview);
                prompt.c();
            }
        });

        Button login = findViewById(R.id.btn_login);
        final Button logout = findViewById(R.id.btn_logout);

        r checkuser = auth.a();
        if(!isKec && checkuser != null && checkuser.i() != null) {
            if (checkuser.i().contains("@vendor.example")) {
                auth.e();
            }
        }
        // Read once here for the launch-time branches after setupButtons. The auth.a callback
        // reads its own value each time it runs.
        r user = auth.a();

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.b.a prompt = new android.support.v7.app.b.a(MainMenu.this);
                prompt.b(getString(R.string.log_out) + "?")
                        .a(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                com.firebase.ui.auth.a.b().b(MainMenu.this);
                            }
                        })
                        .b(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                        );
                prompt.c();
            }
        });
        isNewLaunch = (savedInstanceState == null);
        // prefs and editor are assigned only here. resolveDeviceId, refreshStatus and the putPref
        // helpers all need them, so none of those calls can move above this point.
        prefs = getSharedPreferences("savedsettings", 0);
        editor = prefs.edit();

        // MIGRATION STEP //
        boolean migrated = false;
        // Runs once per upgrade. Phones track "codeversion" and boxes "codeboxversion", and each
        // is set to 32 at the end so the block is skipped afterwards.
        if(!isTvBox && prefs.getInt("codeversion",0) < 32){
            migrated = true;
            String keyCodes = prefs.getString("remotebuttons", null);
            if(keyCodes != null){
                String[] old = keyCodes.split(",");
                // Old remote-button lists had 45 codes while ChartData.keyCodeMapOne now has 46,
                // so a "0" is inserted before old index 13. "k0,...,k44" becomes
                // "k0,...,k12,0,k13,...,k44," with a trailing comma, which String.split(",")
                // ignores. Lists of any other length are left unchanged.
                if(old.length == 45 && ChartData.keyCodeMapOne.length == 46){
                    StringBuilder newKeyCodes = new StringBuilder();
                    for(int i = 0; i<old.length; i++) {
                        if (i == 13){
                            newKeyCodes.append("0,");
                        }
                        newKeyCodes.append(old[i]);
                        newKeyCodes.append(",");
                    }
                    editor.putString("remotebuttons", newKeyCodes.toString());
                }
            }
            // nextInt(9000) gives 0–8999, so the code falls in 1000–9999. An existing non-zero
            // code is kept, so fallback IDs stay stable across upgrades.
            if(prefs.getInt("crashcode",0) == 0){
                Random randomgen = new Random();
                editor.putInt("crashcode",1000 + randomgen.nextInt(9000));
            }
            // Settings older than version 6 trigger the same auth UI call that the logout button
            // makes.
            if(prefs.getInt("codeversion",0) < 6) {
                com.firebase.ui.auth.a.b().b(this);
            }
            if(prefs.getInt("codeversion",0) < 31) {
                // Sleep-time settings saved before version 31 are removed, so later reads get
                // their defaults.
                editor.remove("sleeptime");
                editor.remove("sleeptime");
                editor.remove("devicesleeptime");
            }
            editor.putInt("codeversion", 32);
            editor.apply();
        }else if(isTvBox && prefs.getInt("codeboxversion",0) < 32){
            migrated = true;
            String keyCodes = prefs.getString("remotebuttons", null);
            if(keyCodes != null){
                String[] old = keyCodes.split(",");
                if(old.length == 45 && ChartData.keyCodeMapOne.length == 46){
                    StringBuilder newKeyCodes = new StringBuilder();
                    for(int i = 0; i<old.length; i++) {
                        if (i == 13){
                            newKeyCodes.append("0,");
                        }
                        newKeyCodes.append(old[i]);
                        newKeyCodes.append(",");
                    }
                    editor.putString("remotebuttons", newKeyCodes.toString());
                }
            }
            if(prefs.getInt("crashcode",0) == 0){
                Random randomgen = new Random();
                editor.putInt("crashcode",1000 + randomgen.nextInt(9000));
            }
            if(prefs.getInt("codeboxversion",0) < 6) {
                com.firebase.ui.auth.a.b().b(this);
            }
            if(prefs.getInt("codeversion",0) < 31) {
                editor.remove("sleeptime");
                editor.remove("sleeptime");
                editor.remove("devicesleeptime");
            }

            editor.putInt("codeboxversion",32);
            editor.apply();
        }
        // After a migration the file is reopened and a new editor taken, so later writes don't
        // reuse the editor whose changes were just applied.
        if(migrated) {
            prefs = getSharedPreferences("savedsettings", 0);
            editor = prefs.edit();
        }
        // Runs after prefs and analytics are set, because resolveDeviceId reads the crash code and
        // passes the ID to analytics.a.
        resolveDeviceId();
        // Uses the values stored by applyRemoteConfig on an earlier run, so an excluded build is
        // hidden before the fetch in onResume finishes. The defaults of 32 and "0" keep a new
        // install enabled.
        int minversion = prefs.getInt("minversion",32);
        int minboxversion = prefs.getInt("minboxversion",32);
        String excludedversions = prefs.getString("excludedversions","0");
        if((minversion > 32 && !isTvBox)
                || (minboxversion > 32 && isTvBox)
                || excludedversions.contains((isTvBox ? ",b" : ",") + String.valueOf(32) + ","))
        {
            showShortcuts = false;
            setupButtons();
        }
        // Pick the config appropriate for this version
        String specific = prefs.getString((isTvBox ? "message_bv" : "message_v") + String.valueOf(32), "");
        if(specific.isEmpty())specific = prefs.getString("message","");
        if (specific.isEmpty()) specific = getString(R.string.welcome_to_optocharts);
        welcomeView.setText(specific);
        // Seeds the flags for the launch branches below; refreshStatus rereads them on every
        // resume.
        isFirstRun = prefs.getBoolean("isfirst", true);
        isAdded = prefs.getBoolean("isadded", false);
        isAddedAsPro = prefs.getBoolean("isaddedaspro", false);
        isAddedAsFree = prefs.getBoolean("isaddedasfree", false);
        SharedPreferences purchasestatus = getSharedPreferences("purchasestatus", 0);
        purchaseStatus = purchasestatus.getInt("status", 0);
        // The callback gets a FirebaseAuth and branches on whether firebaseAuth.a() is null. It
        // updates isLoggedIn, the login and logout buttons and the message. On isKec builds a
        // non-null value also calls refreshStatus.
        auth.a(new FirebaseAuth.a() {
            @Override
            public void a(@android.support.annotation.NonNull FirebaseAuth firebaseAuth) {
                r user = firebaseAuth.a();
                if (user == null) {
                    isLoggedIn = false;
                    // && binds tighter than ||, so the button appears on builds that are neither
                    // isKec nor isVip, and always for the two agent strings tested here.
                    if (!isKec && !isVip || agent.equals("ASESVision") || agent.contains("Choroida")) {
                        login.setVisibility(View.VISIBLE);
                    }
                    logout.setVisibility(View.GONE);
                    if (isFirstRun) {
                        // Devices with any saved status skip the sign-in prompt, because they are
                        // already registered.
                        if(purchaseStatus == 0) {
                            if(isKec) {
                                if(hasDeviceId && hasPhonePermission) {
                                    showMessage("Connection error");
                                }
                                else{
                                    showMessage("\"Request activation\" to complete the process");
                                }
                            }
                            else {
                                showMessage(getString(R.string.sign_in_to_activate));
                            }
                        }
                        login.setText(R.string.sign_in);
                    } else {
                        if(isKec) {
                            if(hasDeviceId && hasPhonePermission) {
                                showMessage("Connection error");
                            }
                            else{
                                showMessage("\"Request activation\" to complete the process");
                            }
                        }
                        else {
                            showMessage("Logged out");
                        }
                    }
                    // The UID and Email values are cleared so nothing from a previous user carries
                    // over.
                    analytics.a("UID",(String) null);
                    analytics.a("Email",(String) null);
                } else {
                    isLoggedIn = true;
                    login.setVisibility(View.GONE);
                    if (!isKec && !isVip || agent.equals("ASESVision") || agent.contains("Choroida")) {
                        logout.setVisibility(View.VISIBLE);
                    }
                    if(!isKec) {
                        showMessage("Logged with " + firebaseAuth.a().i());
                    }

                    analytics.a("UID",user.a());
                    analytics.a("Email",user.i());
                    com.crashlytics.android.a.c(user.i());
                    if(isKec) {
                        refreshStatus();
                    }
                }
            }
        });
        // Runs after the flags are loaded; the version checks above may already have called it
        // with shortcuts hidden.
        setupButtons();

        // Case where the user has not yet logged in after install
        if (isFirstRun && user == null) {
            isLoggedIn = false;
            if (!isKec && !isVip || agent.equals("ASESVision") || agent.contains("Choroida")) {
                login.setVisibility(View.VISIBLE);
            }
            // As in the callback, the prompt appears only when no purchase status has been saved.
            if(purchaseStatus == 0){
                showMessage(isKec ? "Unable to connect" : getString(R.string.sign_in_to_activate));
            }
            login.setText(R.string.sign_in);
        }

        // Case where the user comes logged in
        else if (user != null) {
            isLoggedIn = true;
            login.setVisibility(View.GONE);
            if (!isKec && !isVip || agent.equals("ASESVision") || agent.contains("Choroida")) {
                logout.setVisibility(View.VISIBLE);
            }
            if (!isKec && !isVip || agent.equals("ASESVision") || agent.contains("Choroida")) {
                showMessage(getString(R.string.logged_with) + " " + user.i());
            }
        }
        else {
            isLoggedIn = false;
            if (!isKec && !isVip || agent.equals("ASESVision") || agent.contains("Choroida")) {
                login.setVisibility(View.VISIBLE);
            }
        }

        // TV boxes never show the login button; custom non-isKec boxes also hide the message view.
        if (isTvBox) {
            if(!isKec && getResources().getBoolean(R.bool.iscustom)){
                messageView.setVisibility(View.GONE);
            }
            login.setVisibility(View.GONE);
        }

        // Runs last, after the layout and flags are ready, because it reads isTvBox, isVip and
        // agent.
        setupShortcuts();
    }

    @Override
    protected void onDestroy() {
        // Stops the BackService started in onCreate.
        stopService(new Intent(this, BackService.class));
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 acts only while awaitingPermission is set by the checkProStatus prompt, and
        // clears it so a repeat result is ignored. grantResults is not read, because
        // resolveDeviceId checks the permission itself.
        if (requestCode == 2) {
            if(awaitingPermission){
                awaitingPermission = false;
                resolveDeviceId();
                if(hasPhonePermission && hasDeviceId){
                    registerFreeDevice();
                }
                else{
                    showMessage(getString(R.string.permission_error));
                    return;
                }
            }
        }
        // Code 10 comes from requestPhonePermission. Once an ID exists the request button is
        // hidden and the pro lookup runs.
        if (requestCode == 10) {
            resolveDeviceId();
            if(hasPhonePermission && hasDeviceId){
                findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
                verifyProActivation();
            }
            else{
                showMessage(getString(R.string.permission_error));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a new fetch on every resume. Its second applyRemoteConfig call arrives later and
        // may hide the menu while it is on screen.
        fetchRemoteConfig();
        float x = prefs.getFloat("pxsinmillix",0f);

        // Calibration is shared once per device: only when signed in, when a positive X value
        // exists and when "sharedcalibrationauto" is still false.
        if(isLoggedIn && !prefs.getBoolean("sharedcalibrationauto",false) && x > 0){
            String serial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (serial != null && !serial.isEmpty()) {
                float y = prefs.getFloat("pxsinmilliy", 0f);
                // Dots in the manufacturer and model are replaced with underscores before the
                // model string becomes a key in the chain, e.g. "A.B" becomes "A_B".
                String model = Build.MANUFACTURER.replace(".", "_") + " - " + Build.MODEL.replace(".", "_");
                com.google.firebase.a.f db = com.google.firebase.a.f.a();
                com.google.firebase.a.d ref = db.a("CalibrationData")
                        .a("Shared").a((isTvBox ? "TVs" : "NonTVs")).a(model).a("Auto").a(serial);
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("PixelsInMilliX", x);
                data.put("PixelsInMilliY", y);
                data.put("ScreenSize", prefs.getFloat("screensize",0f));
                data.put("Android", Build.VERSION.RELEASE);
                ref.a(data).a(new com.google.android.gms.h.e<Void>() {
                    @Override
                    public void a(k<Void> task) {
                        // Only when task.b() holds is the sent flag stored. Otherwise the flag
                        // stays unset and the next resume retries the upload.
                        if (task.b()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("sharedcalibrationauto", true);
                            editor.apply();
                        }
                    }
                });
            }
        }
        // Runs right after the fetch starts, without waiting for the asynchronous config answer.
        refreshStatus();
    }

    /**
     * Non-static holder for one shortcut, so each instance keeps a reference to its MainMenu.
     * position is stored but has no getter here.
     */
    public class ChartItem {
        String name = "";
        int code;
        int position = 0;
        public ChartItem(String name, int code, int position){
            this.name = name;
            this.code = code;
            this.position = position;
        }
        public String getName(){
            return name;
        }
        public int getCode(){
            return code;
        }
    }
}
