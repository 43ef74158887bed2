/*
 * Runs the update screen. It shows the running version, finds newer APKs on removable storage or
 * in Firebase Storage, downloads them to an apks folder on external storage and hands them to the
 * system installer. onCreate resolves the agent string and a device identifier, then signs in to
 * Firebase Auth; the auth listener sets isAdmin and, for the agent account, reads the device's
 * remote preferences and activation key. An online check goes from checkForUpdates to
 * checkSpecialUpdate for a per-device build, and back to checkForUpdates for the general entry if
 * there is none. Every path ends in refreshUpdateStatus, which rebuilds the buttons from the
 * "updates" preferences. agent, deviceId, downloadRef and latestVersion are shared by later
 * callbacks, so onCreate must set them before any check or download runs.
 */
package com.belvotro.optochartsplus;

import android.Manifest;
import android.annotation.SuppressLint;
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
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.database.DatabaseHelper;
import com.belvotro.optochartsplus.help.LoadingDialogs;
import com.belvotro.optochartsplus.tools.FilePickerDialog;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent state lives in the SharedPreferences files "updates", "savedsettings",
 * "purchasestatus" and "localdata"; the activity fields only hold flags and references that are
 * rebuilt on each create, so a recreated screen depends on those files to restore what it shows.
 */
public class UpdatesActivity extends AppCompatActivity {

    FirebaseAuth auth;
    /**
     * Kept so onDestroy can detach this listener and sign out the agent account that onCreate
     * signs in; it stays null when no agent is configured, which the null check in onDestroy
     * relies on.
     */
    FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Read from the isBox resource in onCreate. It chooses which purchasestatus key holds the
     * activation code (propluscode or procode) and which status number activate stores, so
     * activate, deactivateDevice and watchActivationKey must all agree on it.
     */
    boolean isTVBox = false;
    /**
     * Recomputed by refreshUpdateStatus and by every download method. The install methods only
     * launch the installer when it is true, so they depend on one of those having run first in the
     * same activity instance.
     */
    boolean hasStoragePermission = false;
    /**
     * Storage location of the main update APK. onCreate points it at the VIP, KEC or agent path,
     * and checkSpecialUpdate or refreshUpdateStatus repoint it at the per-device special build.
     * downloadUpdate uses whatever it holds at the moment the button is pressed.
     */
    private StorageReference downloadRef;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * The check callbacks briefly store the remote subversion here. refreshUpdateStatus, which
     * each successful check ends with, then resets it to the stored latestversion, and that is the
     * value downloadUpdate saves as latestsaved.
     */
    int latestVersion = 0;
    /**
     * Set from the agent string resource in onCreate. It is the path segment under OptoChartsPlus
     * and Updates/Custom for every per-agent read and write, and its first character goes into the
     * version label.
     */
    String agent=null;
    /**
     * Set by the auth listener. When an agent is configured, the check button refuses to start a
     * check until this is true.
     */
    boolean isAdmin = false;
    /**
     * Filled by initDeviceId only when phone-state permission is granted. While it is null, the
     * activation, preferences and special-update paths return early.
     */
    String deviceId=null;
    /**
     * Makes sure the per-device special entry is queried only once per button press. The check
     * button clears it, and checkSpecialUpdate sets it before falling back to the general check.
     */
    boolean specialUpdateChecked = false;

    /**
     * Reads the device's Activation/Key node once and reconciles it with the locally saved code. A
     * usable remote key that differs from the saved one goes to activate. A value of literal
     * "null", "Deactivate" or empty wipes a saved code through deactivateDevice. The auth listener
     * calls this only after the agent account signs in.
     */
    private void watchActivationKey() {
        // Without an identifier there is no device node to read, so nothing local changes.
        if (deviceId == null) return;
        if (deviceId.isEmpty()) return;
        FirebaseDatabase.getInstance().getReference("OptoChartsPlus").child(agent).child("ProDevices").child(deviceId).child("Activation").child("Key").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node leaves local state untouched, so a device whose entry was never
                // created keeps any code it has.
                if (!snapshot.exists()) return;
                SharedPreferences purchaseDetails = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
                String currentActivationKey = purchaseDetails.getString(isTVBox?"propluscode":"procode", "");
                // String.valueOf writes a null value as the text "null", which is why that text
                // counts as not activated on the next line.
                String remoteKey = String.valueOf(snapshot.getValue());
                boolean isActivated = (!remoteKey.equals("null") && !remoteKey.equals("Deactivate") && !remoteKey.isEmpty());
                if (isActivated) {
                    // Check if our saved key is the same
                    if (!remoteKey.equals(currentActivationKey)) {
                        // Runs activation only when the key changed, so an unchanged key does not
                        // push another ActivationData entry on every sign-in.
                        activate(remoteKey);
                    }
                }
                else {
                    // Deactivates only when a code is saved; otherwise a device without a key
                    // would log a removal each time this runs.
                    if (!currentActivationKey.isEmpty()) {
                        deactivateDevice();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Clears the whole purchasestatus file, not just the code. It then records the removal under
     * Activation/DeactivationData with the old code and device details, and logs a pro_removed
     * analytics event once the write succeeds. The old code is put into the map first because it
     * cannot be read after the clear.
     */
    private void deactivateDevice() {
        HashMap<String,Object> deactivationData = new HashMap<>();

        SharedPreferences prefs = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
        deactivationData.put("OldKey", prefs.getString(isTVBox?"propluscode":"procode", ""));
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();
        // commit writes synchronously and returns whether it worked, so the read below sees the
        // cleared file. If the write failed, nothing is reported remotely and the method ends.
        boolean success = prefsEditor.commit();
        if (!success) return;

        String savedKey = prefs.getString(isTVBox?"propluscode":"procode", "");
        if (deviceId == null) return;
        if (deviceId.isEmpty()) return;
        // Goes on only when the clear really left no saved code under the key this device type
        // uses.
        if (!savedKey.isEmpty()) return;

        final DatabaseReference mDatabaseRef = FirebaseDatabase.getInstance().getReference("OptoChartsPlus").child(agent).child("ProDevices").child(deviceId).child("Activation").child("DeactivationData");

        Date currentTime = new Date();

        deactivationData.put("Key", savedKey);
        deactivationData.put("DeviceID", deviceId);
        deactivationData.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // Stores the same instant twice: as epoch milliseconds for sorting and as Date.toString
        // text for reading.
        deactivationData.put("TimeMillis", String.valueOf(currentTime.getTime()));
        deactivationData.put("Time", currentTime.toString());
        deactivationData.put("Model", Build.MANUFACTURER+" - "+Build.MODEL + " - "+ Build.VERSION.RELEASE);
        deactivationData.put("IsTVBox", isTVBox);
        deactivationData.put("Codeversion", 3);
        deactivationData.put("APKversion", 40);
        deactivationData.put("APKsubversion", 0);

        // push() adds a child with a generated key each time, so repeated deactivations pile up as
        // separate entries instead of overwriting one another.
        mDatabaseRef.push().setValue(deactivationData).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Analytics change only after the database write has succeeded, so a device that
                // stays offline is not reported as having lost Pro.
                if (task.isSuccessful()) {
                    // Log deactivation
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(UpdatesActivity.this);
                    Bundle bundle = new Bundle();
                    bundle.putString("serial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    bundle.putString("deviceid", deviceId);

                    mFirebaseAnalytics.logEvent("pro_removed", bundle);
                    mFirebaseAnalytics.setUserProperty("Pro", String.valueOf(false));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Registers in-code defaults and copies the current values into savedsettings at once. It then
     * fetches fresh values and copies them again after activation. onResume calls it on custom
     * builds, so it runs every time the screen comes back.
     */
    private void setupRemoteConfig() {
        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        remoteConfigDefaults.put("educationvideos","free, vip, phone, tv");
        remoteConfigDefaults.put("payments","googleplay");
        remoteConfigDefaults.put("promocodes","");

        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(remoteConfigDefaults);
        // Caching before the fetch means savedsettings holds the defaults, or the last active
        // values, even if the fetch never completes or fails.
        cacheRemoteConfig();

        // Fetch data
        remoteConfig.fetch().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values only become visible to getString after activate(); the cache
                    // is then rewritten from remoteConfig.
                    remoteConfig.activate();
                    cacheRemoteConfig();
                    // Fetch success
                }
            }
        });
    }
    /**
     * Mirrors three Remote Config keys into savedsettings under the same names, so other screens
     * can read them as plain preferences. apply writes to disk in the background, but the
     * in-memory values change at once.
     */
    private void cacheRemoteConfig() {
        SharedPreferences savedSettings = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor savedSettingsEditor = savedSettings.edit();
        savedSettingsEditor.putString("payments", remoteConfig.getString("payments"));
        savedSettingsEditor.putString("promocodes", remoteConfig.getString("promocodes"));
        savedSettingsEditor.putString("educationvideos", remoteConfig.getString("educationvideos"));
        savedSettingsEditor.apply();
    }

    /**
     * Looks on USB storage for a folder of APKs and passes it to showLocalUpdates. It takes the
     * first entry that listFiles returns at the storage root. If that folder holds exactly one
     * entry and that entry is itself a folder, it goes one level down: a root holding pack, with
     * pack holding only apks, shows apks. Without read permission it returns without asking for
     * it.
     */
    private void loadLocalUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            File storage = FilePickerDialog.findUsbStorage();
            if (storage==null || !storage.exists() || ! storage.isDirectory()) return;
            File[] storageFiles = storage.listFiles();

            // Only the first listed entry is considered, and it must be a directory; a root that
            // starts with a loose file shows nothing.
            if (storageFiles == null || storageFiles.length==0 || storageFiles[0] ==null) return;
            if (!storageFiles[0].isDirectory()) return;
            File directoryToShow = storageFiles[0];
            if (directoryToShow.listFiles().length==0 || directoryToShow.listFiles()[0]==null) return;
            // The deeper folder is read from the original listing, and directoryToShow still
            // refers to the same folder, so both expressions name the same single child.
            if (directoryToShow.listFiles().length == 1 && directoryToShow.listFiles()[0].isDirectory()) directoryToShow = storageFiles[0].listFiles()[0];

            // The final candidate must be a non-empty directory, because showLocalUpdates would
            // return for an empty one anyway.
            if (directoryToShow==null || !directoryToShow.isDirectory() || directoryToShow.listFiles().length <= 0) return;

            showLocalUpdates(directoryToShow);

        }
        catch (Exception e) {
            // Any exception from the nested listings ends here, so storage that vanishes or cannot
            // be read during the scan only prints a stack trace and the screen shows no local
            // options.
            e.printStackTrace();
        }
    }

