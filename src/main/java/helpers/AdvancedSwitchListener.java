/*
 * The listener first sets every collected advanced view to shown or hidden, then overrides
 * particular views by id according to the activity's isCustom and isBox flags and the override
 * switch. The order matters because the overrides must come after the bulk change, which could
 * otherwise undo them.
 */
package helpers;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.belvotro.OptoCharts.R;
import com.belvotro.OptoCharts.SettingsActivity;

import java.util.ArrayList;

/**
 * The advanced switch of the settings screen: shows or hides the views whose content description
 * contains "advanced". Autostart stays hidden; box builds show the binocular override (and its
 * distance while the override is on) in place of prevent-sleep.
 */
public final class AdvancedSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;
    /**
     * The views the bulk show and hide loop works on.
     */
    public final ArrayList<View> advancedViews;

    public AdvancedSwitchListener(SettingsActivity activity, ArrayList<View> advancedViews) {
        this.activity = activity;
        this.advancedViews = advancedViews;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            // Shows everything first; the lines below then hide the exceptions again.
            for (View view : advancedViews) view.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.autostart).setVisibility(View.GONE);
            // Custom builds also hide the shortcut row and its title, unless the publicVIP
            // resource is true.
            if (activity.isCustom && !activity.getResources().getBoolean(R.bool.publicVIP)) {
                activity.findViewById(R.id.add_shortcut).setVisibility(View.GONE);
                activity.findViewById(R.id.add_shortcut_title).setVisibility(View.GONE);
            }
            if (activity.isBox) {
                activity.findViewById(R.id.preventsleep).setVisibility(View.GONE);
                // Reads the override switch as it is at this moment, so its distance row appears
                // only while the override is on.
                if (((Switch) activity.findViewById(R.id.override_binocular_switch)).isChecked()) activity.findViewById(R.id.binoculardistance).setVisibility(View.VISIBLE);
                else activity.findViewById(R.id.binoculardistance).setVisibility(View.GONE);
                activity.findViewById(R.id.override_binocular).setVisibility(View.VISIBLE);
            } else {
                // Outside box builds, prevent-sleep takes the place of the binocular rows.
                activity.findViewById(R.id.preventsleep).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.override_binocular).setVisibility(View.GONE);
                activity.findViewById(R.id.binoculardistance).setVisibility(View.GONE);
            }
        } else {
            for (View view : advancedViews) view.setVisibility(View.GONE);
            // These three are hidden by id as well, whether or not they are in the list.
            activity.findViewById(R.id.preventsleep).setVisibility(View.GONE);
            activity.findViewById(R.id.binoculardistance).setVisibility(View.GONE);
            activity.findViewById(R.id.override_binocular).setVisibility(View.GONE);
        }
    }
}
