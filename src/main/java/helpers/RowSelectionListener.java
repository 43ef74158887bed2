/*
 * A spinner listener that stores the picked row index under "defaultrow" in the activity's
 * preferences.
 */
package helpers;

import android.content.SharedPreferences;

import com.belvotro.OptoCharts.SettingsActivity;
import com.belvotro.OptoCharts.help.CustomSpinner;

/**
 * Saves the default row picked in the row spinner, once the user has touched the screen.
 */
public final class RowSelectionListener implements CustomSpinner.ItemSelectionListener {
    public final SettingsActivity activity;

    public RowSelectionListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected2(int selectedItem) {
        // Any selection made before the user has touched the screen is not saved.
        if (!activity.userTouched) return;
        SharedPreferences.Editor editor = activity.preferences.edit();
        // The spinner position is stored as it is, with no mapping.
        editor.putInt("defaultrow", selectedItem);
        editor.apply();
    }
}