    /**
     * Opens a picker limited to .apk files. On a choice it passes the selection to both
     * showLocalUpdates and showLocalUpdateOptions. The start folder is the parent of the external
     * storage directory, or that parent's parent when the parent lists nothing. For example,
     * /storage/emulated/0 starts the picker at /storage/emulated, or at /storage if
     * /storage/emulated cannot be listed.
     */
    private void showFileChooser() {
        File defLocation = Environment.getExternalStorageDirectory();
        if (defLocation!=null) {
            File superStorage = defLocation.getParentFile();
            if (superStorage != null && superStorage.exists()) {
                File[] contentInside = superStorage.listFiles();
                // A null or empty listing usually means the folder cannot be read, so the picker
                // starts one level higher where something can be shown.
                if ((contentInside == null || contentInside.length == 0) && superStorage.getParentFile() != null) {
                    // Parent folder shows no content, go one more level up
                    defLocation = defLocation.getParentFile().getParentFile();
                } else {
                    defLocation = superStorage;
                }
            } else {
                defLocation = superStorage;
            }
        }

        File workingDir = defLocation;
        // Custom builds that are not public VIP start at USB storage instead, replacing the folder
        // worked out above.
        if (getResources().getBoolean(R.bool.iscustom) && !getResources().getBoolean(R.bool.publicVIP)) {
            // custom apk - check if there's anything stored in usb
            workingDir = FilePickerDialog.findUsbStorage();
        }

        final FilePickerDialog FPD = new FilePickerDialog(this, workingDir, new String[] {"apk"});
        FPD.addChartListener(new FilePickerDialog.ChartListener() {

            @Override
            public void onChartSelected(File folder) {
                // A cancelled or empty selection is ignored.
                if (folder == null) return;
                // Only one of the two calls acts on a given pick. showLocalUpdates returns at once
                // unless the pick is a directory, and showLocalUpdateOptions returns when the pick
                // cannot be parsed as an APK, as happens for a folder.
                showLocalUpdates(folder);
                showLocalUpdateOptions(folder);
            }
        });

        FPD.show2();
    }

