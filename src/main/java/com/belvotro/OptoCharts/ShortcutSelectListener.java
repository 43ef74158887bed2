/*
 * Stores the choice made in ShortcutPickerClickListener's list. Index 0 clears the saved shortcut,
 * and any other index saves the package name and label of the matching launcher activity. The
 * picker's button text is updated to match in both cases.
 */
package com.belvotro.OptoCharts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

public final class ShortcutSelectListener implements DialogInterface.OnClickListener {
    public final ShortcutPickerClickListener parent;

    public ShortcutSelectListener(ShortcutPickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            SharedPreferences.Editor editor = this.parent.settingsActivity.preferences.edit();
            editor.remove("shortcut_package");
            editor.remove("shortcut_name");
            // apply writes in the background and reports nothing, so there is no success check
            // here, unlike the reset handlers that use commit.
            editor.apply();
            this.parent.button.setText(R.string.none);
            return;
        }
        Context context = this.parent.settingsActivity;
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        // Index 0 is the "none" entry, so launcher activities start at 1
        ResolveInfo info = context.getPackageManager().queryIntentActivities(intent, 0).get(which - 1);
        SharedPreferences.Editor editor = this.parent.settingsActivity.preferences.edit();
        editor.putString("shortcut_package", info.activityInfo.packageName);
        // The stored name is the activity's display label, not its class, so the picker button can
        // show it directly.
        editor.putString("shortcut_name", info.loadLabel(this.parent.settingsActivity.getPackageManager()).toString());
        editor.apply();
        String label = info.loadLabel(this.parent.settingsActivity.getPackageManager()).toString();
        this.parent.button.setText(label);
    }
}
