/*
 * Lets the user tune two colour filters, one red and one green, with a pair of sliders, and stores
 * them in the "savedsettings" preferences under "overridered" and "overridegreen". mode picks
 * which filter the sliders edit. refreshControls loads that filter's colour into the sliders,
 * labels and preview frame, taking the unsaved override first, then the saved value, then a
 * built-in default. seekListener turns slider moves back into an ARGB override. Save writes the
 * overrides, Undo reloads the saved ones and Reset restores the defaults, while the changed flag
 * makes back navigation ask before unsaved edits are lost.
 */
package com.belvotro.OptoCharts.help;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.AppUtils;

    public class RedGreenEditor extends AppCompatActivity
    {
        /**
         * 1 selects the red filter and 2 the green one; refreshControls and seekListener act only
         * on these two values.
         */
        public int mode = 1;
        /**
         * Unsaved colour for the red filter, or -1 when there is none; the sliders cannot produce
         * -1 because the colours they build keep green and blue at zero.
         */
        public int redOverride = -1;
        /**
         * Same -1 rule for the green filter; slider colours keep red and blue at zero.
         */
        public int greenOverride = -1;
        /**
         * Slider edits and Reset set this, and Save and Undo clear it; while it is true,
         * onBackPressed asks before leaving.
         */
        public boolean changed = false;
        public TextView testText;
        public FrameLayout testColorFrame;
        public SeekBar saturationSlider;
        public SeekBar intensitySlider;
        public TextView saturationText;
        public TextView intensityText;
        /**
         * Built in onCreate and attached only by refreshControls, so the two sliders stay silent
         * while their positions are set from code.
         */
        public SeekBar.OnSeekBarChangeListener seekListener;

        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_red_green_editor);

            SeekBar alphaSlider = findViewById(R.id.alphaslider);
            SeekBar redSlider = findViewById(R.id.redslider);
            SeekBar greenSlider = findViewById(R.id.greenslider);
            SeekBar blueSlider = findViewById(R.id.blueslider);
            SeekBar hueSlider = findViewById(R.id.hueslider);
            TextView alphaTextUse = findViewById(R.id.alphatext);
            TextView redTextUse = findViewById(R.id.redtext);
            TextView greenTextUse = findViewById(R.id.greentext);
            TextView blueTextUse = findViewById(R.id.bluetext);
            TextView hueTextUse = findViewById(R.id.huetext);
            ImageView testImage = findViewById(R.id.testimage);
            testText = findViewById(R.id.testtext);
            testColorFrame = findViewById(R.id.testColor);
            intensitySlider = findViewById(R.id.intensityslider);
            saturationSlider = findViewById(R.id.saturationslider);
            intensityText = findViewById(R.id.intensitytext);
            saturationText = findViewById(R.id.saturationtext);

            // Must exist before the refreshControls call below, which attaches it to both sliders.
            seekListener = new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Both sliders feed one colour, so a move on either one rebuilds it from the
                    // current progress of both.
                    if (seekBar.getId() == R.id.intensityslider ||
                            seekBar.getId() == R.id.saturationslider)
                    {
                        changed = true;
                        intensityText.setText(String.valueOf(intensitySlider.getProgress()));
                        // Progress is read as a percentage and scaled to a 0–255 channel: 50 gives
                        // round(127.5) = 128, and the clamp keeps anything past 100 at 255.
                        int alpha = Math.max(0, Math.min(255, Math.round(intensitySlider.getProgress() * 2.55f)));
                        saturationText.setText(String.valueOf(saturationSlider.getProgress()));
                        // The saturation slider sets the brightness of the edited channel, and the
                        // intensity slider sets alpha.
                        int light = Math.max(0, Math.min(255, Math.round(saturationSlider.getProgress() * 2.55f)));

                        if (mode == 1)
                        {
                            // Intensity 80 and saturation 100 give alpha 204 and red 255, which is
                            // the colour 0xCCFF0000.
                            redOverride = Color.argb(alpha, light, 0, 0);
                            testColorFrame.setBackgroundColor(redOverride);
                        }

                        if (mode == 2)
                        {
                            greenOverride = Color.argb(alpha, 0, light, 0);
                            testColorFrame.setBackgroundColor(greenOverride);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            };
            // Loads the current filter into the controls before any button handler can change mode
            // or the overrides.
            refreshControls();

            findViewById(R.id.switchToRed).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The other filter's override is kept, so switching back shows its unsaved
                    // edit again.
                    mode = 1;
                    refreshControls();
                }
            });

            findViewById(R.id.switchToGreen).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mode = 2;
                    refreshControls();
                }
            });

            findViewById(R.id.reset).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SharedPreferences sp = getSharedPreferences("savedsettings", MODE_PRIVATE);
                    // Puts the built-in defaults into both overrides without saving them, which is
                    // why changed becomes true.
                    redOverride = Color.parseColor("#c80000");
                    greenOverride = Color.parseColor("#00a000");
                    changed = true;
                    refreshControls();
                }
            });

            findViewById(R.id.undo).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SharedPreferences sp = getSharedPreferences("savedsettings", MODE_PRIVATE);
                    // Drops unsaved edits by reloading the stored colours, with the same defaults
                    // refreshControls falls back to.
                    redOverride = sp.getInt("overridered", Color.parseColor("#c80000"));
                    greenOverride = sp.getInt("overridegreen", Color.parseColor("#00a000"));
                    refreshControls();
                    // Cleared after the refresh; refreshControls detaches the slider listener, so
                    // the refresh cannot set the flag again.
                    changed = false;
                }
            });

            findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SharedPreferences.Editor editor = getSharedPreferences("savedsettings", MODE_PRIVATE).edit();
                    // Only overrides that were set are written; a filter that was never edited
                    // keeps its stored value.
                    if (redOverride != -1)
                    {
                        editor.putInt("overridered", redOverride);
                    }

                    if (greenOverride != -1)
                    {
                        editor.putInt("overridegreen", greenOverride);
                    }
                    changed = false;
                    // commit blocks until the preferences are written; refreshControls then reads
                    // back the saved colour, which now matches the override.
                    editor.commit();
                    refreshControls();
                    AppUtils.showToastById(RedGreenEditor.this, R.string.saved_successfully);
                }
            });
        }

        /**
         * Releasing the menu key acts as back only when the iscustom flag is true, the agent
         * string is "Public" and the device manufacturer matches the one tested, so the
         * unsaved-changes prompt still applies there. Every other case goes to the default
         * handler.
         */
        @Override
        public final boolean onKeyUp(int keyCode, KeyEvent event)
        {
            if (getResources().getBoolean(R.bool.iscustom) &&
                    getString(R.string.agent).equals("Public") &&
                    keyCode == KeyEvent.KEYCODE_MENU &&
                    Build.MANUFACTURER.toLowerCase().contains("xiaomi"))
            {
                onBackPressed();
                return true;
            }
            else return super.onKeyUp(keyCode, event);
        }

        @Override
        public final void onBackPressed()
        {
            // Unsaved edits bring up a three-way prompt. Yes leaves without saving, Cancel closes
            // the prompt and stays, and Save stores the overrides as the Save button does and then
            // leaves.
            if (changed)
            {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setMessage(R.string.back_without_save);
                alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // Calls the inherited back handling directly, so this override and its prompt
                    // are not entered again.
                    RedGreenEditor.super.onBackPressed();
                }});
                alertbox.setNegativeButton(R.string.cancel, new CancelClickListener());
                alertbox.setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    SharedPreferences.Editor editor = getSharedPreferences("savedsettings", MODE_PRIVATE).edit();
                    if (redOverride != -1)
                    {
                        editor.putInt("overridered", redOverride);
                    }

                    if (greenOverride != -1)
                    {
                        editor.putInt("overridegreen", greenOverride);
                    }
                    changed = false;
                    editor.commit();
                    refreshControls();
                    AppUtils.showToastById(RedGreenEditor.this, R.string.saved_successfully);
                    RedGreenEditor.super.onBackPressed();
                }});
                alertbox.show();
            }
            else super.onBackPressed();
        }

        /**
         * Maps a 0–255 channel to a rounded 0–100 percentage, clamped to that range: the default
         * red of 200 gives round(78.43) = 78, and 255 gives 100.
         */
        public static int percentOf(int value)
        {
            return Math.max(0, Math.min(100, Math.round(value * 100f / 255f)));
        }

        /**
         * Shows the filter for the current mode in the labels, sliders and preview, preferring the
         * unsaved override to the stored value.
         */
        public final void refreshControls()
        {
            // The listeners come off first so that setProgress below does not run seekListener,
            // which would mark the screen changed and rebuild the override from half-updated
            // sliders.
            saturationSlider.setOnSeekBarChangeListener(null);
            intensitySlider.setOnSeekBarChangeListener(null);

            // Stays black only if mode is neither 1 nor 2.
            int filter = Color.BLACK;
            SharedPreferences sp = getSharedPreferences("savedsettings", MODE_PRIVATE);
            if (mode == 1)
            {
                // The default #c80000 has red 200 and full alpha, so the sliders show 78%
                // saturation and 100% intensity.
                filter = sp.getInt("overridered", Color.parseColor("#c80000"));
                if (redOverride != -1)
                {
                    filter = redOverride;
                }
                testText.setText(R.string.redscreentext);
                saturationText.setText(String.format("%s%%", String.valueOf(percentOf(Color.red(filter)))));
                saturationSlider.setProgress(percentOf(Color.red(filter)));
            }

            if (mode == 2)
            {
                // The default #00a000 has green 160, shown as round(62.75) = 63%.
                filter = sp.getInt("overridegreen", Color.parseColor("#00a000"));
                if (greenOverride != -1)
                {
                    filter = greenOverride;
                }
                testText.setText(R.string.greenscreentext);
                saturationText.setText(String.format("%s%%", String.valueOf(percentOf(Color.green(filter)))));
                saturationSlider.setProgress(percentOf(Color.green(filter)));
            }

            intensityText.setText(String.format("%s%%", String.valueOf(percentOf(Color.alpha(filter)))));
            intensitySlider.setProgress(percentOf(Color.alpha(filter)));

            testColorFrame.setBackgroundColor(filter);
            // Reattached last, so only moves made from here on update the override.
            saturationSlider.setOnSeekBarChangeListener(seekListener);
            intensitySlider.setOnSeekBarChangeListener(seekListener);
        }
    }