    /**
     * Applies a remote preferences package in three parts. "All" is a comma-separated string of
     * file:type:key:value entries, "Orders" is a string of reset commands, and "Values" is a
     * file/type/key tree. Any part that saves marks success. Failures become codes in
     * unsavedValues: "1" per failed All entry, "2" to "5" for failed resets, "6" plus the file
     * name for a failed Values file. On success it stores the version locally, reports it with the
     * codes to LastSaved and hides the update button.
     */
    private void applyOnlinePreferences(DataSnapshot dataNode, int version) {
        LoadingDialogs.showLoadingDialog(this);
        StringBuilder unsavedValues = new StringBuilder();
        boolean success = false;
        if (dataNode.child("All").exists()) {
            // Apply general settings
            String allPreferences = String.valueOf(dataNode.child("All").getValue());
            if (allPreferences!=null) {
                // An entry such as savedsettings:Boolean:someflag:true splits into file
                // savedsettings, type Boolean, key someflag and value true. Entries without
                // exactly four parts are skipped, and that includes any value that itself contains
                // a colon or comma.
                String[] allPrefs = allPreferences.split(",");
                for(String currentString : allPrefs) {
                    String[] prefLine = currentString.split(":");
                    if (prefLine.length != 4) continue;

                    // Applying this settings
                    SharedPreferences prefs = getSharedPreferences(prefLine[0], Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    String prefsDataType = prefLine[1];
                    String prefsKey = prefLine[2];
                    String prefsValue = prefLine[3];
                    // The value REMOVE deletes the key whatever type the entry names.
                    if (prefsValue.equals("REMOVE")) {
                        prefsEditor.remove(prefsKey);
                    }
                    else if(prefsDataType.equals("Int"))
                        prefsEditor.putInt(prefsKey, Integer.valueOf(prefsValue));
                    else if(prefsDataType.equals("String"))
                        prefsEditor.putString(prefsKey, prefsValue);
                    else if(prefsDataType.equals("Long"))
                        prefsEditor.putLong(prefsKey, Long.valueOf(prefsValue));
                    else if(prefsDataType.equals("Boolean"))
                        prefsEditor.putBoolean(prefsKey, Boolean.valueOf(prefsValue));
                    else if(prefsDataType.equals("Float"))
                        prefsEditor.putFloat(prefsKey, Float.valueOf(prefsValue));
                    // An unrecognised type puts nothing, but the empty commit still succeeds and
                    // counts as success. Number parsing happens before the commit, so a malformed
                    // Int, Long or Float value throws NumberFormatException out of this method
                    // before the dialog is dismissed. Boolean.valueOf turns any text other than a
                    // case-insensitive "true" into false.
                    if (prefsEditor.commit()) {
                        success = true;
                    }
                    else {
                        unsavedValues.append("1");
                    }
                }
            }
        }
        if (dataNode.child("Orders").exists()) {
            // Check orders to clear
            String valueToApply = String.valueOf(dataNode.child("Orders").getValue());
            if (valueToApply!=null) {
                // Commands are matched with contains, so one string can carry several and each
                // matching command runs. For example, "RESETALL,RESETIMAGES" runs the full reset
                // and then the image reset again.
                if (valueToApply.contains("RESETALL")) {
                    // && short-circuits, so a failed image reset skips the video and settings
                    // resets and records only code 2.
                    boolean contentDeleted = canResetImages() && canResetVideos() && resetSettings();
                    if (contentDeleted) {
                        success = true;
                    }
                    else {
                        unsavedValues.append("2");
                    }
                }
                if (valueToApply.contains("RESETIMAGES")) {
                    boolean contentDeleted = canResetImages();
                    if (contentDeleted) {
                        success = true;
                    }
                    else {
                        unsavedValues.append("3");
                    }
                }
                if (valueToApply.contains("RESETVIDEOS")) {
                    boolean contentDeleted = canResetVideos();
                    if (contentDeleted) {
                        success = true;
                    }
                    else {
                        unsavedValues.append("4");
                    }
                }
                if (valueToApply.contains("RESETSETTINGS")) {
                    boolean contentDeleted = resetSettings();
                    if (contentDeleted) {
                        success = true;
                    }
                    else {
                        unsavedValues.append("5");
                    }
                }
            }
        }
        if (dataNode.child("Values").exists()) {
            // Go through remote values and apply them one by one
            // Go through settings categories
            for (DataSnapshot preferenceCategory : dataNode.child("Values").getChildren())  {
                String category = preferenceCategory.getKey();
                if (category==null) continue;
                // Category nodes named ALL or Orders are skipped, so those names never become
                // preference files.
                if (category.equals("ALL") || category.equals("Orders")) continue;
                if (!preferenceCategory.hasChildren()) continue;
                // One editor per file collects every typed key below it and is committed once, so
                // a file's values are saved all together or not at all.
                SharedPreferences prefs = getSharedPreferences(category, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                for (DataSnapshot type : preferenceCategory.getChildren()) {
                    if (!type.hasChildren()) continue;
                    // The child key names the type: Int, String, Long, Boolean or Float. Its
                    // children are key/value pairs. For example,
                    // Values/savedsettings/Float/screensize = 10.1 stores the float 10.1 under
                    // screensize in savedsettings; any other type name is passed over.
                    String dataType = type.getKey();

                    // Go through values inside
                    for (DataSnapshot keyValue : type.getChildren()) {
                        // Apply this value
                        String key = keyValue.getKey();
                        if (key==null) continue;
                        String valueToApply = String.valueOf(keyValue.getValue());
                        if(valueToApply.equals("REMOVE")) {
                            prefsEditor.remove(key);
                        }
                        else if(dataType.equals("Int"))
                            prefsEditor.putInt(key, Integer.valueOf(valueToApply));
                        else if(dataType.equals("String"))
                            prefsEditor.putString(key, valueToApply);
                        else if(dataType.equals("Long"))
                            prefsEditor.putLong(key, Long.valueOf(valueToApply));
                        else if(dataType.equals("Boolean"))
                            prefsEditor.putBoolean(key, Boolean.valueOf(valueToApply));
                        else if(dataType.equals("Float"))
                            prefsEditor.putFloat(key, Float.valueOf(valueToApply));
                    }
                }

                if (prefsEditor.commit()) {
                    success = true;
                }
                else {
                    unsavedValues.append("6").append(category);
                    // Unlike the other parts, a failed file here clears success. The outcome
                    // therefore depends on the order of files: a later successful file sets
                    // success again, and a failing last file cancels earlier successes.
                    success = false;
                }
            }
        }
        LoadingDialogs.dismissDialog();
        // Nothing is stamped when no part saved, so the button stays visible and the same version
        // can be tried again.
        if (success) {
            // Clear the update button
            SharedPreferences localdataPrefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor localDataEditor = localdataPrefs.edit();
            // checkOnlinePreferences compares against this key, so once it is stored that version
            // is no longer offered.
            localDataEditor.putInt("onlineprefsversion", version);
            if (localDataEditor.commit()) {
                AppUtils.showToast(this, getString(R.string.settings_updated));
            }

            // deviceId is non-null here because only checkOnlinePreferences binds the button, and
            // it returns when deviceId is null.
            DatabaseReference device = FirebaseDatabase.getInstance().getReference("OptoChartsPlus").child(agent)
                    .child("ProDevices").child(deviceId).child("Preferences").child("LastSaved");
            HashMap<String,Object> stamp = new HashMap<>();
            stamp.put("version", version);
            // The failure codes travel with the success stamp, so the server can see which parts
            // were skipped even when the overall result was a success.
            stamp.put("unsaved", unsavedValues.toString());
            stamp.put("time", new Date().toString());
            stamp.put("APKversion", 40);
            stamp.put("APKsubversion", 0);
            device.setValue(stamp);

            findViewById(R.id.update_prefs).setVisibility(View.GONE);
        }
        SharedPreferences localdataPrefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
    }
    /**
     * Checks a folder for four fixed file names: the app itself, the services package, the
     * controller (only for two particular agent values on custom builds) and the mirror app. It
     * reveals an install button for each file that qualifies. The app qualifies when its package
     * name matches this app and its version code is at least 40; the others qualify only when
     * their archive is newer than the installed copy. It ends by showing the button that opens the
     * APK picker.
     */
    private void showLocalUpdates(final File folderToCheck) {
        if (folderToCheck == null || !folderToCheck.isDirectory()) return;
        // An empty folder offers nothing, not even the picker button below.
        if (folderToCheck.listFiles().length==0) return;
        // Check all files we have here to show them for updates
        PackageManager pm = getPackageManager();

        // Try main OptoCharts apk
        File main = new File(folderToCheck,"OptoCharts.apk");
        boolean isUpToDate = false;
        if (main.exists()) {
            // Tries the path as given and then the absolute form; getPackageArchiveInfo returns
            // null when it cannot parse the file at the path it receives.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(main.getPath(), 0);
            if (packageInfo == null) {
                packageInfo = pm.getPackageArchiveInfo(main.getAbsolutePath(), 0);
            }
            if (packageInfo != null) {
                // Check file version
                isUpToDate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                        (getPackageName().equals(packageInfo.packageName) && packageInfo.getLongVersionCode()>=40)
                        : (getPackageName().equals(packageInfo.packageName) && packageInfo.versionCode>=40);
                if (isUpToDate) {
                    // Found the file. Set it to be installed
                    final File localApk = main;
                    // The button keeps a reference to this exact file; a later call to this method
                    // or to showLocalUpdateOptions can rebind it to a different file.
                    Button instBtn = findViewById(R.id.update_local);
                    instBtn.setVisibility(View.VISIBLE);
                    instBtn.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            Intent installIntent;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                // The authority must match the provider declared for the app, or
                                // getUriForFile throws IllegalArgumentException; the file must
                                // also lie under a path that provider exposes.
                                Uri localUri = FileProvider.getUriForFile(UpdatesActivity.this, "com.belvotro" + ".OptoCharts.provider", localApk);
                                if (localUri == null) {
                                    AppUtils.showToast(UpdatesActivity.this, "Error");
                                    return;
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri, "application/vnd.android.package-archive");
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                Uri localUri = Uri.fromFile(localApk);
                                if (localUri == null) {
                                    AppUtils.showToast(UpdatesActivity.this, "Error");
                                    return;
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.fromFile(localApk), "application/vnd.android.package-archive");
                            }
                            startActivity(installIntent);
                        }
                    });
                }
            }
        }

        // Try main OptoCharts Google Services
        File services = new File(folderToCheck,"OptoChartsGServices.apk");
        if (services.exists()) {
            PackageInfo packageInfo = pm.getPackageArchiveInfo(services.getPath(), 0);
            if (packageInfo == null) {
                packageInfo = pm.getPackageArchiveInfo(services.getAbsolutePath(), 0);
            }
            if (packageInfo != null) {
                SharedPreferences localData = getSharedPreferences("localdata", Context.MODE_PRIVATE);
                int installedVersion = localData.getInt("gservicesversion", 0);

                // The first step accepts the file only if its package is the services package; the
                // version comparison follows.
                isUpToDate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                        "com.google.android.gms".equals(packageInfo.packageName)
                        : "com.google.android.gms".equals(packageInfo.packageName);
                if (isUpToDate) {
                    // Only offer the file when it is newer than the installed services
                    try {
                        // If the services package is not installed, the NameNotFoundException
                        // leaves the flag true and the file is still offered. For the controller
                        // and the mirror app below, a missing install hides the button instead.
                        long installed = PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo("com.google.android.gms", 0));
                        // Only a strictly newer archive is offered. Installed 210 with archive 215
                        // keeps the flag; installed 215 with archive 215 clears it.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                                installed >= packageInfo.getLongVersionCode() : installed >= packageInfo.versionCode) {
                            isUpToDate = false;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                if (isUpToDate) {
                    // Found the file. Set it to be installed
                    final File localApk = services;
                    Button instBtn = findViewById(R.id.update_services_local);
                    instBtn.setVisibility(View.VISIBLE);
                    instBtn.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            Intent installIntent;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                Uri localUri = FileProvider.getUriForFile(UpdatesActivity.this, "com.belvotro" + ".OptoCharts.provider", localApk);
                                if (localUri == null) {
                                    AppUtils.showToast(UpdatesActivity.this, "Error");
                                    return;
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri, "application/vnd.android.package-archive");
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                Uri localUri = Uri.fromFile(localApk);
                                if (localUri == null) {
                                    AppUtils.showToast(UpdatesActivity.this, "Error");
                                    return;
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.fromFile(localApk), "application/vnd.android.package-archive");
                            }
                            startActivity(installIntent);
                        }
                    });
                }
            }
        }
        // Try controller app
        if (("General".equals(agent) || "JDoe".equals(agent)) && getResources().getBoolean(R.bool.iscustom)) {
            File conrtoller = new File(folderToCheck, "OptoChartsCo.apk");
            if (conrtoller.exists()) {
                PackageInfo packageInfo = pm.getPackageArchiveInfo(conrtoller.getPath(), 0);
                if (packageInfo == null) {
                    packageInfo = pm.getPackageArchiveInfo(conrtoller.getAbsolutePath(), 0);
                }
                if (packageInfo != null) {
                    SharedPreferences localData = getSharedPreferences("localdata", Context.MODE_PRIVATE);
                    int installedVersion = localData.getInt("gservicesversion", 0);

                    isUpToDate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                            "com.google.codelabs.cosu".equals(packageInfo.packageName)
                            : "com.google.codelabs.cosu".equals(packageInfo.packageName);
                    if (isUpToDate) {
                        // Only offer the file when it is newer than the installed controller
                        try {
                            // This looks up the installed version of the fixed controller package
                            // name, the same name the archive had to match above.
                            long installed = PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo("com.google.codelabs.cosu", 0));
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                                    installed >= packageInfo.getLongVersionCode() : installed >= packageInfo.versionCode) {
                                isUpToDate = false;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            // A controller that is not installed clears the flag, so a controller
                            // file is only offered as an upgrade to an existing install.
                            isUpToDate = false;
                        }
                    }
                    if (isUpToDate) {
                        final File localApk = conrtoller;
                        Button instBtn = findViewById(R.id.update_controller_local);
                        instBtn.setVisibility(View.VISIBLE);
                        instBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent installIntent;
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    Uri localUri = FileProvider.getUriForFile(UpdatesActivity.this, "com.belvotro" + ".OptoCharts.provider", localApk);
                                    if (localUri == null) {
                                        AppUtils.showToast(UpdatesActivity.this, "Error");
                                        return;
                                    }
                                    installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri, "application/vnd.android.package-archive");
                                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    Uri localUri = Uri.fromFile(localApk);
                                    if (localUri == null) {
                                        AppUtils.showToast(UpdatesActivity.this, "Error");
                                        return;
                                    }
                                    installIntent = new Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(Uri.fromFile(localApk), "application/vnd.android.package-archive");
                                }
                                startActivity(installIntent);
                            }
                        });
                    }
                }
            }
        }
        // Try mirror app
        File mirrorApp = new File(folderToCheck,"OptoChartsMirrorApp.apk");
        if (mirrorApp.exists()) {
            PackageInfo packageInfo = pm.getPackageArchiveInfo(mirrorApp.getPath(), 0);
            if (packageInfo == null) {
                packageInfo = pm.getPackageArchiveInfo(mirrorApp.getAbsolutePath(), 0);
            }
            if (packageInfo != null) {

                // The mirror app is matched with contains, so any package whose name includes that
                // prefix qualifies, not just one exact name.
                isUpToDate = packageInfo.packageName != null && packageInfo.packageName.contains("com.apowersoft.mirror");
                if (isUpToDate) {
                    // Only offer the file when it is newer than the installed mirror app
                    try {
                        // The flag is recomputed directly as installed < archive, the same strict
                        // rule as the services check. The installed version is looked up under the
                        // archive's own package name, so the two always refer to the same package.
                        isUpToDate = (PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(packageInfo.packageName, 0))
                                < (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P? packageInfo.getLongVersionCode():packageInfo.versionCode));
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        isUpToDate = false;
                    }
                }


                if (isUpToDate) {
                    // Found the file. Set it to be installed
                    final File localApk = mirrorApp;
                    Button instBtn = findViewById(R.id.update_mirrorapp_local);
                    instBtn.setVisibility(View.VISIBLE);
                    instBtn.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            Intent installIntent;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                Uri localUri = FileProvider.getUriForFile(UpdatesActivity.this, "com.belvotro" + ".OptoCharts.provider", localApk);
                                if (localUri == null) {
                                    AppUtils.showToast(UpdatesActivity.this, "Error");
                                    return;
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri, "application/vnd.android.package-archive");
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                Uri localUri = Uri.fromFile(localApk);
                                if (localUri == null) {
                                    AppUtils.showToast(UpdatesActivity.this, "Error");
                                    return;
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.fromFile(localApk), "application/vnd.android.package-archive");
                            }
                            startActivity(installIntent);
                        }
                    });
                }
            }
        }

        // Allow browsing for other apks
        findViewById(R.id.selectLocal).setVisibility(View.VISIBLE);
        findViewById(R.id.selectLocal).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });


    }


    /**
     * Checks the key against codes derived from deviceId and records the attempt under
     * Activation/ActivationData. On a match the entry is pushed, and once that write succeeds the
     * code and a status number are saved in purchasestatus and analytics mark the user Pro. On a
     * mismatch the same entry is pushed with a Failure field and nothing is stored locally.
     */
    private void activate(String activationKey) {
        if (deviceId == null) return;
        if (deviceId.isEmpty()) return;
        final DatabaseReference mDatabaseRef = FirebaseDatabase.getInstance().getReference("OptoChartsPlus").child(agent).child("ProDevices").child(deviceId).child("Activation").child("ActivationData");

        SharedPreferences prefs = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);

        final String key = activationKey;
        Date currentTime = new Date();
        final HashMap<String,Object> map = new HashMap<>();
        map.put("Key", key);
        map.put("DeviceID", deviceId);
        map.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // Both a millisecond stamp and readable text of the same instant go into the record,
        // matching the layout deactivateDevice writes.
        map.put("TimeMillis", String.valueOf(currentTime.getTime()));
        map.put("Time", currentTime.toString());
        map.put("isTVBox", isTVBox);
        map.put("Model", Build.MANUFACTURER+" - "+Build.MODEL + " - "+ Build.VERSION.RELEASE);
        map.put("Codeversion", 3);
        map.put("APKversion", 40);
        map.put("APKsubversion", 0);


        // Local state changes only after the remote write succeeds, so a device that cannot reach
        // the database stays unactivated even with a correct key.
        if (isDeviceActivated(key)) {
            mDatabaseRef.push().setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Log activation
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(UpdatesActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putString("serial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        bundle.putString("deviceid", deviceId);

                        mFirebaseAnalytics.logEvent("pro_added", bundle);

                        // TV boxes and other devices keep the code under different keys, and these
                        // are the keys watchActivationKey and deactivateDevice read; the status
                        // numbers are written as given.
                        SharedPreferences.Editor prefsEditor = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE).edit();
                        if (isTVBox) {
                            prefsEditor.putString("propluscode", key);
                            prefsEditor.putInt("status", 11);
                        }
                        else {
                            prefsEditor.putString("procode", key);
                            prefsEditor.putInt("status", 10);
                        }
                        AppUtils.showToast(UpdatesActivity.this,"Your version is now activated");

                        prefsEditor.apply();

                        mFirebaseAnalytics.setUserProperty("Pro", String.valueOf(true));
                        mFirebaseAnalytics.setUserProperty("Free", String.valueOf(false));
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
        }
        else {
            // Log device trying to activate with wrong activation key
            map.put("Failure", "FAILED TTO ACTIVATE");
            // push() gives every failed attempt its own entry instead of overwriting earlier ones.
            mDatabaseRef.push().setValue(map);
        }

    }

    /**
     * Classifies one chosen APK rather than a folder of fixed names. It tries, in order, this app
     * (version code at least 40), the services package, the controller (two agent values on custom
     * builds) and the mirror app, and isFound stops the later categories once one matches. The
     * matching install button is bound to the chosen file only if the version test passes, so a
     * matched but older file shows nothing.
     */
    private void showLocalUpdateOptions(File localFile) {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(localFile.getPath(), 0);
        if (packageInfo == null) {
            packageInfo = pm.getPackageArchiveInfo(localFile.getAbsolutePath(), 0);
        }
        // A file that cannot be parsed as a package returns here, before any button changes; a
        // folder passed in from the picker always ends here.
        if (packageInfo==null) return;
        File localApk = null;
        boolean isUpToDate = false;
        boolean isFound = false;
        if (localFile.exists()) {
            // Check file version
            isUpToDate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                    (getPackageName().equals(packageInfo.packageName) && packageInfo.getLongVersionCode()>=40)
                    : (getPackageName().equals(packageInfo.packageName) && packageInfo.versionCode>=40);
            // For this app, isFound is set only when the version test passes as well. An older
            // copy of the app falls through to the later checks, and none of them can match its
            // package name.
            if (isUpToDate) {
                // Found the file. Set it to be installed
                isFound = true;
                localApk = localFile;
                final File localApkFile = localApk;
                Button instBtn = findViewById(R.id.update_local);
                instBtn.setVisibility(View.VISIBLE);
                instBtn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent installIntent;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            Uri localUri = FileProvider.getUriForFile(UpdatesActivity.this, "com.belvotro" + ".OptoCharts.provider", localApkFile);
                            if (localUri == null) {
                                AppUtils.showToast(UpdatesActivity.this, "Error");
                                return;
                            }
                            installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri, "application/vnd.android.package-archive");
                            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            Uri localUri = Uri.fromFile(localApkFile);
                            if (localUri == null) {
                                AppUtils.showToast(UpdatesActivity.this, "Error");
                                return;
                            }
                            installIntent = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(Uri.fromFile(localApkFile), "application/vnd.android.package-archive");
                        }
                        startActivity(installIntent);
                    }
                });
            }
        }
        if (!isFound) {
            SharedPreferences localData = getSharedPreferences("localdata", Context.MODE_PRIVATE);
            // installedVersion is read from localdata but plays no part in the decision; the
            // comparison uses the version reported by the package manager.
            int installedVersion = localData.getInt("gservicesversion", 0);

            isUpToDate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                    "com.google.android.gms".equals(packageInfo.packageName)
                    : "com.google.android.gms".equals(packageInfo.packageName);
            if (isUpToDate) {
                // Set on the package name match alone, so an older services file still stops the
                // controller and mirror checks even though no button appears.
                isFound = true;
                // Only offer the file when it is newer than the installed services
                try {
                    long installed = PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo("com.google.android.gms", 0));
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                            installed >= packageInfo.getLongVersionCode() : installed >= packageInfo.versionCode) {
                        isUpToDate = false;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (isUpToDate) {
                localApk = localFile;
                final File localApkFile = localApk;
                Button instBtn = findViewById(R.id.update_services_local);
                instBtn.setVisibility(View.VISIBLE);
                instBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent installIntent;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            Uri localUri = FileProvider.getUriForFile(UpdatesActivity.this, "com.belvotro" + ".OptoCharts.provider", localApkFile);
                            if (localUri == null) {
                                AppUtils.showToast(UpdatesActivity.this, "Error");
                                return;
                            }
                            installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri, "application/vnd.android.package-archive");
                            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            Uri localUri = Uri.fromFile(localApkFile);
                            if (localUri == null) {
                                AppUtils.showToast(UpdatesActivity.this, "Error");
                                return;
                            }
                            installIntent = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(Uri.fromFile(localApkFile), "application/vnd.android.package-archive");
                        }
                        startActivity(installIntent);
                    }
                });
            }
        }
        // The controller category exists only for the same two agent values on custom builds as in
        // showLocalUpdates.
        if (("General".equals(agent) || "JDoe".equals(agent)) && getResources().getBoolean(R.bool.iscustom)) {
            if (!isFound) {
                // Looking for controller version
                SharedPreferences localData = getSharedPreferences("localdata", Context.MODE_PRIVATE);
                int installedVersion = localData.getInt("gservicesversion", 0);

                isUpToDate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                        "com.google.codelabs.cosu".equals(packageInfo.packageName)
                        : "com.google.codelabs.cosu".equals(packageInfo.packageName);
                if (isUpToDate) {
                    // As with services, a name match alone ends the search, even when the version
                    // test below then hides the button.
                    isFound = true;
                    // Only offer the file when it is newer than the installed controller
                    try {
                        long installed = PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo("com.google.codelabs.cosu", 0));
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                                installed >= packageInfo.getLongVersionCode() : installed >= packageInfo.versionCode) {
                            isUpToDate = false;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        isUpToDate = false;
                    }
                }
                if (isUpToDate) {
                    localApk = localFile;
                    final File localApkFile = localApk;
                    Button instBtn = findViewById(R.id.update_controller_local);
                    instBtn.setVisibility(View.VISIBLE);
                    instBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent installIntent;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                Uri localUri = FileProvider.getUriForFile(UpdatesActivity.this, "com.belvotro" + ".OptoCharts.provider", localApkFile);
                                if (localUri == null) {
                                    AppUtils.showToast(UpdatesActivity.this, "Error");
                                    return;
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri, "application/vnd.android.package-archive");
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                Uri localUri = Uri.fromFile(localApkFile);
                                if (localUri == null) {
                                    AppUtils.showToast(UpdatesActivity.this, "Error");
                                    return;
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.fromFile(localApkFile), "application/vnd.android.package-archive");
                            }
                            startActivity(installIntent);
                        }
                    });
                }
            }
        }


        // Try mirror app if this is set to be the new version
        if (!isFound) {
            // Looking for mirror app version
            isUpToDate = packageInfo.packageName != null && packageInfo.packageName.contains("com.apowersoft.mirror");
            // The mirror check is the last category, so an APK that matches nothing leaves every
            // install button as it was.
            if (isUpToDate) {
                try {
                    // Installed < archive is required; a mirror app that is not installed throws
                    // NameNotFoundException and is not offered from here.
                    isUpToDate = (PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(packageInfo.packageName, 0))
                            < (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P? packageInfo.getLongVersionCode():packageInfo.versionCode));
                }
                catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    isUpToDate = false;
                }


                if (isUpToDate) {
                    // Found the file. Set it to be installed
                    localApk = localFile;
                    final File localApkFile = localApk;
                    Button instBtn = findViewById(R.id.update_mirrorapp_local);
                    instBtn.setVisibility(View.VISIBLE);
                    instBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent installIntent;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                Uri localUri = FileProvider.getUriForFile(UpdatesActivity.this, "com.belvotro" + ".OptoCharts.provider", localApkFile);
                                if (localUri == null) {
                                    AppUtils.showToast(UpdatesActivity.this, "Error");
                                    return;
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri, "application/vnd.android.package-archive");
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                Uri localUri = Uri.fromFile(localApkFile);
                                if (localUri == null) {
                                    AppUtils.showToast(UpdatesActivity.this, "Error");
                                    return;
                                }
                                installIntent = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.fromFile(localApkFile), "application/vnd.android.package-archive");
                            }
                            startActivity(installIntent);
                        }
                    });
                }
            }
        }

    }


    /**
     * Accepts a key when it equals the code AppUtils.buildLicenseKey derives from deviceId, or
     * exactly equals the code derived from deviceId with "lt" appended. A key containing "@" is
     * checked as the public variant: that flag goes to buildLicenseKey and every "@" is removed
     * before comparing, so "AB@CD" is compared as "ABCD". A derived code of "null" rejects every
     * key.
     */
    private boolean isDeviceActivated(String requestedKey) {
        if (deviceId == null || deviceId.isEmpty() || requestedKey=="") return false;
        if (requestedKey == null) return false;
        boolean isKeyPublic = requestedKey.contains("@");
        // Both expected codes are derived locally from deviceId, so a different identifier rule in
        // initDeviceId would change which keys are accepted.
        String correctKey = AppUtils.buildLicenseKey(this, deviceId,isKeyPublic);
        String correctKeyLifetime = AppUtils.buildLicenseKey(this, deviceId + "lt",false);
        if (correctKey.equals("null")) return false;
        return requestedKey.replace("@","").equals(correctKey) || requestedKey.equals(correctKeyLifetime);
    }

    /**
     * Overwrites the device's LastConnection node with the current time and identifiers. setValue
     * replaces the whole node, so only the most recent connection is kept. The agent segment is
     * read straight from the resource, which gives the same value onCreate stores in agent.
     */
    private void logDeviceConnection(String deviceId){
        DatabaseReference mDatabaseRef = FirebaseDatabase.getInstance().getReference("OptoChartsPlus").child(getResources().getString(R.string.agent))
                .child("ProDevices").child(deviceId).child("LastConnection");

        HashMap<String, Object> stamper = new HashMap<>();
        stamper.put("time",new Date().toString());
        stamper.put("DeviceID",deviceId);
        stamper.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        stamper.put("APKversion", 40);
        stamper.put("APKsubversion", 0);

        mDatabaseRef.setValue(stamper);
    }

    /**
     * Rebuilds the update section from the "updates" preferences without contacting the server:
     * the last check time, the up-to-date or update-available message, the what's-new text, and
     * which of the download, redownload and install buttons show. onResume runs it, and so does
     * the end of every successful check.
     */
    private void refreshUpdateStatus() {

        // Install buttons for downloaded files are only enabled when both read and write
        // permission are held, because downloads write to and installs read from shared external
        // storage.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
        }
        else {
            hasStoragePermission = false;
        }

        SharedPreferences prefs = getSharedPreferences("updates", Context.MODE_PRIVATE);
        long lastChecked = prefs.getLong("lastupdatecheck", 0);
        if (lastChecked != 0) {
            // There's an update check time
            Date time = new Date(lastChecked);
            ((TextView)findViewById(R.id.update_lastchecked)).setText(getString(R.string.last_checked) + ": "+ time.toString());
        }
        else {
            ((TextView)findViewById(R.id.update_lastchecked)).setText(R.string.not_checked);
        }
        int availableVersion = prefs.getInt("latestversion", 40);
        int availableSubVersion = prefs.getInt("latestsubversion", 0);
        latestVersion = availableVersion;
        // An update counts as available when the stored version is above 40, or equals 40 with a
        // subversion above 0. So 40/0 and 39/5 are up to date, while 40/2 and 41/0 are not. With
        // nothing stored, the defaults 40 and 0 mean up to date.
        if (availableVersion <= 40 && (availableVersion != 40 || availableSubVersion <= 0)) {
            // up to date
            findViewById(R.id.msg_notuptodate).setVisibility(View.GONE);
            findViewById(R.id.msg_uptodate).setVisibility(View.VISIBLE);
            return;
        }
        // update available
        findViewById(R.id.msg_uptodate).setVisibility(View.GONE);
        findViewById(R.id.msg_notuptodate).setVisibility(View.VISIBLE);
        String updateMsg = prefs.getString("whatsnew", "");
        ((TextView) findViewById(R.id.whatsnew)).setText(updateMsg);

        // Check for already downloaded updates
        int updateSize = prefs.getInt("latestsize", 0);
        int saved = prefs.getInt("latestsaved", 0);
        // A stored special update points downloadRef back at the per-device file, because a new
        // activity starts with the general path from onCreate. The file name falls back to
        // deviceId when none was stored.
        if (prefs.getBoolean("specialupdate", false)) {
            // Special - private update
            String fileName = prefs.getString("filename", String.valueOf(deviceId));
            downloadRef = FirebaseStorage.getInstance().getReference().child("Updates/Custom/"+agent+"/SpecialUpdate/"+fileName+".apk");
        }

        if (hasStoragePermission) {
            File path = new File(Environment.getExternalStorageDirectory() + "/apks");
            final File localFile = new File(path, "optocharts.apk");
            // A previous download is trusted only if it was saved for the same version and its
            // size in whole kilobytes matches the stored size. A 5,243,000-byte file counts as
            // 5120 KB by integer division, so latestsize must be 5120. downloadUpdate rewrites
            // latestsize from the downloaded file, so a finished download always matches
            // afterwards.
            if (localFile.exists() && availableVersion == saved && updateSize==(int)(localFile.length()/1024)) {
                findViewById(R.id.update_redownload).setVisibility(View.VISIBLE);
                findViewById(R.id.update_now).setVisibility(View.VISIBLE);
                findViewById(R.id.update_download).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.update_redownload).setVisibility(View.GONE);
                findViewById(R.id.update_now).setVisibility(View.GONE);
                findViewById(R.id.update_download).setVisibility(View.VISIBLE);
            }
            // The install listener is bound even while the button is hidden, so it is ready when
            // downloadUpdate finishes and shows the button.
            findViewById(R.id.update_now).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent installIntent;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        Uri localUri = FileProvider.getUriForFile(UpdatesActivity.this,"com.belvotro"+".OptoCharts.provider",localFile);
                        if (localUri == null) {
                            AppUtils.showToast(UpdatesActivity.this, "Error");
                            return;
                        }
                        installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri,"application/vnd.android.package-archive");
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        Uri localUri = Uri.fromFile(localFile);
                        if (localUri == null) {
                            AppUtils.showToast(UpdatesActivity.this, "Error");
                            return;
                        }
                        installIntent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive");
                    }
                    startActivity(installIntent);
                }
            });
        }
        else {
            // Without storage permission the local file cannot be checked, so only the download
            // button shows; pressing it leads to the permission request in downloadUpdate.
            findViewById(R.id.update_redownload).setVisibility(View.GONE);
            findViewById(R.id.update_now).setVisibility(View.GONE);
            findViewById(R.id.update_download).setVisibility(View.VISIBLE);
        }

        // Redownload and download do the same thing; the file is simply fetched again over the
        // existing one.
        findViewById(R.id.update_redownload).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                downloadUpdate();
            }
        });

        findViewById(R.id.update_download).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                downloadUpdate();
            }
        });
    }


    /**
     * Looks for a per-device SpecialUpdate entry under the agent's ProDevices node. If present,
     * its version, subversion, size and optional file name are stored with specialupdate set,
     * downloadRef is pointed at the per-device APK, and the screen refreshes. If not, it falls
     * through to checkForUpdates for the general entry.
     */
    private void checkSpecialUpdate() {
        LoadingDialogs.showLoadingDialog(this);


        FirebaseDatabase.getInstance().getReference("OptoChartsPlus").child(agent).child("ProDevices").child(deviceId).child("SpecialUpdate").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Set first so that the fallback call to checkForUpdates reads the general entry
                // instead of coming straight back here.
                specialUpdateChecked = true;
                if (snapshot!=null && snapshot.exists()) {
                    // Special check for special updates
                    SharedPreferences prefs = getSharedPreferences("updates", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // A missing child parses as the text "null" and throws NumberFormatException,
                    // so version, subversion and size must all be present in a special entry.
                    editor.putInt("latestversion", Integer.valueOf(String.valueOf(snapshot.child("version").getValue())));
                    latestVersion = Integer.valueOf(String.valueOf(snapshot.child("subversion").getValue()));
                    editor.putInt("latestsubversion", latestVersion);
                    editor.putInt("latestsize", Integer.valueOf(String.valueOf(snapshot.child("size").getValue())));
                    editor.putLong("lastupdatecheck", new Date().getTime());
                    editor.putBoolean("specialupdate", true);
                    // Check file version
                    String fileName = String.valueOf(deviceId);
                    if (snapshot.child("filename").exists()) {
                        fileName=String.valueOf(snapshot.child("filename").getValue());
                        // A stored filename overrides the deviceId default; with no filename
                        // child, any earlier stored name is removed so refreshUpdateStatus falls
                        // back to deviceId.
                        editor.putString("filename",fileName);
                    }
                    else {
                        editor.remove("filename");
                    }

                    // commit is synchronous, so refreshUpdateStatus below reads the values just
                    // written.
                    editor.commit();
                    StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                    downloadRef = storageRef.child("Updates/Custom/"+agent+"/SpecialUpdate/"+fileName+".apk");
                    refreshUpdateStatus();
                    // On the fallback path the dialog opened here stays up, and checkForUpdates
                    // dismisses it when its own read finishes or fails.
                    LoadingDialogs.dismissDialog();
                }
                else {
                    checkForUpdates();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to fetch data
                LoadingDialogs.dismissDialog();
                AppUtils.showToastById(UpdatesActivity.this,R.string.connection_error);
            }
        });
    }

    /**
     * Entry point of an online check. With an agent and an identifier it first hands over once to
     * checkSpecialUpdate; with an agent but no identifier it stops. Otherwise it reads the general
     * entry: Updates/VIP/general when there is no agent, or Updates/Custom/<agent>/general. It
     * stores the version data, offers services, controller or mirror app downloads when the remote
     * version is newer than the installed one, and refreshes the screen.
     */
    private void checkForUpdates() {
        if(agent!=null && deviceId!=null && !specialUpdateChecked)
        {
            checkSpecialUpdate();
            return;
        } else if(agent != null && deviceId == null) return;

        // With an agent, the dialog is already open from checkSpecialUpdate, so it is opened here
        // only on the agent-less path.
        if (agent==null) LoadingDialogs.showLoadingDialog(this);
        final FirebaseDatabase firebase = FirebaseDatabase.getInstance();
        final DatabaseReference mDatabaseRef= firebase.getReference("Updates/VIP/general");
        DatabaseReference mCustomDatabaseRef = mDatabaseRef;
        if (agent!=null) mCustomDatabaseRef= firebase.getReference("Updates/Custom/"+agent+"/general");

        // Read from the database
        mCustomDatabaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (snapshot!=null && snapshot.exists()) {
                    // Successfully received the data
                    SharedPreferences prefs = getSharedPreferences("updates", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Same parsing rule as the special entry: version, subversion and size must
                    // exist and be numeric.
                    editor.putInt("latestversion", Integer.valueOf(String.valueOf(snapshot.child("version").getValue())));
                    latestVersion = Integer.valueOf(String.valueOf(snapshot.child("subversion").getValue()));
                    editor.putInt("latestsubversion", latestVersion);
                    editor.putInt("latestsize", Integer.valueOf(String.valueOf(snapshot.child("size").getValue())));
                    // Clears the special flag and file name, so a general result replaces any
                    // earlier special one and refreshUpdateStatus stops repointing downloadRef at
                    // the per-device file.
                    editor.putBoolean("specialupdate", false);
                    editor.remove("filename");
                    editor.putString("whatsnew", snapshot.child("whatsnew").exists() ? String.valueOf(snapshot.child("whatsnew").getValue()) : "");
                    editor.putLong("lastupdatecheck", new Date().getTime());
                    // apply writes to disk in the background, but SharedPreferences updates its
                    // in-memory values at once, so refreshUpdateStatus at the end already sees
                    // them.
                    editor.apply();
                    if (snapshot.child("gmsversion").exists()) {

                        PackageInfo pInfo = null;
                        try {
                            pInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
                            long installedversion = PackageInfoCompat.getLongVersionCode(pInfo);
                            long remoteversion = Long.valueOf(String.valueOf(snapshot.child("gmsversion").getValue()));
                            // Only a strictly newer remote services version shows the button. If
                            // the services package is not installed, getPackageInfo throws and no
                            // button appears.
                            if (remoteversion > installedversion) {
                                Button servicesBtn = findViewById(R.id.update_services);
                                servicesBtn.setText("Download services update file (" + String.valueOf(remoteversion) + ")");
                                servicesBtn.setVisibility(View.VISIBLE);
                                servicesBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        downloadServices();
                                    }
                                });
                                final long finalInstalledversion = installedversion;
                                // A long press shows the installed version that was compared
                                // against.
                                servicesBtn.setOnLongClickListener(new View.OnLongClickListener(){
                                    @Override
                                    public boolean onLongClick(View view){
                                        AppUtils.showToast(UpdatesActivity.this, "Current version: "+ String.valueOf(finalInstalledversion));
                                        return true;
                                    }
                                });
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    boolean controllerFound = false;
                    if (snapshot.child("controllerversion").exists()) {

                        PackageInfo pInfo = null;
                        try {
                            pInfo = getPackageManager().getPackageInfo("com.google.codelabs.cosu", 0);
                            long installedversion = PackageInfoCompat.getLongVersionCode(pInfo);
                            long remoteversion = Long.valueOf(String.valueOf(snapshot.child("controllerversion").getValue()));
                            if (remoteversion > installedversion) {
                                Button servicesBtn = findViewById(R.id.update_controller);
                                servicesBtn.setVisibility(View.VISIBLE);
                                servicesBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        downloadController();
                                    }
                                });
                            }
                            // An installed controller below version 3 marks controllerFound, and
                            // that suppresses the mirror app offer below; a controller that is not
                            // installed leaves it false.
                            if (installedversion<3)
                            {
                                // Controller app older than version 3
                                controllerFound = true;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // The mirror app needs both package and version children. Its package name
                    // comes from the server rather than a fixed value.
                    if (!controllerFound && snapshot.child("mirrorapp").exists() && snapshot.child("mirrorapp").child("package").exists() && snapshot.child("mirrorapp").child("version").exists()) {
                        // Search data saved and check available updates for mirrorapp
                        String packageName = String.valueOf(snapshot.child("mirrorapp").child("package").getValue());
                        PackageInfo pInfo;
                        try {
                            pInfo = getPackageManager().getPackageInfo(packageName, 0);
                            long installedversion = PackageInfoCompat.getLongVersionCode(pInfo);
                            long remoteversion = Long.valueOf(String.valueOf(snapshot.child("mirrorapp").child("version").getValue()));
                            if (remoteversion > installedversion) {
                                // Available version is newer
                                Button servicesBtn = findViewById(R.id.update_mirrorapp);
                                servicesBtn.setVisibility(View.VISIBLE);
                                servicesBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        downloadMirrorApp();
                                    }
                                });
                            }
                        }
                        catch (PackageManager.NameNotFoundException e) {
                            // A mirror app that is not installed at all is still offered for
                            // download, unlike the services and controller checks.
                            Button servicesBtn = findViewById(R.id.update_mirrorapp);
                            servicesBtn.setVisibility(View.VISIBLE);
                            servicesBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    downloadMirrorApp();
                                }
                            });
                            e.printStackTrace();
                        }
                    }


                    refreshUpdateStatus();

                }
                else {
                    // An absent general entry is reported the same way as a failed read.
                    AppUtils.showToastById(UpdatesActivity.this,R.string.connection_error);
                }
                LoadingDialogs.dismissDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to fetch data
                LoadingDialogs.dismissDialog();
                AppUtils.showToastById(UpdatesActivity.this,R.string.connection_error);
            }
        });
    }

    /**
     * Downloads whatever downloadRef points to into apks/optocharts.apk on external storage, with
     * a cancellable progress dialog. On success it records the saved version and actual size, so
     * refreshUpdateStatus recognises the file later. Without both storage permissions it asks for
     * them with request code 1, and onRequestPermissionsResult calls this method again.
     */
    private void downloadUpdate() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;


            File path = new File(Environment.getExternalStorageDirectory() + "/apks");
            final File localFile = new File(path, "optocharts.apk");
            try {
                // mkdir creates only the last folder level. Errors from createNewFile are only
                // printed, and the download still targets the same file.
                if(!path.exists()) path.mkdir();
                localFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final FileDownloadTask downloadTask = downloadRef.getFile(localFile);
            LoadingDialogs.initProgressDialog(this);
            // Cancel stops the transfer; the task then reports failure, which dismisses the dialog
            // through the failure listener.
            LoadingDialogs.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadTask.cancel();
                }
            });

            LoadingDialogs.progressDialog.show();

            downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Successful download
                    LoadingDialogs.dismissProgress();

                    SharedPreferences prefs = getSharedPreferences("updates", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // latestVersion holds the stored latestversion set by refreshUpdateStatus, so
                    // latestsaved matches the value that method compares.
                    editor.putInt("latestsaved", latestVersion);
                    // The size is stored in whole kilobytes, the same unit refreshUpdateStatus
                    // compares, so the stored size now describes this file rather than the
                    // server's figure.
                    editor.putInt("latestsize", (int)(localFile.length()/1024));
                    editor.apply();
                    findViewById(R.id.update_redownload).setVisibility(View.VISIBLE);
                    findViewById(R.id.update_now).setVisibility(View.VISIBLE);
                    findViewById(R.id.update_download).setVisibility(View.GONE);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    LoadingDialogs.dismissProgress();
                    AppUtils.showToast(UpdatesActivity.this, getString(R.string.failed_download));
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // The byte counts are longs and the multiplication comes first, so the
                    // percentage stays exact without overflow: 3,000,000 of 12,000,000 bytes gives
                    // 300,000,000 / 12,000,000 = 25.
                    LoadingDialogs.setProgress((int) (100 * taskSnapshot.getBytesTransferred()/ taskSnapshot.getTotalByteCount()));
                }
            });
        }
        else {
            hasStoragePermission = false;
            // Runtime permission requests exist from API 23; below that the permissions come from
            // the manifest, so only an error toast is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 1);
                return;
            }
            AppUtils.showToast(this, getString(R.string.permission_error));
        }
    }
    /**
     * Used to get deviceId & Serial (or random identifier)
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("HardwareIds")
    private void initDeviceId()
    {
        // Without phone-state permission deviceId keeps its previous value, null on a fresh
        // activity, so everything keyed by device is skipped.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Reset so that a value from an earlier call cannot survive when every source below fails.
        deviceId=null;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isFake = true;
        boolean imeiFailed;
        if (manager != null) {
            imeiFailed = true;
            try {
                // We no longer have access to IMEI code from Android 10
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    deviceId = manager.getDeviceId();
                }
                // Also reached on API 29 and later, where no read is attempted, so imeiFailed
                // stays true only when the call threw.
                imeiFailed = false;
            }
            catch (Exception ex) {
            }
        }
        else {
            imeiFailed = false;
        }

        // Only a usable IMEI can clear isFake; the serial and ANDROID_ID fallbacks below always
        // leave it true.
        if (deviceId != null && !deviceId.equals("unknown") && !deviceId.isEmpty()) {
            isFake = imeiFailed;
        }
        else {
            // Try to get a real device serial
            try {
                // Build.getSerial exists from API 26, and older releases read the Build.SERIAL
                // field instead. From API 29 neither is tried, and the empty value goes on to the
                // ANDROID_ID fallback.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.Q)
                {
                    deviceId = Build.getSerial();
                }
                else if (android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.Q)
                {
                    deviceId = Build.SERIAL;
                }
            } catch(Exception e){

            }
        }

        // Next try another serial generator
        if (deviceId == null || deviceId.equals("unknown") || deviceId.isEmpty()) deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Add a flag if it's fake
        SharedPreferences prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        // Fallback identifiers get "c" plus the stored crashcode appended, so an ANDROID_ID of
        // abc123 with no crashcode stored becomes abc123c0. This string names the device's node in
        // the database and feeds the license codes, so changing the rule moves every device to a
        // new node and invalidates saved keys.
        if(isFake) deviceId += "c"+String.valueOf(prefs.getInt("crashcode",0));
        // Crash reports and the connection log are tagged with the final identifier, suffix
        // included.
        Crashlytics.setUserIdentifier(deviceId);
        logDeviceConnection(deviceId);

    }

    /**
     * Reads the device's Preferences node once. When its version is above the onlineprefsversion
     * applied locally, the update button appears and is bound to applyOnlinePreferences with the
     * Data child. Otherwise, if the local version is ahead of the LastSaved version, LastSaved is
     * rewritten with the local one. Remote 5 with local 4 offers the update; remote 5, local 5 and
     * LastSaved 3 reports 5.
     */
    private void checkOnlinePreferences() {
        if (deviceId == null || agent == null) return;
        final FirebaseDatabase firebase = FirebaseDatabase.getInstance();
        final DatabaseReference mDatabaseRef = firebase.getReference("OptoChartsPlus").child(agent).child("ProDevices").child(deviceId).child("Preferences");
        // Read from the database
        mDatabaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing or childless node leaves the button hidden and reports nothing.
                if (snapshot==null || !snapshot.exists() || !snapshot.hasChildren()) return;
                // The version child must be present and numeric; a missing one parses as "null"
                // and throws.
                int version = Integer.valueOf(String.valueOf(snapshot.child("version").getValue()));
                int previousVersion = 0;
                if (snapshot.child("LastSaved").child("version").exists()) previousVersion = Integer.valueOf(String.valueOf(snapshot.child("LastSaved").child("version").getValue()));
                SharedPreferences prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                int currentVersion = prefs.getInt("onlineprefsversion", 0);
                if (currentVersion < version) {
                    // There's new version to apply
                    Button updateBtn = findViewById(R.id.update_prefs);
                    updateBtn.setVisibility(View.VISIBLE);
                    // The snapshot read now is what gets applied on click, so remote changes made
                    // after this read are not picked up until the next read.
                    final DataSnapshot dataNode = snapshot.child("Data");
                    final int newVersion = version;
                    updateBtn.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            applyOnlinePreferences(dataNode, newVersion);
                        }
                    });
                }
                else if(currentVersion > previousVersion) {
                    // Saved new saved version
                    final DatabaseReference device = FirebaseDatabase.getInstance().getReference("OptoChartsPlus").child(agent)
                            .child("ProDevices").child(deviceId).child("Preferences").child("LastSaved");
                    HashMap<String,Object> stamp = new HashMap<>();
                    stamp.put("version", currentVersion);
                    stamp.put("time", new Date().toString());
                    // This stamp replaces LastSaved with only version and time, so the unsaved
                    // codes written by applyOnlinePreferences are dropped.
                    device.setValue(stamp);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Wipes savedsettings but keeps seven float values read beforehand; missing ones come back as
     * 0. It returns whether the commit succeeded. An editor applies clear() before any put,
     * whatever the call order, so the restored values survive the commit.
     */
    private boolean resetSettings() {
        // Save basic settings
        SharedPreferences prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        Float pixels_x = prefs.getFloat("pxsinmillix", 0);
        Float pixels_x_c = prefs.getFloat("pxsinmillixc", 0);
        Float pixels_x_cl = prefs.getFloat("pxsinmillixcl", 0);
        Float pixels_y = prefs.getFloat("pxsinmilliy", 0);
        Float pixels_y_c = prefs.getFloat("pxsinmilliyc", 0);
        Float pixels_y_cl = prefs.getFloat("pxsinmilliycl", 0);
        Float screen_size = prefs.getFloat("screensize", 0);

        // Clear settings
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();

        // Restore basic settings
        prefsEditor.putFloat("pxsinmillix", pixels_x);
        prefsEditor.putFloat("pxsinmillixc", pixels_x_c);
        prefsEditor.putFloat("pxsinmillixcl", pixels_x_cl);
        prefsEditor.putFloat("pxsinmilliy", pixels_y);
        prefsEditor.putFloat("pxsinmilliyc", pixels_y_c);
        prefsEditor.putFloat("pxsinmilliycl", pixels_y_cl);
        prefsEditor.putFloat("screensize", screen_size);

        return prefsEditor.commit();
    }

    private boolean canResetVideos() {
        // Returns the helper's own result; applyOnlinePreferences treats false as a failed reset.
        DatabaseHelper db = new DatabaseHelper(this);
        return db.deleteAllVideos();
    }

    private boolean canResetImages() {
        DatabaseHelper db = new DatabaseHelper(this);
        return db.deleteAllImages();
    }

    /**
     * Fetches the shared services APK from Updates/services into apks/services.apk using the
     * secondary progress dialog. On success it turns the services button into an install button
     * bound to installServices. It returns at once while the main progress dialog is showing, and
     * permission requests use code 2.
     */
    protected void downloadServices()
    {
        // The main update download uses progressDialog, so side downloads cannot start while it is
        // open; the secondary dialog is not checked here.
        if (LoadingDialogs.progressDialog != null && LoadingDialogs.progressDialog.isShowing()) return;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;


            File path = new File(Environment.getExternalStorageDirectory() + "/apks");
            final File localFile = new File(path, "services.apk");
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            // This local reference shadows the field, so the main update target stays unchanged.
            StorageReference downloadRef = storageRef.child("Updates/services/services.apk");
            try {
                if(!path.exists()) path.mkdir();
                localFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final FileDownloadTask downloadTask = downloadRef.getFile(localFile);
            LoadingDialogs.initSecondaryProgressDialog(this);
            LoadingDialogs.secondaryProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadTask.cancel();
                }
            });

            LoadingDialogs.secondaryProgressDialog.show();

            downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Successful download
                    LoadingDialogs.dismissSecondaryProgress();

                    Button servicesBtn = findViewById(R.id.update_services);
                    servicesBtn.setText("Update services now");
                    servicesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            installServices();
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    LoadingDialogs.dismissSecondaryProgress();
                    AppUtils.showToast(UpdatesActivity.this, getString(R.string.failed_download));
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Same integer percentage as the main download, computed in long before
                    // dividing.
                    LoadingDialogs.setSecondaryProgress((int) (100 * taskSnapshot.getBytesTransferred()/ taskSnapshot.getTotalByteCount()));
                }
            });
        }
        else {
            hasStoragePermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 2);
                return;
            }
            AppUtils.showToast(this, getString(R.string.permission_error));
        }
    }
    /**
     * Launches the installer for apks/services.apk. It does nothing while hasStoragePermission is
     * false; downloadServices sets it to true before it can bind the button that calls this.
     */
    protected void installServices()
    {
        if (LoadingDialogs.progressDialog != null && LoadingDialogs.progressDialog.isShowing()) return;
        if(hasStoragePermission)
        {
            File path = new File(Environment.getExternalStorageDirectory() + "/apks");
            File localFile = new File(path, "services.apk");
            Intent installIntent;
            // Same API 24 split as the other installers: a content URI with a read grant on newer
            // releases, a file URI before that.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Uri localUri = FileProvider.getUriForFile(this,"com.belvotro"+".OptoCharts.provider",localFile);
                if (localUri == null) {
                    AppUtils.showToast(this, "Error");
                    return;
                }
                installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri,"application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri localUri = Uri.fromFile(localFile);
                if (localUri == null) {
                    AppUtils.showToast(UpdatesActivity.this, "Error");
                    return;
                }
                installIntent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive");
            }
            startActivity(installIntent);

        }
    }

    /**
     * Same flow as downloadServices, but for the agent's controller.apk, with request code 3 and
     * installController as the follow-up.
     */
    protected void downloadController()
    {
        if (LoadingDialogs.progressDialog != null && LoadingDialogs.progressDialog.isShowing()) return;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;


            File path = new File(Environment.getExternalStorageDirectory() + "/apks");
            final File localFile = new File(path, "controller.apk");
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            // The controller file is per agent; with agent null, the path contains the text
            // "null".
            StorageReference downloadRef = storageRef.child("Updates/Custom/"+agent+"/controller.apk");
            try {
                if(!path.exists()) path.mkdir();
                localFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final FileDownloadTask downloadTask = downloadRef.getFile(localFile);
            LoadingDialogs.initSecondaryProgressDialog(this);
            LoadingDialogs.secondaryProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadTask.cancel();
                }
            });

            LoadingDialogs.secondaryProgressDialog.show();

            downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Successful download
                    LoadingDialogs.dismissSecondaryProgress();

                    Button servicesBtn = findViewById(R.id.update_controller);
                    servicesBtn.setText("Update controller now");
                    servicesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            installController();
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    LoadingDialogs.dismissSecondaryProgress();
                    AppUtils.showToast(UpdatesActivity.this, getString(R.string.failed_download));
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    LoadingDialogs.setSecondaryProgress((int) (100 * taskSnapshot.getBytesTransferred()/ taskSnapshot.getTotalByteCount()));
                }
            });
        }
        else {
            hasStoragePermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 3);
                return;
            }
            AppUtils.showToast(this, getString(R.string.permission_error));
        }
    }

    /**
     * Launches the installer for apks/controller.apk, under the same permission and dialog
     * conditions as installServices.
     */
    protected void installController() {
        if (LoadingDialogs.progressDialog != null && LoadingDialogs.progressDialog.isShowing()) return;
        if(hasStoragePermission)
        {
            File path = new File(Environment.getExternalStorageDirectory() + "/apks");
            File localFile = new File(path, "controller.apk");
            Intent installIntent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Uri localUri = FileProvider.getUriForFile(this,"com.belvotro"+".OptoCharts.provider",localFile);
                if (localUri == null) {
                    AppUtils.showToast(this, "Error");
                    return;
                }
                installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri,"application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri localUri = Uri.fromFile(localFile);
                if (localUri == null) {
                    AppUtils.showToast(this, "Error");
                    return;
                }
                installIntent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive");
            }
            startActivity(installIntent);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updates);

        // Read before anything else, because the auth listener and activation paths use it through
        // the purchasestatus key choice.
        isTVBox = getResources().getBoolean(R.bool.isBox);
        TextView versionTxt= findViewById(R.id.currentversion);
        agent = getResources().getString(R.string.agent);

        // Stays 0 when the controller package is not installed, which leaves the C part off the
        // label.
        long cosVersion = 0;
        try {
            cosVersion = PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo("com.google.codelabs.cosu", 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The label is "6.0", then " Plus" if the package name contains plus, then V, the version
        // 40, S, the subversion 0 and the agent's first letter, then the controller version when
        // installed. Agent General with controller 5 gives "6.0 V40S0G  C5".
        String currentVersionStr = "6.0";
        String pkgName = getApplicationContext().getPackageName();
        if (pkgName != null && pkgName.toLowerCase().contains("plus"))
        {
            currentVersionStr += " Plus";
        }
        currentVersionStr += " V"+String.valueOf(40) +
                "S"+String.valueOf(0)+agent.substring(0,1);
        if (cosVersion > 0) currentVersionStr += "  C" + String.valueOf(cosVersion);
        versionTxt.setText(currentVersionStr);

        // Check and load local available updates from storage devices
        loadLocalUpdates();

        // The check button runs straight away in builds without an agent; with an agent it waits
        // until the auth listener sets isAdmin. It clears specialUpdateChecked so each press looks
        // for a per-device update first.
        findViewById(R.id.update_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (agent == null || isAdmin) {
                    specialUpdateChecked = false;
                    checkForUpdates();
                }
                else {
                    AppUtils.showToast(UpdatesActivity.this,getString(R.string.waiting_server));
                }
            }
        });

        // downloadRef is chosen in rising priority: VIP, then KEC when isKEC is set, then the
        // agent path, which overrides both whenever an agent is configured.
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        downloadRef = storageRef.child("Updates/VIP/general.apk");
        if (getResources().getBoolean(R.bool.isKEC)) {
            downloadRef = storageRef.child("Updates/Custom/KEC/general.apk");
        }

        // Try getting deviceId
        initDeviceId();

        // initDeviceId has already run, so deviceId is ready for the preference and activation
        // reads that the listener starts.
        auth = FirebaseAuth.getInstance();
        if (agent!=null) {
            // The listener fires for the current state as soon as it is added, and again after
            // sign-in. Only the agent account triggers the preference and activation reads; a
            // second fixed account only grants isAdmin on isKEC builds.
            auth.addAuthStateListener(authStateListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user == null) {
                        isAdmin = false;
                        return;
                    }
                    String email = user.getEmail();
                    if (email != null) {
                        // Compared case-insensitively with the lowercased agent name plus the
                        // fixed domain, the same form the sign-in below uses.
                        if (email.toLowerCase().equals(agent.toLowerCase()+"@vendor.example")) {
                            isAdmin = true;
                            // Check online preferences
                            checkOnlinePreferences();
                            watchActivationKey();
                        }
                        else if (email.equals("customer@vendor.example"))
                        {
                            if (getResources().getBoolean(R.bool.isKEC)) {
                                isAdmin=true;
                            }
                        }
                    }
                }
            });
            // Non-KEC builds sign in with the agent-derived account. The listener above reacts to
            // the result; these callbacks only show toasts.
            if (!getResources().getBoolean(R.bool.isKEC)) {
                auth.signInWithEmailAndPassword(agent.toLowerCase() + "@vendor.example", agent).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppUtils.showToast(UpdatesActivity.this, getString(R.string.cant_reach_servers) + e.getMessage());
                    }
                }).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        AppUtils.showToast(UpdatesActivity.this, getString(R.string.connected_to_servers));
                    }
                });
            }
            downloadRef = storageRef.child("Updates/Custom/" + agent + "/general.apk");
        }


    }



    @Override
    protected void onDestroy() {
        // Dismisses both shared dialogs and detaches the auth listener. It signs out only the
        // agent account this screen signs into, leaving any other signed-in user in place.
        super.onDestroy();
        LoadingDialogs.dismissProgress();
        LoadingDialogs.dismissDialog();
        // auth is always set in onCreate; the listener exists only when an agent was configured.
        if (authStateListener != null) auth.removeAuthStateListener(authStateListener);
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) return; // No user logged in
        String userName = user.getEmail();
        if (!getResources().getBoolean(R.bool.isKEC) && userName!=null && userName.toLowerCase().equals(agent.toLowerCase()+"@vendor.example")) {
            auth.signOut();
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Menu key leaves the screen on Xiaomi devices of the public custom build
        if (getResources().getBoolean(R.bool.iscustom) && getString(R.string.agent).equals("Public") && keyCode == KeyEvent.KEYCODE_MENU && Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
            // Handled as back and consumed, so the default menu-key handling does not also run.
            onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reruns the download that asked, chosen by request codes 1 to 4. The grant results are
        // not inspected, so each download method checks the permissions again itself.
        if (requestCode==1) {
            // request permission to read/write files
            downloadUpdate();
        }
        else if (requestCode==2) {
            downloadServices();
        }
        else if (requestCode==3) {
            downloadController();
        }
        else if (requestCode==4) {
            downloadMirrorApp();
        }
    }

    /**
     * Shows a date-settings shortcut when the device clock reports a year before the built-in
     * cutoff, then refreshes the update section and, on custom builds, Remote Config.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        if (year < 2021) {
            final Button btn = findViewById(R.id.time_settings);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    // Opens the system date and time settings; nothing is done with the result.
                    startActivityForResult(intent, 0);
                }
            });
            btn.setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.time_settings).setVisibility(View.GONE);
        }
        // Runs on every return to the screen, so permission changes and finished downloads are
        // reflected without a new check.
        refreshUpdateStatus();
        if (getResources().getBoolean(R.bool.iscustom)) setupRemoteConfig();

    }
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Same flow as the other side downloads, for the agent's mirrorapp.apk with request code 4. On
     * success the mirror app button is rebound to installMirrorApp.
     */
    protected void downloadMirrorApp()
    {
        if (LoadingDialogs.progressDialog != null && LoadingDialogs.progressDialog.isShowing()) return;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;


            File path = new File(Environment.getExternalStorageDirectory() + "/apks");
            final File localFile = new File(path, "mirrorapp.apk");
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            // A local reference again, leaving the main update target in the field unchanged.
            StorageReference downloadRef = storageRef.child("Updates/Custom/"+agent+"/mirrorapp.apk");
            try {
                if(!path.exists()) path.mkdir();
                localFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final FileDownloadTask downloadTask = downloadRef.getFile(localFile);
            LoadingDialogs.initSecondaryProgressDialog(this);
            LoadingDialogs.secondaryProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadTask.cancel();
                }
            });

            LoadingDialogs.secondaryProgressDialog.show();

            downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Successful download
                    LoadingDialogs.dismissSecondaryProgress();

                    Button servicesBtn = findViewById(R.id.update_mirrorapp);
                    servicesBtn.setText("Update mirror app now");
                    servicesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            installMirrorApp();
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    LoadingDialogs.dismissSecondaryProgress();
                    AppUtils.showToast(UpdatesActivity.this, getString(R.string.failed_download));
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    LoadingDialogs.setSecondaryProgress((int) (100 * taskSnapshot.getBytesTransferred()/ taskSnapshot.getTotalByteCount()));
                }
            });
        }
        else {
            hasStoragePermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 4);
                return;
            }
            AppUtils.showToast(this, getString(R.string.permission_error));
        }
    }

    /**
     * Launches the installer for apks/mirrorapp.apk, under the same permission and dialog
     * conditions as the other install methods.
     */
    protected void installMirrorApp() {
        if (LoadingDialogs.progressDialog != null && LoadingDialogs.progressDialog.isShowing()) return;
        if(hasStoragePermission)
        {
            File path = new File(Environment.getExternalStorageDirectory() + "/apks");
            File localFile = new File(path, "mirrorapp.apk");
            Intent installIntent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Uri localUri = FileProvider.getUriForFile(this,"com.belvotro"+".OptoCharts.provider",localFile);
                if (localUri == null) {
                    AppUtils.showToast(this, "Error");
                    return;
                }
                installIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(localUri,"application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri localUri = Uri.fromFile(localFile);
                if (localUri == null) {
                    AppUtils.showToast(this, "Error");
                    return;
                }
                installIntent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive");
            }
            startActivity(installIntent);

        }
    }

}
