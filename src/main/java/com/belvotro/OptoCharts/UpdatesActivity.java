/*
 * Runs the update screen. On creation it reads build flags, builds the version label, derives and
 * records a device ID, and looks for installable APK archives on local storage. When an agent name
 * is set, it also registers an auth state listener and signs the agent account in. The check
 * button calls fetchUpdateInfo, whose listeners are handed this activity. refreshUpdateView then
 * compares the stored latest version in the "updates" preferences with the 40/0 version this build
 * reports, and chooses between a Play Store link and a download-then-install flow. downloadUpdate
 * writes the archive to external storage and records its version and size so a later refresh can
 * offer installation; permission requests use code 1, and onRequestPermissionsResult retries
 * downloadUpdate once both storage permissions are granted.
 */
package com.belvotro.OptoCharts;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.belvotro.OptoCharts.tools.FileBrowser;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import dialogs.DialogManager;
import listeners.ActivationKeyListener;
import listeners.DevicePreferencesListener;
import listeners.LocalApkSelectedListener;
import listeners.RemoteConfigFetchListener;
import listeners.SpecialUpdateListener;
import listeners.UpdateInfoListener;

/**
 * Most state lives in public fields that the view refresh, the download methods and the anonymous
 * callbacks read and write. The build flags below are filled in onCreate, before onResume first
 * calls refreshUpdateView.
 */
public class UpdatesActivity extends f.h_2 {

    /**
     * Taken from the isBox boolean resource in onCreate. On non-custom builds it decides whether
     * the version log opens from a dedicated button or from a tap on the version label.
     */
    public boolean isBox = false;
    /**
     * Recomputed from the read and write external storage grants at the start of
     * refreshUpdateView, downloadUpdate and downloadMirrorApp. It is true only when both are
     * granted.
     */
    public boolean hasStoragePermission = false;
    /**
     * Read from the "externalupdatesoverride" preference, which falls back to the
     * "externalupdates" preference and then to false. When true, a non-custom build uses the
     * download flow instead of the Play Store link.
     */
    public boolean externalUpdatesOverride = false;
    /**
     * From the iscustom resource. It selects the custom update paths, and it chooses the apks
     * folder at the storage root with optochartsplus.apk instead of the app's external files
     * folder with optocharts.apk.
     */
    public boolean isCustomBuild = false;
    /**
     * Copied from the "latestversion" preference by refreshUpdateView. A successful downloadUpdate
     * stores it as "latestsaved", so the downloaded file can be matched to the version it was
     * fetched for.
     */
    public int latestVersion = 0;
    /**
     * Source of the archive for downloadUpdate. It is chosen in onCreate from build flags and the
     * agent name, and replaced in refreshUpdateView when the stored update is flagged as special.
     */
    public kb.h_2 updateStorageRef;
    /**
     * Read from the agent string resource in onCreate. It picks the update paths, forms the
     * account matched in the auth listener and supplies the first letter of the version label.
     */
    public String agentName = null;
    public FirebaseAuth auth;
    private FirebaseAuth.a_2 authStateListener;
    /**
     * Set true once the auth listener sees an accepted account. While agentName is set and this is
     * false, the check button only shows a waiting toast.
     */
    public boolean isAuthReady = false;
    /**
     * Built in onCreate from the telephony ID, the build serial or ANDROID_ID, possibly with a
     * crash-code suffix. It stays null when the old-build phone-state permission is missing, which
     * changes the path fetchUpdateInfo takes.
     */
    public String deviceId = null;
    /**
     * Cleared by the check button before each fetchUpdateInfo call. While it is false and both
     * agent and device ID are set, fetchUpdateInfo reads the special-update node instead of the
     * general one.
     */
    public boolean specialUpdateDone = false;
    public ib.d_2 remoteConfig;
    public static final int DEFAULT_INDEX = 0;

    /**
     * Static method that takes the activity as a parameter instead of using this. It starts one of
     * two asynchronous reads, both reporting to listeners built with the activity. No read starts
     * when an agent name is set, the device ID is null and the build is custom.
     */
    public static void fetchUpdateInfo(UpdatesActivity reference) {
        // Device-specific path is OptoChartsPlus / agent / ProDevices / device ID / SpecialUpdate,
        // answered by SpecialUpdateListener. The loading indicator is shown here and never hidden
        // by this method; onDestroy dismisses it through DialogManager.dismissLoading.
        if (reference.agentName != null && reference.deviceId != null && !reference.specialUpdateDone) {
            DialogManager.showLoading(reference);
            o9.i_2.a().b("OptoChartsPlus")
                    .d(reference.agentName)
                    .d("ProDevices")
                    .d(reference.deviceId)
                    .d("SpecialUpdate")
                    .b(new SpecialUpdateListener(reference));
        } else if (reference.agentName == null || reference.deviceId != null || !reference.isCustomBuild) {
            // The general lookup runs when there is no agent, when a device ID exists, or on a
            // non-custom build. Only the no-agent case shows the loading indicator here.
            if (reference.agentName == null) {
                DialogManager.showLoading(reference);
            }
            o9.i_2 client = o9.i_2.a();
            // Path choice: no agent gives Updates/VIP/general, and an agent on a custom build
            // gives Updates/Custom/<agent>/general. An agent on a non-custom build gives
            // Updates/Play/general. For agent "General" with isCustomBuild true, the node read is
            // Updates/Custom/General/general.
            o9.m_2 reference3 = client.b("Updates/VIP/general");
            if (reference.agentName != null) {
                reference3 = client.b("Updates/Custom/" + reference.agentName + "/general");
                if (!reference.isCustomBuild) {
                    reference3 = client.b("Updates/Play/general");
                }
            }
            // UpdateInfoListener receives the result; this method itself writes no preferences and
            // touches no views.
            reference3.b(new UpdateInfoListener(reference));
        }
    }

