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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.belvotro.OptoCharts.help.BackService;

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

import mc.ShortcutAdapter;

import o9.p_2;
import o9.r_2;

import t9.u0_2;

import x8.n;

public class MainMenu extends f.h_2 {
    public static final int defaultCode = 0;
    public final androidx.activity.result.d_2 activityLauncher = u.c("activity_rq#" + t.getAndIncrement(), this,
            new u2.d_2(), new androidx.activity.result.b_2() {
                @Override
                public final void a(Object result) {
                    v2.b_2 authResult = (v2.b_2) result;
                    if (authResult.b == Activity.RESULT_OK) {
                        findViewById(R.id.btn_login).setVisibility(View.GONE);
                        loggedIn = true;
                        findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
                        showMessage(getString(R.string.success_logged_in));
                    }
                }
            });
    public s1.c_2 startupHelper;
    public boolean isFirstRun = false, deviceAdded = false, freeAdded = false, proAdded = false, loggedIn = false, hasDeviceId = false, hasPhonePermission = false;
    public SharedPreferences savedSettings;
    public boolean pendingPermissionRequest = false;
    public SharedPreferences.Editor prefsEditor;
    public TextView mainMessage, welcomeText;
    public FirebaseAuth firebaseAuth;
    public boolean isTvBox = false, isPro = false, isKec = false, isCustom = false;
    public int purchaseStatus = 0;
    public String agent = "";
    public String deviceId = null, proKey = null;
    public boolean showMainButtons = true, useLongId = false, isEnabled = true;
    public ib.d_2 remoteConfig;
    public FirebaseAnalytics analytics;
    public r_2 pendingListener = null;
    public o9.g_2 pendingRef = null;
    public String statusPath = null;
    public boolean listenerAttached = false;


    // método para enviar la solicitud de activación Pro (solo KEC)
    public static void requestProMail(MainMenu menu) {
        n user = menu.firebaseAuth.f;
        if (!menu.hasDeviceId || !menu.hasPhonePermission || !menu.isKec) {
            return;
        }
        o9.g_2 ref = o9.i_2.a().b("OptoChartsPlus")
                .d("KentuckyEyeCare").d("Requests").d(menu.deviceId).d("RequestData");
        Date now = new Date();
        Map<String, Object> updates = new HashMap<>();
        if (user != null) {
            updates.put("UserEmail", user.y0());
            updates.put("UserUID", user.E0());
            updates.put("User", user.x0());
        } else {
            updates.put("User", null);
        }
        updates.put("isPro", menu.isPro);
        updates.put("DeviceID", menu.deviceId);
        updates.put("LongID", menu.useLongId);
        updates.put("crashcode", menu.savedSettings.getInt("crashcode", 0));
        updates.put("AndroidSerial", Settings.Secure.getString(menu.getContentResolver(), Settings.Secure.ANDROID_ID));
        updates.put("TimeMillis", String.valueOf(now.getTime()));
        updates.put("Time", now.toString());
        updates.put("UnixTime", p_2.a);
        updates.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
        updates.put("IsTVBox", menu.isTvBox);
        updates.put("IsKEC", menu.isKec);
        updates.put("IsVIP", menu.isCustom);
        updates.put("PurchaseStatus", menu.purchaseStatus);
        updates.put("Codeversion", 4);
        updates.put("APKversion", 40);
        ref.h(updates);
    }

    // método para iniciar la solicitud de activación con pago
    public static void activatePro(MainMenu menu) {
        if (menu.isFirstRun || !menu.proAdded) {
            menu.showMessage(menu.getString(R.string.registering_pro) + "...");
        }
        if (menu.deviceId == null) {
            menu.showMessage(menu.getString(R.string.failed_activate) + ": " + menu.getString(R.string.id_error));
            return;
        } else if (menu.deviceId.isEmpty()) {
            menu.showMessage(menu.getString(R.string.failed_activate) + ": " + menu.getString(R.string.id_error) + "..");
            return;
        }
        if (menu.hasDeviceId && menu.hasPhonePermission) {
            n user = menu.firebaseAuth.f;
            o9.i_2 db = o9.i_2.a();
            o9.g_2 ref = db
                    .b("OptoChartsPublic").d("Pro").d("Devices")
                    .d(menu.deviceId).d("ActivationData");
            if (menu.isKec)
                ref = db.b("OptoChartsPlus").d("KentuckyEyeCare").d("ProDevices").d(menu.deviceId).d("ActivationData");
            if (menu.agent.contains("Choroida"))
                ref = db.b("OptoChartsPlus").d(menu.agent).d("ProDevices").d(menu.deviceId).d("ActivationData");
            menu.getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
            Date now = new Date();
            Map<String, Object> updates = new HashMap<>();
            if (user != null) {
                updates.put("UserEmail", user.y0());
                updates.put("UserUID", user.E0());
                updates.put("User", user.x0());
            } else {
                updates.put("User", null);
            }
            updates.put("isPro", menu.isPro);
            updates.put("isKEC", menu.isKec);
            updates.put("longID", menu.useLongId);
            updates.put("crashcode", menu.savedSettings.getInt("crashcode", 0));
            updates.put("Key", menu.proKey);
            updates.put("DeviceID", menu.deviceId);
            updates.put("AndroidSerial", Settings.Secure.getString(menu.getContentResolver(), Settings.Secure.ANDROID_ID));
            updates.put("TimeMillis", String.valueOf(now.getTime()));
            updates.put("Time", now.toString());
            updates.put("UnixTime", p_2.a);
            updates.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
            updates.put("IsTVBox", menu.isTvBox);
            updates.put("PurchaseStatus", menu.purchaseStatus);
            updates.put("Codeversion", 4);
            updates.put("APKversion", 40);
            ref.g()
                    .h(updates)
                    .c(new ProRequestSuccessListener(menu, user))
                    .f(new ProRequestFailureListener(menu));
        }
    }


