/*
 * The click reads the typed diagonal, checks its range, derives pixels per millimetre from the
 * display's pixel diagonal, and rejects implausible ratios. It then either saves at once or, if
 * px/mm for x is already set, saves only from the confirm dialog's OK button.
 */
package helpers;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belvotro.OptoCharts.R;
import com.belvotro.OptoCharts.SettingsActivity;
import com.belvotro.optochartsplus.AppUtils;

/**
 * Sets the calibration from a screen diagonal of 3 to 55 inches: the pixel diagonal over the
 * diagonal in millimetres gives px/mm, stored for x and y. Above 30 px/mm is a measuring error; an
 * existing calibration is overwritten only after the user confirms.
 */
public final class ScreenSizeClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final EditText input;

    public ScreenSizeClickListener(SettingsActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        String screensize = input.getText().toString();
        // An empty field does nothing and shows no message.
        if (screensize.isEmpty()) return;
        // A value with no decimal point gets ".0" appended, so "5" is parsed as "5.0".
        if (!screensize.contains(".")) screensize += ".0";
        try {
            final float size = Float.parseFloat(screensize);
            // The limits are inclusive, so 3 and 55 are accepted while 2.9 and 55.1 are refused.
            if (size > 55 || size < 3) {
                Toast.makeText(activity, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                return;
            }
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            // Uses the size the display reports to getSize, in pixels.
            display.getSize(point);
            // For 1080x1920 and 5 inches: the diagonal sqrt(1080² + 1920²) rounds to 2203 px, 5 ×
            // 25.4 = 127 mm, and 2203 / 127 ≈ 17.3 px/mm.
            final float ratio = ((float) Math.round(Math.sqrt(Math.pow(point.x, 2) + Math.pow(point.y, 2)))) / (size * 25.4f);
            // Above 30 px/mm, for example 2203 px on a 2.8-inch diagonal, nothing is saved.
            if (ratio > 30) {
                AppUtils.showToastById(activity, R.string.error_measuring);
                return;
            }
            // A stored x ratio above 0 counts as an existing calibration.
            if (activity.preferences.getFloat("pxsinmillix", 0) > 0) {
                AppUtils.showTwoButtonDialog(activity, null, activity.getString(R.string.calibrated_screen_confirm), activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Saves only from the OK button, with the values captured at the time of
                        // the click.
                        save(size, ratio);
                    }
                }, activity.getString(R.string.no));
            } else save(size, ratio);
        } catch (NumberFormatException e) {
            // Reached when the text is not a number, for example "5,5".
            Toast.makeText(activity, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
        }
    }

    private void save(float size, float ratio) {
        SharedPreferences.Editor editor = activity.preferences.edit();
        editor.putFloat("screensize", size);
        editor.putFloat("pxsinmillix", ratio);
        // x and y get the same ratio, because only the diagonal is known.
        editor.putFloat("pxsinmilliy", ratio);
        // Cleared on every manual save.
        editor.putBoolean("sharedcalibrationauto", false);
        editor.apply();
        AppUtils.showToast(activity, activity.getString(R.string.saved_successfully));
    }
}