    /**
     * Copies the values remoteConfig.e returns for payments, promocodes and educationvideos into
     * "savedsettings". apply() updates the in-memory preferences at once but writes to disk
     * asynchronously.
     */
    public final void saveRemoteSettings() {
        SharedPreferences.Editor editor = getSharedPreferences("savedsettings", MODE_PRIVATE).edit();
        editor.putString("payments", this.remoteConfig.e("payments"));
        editor.putString("promocodes", this.remoteConfig.e("promocodes"));
        editor.putString("educationvideos", this.remoteConfig.e("educationvideos"));
        editor.apply();
    }

    /**
     * Rebuilds the update section from the "updates" preferences alone and makes no network
     * request. Because onResume calls it every time, values written by the check listeners or a
     * finished download appear on the next resume.
     */
    public final void refreshUpdateView() {

        // Re-read on every call because the grants can change in system settings between resumes.
        if (b0.a_2.a(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                b0.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            this.hasStoragePermission = true;
        } else {
            this.hasStoragePermission = false;
        }
        // All three action buttons start hidden so each branch below only makes its own ones
        // visible. The up-to-date path leaves them all hidden.
        findViewById(R.id.update_redownload).setVisibility(View.GONE);
        findViewById(R.id.update_now).setVisibility(View.GONE);
        findViewById(R.id.update_download).setVisibility(View.GONE);
        SharedPreferences preferences = getSharedPreferences("updates", MODE_PRIVATE);
        // A stored 0 (the default) means no check was ever recorded, which selects the not-checked
        // text instead of a date.
        long lastUpdateCheck = preferences.getLong("lastupdatecheck", 0);
        if (lastUpdateCheck != 0) {
            Date lastCheck = new Date(lastUpdateCheck);
            ((TextView) findViewById(R.id.update_lastchecked)).setText(getString(R.string.last_checked) + ": " + lastCheck.toString());
        } else {
            ((TextView) findViewById(R.id.update_lastchecked)).setText(R.string.not_checked);
        }
        // The defaults of 40 and 0 equal the version this build shows in its label, so with
        // nothing stored the screen reports up to date.
        int latest = preferences.getInt("latestversion", 40);
        int subversion = preferences.getInt("latestsubversion", 0);
        this.latestVersion = latest;
        int versionCode = latest;
        boolean newupdate = false;
        // An update exists when the stored version is above 40, or equal to 40 with a positive
        // subversion. So 41/0 and 40/2 count as new, while 40/0 and 39/5 do not.
        if (versionCode > 40 || (versionCode == 40 && subversion > 0)) {
            // newVersion
            newupdate = true;
        }
        if (!newupdate) {
            findViewById(R.id.msg_notuptodate).setVisibility(View.GONE);
            findViewById(R.id.msg_uptodate).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.msg_uptodate).setVisibility(View.GONE);
            findViewById(R.id.msg_notuptodate).setVisibility(View.VISIBLE);
            String whatsnew = preferences.getString("whatsnew", "");
            ((TextView) findViewById(R.id.whatsnew)).setText(whatsnew);
            // Sizes are whole kilobytes, as written by downloadUpdate; 0 means no download was
            // recorded.
            int availableSize = preferences.getInt("latestsize", 0);
            int availableSaved = preferences.getInt("latestsaved", 0);
            // A special update swaps the download source to the agent's SpecialUpdate folder. The
            // base name is the stored file name or, without one, the device ID. This replaces the
            // reference onCreate chose, so a later downloadUpdate fetches the special archive.
            if (preferences.getBoolean("specialupdate", false)) {
                String fileName = preferences.getString("filename", String.valueOf(this.deviceId));
                this.updateStorageRef = kb.c_2.a().c().b("Updates/Custom/" + this.agentName + "/SpecialUpdate/" + fileName + ".apk");
            }
            // Custom builds, or any build with the override set, use the download-then-install
            // flow; otherwise only the Play Store button is offered.
            if (isCustomBuild || externalUpdatesOverride) {
                // On API 23 and up, a dialog asks for both storage permissions with request code
                // 1, which routes a full grant through onRequestPermissionsResult into
                // downloadUpdate. Below 23 the permissions are not requested at runtime, so only a
                // toast is shown.
                if (!hasStoragePermission) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        androidx.appcompat.app.b_2.a_2 _temp = new androidx.appcompat.app.b_2.a_2(this);
                        _temp.c(R.string.permission_needed);
                        _temp.f(R.string.continue_, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (Build.VERSION.SDK_INT >= 23) {
                                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    requestPermissions(permissions, 1);
                                }
                            }
                        });
                        _temp.a.n = true;
                        _temp.i();
                    } else {
                        ToastHelper.showToast(this, getString(R.string.permission_error));
                    }
                    // Returning here leaves the download and redownload buttons hidden and unbound
                    // until a later refresh finds both permissions granted.
                    return;
                } else {
                    // Custom builds keep the archive in an apks folder at the external storage
                    // root; other builds use the app's own external files folder. downloadUpdate
                    // repeats this rule, and the two must agree for Install to find the downloaded
                    // file.
                    File extpath = new File(Environment.getExternalStorageDirectory() + "/apks");
                    if (!isCustomBuild) {
                        extpath = getExternalFilesDir(null);
                    }
                    final File mfile = new File(extpath, isCustomBuild ? "optochartsplus.apk" : "optocharts.apk");
                    if (mfile.exists()) {
                        PackageManager pm = getPackageManager();
                        // The archive is parsed by path and, if that yields null, again by
                        // absolute path. A null result leaves the file treated as not installable.
                        PackageInfo info = pm.getPackageArchiveInfo(mfile.getPath(), 0);
                        if (info == null) {
                            info = pm.getPackageArchiveInfo(mfile.getAbsolutePath(), 0);
                        }
                        // Install is offered only when the archive is this app's package, the
                        // stored latest version equals the one recorded at download, and the file
                        // size in KB equals the recorded size. For example, a 2,560,000-byte file
                        // gives 2500, which must match "latestsize". A partial or replaced file
                        // fails this check, and Download is shown instead.
                        if (info != null && getPackageName().equals(info.packageName) && latest == availableSaved) {
                            if (availableSize == (int) (mfile.length() / 1024)) {
                                findViewById(R.id.update_redownload).setVisibility(View.VISIBLE);
                                findViewById(R.id.update_now).setVisibility(View.VISIBLE);
                                findViewById(R.id.update_download).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.update_redownload).setVisibility(View.GONE);
                                findViewById(R.id.update_now).setVisibility(View.GONE);
                                findViewById(R.id.update_download).setVisibility(View.VISIBLE);
                            }
                        } else {
                            findViewById(R.id.update_redownload).setVisibility(View.GONE);
                            findViewById(R.id.update_now).setVisibility(View.GONE);
                            findViewById(R.id.update_download).setVisibility(View.VISIBLE);
                        }
                    } else {
                        findViewById(R.id.update_redownload).setVisibility(View.GONE);
                        findViewById(R.id.update_now).setVisibility(View.GONE);
                        findViewById(R.id.update_download).setVisibility(View.VISIBLE);
                    }
                    // The handler captures mfile, so it hands the installer whatever file is at
                    // that path when tapped, not the file checked now.
                    findViewById(R.id.update_now).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                // From API 24 the file is passed as a content URI for the fixed
                                // provider authority, with read permission granted to the
                                // receiver. A null URI shows an error toast instead.
                                Uri photoURI = b0.b_2.b(UpdatesActivity.this, "com.optovendor.OptoCharts.provider", mfile);
                                if (photoURI != null) {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(photoURI, "application/vnd.android.package-archive")
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                } else {
                                    ToastHelper.showToast(UpdatesActivity.this, "Error");
                                }
                            } else {
                                // Before API 24 a plain file URI is passed to the installer.
                                if (Uri.fromFile(mfile) != null) {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(mfile), "application/vnd.android.package-archive"));
                                } else {
                                    ToastHelper.showToast(UpdatesActivity.this, "Error");
                                }
                            }
                        }
                    });
                }
            } else if (!isCustomBuild && !externalUpdatesOverride) {
                // In this branch only Update now is shown. It opens this package's store page,
                // with the intent restricted to the Play Store app package.
                findViewById(R.id.update_redownload).setVisibility(View.GONE);
                findViewById(R.id.update_download).setVisibility(View.GONE);
                findViewById(R.id.update_now).setVisibility(View.VISIBLE);
                findViewById(R.id.update_now).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        intent.setPackage("com.android.vending");

                        startActivity(intent);
                    }
                });
            } else {
                findViewById(R.id.update_redownload).setVisibility(View.GONE);
                findViewById(R.id.update_now).setVisibility(View.GONE);
                findViewById(R.id.update_download).setVisibility(View.VISIBLE);
            }
            // Redownload and Download behave the same: both call downloadUpdate, which overwrites
            // the same target file.
            findViewById(R.id.update_redownload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadUpdate();
                }
            });
            findViewById(R.id.update_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadUpdate();
                }
            });
        }
    }

    /**
     * Wipes every key in "savedsettings" except the seven screen-measurement floats, which are
     * read first and written back. A key that was absent comes back as 0. The result is that of
     * commit(), which writes synchronously and reports whether the write succeeded.
     */
    public final boolean clearCachedScreenMetrics() {
        SharedPreferences savedSettings = getSharedPreferences("savedsettings", MODE_PRIVATE);
        float pxsinmillix = savedSettings.getFloat("pxsinmillix", 0);
        float pxsinmillixc = savedSettings.getFloat("pxsinmillixc", 0);
        float pxsinmillixcl = savedSettings.getFloat("pxsinmillixcl", 0);
        float pxsinmilliy = savedSettings.getFloat("pxsinmilliy", 0);
        float pxsinmilliyc = savedSettings.getFloat("pxsinmilliyc", 0);
        float pxsinmilliycl = savedSettings.getFloat("pxsinmilliycl", 0);
        float screensize = savedSettings.getFloat("screensize", 0);
        SharedPreferences.Editor editor = savedSettings.edit();
        // Within one commit, clear() takes effect before the puts. So the rewritten floats
        // survive, while everything else, including the values saved by saveRemoteSettings, is
        // dropped.
        editor.clear();
        editor.putFloat("pxsinmillix", pxsinmillix);
        editor.putFloat("pxsinmillixc", pxsinmillixc);
        editor.putFloat("pxsinmillixcl", pxsinmillixcl);
        editor.putFloat("pxsinmilliy", pxsinmilliy);
        editor.putFloat("pxsinmilliyc", pxsinmilliyc);
        editor.putFloat("pxsinmilliycl", pxsinmilliycl);
        editor.putFloat("screensize", screensize);
        return editor.commit();
    }

    /**
     * The order of setup matters: build flags and agent name come first because the version label,
     * local scan, storage references, device record and auth wiring below all read them. The reads
     * and the sign-in started here are asynchronous; their listeners change isAuthReady and other
     * state later.
     */
    @Override
    public final void onCreate(Bundle save) {
        super.onCreate(save);
        setContentView(R.layout.activity_updates);
        long cosuVersionCode = 0;
        isBox = getResources().getBoolean(R.bool.isBox);
        isCustomBuild = getResources().getBoolean(R.bool.iscustom);
        TextView currentversion = (TextView) findViewById(R.id.currentversion);
        agentName = getResources().getString(R.string.agent);
        SharedPreferences preferences = getSharedPreferences("updates", MODE_PRIVATE);
        // The newer key wins. When it is missing, the older "externalupdates" key supplies the
        // value, and false is used when both are absent.
        externalUpdatesOverride = preferences.getBoolean("externalupdatesoverride", preferences.getBoolean("externalupdates", false));
        try {
            // cosuVersionCode stays 0 when that package is not installed. A positive value adds a
            // C suffix to the version label.
            cosuVersionCode = c0.a_2.a(this.getPackageManager().getPackageInfo("com.google.codelabs.cosu", 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String packageName = this.getApplicationContext().getPackageName();
        // Label example: a package name containing "plus", agent "General" and no extra package
        // give "6.0 Plus V40S0G". With that package reporting 7, the label becomes "6.0 Plus
        // V40S0G  C7".
        String vname = "6.0" + ((packageName != null && packageName.toLowerCase().contains("plus")) ? " Plus" : "") + " V" + 40 + "S" + 0 + agentName.substring(0, 1);
        vname = cosuVersionCode > 0 ? vname + "  C" + cosuVersionCode : vname;
        currentversion.setText(vname);
        // The version log is wired up only on non-custom builds. Box builds get a visible button;
        // other devices open the log by tapping the version label.
        if (!isCustomBuild) {
            if (isBox) {
                Button button = (Button) findViewById(R.id.versionlog);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored log uses "@" and " & " as separators: "40 @ spring & 39 @
                        // winter" is shown as "40 on spring" and "39 on winter" on separate lines.
                        ToastHelper.showMessage(UpdatesActivity.this, "Updates log", getSharedPreferences("updates", MODE_PRIVATE).getString("versionlog", "").replaceAll("@", "on").replaceAll(" & ", "\n"));
                    }
                });
            } else {
                currentversion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastHelper.showMessage(UpdatesActivity.this, "Updates log", getSharedPreferences("updates", MODE_PRIVATE).getString("versionlog", "").replaceAll("@", "on").replaceAll(" & ", "\n"));
                    }
                });
            }
        }
        // The local scan runs only with read access. It takes the first entry under the
        // FileBrowser root and scans it when it is a non-empty folder.
        if (b0.a_2.a(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                File parent = FileBrowser.getRootDirectory();
                if (parent != null && parent.exists() && parent.isDirectory()) {
                    File[] test = parent.listFiles();
                    // listFiles() returns null for a folder it cannot read, and calling length on
                    // that throws. The surrounding catch prints the exception and leaves every
                    // local install button hidden.
                    if (test != null && test.length != 0 && test[0] != null && test[0].isDirectory() && test[0].listFiles().length != 0 && test[0].listFiles()[0] != null) {
                        // Example: a first entry USB whose only content is a folder apks makes
                        // apks the folder scanned. A USB folder that holds files beside its
                        // subfolder is scanned as is.
                        if(test[0].listFiles().length == 1 && test[0].listFiles()[0].isDirectory()) {
                            test[0] = test[0].listFiles()[0];
                        }
                        if (test[0] != null && test[0].isDirectory() && test[0].listFiles().length > 0) {
                            scanLocalUpdates(test[0]);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Each tap clears specialUpdateDone, so the lookup may start from the device's
        // special-update node again.
        findViewById(R.id.update_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an agent configured, the tap is refused until the auth listener has set
                // isAuthReady.
                if (agentName != null && !isAuthReady) {
                    ToastHelper.showToast(UpdatesActivity.this, getString(R.string.waiting_server));
                    return;
                }
                specialUpdateDone = false;
                fetchUpdateInfo(UpdatesActivity.this);
            }
        });
        // The default archive source is Updates/VIP/general.apk, or the KEC folder when that flag
        // is set. When agentName is non-null, the end of this method replaces it again.
        kb.c_2 firebaseStorage = kb.c_2.a();
        kb.h_2 storageRef = firebaseStorage.c();
        updateStorageRef = storageRef.b("Updates/VIP/general.apk");
        if (getResources().getBoolean(R.bool.isKEC)) {
            updateStorageRef = storageRef.b("Updates/Custom/KEC/general.apk");
        }
        // Device ID work runs on new builds, and on old builds only when phone-state permission is
        // granted; otherwise deviceId stays null and no connection record is written.
        if (!getResources().getBoolean(R.bool.oldbuild)
                || b0.a_2.a(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            deviceId = null;
            // Set when the ID does not come from the telephony hardware ID
            boolean fallbackId;
            // Old builds try the telephony ID first. fallbackId is set true before the call and
            // cleared only after it returns without throwing. Above API 28 the call is skipped,
            // but fallbackId is still cleared.
            if (getResources().getBoolean(R.bool.oldbuild)) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    fallbackId = true;
                    try {
                        if (Build.VERSION.SDK_INT < 29) {
                            deviceId = tm.getDeviceId();
                        }
                        fallbackId = false;
                    } catch (Exception e) {
                    }
                } else {
                    fallbackId = false;
                }

                // An empty, "unknown" or missing value falls back to the build serial: getSerial
                // on API 26 to 28, the SERIAL field below 26. The ID is then marked as a fallback
                // whether or not the serial was obtained.
                if (deviceId == null || deviceId.equals("unknown") || deviceId.isEmpty()) {
                    try {
                        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 29) {
                            deviceId = Build.getSerial();
                        } else if (Build.VERSION.SDK_INT < 29) {
                            deviceId = Build.SERIAL;
                        }
                    } catch (Exception e) {
                    }
                    fallbackId = true;
                }
            } else {
                fallbackId = true;
            }
            // ANDROID_ID is the last source, used whenever the earlier steps left nothing usable,
            // including on every new build.
            if (deviceId == null || deviceId.equals("unknown") || deviceId.isEmpty()) {
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            // The crash code is appended to any fallback ID, and to a telephony ID that
            // ToastHelper.isValidDeviceId rejects. Example: ANDROID_ID "a1b2" with a stored
            // crashcode of 3 becomes "a1b2c3", while a valid telephony ID stays unchanged.
            boolean appendCrashCode = !fallbackId ? !ToastHelper.isValidDeviceId(deviceId) : fallbackId;
            SharedPreferences savedSettings = getSharedPreferences("savedsettings", MODE_PRIVATE);
            if (appendCrashCode) {
                int crashcode = savedSettings.getInt("crashcode", 0);
                deviceId = deviceId + "c" + String.valueOf(crashcode);
            }
            b9.g_2.a().d(deviceId);
            // Writes a LastConnection record under the agent's ProDevices node for this ID. It
            // holds the current time, the final device ID, the raw ANDROID_ID and the version pair
            // 40/0 shown in the label.
            o9.i_2.a().b("OptoChartsPlus").d(getResources().getString(R.string.agent)).d("ProDevices").d(deviceId).d("LastConnection").h(new HashMap<String, Object>()
            {{
                put("time", new Date().toString());
                put("DeviceID", deviceId);
                put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                put("APKversion", 40);
                put("APKsubversion", 0);
            }});
        }
        auth = FirebaseAuth.getInstance();

        // All auth wiring depends on an agent name; without one, isAuthReady stays false.
        if (agentName != null) {
            authStateListener = new FirebaseAuth.a_2() {
                @Override
                public void a(FirebaseAuth firebaseAuth) {
                    // A null user clears isAuthReady, which makes the check button refuse taps
                    // again.
                    x8.n user = firebaseAuth.f;
                    if (user == null) {
                        isAuthReady = false;
                    } else {
                        String email = user.y0();
                        if (email != null) {
                            // The agent account is recognised by a case-insensitive match of its
                            // email against the lower-cased agent name on the fixed domain. Once
                            // it matches, the device's Preferences node is read, and its
                            // Activation/Key node is read only for a non-empty device ID.
                            if (email.toLowerCase().equals(agentName.toLowerCase() + "@optovendor.example")) {
                                isAuthReady = true;
                                if (deviceId != null && agentName != null) {
                                    o9.i_2.a().b("OptoChartsPlus").d(agentName).d("ProDevices").d(deviceId).d("Preferences").b(new DevicePreferencesListener(UpdatesActivity.this));
                                }

                                if (deviceId != null && !deviceId.isEmpty()) {
                                    o9.i_2.a().b("OptoChartsPlus").d(agentName).d("ProDevices").d(deviceId).d("Activation").d("Key").b(new ActivationKeyListener(UpdatesActivity.this));
                                }
                            } else if (email.equals("clinic@optovendor.example") && getResources().getBoolean(R.bool.isKEC)) {
                                // A fixed clinic account is also accepted, but only on KEC builds,
                                // and it starts no device reads.
                                isAuthReady = true;
                            }
                        }
                    }
                }
            };
            // The listener is kept in a field so that onDestroy can remove it from auth.d again.
            // The execute call that follows is given the same listener.
            auth.d.add(authStateListener);
            auth.v.execute(new com.google.firebase.auth.a_2(auth, authStateListener));

            // KEC builds skip this sign-in. Other builds sign in the agent account and report the
            // outcome only as a toast, either success or failure with the error message.
            if (!getResources().getBoolean(R.bool.isKEC)) {
                auth.g(agentName.toLowerCase() + "@optovendor.example", agentName)
                        .f(new w6.e() {
                            @Override
                            public void d(final Exception e) {
                                ToastHelper.showToast(UpdatesActivity.this, getString(R.string.cant_reach_servers) + e.getMessage());
                            }
                        })
                        .h(new w6.f_2<x8.d_2>() {
                            @Override
                            public void c(x8.d_2 authResult) {
                                ToastHelper.showToast(UpdatesActivity.this, getString(R.string.connected_to_servers));
                            }
                        });
            }
            // Final source for agent builds: Updates/Custom/<agent>/general.apk on custom builds
            // and Updates/Play/general.apk otherwise. This replaces the VIP or KEC default set
            // above.
            updateStorageRef = storageRef.b("Updates/Custom/" + agentName + "/general.apk");
            if (!isCustomBuild) {
                updateStorageRef = storageRef.b("Updates/Play/general.apk");
            }
        }
    }

    /**
     * Downloads the archive from updateStorageRef into the file refreshUpdateView checks, showing
     * a progress dialog that can cancel it. Without both storage permissions it only requests
     * them; the result handler then calls this method again, so the work below runs on that second
     * pass.
     */
    public final void downloadUpdate() {
        if (b0.a_2.a(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                b0.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
        } else {
            hasStoragePermission = false;
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, 1);
            } else {
                ToastHelper.showToast(UpdatesActivity.this, getString(R.string.permission_error));
            }

        }

        if (hasStoragePermission) {
            // This uses the same location rule as refreshUpdateView; the two must stay in step for
            // the Install button to see this file.
            File extpath = new File(Environment.getExternalStorageDirectory() + "/apks");
            if (!isCustomBuild) {
                extpath = getExternalFilesDir(null);
            }
            final File mfile = new File(extpath, isCustomBuild ? "optochartsplus.apk" : "optocharts.apk");
            try {
                // mkdir creates a single folder level, and an IOException from createNewFile is
                // only printed; the download starts either way.
                if (!extpath.exists()) {
                    extpath.mkdir();
                }
                mfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final kb.b_2 download = updateStorageRef.d(mfile);

            // The dialog must be created before the code below attaches the Cancel button to
            // DialogManager.downloadDialog and updates its progress.
            DialogManager.initDownloadDialog(this);
            // The handler on b closes the dialog and records latestVersion and the file size in
            // whole KB, the two values refreshUpdateView compares before offering Install. The
            // buttons are switched immediately rather than waiting for the next refresh.
            download.b.a(null, null, new w6.f_2<kb.b_2.a_2>() {
                @Override
                public void c(kb.b_2.a_2 taskSnapshot) {
                    DialogManager.dismissDownloadDialog();
                    SharedPreferences preferences = getSharedPreferences("updates", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("latestsaved", latestVersion);
                    editor.putInt("latestsize", (int) (mfile.length() / 1024));
                    editor.apply();
                    findViewById(R.id.update_redownload).setVisibility(View.VISIBLE);
                    findViewById(R.id.update_now).setVisibility(View.VISIBLE);
                    findViewById(R.id.update_download).setVisibility(View.GONE);
                }
            });


            // The handler on c closes the dialog and shows the exception message. It records
            // nothing, so the earlier record stays, and the size check decides what the next
            // refresh shows.
            download.c.a(null, null, new w6.e() {
                @Override
                public void d(Exception exception) {
                    DialogManager.dismissDownloadDialog();
                    ToastHelper.showToast(UpdatesActivity.this, getString(R.string.failed_download) + ": " + exception.getMessage());
                }
            });


            // Progress is 100 times snapshot.b divided by download.p, using integer division:
            // values of 300 and 1200 give 25.
            download.f.a(null, null, new kb.f_2<kb.b_2.a_2>() {
                @Override
                public void a(kb.b_2.a_2 snapshot) {
                    int val = (int) ((100 * snapshot.b) / download.p);
                    DialogManager.downloadDialog.setProgress(val);
                }
            });
            // Cancel calls download.s() on the download captured above.
            DialogManager.downloadDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    download.s();
                }
            });
            DialogManager.downloadDialog.show();
        }
    }

    /**
     * Fetches the agent's mirror app archive into mirrorapp.apk in the apks folder at the external
     * storage root, whatever the build type. On success it turns the mirror button into an install
     * button.
     */
    public final void downloadMirrorApp() {
        Dialog progressDialog = DialogManager.downloadDialog;
        // Returns without doing anything while DialogManager.downloadDialog exists and is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        if (b0.a_2.a(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                b0.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
            File extpath = new File(Environment.getExternalStorageDirectory() + "/apks");
            File mirrorappfile = new File(extpath, "mirrorapp.apk");
            // The source path is built from agentName, giving
            // Updates/Custom/<agent>/mirrorapp.apk.
            kb.h_2 mirrorStorageRef = kb.c_2.a().c().b("Updates/Custom/" + agentName + "/mirrorapp.apk");
            try {
                if (!extpath.exists()) {
                    extpath.mkdir();
                }
                mirrorappfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final kb.b_2 download = mirrorStorageRef.d(mirrorappfile);

            // Unlike downloadUpdate, this shows the dialog before the result handlers are
            // attached.
            DialogManager.initMirrorDownloadDialog(this);
            DialogManager.mirrorDownloadDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    download.s();
                }
            });
            DialogManager.mirrorDownloadDialog.show();
            // The handler on b changes the mirror button's text and sets MirrorAppInstallListener
            // on it. No version or size is stored for this file.
            download.b.a(null, null, new w6.f_2<kb.b_2.a_2>() {
                @Override
                public void c(kb.b_2.a_2 taskSnapshot) {
                    DialogManager.dismissMirrorDownloadDialog();
                    Button button = (Button) findViewById(R.id.update_mirrorapp);
                    button.setText("Update mirror app now");
                    button.setOnClickListener(new MirrorAppInstallListener(UpdatesActivity.this));
                }
            });
            download.c.a(null, null, new w6.e() {
                @Override
                public void d(Exception exception) {
                    DialogManager.dismissMirrorDownloadDialog();
                    ToastHelper.showToast(UpdatesActivity.this, getString(R.string.failed_download));
                }
            });
            download.f.a(null, null, new kb.f_2<kb.b_2.a_2>() {
                @Override
                public void a(kb.b_2.a_2 snapshot) {
                    int val = (int) ((100 * snapshot.b) / download.p);
                    DialogManager.mirrorDownloadDialog.setProgress(val);
                }
            });
        } else {
            // Without both permissions, it requests them on API 23 and up, or shows a toast below
            // that.
            hasStoragePermission = false;
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, 1);
            } else {
                ToastHelper.showToast(UpdatesActivity.this, getString(R.string.permission_error));
            }
        }
    }

    /**
     * Checks a folder for four fixed archive names and shows an install button for each one that
     * passes its own test. Each install button hands the file over with the same content-URI or
     * file-URI pattern used in refreshUpdateView. Finally, the file picker button is enabled.
     * Nothing at all is shown for an empty or missing folder.
     */
    public final void scanLocalUpdates(final File extpath) {
        if (extpath != null && extpath.isDirectory() && extpath.listFiles().length != 0) {
            PackageManager pm = getPackageManager();

            // The app's own archive qualifies when it has this package name and a version code of
            // at least 40, so a same-version copy is offered too.
            final File optochartsfile = new File(extpath, "OptoCharts.apk");
            if (optochartsfile.exists()) {
                PackageInfo info = pm.getPackageArchiveInfo(optochartsfile.getPath(), 0);
                if (info == null) {
                    info = pm.getPackageArchiveInfo(optochartsfile.getAbsolutePath(), 0);
                }

                boolean good = false;
                if (info != null) {
                    if (Build.VERSION.SDK_INT >= 28) {
                        // getLongVersionCode is used from API 28; older releases read the int
                        // versionCode field.
                        good = getPackageName().equals(info.packageName) && (info.getLongVersionCode() >= 40);
                    } else {
                        good = getPackageName().equals(info.packageName) && (info.versionCode >= 40);
                    }
                }
                if (good) {
                    Button button = (Button) findViewById(R.id.update_local);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                Uri photoURI = b0.b_2.b(UpdatesActivity.this, "com.optovendor.OptoCharts.provider", optochartsfile);
                                if (photoURI != null) {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(photoURI, "application/vnd.android.package-archive")
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                } else {
                                    ToastHelper.showToast(UpdatesActivity.this, "Error");
                                }
                            } else {
                                if (Uri.fromFile(optochartsfile) != null) {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(optochartsfile), "application/vnd.android.package-archive"));
                                } else {
                                    ToastHelper.showToast(UpdatesActivity.this, "Error");
                                }
                            }
                        }
                    });
                }
            }
            // The services archive qualifies when its package is com.google.android.gms and it is
            // newer than the installed copy. bad starts true, so an unparsable archive stays
            // hidden.
            final File gmsfile = new File(extpath, "OptoChartsGServices.apk");
            if (gmsfile.exists()) {
                PackageInfo info = pm.getPackageArchiveInfo(gmsfile.getPath(), 0);
                if (info == null) {
                    info = pm.getPackageArchiveInfo(gmsfile.getAbsolutePath(), 0);
                }
                boolean bad = true;
                boolean good = false;

                if (info != null) {
                    SharedPreferences preferences = this.getSharedPreferences("localdata", MODE_PRIVATE);
                    int localversion = preferences.getInt("gservicesversion", 0);
                    if (Build.VERSION.SDK_INT >= 28) {
                        if ("com.google.android.gms".equals(info.packageName)) {
                            good = true;
                        }
                    } else {
                        if ("com.google.android.gms".equals(info.packageName)) {
                            good = true;
                        }
                    }
                    if (good) {
                        try {
                            PackageInfo googleinfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
                            long googlegmsversion = c0.a_2.a(googleinfo);
                            // bad is true when the installed version is the same or newer.
                            // Installed 200 against archive 210 gives false and shows the button;
                            // 210 against 210 hides it.
                            bad = Build.VERSION.SDK_INT >= 28 ? googlegmsversion >= info.getLongVersionCode() : googlegmsversion >= info.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            // When the package is not installed at all, the archive counts as
                            // installable.
                            bad = false;
                        }
                    }
                }
                if (!bad) {
                    Button button = (Button) findViewById(R.id.update_services_local);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                Uri photoURI = b0.b_2.b(UpdatesActivity.this, "com.optovendor.OptoCharts.provider", gmsfile);
                                if (photoURI != null) {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(photoURI, "application/vnd.android.package-archive")
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                } else {
                                    ToastHelper.showToast(UpdatesActivity.this, "Error");
                                }
                            } else {
                                if (Uri.fromFile(gmsfile) != null) {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gmsfile), "application/vnd.android.package-archive"));
                                } else {
                                    ToastHelper.showToast(UpdatesActivity.this, "Error");
                                }
                            }
                        }
                    });
                }
            }

            // The controller archive is considered only for the two listed agents, and only on
            // custom builds.
            if (("General".equals(agentName) || "JDoe".equals(agentName)) && isCustomBuild) {
                final File controllerfile = new File(extpath, "OptoChartsCo.apk");
                if (controllerfile.exists()) {
                    PackageInfo info = pm.getPackageArchiveInfo(controllerfile.getPath(), 0);
                    if (info == null) {
                        info = pm.getPackageArchiveInfo(controllerfile.getAbsolutePath(), 0);
                    }
                    boolean bad = true;
                    boolean good = false;

                    if (info != null) {
                        SharedPreferences preferences = getSharedPreferences("localdata", MODE_PRIVATE);
                        int localversion = preferences.getInt("gservicesversion", 0);
                        if (Build.VERSION.SDK_INT >= 28) {
                            if ("com.google.codelabs.cosu".equals(info.packageName)) {
                                good = true;
                            }
                        } else {
                            if ("com.google.codelabs.cosu".equals(info.packageName)) {
                                good = true;
                            }
                        }
                        if (good) {
                            try {
                                PackageInfo googleinfo = this.getPackageManager().getPackageInfo("com.google.codelabs.cosu", 0);
                                long googlegmsversion = c0.a_2.a(googleinfo);
                                bad = Build.VERSION.SDK_INT >= 28 ? googlegmsversion >= info.getLongVersionCode() : googlegmsversion >= info.versionCode;
                            } catch (PackageManager.NameNotFoundException e) {
                                // Unlike the services case, a controller package that is not
                                // installed leaves bad true, so its button stays hidden.
                                good = false;
                                e.printStackTrace();
                            }
                        }
                    }
                    if (!bad) {
                        Button button = (Button) findViewById(R.id.update_controller_local);
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Build.VERSION.SDK_INT >= 24) {
                                    Uri photoURI = b0.b_2.b(UpdatesActivity.this, "com.optovendor.OptoCharts.provider", controllerfile);
                                    if (photoURI != null) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(photoURI, "application/vnd.android.package-archive")
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                    } else {
                                        ToastHelper.showToast(UpdatesActivity.this, "Error");
                                    }
                                } else {
                                    if (Uri.fromFile(controllerfile) != null) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(controllerfile), "application/vnd.android.package-archive"));
                                    } else {
                                        ToastHelper.showToast(UpdatesActivity.this, "Error");
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // The mirror archive qualifies when its package name contains the fixed mirror package
            // id and it is newer than the installed copy of that same package.
            final File mirrorappfile = new File(extpath, "OptoChartsMirrorApp.apk");
            if (mirrorappfile.exists()) {
                PackageInfo info = pm.getPackageArchiveInfo(mirrorappfile.getPath(), 0);
                if (info == null) {
                    info = pm.getPackageArchiveInfo(mirrorappfile.getAbsolutePath(), 0);
                }
                boolean bad = true;
                boolean good = false;

                if (info != null) {
                    if (info.packageName != null && info.packageName.contains("com.apowersoft.mirror")) {
                        good = true;
                    }

                    if (good) {
                        try {
                            PackageInfo mirrorappinfo = getPackageManager().getPackageInfo(info.packageName, 0);
                            long googlegmsversion = c0.a_2.a(mirrorappinfo);
                            bad = Build.VERSION.SDK_INT >= 28 ? (googlegmsversion >= info.getLongVersionCode()) : (googlegmsversion >= info.versionCode);
                        } catch (PackageManager.NameNotFoundException e) {
                            // A missing installed copy leaves bad true here as well, which hides
                            // the button.
                            e.printStackTrace();
                        }
                    }
                }

                if (!bad) {
                    Button button = (Button) findViewById(R.id.update_mirrorapp_local);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                Uri photoURI = b0.b_2.b(UpdatesActivity.this, "com.optovendor.OptoCharts.provider", mirrorappfile);
                                if (photoURI != null) {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(photoURI, "application/vnd.android.package-archive")
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                } else {
                                    ToastHelper.showToast(UpdatesActivity.this, "Error");
                                }
                            } else {
                                if (Uri.fromFile(mirrorappfile) != null) {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(mirrorappfile), "application/vnd.android.package-archive"));
                                } else {
                                    ToastHelper.showToast(UpdatesActivity.this, "Error");
                                }
                            }
                        }
                    });
                }
            }

            // The manual picker is shown after any non-empty scan. It opens a FileBrowser limited
            // to apk files, and LocalApkSelectedListener receives the chosen file.
            findViewById(R.id.selectLocal).setVisibility(View.VISIBLE);
            findViewById(R.id.selectLocal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The starting folder is the parent of external storage on custom builds, or
                    // the parent of the app's external files folder on other builds. When that
                    // parent is empty or cannot be listed, the grandparent is used instead.
                    File parent = Environment.getExternalStorageDirectory();
                    if (!isCustomBuild) {
                        parent = getExternalFilesDir(null);
                    }

                    if (parent != null) {
                        File parent2 = parent.getParentFile();
                        if (parent2 != null && parent2.exists() && ((parent2.listFiles() == null || parent2.listFiles().length == 0) && parent2.getParentFile() != null)) {
                            parent2 = parent.getParentFile().getParentFile();
                        }
                        parent = parent2;
                    }

                    // Custom builds without the publicVIP flag start at the FileBrowser root
                    // instead, ignoring the folder computed above.
                    if(isCustomBuild && !getResources().getBoolean(R.bool.publicVIP)){
                        parent = FileBrowser.getRootDirectory();
                    }
                    FileBrowser browser = new FileBrowser(UpdatesActivity.this, parent, new String[]{"apk"});
                    browser.selection.listeners.add(new LocalApkSelectedListener(UpdatesActivity.this));
                    browser.show();
                }
            });
        }
    }

    /**
     * Closes both dialogs and removes the auth listener, dropping the listener that holds this
     * activity. It then calls auth.h() only when the current user is the agent account and the
     * build is not KEC; the clinic account is left alone.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        DialogManager.dismissDownloadDialog();
        DialogManager.dismissLoading();
        if (authStateListener != null) {
            auth.d.remove(authStateListener);
            authStateListener = null;
        }
        x8.n user = this.auth.f;

        if (user == null) {
            return;
        }

        String email = user.y0();

        if (!getResources().getBoolean(R.bool.isKEC) && email != null && email.toLowerCase().equals(agentName.toLowerCase() + "@optovendor.example")) {
            auth.h();
        }
    }

    /**
     * On custom builds for the Public agent, releasing the menu key on devices from one hard-coded
     * manufacturer acts as a back press and is consumed. Every other key gets the default
     * handling.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isCustomBuild && getString(R.string.agent).equals("Public") && keyCode == KeyEvent.KEYCODE_MENU && Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
            onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only request code 1 is handled; any other code does nothing beyond the super call.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Retry only once the storage permissions were actually granted
                boolean granted = grantResults != null && grantResults.length > 0;
                // An empty result array, as from a cancelled request, leaves granted false; a
                // single denial among the results also blocks the retry.
                if (granted) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                        }
                    }
                }
                if (granted) {
                    downloadUpdate();
                }
                break;
        }
    }

    /**
     * Each time the screen comes to the front, this runs the clock check, the update view refresh
     * and, on custom builds, the remote settings fetch.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Calendar cal = Calendar.getInstance();
        // When the device clock reports a year before the hard-coded threshold, a button that
        // opens the system date settings is shown; otherwise that button is hidden.
        if (cal.get(Calendar.YEAR) < 2021) {
            Button timeSettings = (Button) findViewById(R.id.time_settings);
            timeSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent dateSettingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    startActivityForResult(dateSettingsIntent, 0);
                }
            });
            timeSettings.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.time_settings).setVisibility(View.GONE);
        }
        this.refreshUpdateView();

        if (isCustomBuild) {
            Map<String, Object> remoteConfigDefaults = new HashMap<>();
            remoteConfigDefaults.put("educationvideos", "free, vip, phone, tv");
            remoteConfigDefaults.put("payments", "googleplay");
            remoteConfigDefaults.put("promocodes", "");
            // The three defaults are passed to remoteConfig.g before saveRemoteSettings reads the
            // same keys through e. So "savedsettings" is written right away, before the fetch
            // started on the next line reports to RemoteConfigFetchListener.
            remoteConfig = ib.d_2.d();
            remoteConfig.g(remoteConfigDefaults);
            saveRemoteSettings();
            remoteConfig.b().d(this, new RemoteConfigFetchListener(this));
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