    // método para intentar activar la versión completa
    public final void activateFullVersion() {

        if (isFirstRun || !freeAdded) {
            showMessage(getString(R.string.registering_full_version) + " ....");
        }
        n user = firebaseAuth.f;
        if (user == null && !isKec) {
            showMessage(isKec ? "Unable to connect to our servers" : getString(R.string.sign_in_to_activate) + " ..");
            return;
        }
        String uid = user.E0();
        o9.i_2 db = o9.i_2.a();
        String serial = deviceId.replace("c" + savedSettings.getInt("crashcode", 1234), "");
        o9.g_2 ref = db
                .b("OptoChartsPublic").d("Activation").d("Users").d(uid).d("Devices").d("Active").d(deviceId);
        if (isKec)
            ref = db.b("OptoChartsPlus").d("KentuckyEyeCare").d("ProDevices").d(deviceId).d("Trial");
        if (agent.contains("Choroida"))
            ref = db.b("OptoChartsPlus").d(agent).d("ProDevices").d(deviceId).d("Trial");

        Date now = new Date();
        Map<String, Object> updates = new HashMap<>();
        updates.put("Active", true);
        updates.put("Status", "Active");
        updates.put("TimeMillis", String.valueOf(now.getTime()));
        updates.put("Time", now.toString());
        updates.put("UnixTime", p_2.a);
        updates.put("ActivationDate", savedSettings.getString("ActivationDate", now.toString()));
        updates.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
        updates.put("Pro", isPro);
        updates.put("isTVBox", isTvBox);
        updates.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        updates.put("Serial", serial);
        updates.put("DeviceID", deviceId);
        updates.put("longID", useLongId);
        updates.put("crashcode", savedSettings.getInt("crashcode", 0));
        updates.put("Email", user.y0());
        updates.put("Name", user.x0());
        updates.put("Codeversion", 4);
        updates.put("APKversion", 40);
        updates.put("Androidversion", Build.VERSION.RELEASE);
        updates.put("isActivated", getSharedPreferences("purchasestatus", Context.MODE_PRIVATE).getBoolean("free", false));
        float pixelsX = savedSettings.getFloat("pxsinmillix", 0);
        if (pixelsX > 0) {
            float pixelsY = savedSettings.getFloat("pxsinmilliy", 0);
            updates.put("PixelsInMilliX", pixelsX);
            updates.put("PixelsInMilliY", pixelsY);
        }


        if (isKec || agent.contains("Choroida")) {
            ref.h(updates)
                    .c(new w6.d_2<Void>() {
                        @Override
                        public void a(w6.i_2<Void> task) {

                            if (task.q()) {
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
                                    bundle.putString("email", user.y0().toString());
                                    bundle.putString("uid", user.E0().toString());
                                    analytics.a(bundle, "free_updated");
                                    String trialDate = now.toString();
                                    prefsEditor.putString("ActivationDate", trialDate);
                                    prefsEditor.apply();
                                }
                                analytics.b("Pro", String.valueOf(false));
                                analytics.b("Free", String.valueOf(true));
                                deviceAdded = true;
                                isFirstRun = false;
                                freeAdded = true;
                                findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
                            } else {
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
                    .f(new w6.e() {
                        @Override
                        public void d(Exception e) {
                            if (!isKec) {
                                showMessage(".......");
                            }
                        }
                    });
        } else {
            ref = db
                    .b("OptoChartsPublic").d("Activation").d("Users").d(uid).d("Devices");
            Map<String, Object> refMap = new HashMap<>();
            refMap.put("/Active/" + deviceId, updates);
            refMap.put("/History/MainDevices/" + deviceId.replace("c" + savedSettings.getInt("crashcode", 1234), "") + "/Status", "Active");
            refMap.put("/History/MainDevices/" + deviceId.replace("c" + savedSettings.getInt("crashcode", 1234), "") + "/Variants/" + savedSettings.getInt("crashcode", 1234), updates);
            refMap.put("/History/DeviceCodes/" + deviceId, updates);
            ref.i(refMap)
                    .c(new w6.d_2<Void>() {
                        @Override
                        public void a(w6.i_2<Void> task) {

                            if (task.q()) {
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
                                    bundle.putString("email", user.y0().toString());
                                    bundle.putString("uid", user.E0().toString());
                                    analytics.a(bundle, "free_updated");
                                    String trialDate = now.toString();
                                    prefsEditor.putString("ActivationDate", trialDate);
                                    prefsEditor.apply();
                                }
                                analytics.b("Pro", String.valueOf(false));
                                analytics.b("Free", String.valueOf(true));
                                deviceAdded = true;
                                isFirstRun = false;
                                freeAdded = true;
                                findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
                            } else {
                                SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                                if (purchaseStatus.getBoolean("free", false)) {
                                    showMessage(getString(R.string.contact_asap) + ". " + getString(R.string.unable_add_free));
                                    if (pendingRef != null) {
                                        pendingRef.f().d("Error").h("Unable to reactivate " + savedSettings.getInt("crashcode", 0));
                                    }
                                } else {
                                    showMessage(getString(R.string.unable_add_free));
                                    if (pendingRef != null) {
                                        pendingRef.f().d("Error").h("Unable to activate " + savedSettings.getInt("crashcode", 0));
                                    }
                                    saveBoolean(MainMenu.this, "isaddedasfree", false);
                                    freeAdded = false;
                                }
                                if (isKec)
                                    requestProMail(MainMenu.this);
                                else
                                    registerDevice(MainMenu.this);
                            }
                        }
                    })
                    .f(new w6.e() {
                        @Override
                        public void d(Exception e) {
                            if (!isKec) {
                                SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                                if (purchaseStatus.getBoolean("free", false)) {
                                    showMessage(getString(R.string.contact_asap) + ".... " + getString(R.string.unable_add_free));
                                    if (pendingRef != null) {
                                        pendingRef.f().d("Error").h("Unable to reactivate " + savedSettings.getInt("crashcode", 0));
                                    }
                                } else {
                                    showMessage(getString(R.string.unable_add_free));
                                    if (pendingRef != null) {
                                        pendingRef.f().d("Error").h("Unable to activate " + savedSettings.getInt("crashcode", 0));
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
        if (menu.isFirstRun || !menu.deviceAdded) {
            menu.showMessage(menu.getString(R.string.registering_device) + ".....");
        }
        n user = menu.firebaseAuth.f;
        if (user == null) {
            menu.showMessage(menu.getString(R.string.sign_in_to_activate) + "...");
            return;
        }
        String uid = user.E0();
        o9.i_2 db = o9.i_2.a();
        String serial = Settings.Secure.getString(menu.getContentResolver(), Settings.Secure.ANDROID_ID);
        o9.g_2 ref = db
                .b("OptoChartsPublic");
        if (menu.agent.contains("Choroida"))
            ref = db.b("OptoChartsPlus").d(menu.agent).d("Users").d(uid).d("TrialDevices").d(serial);
        menu.getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
        Date now = new Date();
        Map<String, Object> updates = new HashMap<>();
        updates.put("TimeMillis", String.valueOf(now.getTime()));
        updates.put("Time", now.toString());
        updates.put("UnixTime", p_2.a);
        updates.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
        updates.put("Pro", menu.isPro);
        updates.put("uid", uid);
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
        updates.put("UserEmail", user.y0());
        updates.put("UserUID", user.E0());
        updates.put("User", user.x0());
        updates.put("UnixTime", p_2.a);


        Map<String, Object> refMap = new HashMap<>();
        refMap.put("/Users/" + uid + "/TrialDevices/" + serial, updates);
        refMap.put("/TrialDevices/" + serial + "/Users/" + uid, menu.savedSettings.getInt("crashcode", 1234));
        refMap.put("/TrialDevices/" + serial + "/Variants/" + menu.savedSettings.getInt("crashcode", 1234) + "/" + uid, updates);
        String what = menu.isTvBox ? "TVActive" : "PhoneActive";
        refMap.put("/Users/" + uid + "/Data/" + what, true);

        ref.i(refMap)
                .c(new TrialWriteSuccessListener(menu, user))
                .f(new TrialWriteFailureListener(menu));
    }

    public static void saveBoolean(MainMenu menu, String name, boolean value) {
        menu.prefsEditor.putBoolean(name, value);
        menu.prefsEditor.apply();
    }

    public final void watchDeviceStatus() {
        n user = firebaseAuth.f;
        if (user == null) {
            if (listenerAttached && pendingListener != null && pendingRef != null) {
                pendingRef.c(pendingListener);
                pendingRef = null;
                pendingListener = null;
                listenerAttached = false;
            }
            return;
        } else if (listenerAttached && pendingListener != null && pendingRef != null) {
            if (statusPath.contains(user.E0())) {
                return;
            }
            pendingRef.c(pendingListener);
            pendingRef = null;
            pendingListener = null;
            listenerAttached = false;
        }
        user.y0();
        statusPath = "OptoChartsPublic/Activation/Users/" + user.E0() + "/Devices/History/MainDevices/" + deviceId.replace("c" + savedSettings.getInt("crashcode", 1234), "") + "/Status";
        pendingRef = o9.i_2.a().b(statusPath);
        pendingListener = new r_2() {
            @Override
            public void d(o9.b_2 dataSnapshot) {
                listenerAttached = true;
                if (dataSnapshot.d() == null) {
                    return;
                }
                String status = (String) dataSnapshot.d();
                SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                purchaseStatus.getBoolean("free", false);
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
                    String deviceId2 = deviceId.replace("c" + savedSettings.getInt("crashcode", defaultCode), "");
                    n currentUser = firebaseAuth.f;
                    if ("General".equals(agent) && !isCustom && currentUser != null) {
                        o9.g_2 ref = o9.i_2.a()
                                .b("OptoChartsPublic").d("Activation").d("Users").d(currentUser.E0()).d("Devices");
                        Date now = new Date();
                        Map<String, Object> updates = new HashMap<>();
                        updates.put("TimeMillis", String.valueOf(now.getTime()));
                        updates.put("Time", now.toString());
                        updates.put("UnixTime", p_2.a);
                        updates.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        updates.put("Serial", deviceId2);
                        updates.put("DeviceID", deviceId);
                        updates.put("longID", useLongId);
                        updates.put("crashcode", savedSettings.getInt("crashcode", defaultCode));
                        updates.put("Email", currentUser.y0());
                        updates.put("Codeversion", 4);
                        updates.put("Active", false);
                        updates.put("Status", "Demo");
                        Map<String, Object> refMap =
                                new HashMap<>();
                        refMap.put("/History/MainDevices/" + deviceId2 + "/Status", "Demo");
                        refMap.put("/History/MainDevices/" + deviceId2 + "/Variants/" + savedSettings.getInt("crashcode", 1234), updates);
                        refMap.put("/History/DeviceCodes/" + deviceId, updates);

                        ref.i(refMap).c(
                                new DeviceHistoryWriteListener(MainMenu.this, deviceId2, savedSettings, ref))
                                .f(new NoOpFailureListener());
                    }
                    pendingRef.h("Deactivated");
                }
            }

            @Override
            public void e(o9.c_2 databaseError) {
                listenerAttached = false;
            }
        };
        // registra el listener de valores sobre la ruta de estado
        pendingRef.a(new u0_2(pendingRef.a, pendingListener, new y9.j_2(pendingRef.b, pendingRef.c)));
    }

    public static void markTrialStatus(MainMenu menu) {
        menu.purchaseStatus = 1;
        SharedPreferences purchaseStatus = menu.getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor tempEdit = purchaseStatus.edit();
        tempEdit.putInt("status", 1);
        tempEdit.apply();
    }

    public final void checkAllowActivation() {
        n user = firebaseAuth.f;
        if (user != null) {
            watchDeviceStatus();
            user.y0();
            o9.i_2 database = o9.i_2.a();
            o9.m_2 ref = database
                    .b("OptoChartsPublic").d("Activation").d("AllowActivation");
            if (isKec)
                ref = database.b("OptoChartsPlus").d("KentuckyEyeCare").d("Admin").d("ActivePro");
            ref.b(
                    new AllowActivationListener(this));
        }
    }


    public final void checkProStatus() {
        if (isFirstRun && !loggedIn)
            showMessage(!isKec ? getString(R.string.sign_in_to_activate) : "Not connected to our servers yet");
        if (deviceId == null || deviceId.isEmpty()) {
            if (loggedIn || isKec)
                return;
            showMessage(getString(R.string.sign_in_to_activate));
            return;
        } else if (hasDeviceId && hasPhonePermission) {
            o9.i_2 database = o9.i_2.a();
            o9.m_2 ref = database
                    .b("OptoChartsPublic").d("Pro").d("Devices").d(deviceId);
            if (isKec)
                ref = database.b("OptoChartsPlus").d("KentuckyEyeCare").d("ProDevices").d(deviceId);
            if (agent.contains("Choroida"))
                ref = database.b("OptoChartsPlus").d(agent).d("ProDevices").d(deviceId);
            ref.b(
                    new r_2() {
                        @Override
                        public void d(o9.b_2 dataSnapshot) {
                            boolean exists;
                            SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                            if (isTvBox)
                                proKey = purchaseStatus.getString("propluscode", null);
                            else
                                proKey = purchaseStatus.getString("procode", null);
                            if (dataSnapshot.a("Active").b()) {
                                try {
                                    exists = (boolean) dataSnapshot.a("Active").d();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    exists = true;
                                }
                            } else {
                                exists = true;
                            }
                            if (!exists) {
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
                                        n user = firebaseAuth.f;
                                        o9.i_2 db = o9.i_2.a();
                                        o9.g_2 ref = db
                                                .b("OptoChartsPublic").d("Pro").d("Devices")
                                                .d(deviceId).d("DeactivationData");
                                        if (isKec)
                                            ref = db.b("OptoChartsPlus").d("KentuckyEyeCare").d("ProDevices")
                                                    .d(deviceId).d("DeactivationData");
                                        if (agent.contains("Choroida"))
                                            ref = db.b("OptoChartsPlus").d(agent).d("ProDevices")
                                                    .d(deviceId).d("DeactivationData");
                                        Date now = new Date();
                                        Map<String, Object> updates = new HashMap<>();
                                        if (user != null) {
                                            updates.put("UserEmail", user.y0());
                                            updates.put("UserUID", user.E0());
                                            updates.put("User", user.x0());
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
                                        updates.put("UnixTime", p_2.a);
                                        updates.put("Model", Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
                                        updates.put("IsTVBox", isTvBox);
                                        updates.put("PurchaseStatus", MainMenu.this.purchaseStatus);
                                        updates.put("Codeversion", 4);
                                        updates.put("APKversion", 40);
                                        ref.g()
                                                .h(updates)
                                                .c(new ProDeactivateSuccessListener(MainMenu.this, user))
                                                .f(new ProDeactivateFailureListener());
                                    }
                                } else {
                                    saveBoolean(MainMenu.this, "isaddedaspro", false);
                                    proAdded = false;
                                    if (!isKec || (isKec && loggedIn)) {
                                        checkAllowActivation();
                                    }
                                }
                            } else if ((dataSnapshot.a("Key").b())) {
                                String key = (String) dataSnapshot.a("Key").d();
                                if (!dataSnapshot.a("ActivationData").b() || (!proAdded || (key != null && !key.equals(proKey)))) {
                                    proKey = key;
                                    boolean oKey = dataSnapshot.a("OverrideKey").b() ? (boolean) dataSnapshot.a("Active").d() : false;
                                    key = proKey;
                                    boolean keyMatches = false;
                                    if (deviceId != null && !deviceId.isEmpty() && key != "" && key != null) {
                                        String start = ActivationUtils.generateProKey(MainMenu.this, deviceId, key.contains("@"));
                                        if (!start.equals("null")) {
                                            keyMatches = key.replace("@", "").equals(start);
                                        }
                                    }
                                    if (!keyMatches && !oKey)
                                        showMessage("Code error");
                                    else
                                        activatePro(MainMenu.this);
                                }
                            } else if ((dataSnapshot.a("ActivationData").b())) {
                                SharedPreferences savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                                proAdded = true;
                                SharedPreferences.Editor prefsEditor = savedSettings.edit();
                                prefsEditor.putBoolean("isaddedaspro", true);
                                prefsEditor.apply();
                            } else if (!(dataSnapshot.a("ActivationData").b()) && proKey != null) {
                                SharedPreferences savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                                proAdded = false;
                                SharedPreferences.Editor prefsEditor = savedSettings.edit();
                                prefsEditor.putBoolean("isaddedaspro", false);
                                prefsEditor.apply();
                                activatePro(MainMenu.this);
                            } else {
                                saveBoolean(MainMenu.this, "isaddedaspro", false);
                                proAdded = false;

                                if (!isKec || (isKec && loggedIn)) {
                                    checkAllowActivation();
                                }
                            }
                        }

                        @Override
                        public void e(o9.c_2 databaseError) {
                            if (!isKec || (isKec && loggedIn))
                                checkAllowActivation();
                        }
                    });
        }
    }


    public final void updateMenuState() {
        if (isCustom && !agent.equals("ASESVision") && !agent.contains("Choroida"))
            return;
        purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE).getInt("status", 0);
        isFirstRun = savedSettings.getBoolean("isfirst", true);
        deviceAdded = savedSettings.getBoolean("isadded", false);
        proAdded = savedSettings.getBoolean("isaddedaspro", false);
        freeAdded = savedSettings.getBoolean("isaddedasfree", false);
        if (purchaseStatus >= 5)
            isPro = true;

        if (isPro || !isKec || purchaseStatus == 1) {
            findViewById(R.id.btn_requestpro).setVisibility(View.GONE);
        }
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

    public static int parseIntOrZero(String string) {
        return !string.isEmpty() ? Integer.parseInt(string) : 0;
    }

    public final void applyRemoteMessages() {
        SharedPreferences.Editor prefsEditor = savedSettings.edit();
        String deviceMessage = remoteConfig.e((isTvBox ? "message_bv" : "message_v") + 40);
        prefsEditor.putString("message", remoteConfig.e("message"));
        prefsEditor.putString("payments", remoteConfig.e("payments"));
        prefsEditor.putBoolean("externalupdates", remoteConfig.c());
        prefsEditor.putString("promocodes", remoteConfig.e("promocodes"));
        prefsEditor.putString((!isTvBox ? "message_v" : "message_bv") + 40, deviceMessage);
        int minVersion = parseIntOrZero(remoteConfig.e("minversion"));
        int minBoxVersion = parseIntOrZero(remoteConfig.e("minboxversion"));
        if (!savedSettings.getBoolean("overridedefaulttrial", false)) {
            if (agent.contains("Choroida"))
                prefsEditor.putInt("trialminutes", parseIntOrZero(remoteConfig.e("choroidaminutes")));
            else
                prefsEditor.putInt("trialminutes", parseIntOrZero(remoteConfig.e("trialminutes")));
        }
        prefsEditor.putInt("freeminutes", parseIntOrZero(remoteConfig.e("freeminutes")));
        prefsEditor.putInt("minversion", minVersion);
        prefsEditor.putInt("minboxversion", minBoxVersion);
        String whatsappContact = remoteConfig.e("whatsappcontact");
        prefsEditor.putLong("whatsappcontact", !whatsappContact.isEmpty() ? Long.parseLong(whatsappContact) : 0L);
        prefsEditor.putString("telegramcontact", remoteConfig.e("telegramcontact"));
        prefsEditor.putString("educationvideos", remoteConfig.e("educationvideos"));
        String excludedVersions = remoteConfig.e("excludedversions");
        prefsEditor.putString("excludedversions", excludedVersions);
        prefsEditor.apply();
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
        if (deviceMessage.isEmpty()) {
            deviceMessage = remoteConfig.e("message");
        }
        if (deviceMessage.isEmpty()) {
            deviceMessage = getString(R.string.welcome_to_optocharts);
        }
        welcomeText.setText(deviceMessage);
    }

    // método para obtener el id único del dispositivo; en builds antiguas se necesita el permiso "READ_PHONE_STATE"
    public final void resolveDeviceId() {
        deviceId = null;
        hasDeviceId = false;
        if (getResources().getBoolean(R.bool.oldbuild)) {
            if (b0.a_2.a(MainMenu.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                hasPhonePermission = false;
                return;
            } else
                hasPhonePermission = true;
            try {
                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                if (telephonyManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    deviceId = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
                hasDeviceId = false;
            }
            if (deviceId == null || deviceId.isEmpty()) {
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
            useLongId = true;
            hasPhonePermission = true;
        }
        if (deviceId == null || deviceId.isEmpty() || deviceId.equals("unknown")) {
            useLongId = true;
            deviceId = Settings.Secure.getString(MainMenu.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (!useLongId) {
            useLongId = !ActivationUtils.isValidDeviceId(deviceId);
        }
        if (useLongId) {
            deviceId = deviceId + "c" + savedSettings.getInt("crashcode", 0);
        }
        analytics.b("DeviceID", deviceId);
        b9.g_2.a().d(deviceId);
        if (isCustom) {
            String temp = deviceId;
            o9.g_2 ref = o9.i_2.a()
                    .b("OptoChartsPlus").d(getResources().getString(R.string.agent)).d("ProDevices").d(temp).d("LastConnection");
            if (agent.contains("Choroida"))
                ref = o9.i_2.a().b("OptoChartsPlus")
                        .d(agent).d("ProDevices").d(temp).d("LastConnection");
            Map<String, Object> updates = new HashMap<>();
            updates.put("time", new Date().toString());
            updates.put("UnixTime", p_2.a);
            updates.put("DeviceID", temp);
            updates.put("longID", useLongId);
            updates.put("crashcode", savedSettings.getInt("crashcode", 0));
            updates.put("AndroidSerial", Settings.Secure.getString(MainMenu.this.getContentResolver(), Settings.Secure.ANDROID_ID));
            updates.put("APKversion", 40);
            updates.put("APKsubversion", 0);
            ref.h(updates);

        }
        hasDeviceId = true;
    }

    public final void showMessage(String message) {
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
        requestPro.setVisibility(View.GONE);
        activate.setVisibility(View.GONE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            u2.g_2.c(data);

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
        try {
            startService(new Intent(this, BackService.class));
        } catch (IllegalStateException ignored) {
        }
        setResult(1);
        analytics = FirebaseAnalytics.getInstance(this);
        b9.g_2.a().c();
        firebaseAuth = FirebaseAuth.getInstance();

        setContentView(R.layout.activity_main_menu);
        o8.b_2 googleApiAvailability = new o8.b_2();
        startupHelper = new s1.c_2(true, this, googleApiAvailability);
        startupHelper.h(new StartupCompleteListener(this));
        isTvBox = getResources().getBoolean(R.bool.isBox);
        isKec = getResources().getBoolean(R.bool.isKEC);
        isCustom = getResources().getBoolean(R.bool.iscustom);
        mainMessage = findViewById(R.id.mainmessage);
        welcomeText = findViewById(R.id.welcome_message);
        agent = getResources().getString(R.string.agent);
        analytics.b("VIP", isCustom ? "true" : "false");
        analytics.b("Custom", !isKec ? "KEC" : "false");
        analytics.b("Agent", getResources().getString(R.string.agent));

        if (isKec) {
            firebaseAuth.g("customer@maker.example", "PASSWORD_PLACEHOLDER");
            welcomeText.setText("Welcome to your customized OptoCharts");
            ImageView img_vip = findViewById(R.id.optocharts_logo);
            com.bumptech.glide.b_2.c(this).d(this)
                    .o(R.raw.kec_logo)
                    .v(img_vip);
        } else if (agent.contains("Choroida")) {
            welcomeText.setText("Welcome to your professional Charts");
            ImageView img_chor = findViewById(R.id.optocharts_logo);
            com.bumptech.glide.b_2.c(this).d(this)
                    .o(R.raw.choroida_logo)
                    .v(img_chor);
            findViewById(R.id.btn_about).setVisibility(View.GONE);
        }
        findViewById(R.id.optocharts_logo).setOnLongClickListener(v -> {
            ActivationUtils.showInfo(MainMenu.this, "Version 6.0");
            return true;
        });
        findViewById(R.id.btn_requestpro).setOnClickListener((view) -> {
            if (hasDeviceId && hasPhonePermission)
                requestProMail(MainMenu.this);
            else {
                if (getResources().getBoolean(R.bool.oldbuild))
                    return;
                if (b0.a_2.a(MainMenu.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final androidx.appcompat.app.b_2.a_2 alertDialog = new androidx.appcompat.app.b_2.a_2(MainMenu.this);
                    alertDialog.h(R.string.permission_needed);
                    alertDialog.c(R.string.permission_needed_message);
                    alertDialog.f(R.string.continue_, new PermissionDialogListener(MainMenu.this));
                    alertDialog.a.n = true;
                    alertDialog.i();
                }
            }
        });
        findViewById(R.id.btn_about).setOnClickListener(new AboutClickListener(this));
        Button login_buttonv = findViewById(R.id.btn_login);
        n user = firebaseAuth.f;
        if (!isKec && user != null) {
            if (user.y0() != null) {
                if (user.y0().contains("@maker.example")) {
                    u2.b_2.a().c(this).c(
                            new EmptyCompletionListener());
                }
            }
        }
        n signedInUser = firebaseAuth.f;
        login_buttonv.setOnClickListener((view) -> {
            if (isKec || purchaseStatus != 0) {
                resolveDeviceId();
                List<u2.b_2.d_2> emailProviderv =
                        Collections.singletonList(new u2.b_2.d_2.c_2().a());

                u2.b_2.c_2 signInBuilder = u2.b_2.a().new e();
                signInBuilder.b(emailProviderv);
                Intent sign_inv = signInBuilder.a();

                activityLauncher.d(sign_inv);
            } else {
                ActivationUtils.showConfirmDialog(MainMenu.this,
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
            androidx.appcompat.app.b_2.a_2 logout_dialog = new androidx.appcompat.app.b_2.a_2(this);
            logout_dialog.a.g = MainMenu.this.getString(R.string.log_out) + "?";

            logout_dialog.f(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    u2.b_2.a().c(MainMenu.this);
                }
            });
            logout_dialog.d(R.string.cancel, new DismissCancelListener());
            logout_dialog.i();
        });

        options_buttonv.setOnClickListener((clickedview) -> startActivity(new Intent(MainMenu.this, UpgradeActivity.class)));
        savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        prefsEditor = savedSettings.edit();
        DateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm Z");
        String date = df.format(new Date());
        if (!isTvBox) {
            if (savedSettings.getInt("codeversion", defaultCode) < 40) {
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
                if (savedSettings.getInt("codeversion", defaultCode) < 6) {
                    u2.b_2.a().c(this);
                }
                // reinicia los datos de tiempo de suspensión del dispositivo
                if (savedSettings.getInt("codeversion", defaultCode) < 31) {
                    prefsEditor.remove("sleeptime");
                    prefsEditor.remove("sleeptime");
                    prefsEditor.remove("devicesleeptime");
                }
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
                    u2.b_2.a().c(this);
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


        resolveDeviceId();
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
        isFirstRun = savedSettings.getBoolean("isfirst", true);
        deviceAdded = savedSettings.getBoolean("isadded", false);
        proAdded = savedSettings.getBoolean("isaddedaspro", false);
        freeAdded = savedSettings.getBoolean("isaddedasfree", false);
        SharedPreferences purchaseStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
        this.purchaseStatus = purchaseStatus.getInt("status", 0);
        FirebaseAuth.a_2 auth_listener = new FirebaseAuth.a_2() {
            @Override
            public void a(FirebaseAuth firebaseAuth) {
                n user = firebaseAuth.f;
                Button logout_button = findViewById(R.id.btn_logout);
                Button login_button = findViewById(R.id.btn_login);
                if (user != null) {
                    loggedIn = true;
                    login_button.setVisibility(View.GONE);
                    if (!isKec && !isCustom || agent.equals("ASESVision") || agent.contains("Choroida"))
                        logout_button.setVisibility(View.VISIBLE);
                    if (!isKec)
                        showMessage("Logged with " + firebaseAuth.f.y0());
                    analytics.b("UID", user.E0());
                    analytics.b("Email", user.y0());
                    if (isKec)
                        updateMenuState();
                    else
                        checkAllowActivation();
                } else {
                    loggedIn = false;
                    if (!isKec && !isCustom || agent.equals("ASESVision") || agent.contains("Choroida"))
                        login_button.setVisibility(View.VISIBLE);
                    logout_button.setVisibility(View.GONE);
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
                    analytics.b("UID", null);
                    analytics.b("Email", null);
                    SharedPreferences.Editor tempE = purchaseStatus.edit();
                    SharedPreferences.Editor tempE2 = getSharedPreferences("savedsettings", Context.MODE_PRIVATE).edit();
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
                    watchDeviceStatus();
                }
            }
        };
        firebaseAuth.d.add(auth_listener);
        com.google.firebase.auth.a_2 authTask = new com.google.firebase.auth.a_2(firebaseAuth, auth_listener);
        firebaseAuth.v.execute(authTask);
        showMenuButtons();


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
                showMessage(getString(R.string.logged_with) + " " + signedInUser.y0());
        } else {
            loggedIn = false;
            if (!isKec && !isCustom || agent.equals("ASESVision") || agent.contains("Choroida"))
                login_buttonv.setVisibility(View.VISIBLE);

        }
        if (isTvBox) {
            if (!isKec && getResources().getBoolean(R.bool.iscustom)) {
                mainMessage.setVisibility(View.GONE);
            }
            login_buttonv.setVisibility(View.GONE);
        }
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
            int[] shortcutCodes = {12, 14, 11, 90, 25, 26, 28, 21, 27, 24, 22, 13, 15, 16, 17};
            for (int i = 0; i < 15; i++) {
                shortcuts.add(new ShortcutItem(shortcutNames[i], shortcutCodes[i]));
            }
            RecyclerView shortcutsRecycler = findViewById(R.id.menushortcuts_recycler);
            LinearLayoutManager layoutManager = new ShortcutLayoutManager(this);
            layoutManager.r1(LinearLayoutManager.HORIZONTAL);
            shortcutsRecycler.setLayoutManager(layoutManager);
            shortcutsRecycler.setOnTouchListener(new MenuTouchListener(MainMenu.this));
            ShortcutAdapter shortcutAdapter = new ShortcutAdapter(this, shortcuts);
            shortcutsRecycler.setAdapter(shortcutAdapter);
            Handler h = new Handler();
            h.postDelayed(new MenuScrollRunnable(MainMenu.this, shortcutAdapter, shortcutsRecycler, h), 1000);
        }
    }

    @Override
    public final void onDestroy() {
        stopService(new Intent(MainMenu.this, BackService.class));
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2
                && pendingPermissionRequest) {
            pendingPermissionRequest = false;
            resolveDeviceId();
            if (hasPhonePermission && hasDeviceId)
                activateFullVersion();
            else showMessage(getString(R.string.permission_error));
        }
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
        remoteConfig = ib.d_2.d();
        remoteConfig.g(defaults);
        applyRemoteMessages();
        remoteConfig.b().d(this, new RemoteConfigObserver(this));
        float pxX = savedSettings.getFloat("pxsinmillix", 0);
        if (loggedIn && !savedSettings.getBoolean("sharedcalibrationauto", false) && pxX > 0) {
            String serial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (serial != null && !serial.isEmpty()) {
                float pxY = savedSettings.getFloat("pxsinmilliy", 0);
                String manufacturer = Build.MANUFACTURER.replace(".", "_");
                String model = Build.MODEL.replace(".", "_");
                String deviceName = manufacturer + " - " + model;
                o9.g_2 ref;
                o9.i_2 db = o9.i_2.a();
                ref = db
                        .b("CalibrationData").d("Shared").d(isTvBox ? "TVs" : "NonTVs").d(deviceName).d("Auto").d(serial);
                Map<String, Object> values = new HashMap<>();
                values.put("PixelsInMilliX", pxX);
                values.put("PixelsInMilliY", pxY);
                values.put("ScreenSize", savedSettings.getFloat("screensize", 0));
                values.put("Android", Build.VERSION.RELEASE);
                ref.h(values)
                        .c(new w6.d_2<Void>() {
                            @Override
                            public void a(w6.i_2<Void> task) {

                                if (task.q()) {
                                    SharedPreferences.Editor storedData = savedSettings.edit();
                                    storedData.putBoolean("sharedcalibrationauto", true);
                                    storedData.apply();
                                }
                            }
                        });
            }
        }
        updateMenuState();
    }


    public final class ShortcutItem {
        public String label = "";
        public int code = 0;

        public ShortcutItem(String text, int code) {
            label = text;
            this.code = code;
        }
    }

}
