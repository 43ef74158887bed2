/*
 * Sends the user to the home screen, or, when some other home app is set as the default, asks them
 * to change that default in system settings. launchHomeOrPrompt resolves the HOME intent to sort
 * the current default into a DefaultLauncherState, then either starts home directly or shows a
 * dialog. The dialog's proceed button opens the home settings or app-details page; if that start
 * throws, resetLauncherSelection briefly enables a component of this app and sends HOME again.
 * Cancelling the dialog, by button or by dismissal, finishes the hosting activity.
 */
package com.belvotro.optochartsplus.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TtsSpan;

import com.belvotro.OptoCharts.R;

import java.util.List;

public class HomeLauncherHelper {
    /**
     * Supplies the package manager and the dialog context, and is finished when the dialog is
     * cancelled.
     */
    Activity activity;

    public HomeLauncherHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The component is enabled before the HOME intent starts, so it takes part in resolving that
     * intent, and disabled right after, so it ends up disabled whatever its earlier state.
     * DONT_KILL_APP keeps this app's process running through both changes.
     */
    private void resetLauncherSelection(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, "com.belvotro.OptoCharts.MainMenu");
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(selector);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * The NewApi suppression covers TtsSpan and ACTION_HOME_SETTINGS, both of which are reached
     * only behind the SDK 21 check below.
     */
    @SuppressLint("NewApi")
    private void showDefaultHomeDialog(ResolveInfo resolved) {
        CharSequence launcherName = resolved.loadLabel(activity.getPackageManager());
        CharSequence message = "change default home" + launcherName;
        final Intent homeSettings;

        // The && short-circuits, so the settings intent is resolved only on SDK 21 and above.
        if (Build.VERSION.SDK_INT >= 21
                && activity.getPackageManager().resolveActivity(
                new Intent(Settings.ACTION_HOME_SETTINGS), 0) != null) {
            homeSettings = new Intent(Settings.ACTION_HOME_SETTINGS);
            // A span can only be set on a Spannable, hence the SpannableString copy. The TtsSpan
            // gives text-to-speech the text to read for the whole message range.
            message = new SpannableString(message);
            ((SpannableString) message).setSpan(
                    new TtsSpan.TextBuilder("change default home" + launcherName).build(), 0, message.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            // Falls back to the app-details settings page of the package that owns the current
            // default home activity.
            homeSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", resolved.activityInfo.packageName, null));
        }

        AlertDialog.Builder dlgb = new AlertDialog.Builder(activity).
                setIcon(R.mipmap.ic_launcher).setMessage(message).
                setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel button and dismissing the dialog both finish the activity, so
                        // in this branch the user leaves without home having been started.
                        activity.finish();
                    }
                });
        dlgb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlgInt) {
                activity.finish();
            }
        });
        dlgb.setPositiveButton("proceed", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInt, int which) {
                try {
                    // The flag opens settings in its own task. This activity is not finished on
                    // proceed.
                    homeSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(homeSettings);
                } catch (Exception e) {
                    // Any exception from the start, not only a missing activity, triggers this
                    // fallback.
                    resetLauncherSelection(activity);
                }
            }
        });
        AlertDialog dlg = dlgb.create();
        dlg.show();
    }

    enum DefaultLauncherState {
        GEL_IS_DEFAULT, OTHER_LAUNCHER_IS_DEFAULT, NO_DEFAULT
    }
    
    /**
     * True when the list holds an entry with the same activity class name and package. An empty
     * list gives false.
     */
    private boolean isSameActivity(ResolveInfo resolvedActivity, List<ResolveInfo> list) {
        for (ResolveInfo info : list) {
            if (info.activityInfo.name.equals(resolvedActivity.activityInfo.name) &&
                    info.activityInfo.packageName.equals(
                            resolvedActivity.activityInfo.packageName)
                    ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true when home was started directly, and false when the dialog was shown instead.
     */
    public boolean launchHomeOrPrompt() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // With flags 0, this gives the default handler. When several home apps exist and none is
        // chosen, it gives the system chooser, which is not among the queryIntentActivities
        // results; that is how the second test tells a real default from none.
        ResolveInfo resolved = activity.getPackageManager().resolveActivity(homeIntent, 0);
        DefaultLauncherState defaultLauncher;

        // A null result, or one whose activityInfo is null, falls to NO_DEFAULT, which still
        // starts home.
        if (resolved != null && resolved.activityInfo != null && "com.android.launcher".equals(resolved.activityInfo.applicationInfo.packageName) &&
                "com.android.launcher.launcher3.Launcher".equals(resolved.activityInfo.name)) {
            defaultLauncher = DefaultLauncherState.GEL_IS_DEFAULT;
        } else if (resolved != null && resolved.activityInfo != null
                && isSameActivity(resolved,
                activity.getPackageManager().queryIntentActivities(homeIntent, 0))) {
            defaultLauncher = DefaultLauncherState.OTHER_LAUNCHER_IS_DEFAULT;
        } else {
            defaultLauncher = DefaultLauncherState.NO_DEFAULT;
        }

        // GEL_IS_DEFAULT and NO_DEFAULT share the direct start. Only OTHER_LAUNCHER_IS_DEFAULT
        // reaches the dialog, and in that case resolved is non-null.
        switch (defaultLauncher) {
            case GEL_IS_DEFAULT:
            case NO_DEFAULT:
                Intent toStart = new Intent(Intent.ACTION_MAIN);
                toStart.addCategory(Intent.CATEGORY_HOME);
                toStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(toStart);
                return true;
            default:
                showDefaultHomeDialog(resolved);
                return false;
        }
    }
}
