/*
 * A spinner listener that writes the chosen contrast row to the activity's preferences under one
 * of two keys, chosen by its step.
 */
package helpers;

import android.content.SharedPreferences;

import com.belvotro.OptoCharts.SettingsActivity;
import com.belvotro.OptoCharts.help.CustomSpinner;

/**
 * Saves the default contrast row, under "defaultrowcontrasts" for steps 2 and 3 and under
 * "defaultrowcontrast" otherwise, once the user has touched the screen.
 */
public final class ContrastSelectionListener implements CustomSpinner.ItemSelectionListener {
    public final SettingsActivity activity;
    /**
     * Picks the preference key: 2 or 3 gives "defaultrowcontrasts", and any other value, such as
     * 1, gives "defaultrowcontrast".
     */
    public final int step;

    public ContrastSelectionListener(SettingsActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public final void onItemSelected2(int selectedItem) {
        // Any selection made before the user has touched the screen is not saved.
        if (!activity.userTouched) return;
        SharedPreferences.Editor editor = activity.preferences.edit();
        editor.putInt((step == 2 || step == 3) ? "defaultrowcontrasts" : "defaultrowcontrast", selectedItem);
        // apply writes asynchronously and does not report failure.
        editor.apply();
    }
}
