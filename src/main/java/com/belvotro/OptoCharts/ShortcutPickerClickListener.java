/*
 * Lets the user pick an app shortcut. On click it lists every launcher activity on the device
 * below a leading "none" entry, then passes the choice to ShortcutSelectListener. That listener
 * updates the stored shortcut and this button's text.
 */
package com.belvotro.OptoCharts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public final class ShortcutPickerClickListener implements View.OnClickListener {
    public final SettingsActivity settingsActivity;
    public final Button button;

    public ShortcutPickerClickListener(SettingsActivity settingsActivity, Button button) {
        this.settingsActivity = settingsActivity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // The dialog is built on a light Material dialog theme wrapped around the activity, not
        // the activity's own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.settingsActivity, android.R.style.Theme_Material_Light_Dialog));
        builder.setTitle(R.string.select);
        Context context = this.settingsActivity;
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        PackageManager packageManager = context.getPackageManager();
        // ShortcutSelectListener repeats this query and indexes into its result, relying on both
        // queries returning the activities in the same order.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        // One extra slot: index 0 holds "none", so activity n appears at n + 1. With three
        // launcher activities the array has four labels.
        String[] labels = new String[activities.size() + 1];
        labels[0] = context.getString(R.string.none);
        for (int index = 0; index < activities.size(); index++) {
            labels[index + 1] = activities.get(index).loadLabel(packageManager).toString();
        }
        builder.setItems(labels, new ShortcutSelectListener(this));
        builder.show();
    }
}
