/*
 * Lets the user match an on-screen card image to a real ID-1 card (85.6 × 53.98 mm) and stores the
 * resulting pixels-per-millimetre figures in the "savedsettings" preferences. onCreate loads the
 * stored figures for the current mode, or estimates them from display density. It then sizes
 * calibrationView to the card and wires buttons, long presses and keys to the increase/decrease
 * methods, which scale the view's layout params in roughly 1% steps and set modified.
 * saveCalibration divides the view's final size by the card's millimetres, writes the figures back
 * and leaves; onBackPressed asks first when there are unsaved changes. The flags portrait, tablet,
 * casted and noTouch are fixed in onCreate and decide which axes can be adjusted, what the keys do
 * and which preference keys are used. The press handlers and AdjustRepeater share growing,
 * shrinking, heightOnly and widthOnly, and AdjustRepeater keeps stepping while they are set.
 */
package com.belvotro.OptoCharts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import java.text.DecimalFormat;

/**
 * onCreate and the input handlers write these fields, and the resize methods and AdjustRepeater
 * read them; all of this runs on the main thread.
 */
public class CalibrationActivity extends f.h_2 {

    public static final int CALIBRATION_NONE = 0 ;

    public ImageView calibrationView;
    /**
     * Current pixels-per-millimetre value for each axis. A 0 read from preferences means no value
     * is stored yet, and onCreate replaces it with a density-based guess.
     */
    public float xPxPerMm = 0 ;
    public float yPxPerMm = 0 ;
    /**
     * onCreate always overwrites tablet, casted and noTouch, while portrait only becomes false for
     * a landscape configuration, so these initial values never reach the resize code.
     */
    public boolean portrait = true;
    public boolean tablet = true;
    public boolean casted = true;
    /**
     * Press-and-hold state: growing or shrinking sets the direction for AdjustRepeater, and
     * heightOnly/widthOnly limit it to one axis. All four are cleared when the finger lifts, which
     * ends the repeat chain.
     */
    public boolean noTouch = true;
    public boolean growing = false;
    public boolean shrinking = false;
    public boolean widthOnly = false;
    public boolean heightOnly = false;
    /**
     * Every single resize step sets this and saveCalibration clears it; onBackPressed uses it to
     * decide whether to ask before leaving.
     */
    public boolean modified = false;
    public SharedPreferences preferences;

    /**
     * Built with no Looper argument while the activity is created on the main thread, so posted
     * AdjustRepeater steps run on that thread, where layout params may be changed.
     */
    public final Handler handler = new Handler();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = this.getSharedPreferences(
                "savedsettings", Context.MODE_PRIVATE);
        final String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        b9.g_2.a().d(android_id);

        Configuration config = getResources().getConfiguration();

        // Only an explicit landscape configuration clears portrait; a square or undefined
        // orientation is handled as portrait.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
        }

        tablet = getResources().getBoolean(R.bool.istablet);
        // A caller can override the resource-based tablet flag with the "istablet" extra; without
        // the extra, the resource value stays.
        tablet = getIntent().getBooleanExtra("istablet", tablet);

        noTouch = getResources().getBoolean(R.bool.isBox);

        // Defaults to false when the extra is absent, replacing the field's initial true.
        casted = getIntent().getBooleanExtra("iscasted", false);

        // Casted and noTouch modes share a layout. Whichever layout is inflated must contain every
        // view id looked up below for that mode.
        if (casted || noTouch)
        {
            setContentView(R.layout.activity_calibration_casted);
        }
        else
        {
            setContentView(R.layout.activity_calibration);
        }

        TextView textCal = findViewById(R.id.textcal);

        // Instruction text is picked in priority order: casted, then noTouch, then tablet, then
        // phone landscape. A portrait phone keeps the text defined in the layout.
        if (casted)
        {
            textCal.setText(R.string.calibration_instructions_casted);
        }
        else
        {
            if (noTouch)
            {
                textCal.setText(R.string.calibration_instructions_notouch);
            }
            else
            {
                if (tablet)
                {
                    textCal.setText(R.string.calibration_instructions_sw600dp);
                }
                else
                {
                    if (!portrait)
                    {
                        textCal.setText(R.string.calibration_instructions_land);
                    }
                }
            }
        }

        //get the preference value
        if (casted)
        {
            // A casted display keeps its own pair of keys for each orientation (suffix "l" for
            // landscape). Every other mode shares the plain pxsinmillix/pxsinmilliy pair in both
            // orientations.
            if (portrait)
            {
                xPxPerMm = preferences.getFloat("pxsinmillixc", 0);
                yPxPerMm = preferences.getFloat("pxsinmilliyc", 0);
            }
            else
            {
                xPxPerMm = preferences.getFloat("pxsinmillixcl", 0);
                yPxPerMm = preferences.getFloat("pxsinmilliycl", 0);
            }
        }
        else
        {
            xPxPerMm = preferences.getFloat("pxsinmillix", 0);
            yPxPerMm = preferences.getFloat("pxsinmilliy", 0);
        }

        // If either axis is missing, both are estimated again and the other stored value is
        // discarded.
        if (xPxPerMm == 0 || yPxPerMm == 0) {
            //no preferences set, we'll guess using default settings
            final DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Dividing dpi by 25.4 mm per inch gives pixels per millimetre. For example, xdpi 160
            // gives about 6.30 px/mm, so the card's 85.6 mm side starts at about 539 px.
            xPxPerMm = (float) (dm.xdpi / 25.4);
            yPxPerMm = (float) (dm.ydpi / 25.4);

            if (casted)
            {
                // For a casted display the estimate is divided by five, e.g. 6.30 px/mm becomes
                // about 1.26.
                xPxPerMm = xPxPerMm / 5f;
                yPxPerMm = yPxPerMm / 5f;
            }

            // The fallback replaces both axes even if only one exceeds 30 px/mm, which is about
            // 762 dpi.
            if (xPxPerMm > 30 || yPxPerMm > 30) { //implausible density read, fall back to a default
                xPxPerMm = 3;
                yPxPerMm = 3;
            }
        }

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.maincanvas);

        calibrationView=(ImageView) findViewById(R.id.cc);

        // In portrait the card's long side runs vertically and in landscape horizontally. The
        // (int) cast truncates, e.g. 6.30 × 85.6 = 539.28 gives 539 px.
        if (tablet || casted || noTouch) {
            if (portrait)
            {
                calibrationView.getLayoutParams().height = (int) (yPxPerMm * 85.6); // standard height of credit card
                calibrationView.getLayoutParams().width = (int) (xPxPerMm * 53.98); // standard width of credit card
                calibrationView.requestLayout();
            }
            else
            {
                calibrationView.getLayoutParams().width = (int) (xPxPerMm * 85.6); // standard height of credit card
                calibrationView.getLayoutParams().height = (int) (yPxPerMm * 53.98); // standard width of credit card
                calibrationView.requestLayout();
            }
        }
        else
        {
            // Phones size only the long side, which the user then matches against the card; the
            // other dimension keeps whatever the layout set.
            if (portrait)
            {
                calibrationView.getLayoutParams().height = (int)(yPxPerMm * 85.6); // standard height of credit card
                calibrationView.requestLayout();
            }
            else
            {
                calibrationView.getLayoutParams().width = (int)(xPxPerMm * 85.6); // standard height of credit card
                calibrationView.requestLayout();
            }
        }


        if (!casted && !tablet && !noTouch) { //phones: a single pair of buttons resizes along one axis

            Button increaseWidth = findViewById(R.id.cc_increase);
            Button decreaseWidth = findViewById(R.id.cc_decrease);

            // In portrait this pair changes the height and in landscape the width, matching the
            // single dimension sized above.
            increaseWidth.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (portrait)
                            {
                                increaseHeight();
                            }
                            else
                            {
                                increaseWidth();
                            }
                        }
                    }
            );

            decreaseWidth.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (portrait)
                            {
                                decreaseHeight();
                            }
                            else
                            {
                                decreaseWidth();
                            }
                        }
                    }
            );

            // A long press starts AdjustRepeater at once. Returning false leaves the long press
            // unconsumed, so the click listener also fires one more step on release.
            increaseWidth.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (portrait)
                    {
                        heightOnly = true;
                        widthOnly = false;
                    }
                    else
                    {
                        widthOnly = true;
                        heightOnly = false;
                    }
                    growing = true;
                    shrinking = false;
                    handler.postDelayed(new AdjustRepeater(), 0);
                    return false;
                }
            });

            // Lifting the finger or a cancelled gesture clears all four flags, so the next queued
            // AdjustRepeater run finds nothing set and does not repost. Returning false lets the
            // button still see the event, which its click and long-click detection need.
            increaseWidth.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        growing = false;
                        shrinking = false;
                        heightOnly=false;
                        widthOnly=false;
                    }
                    return false;
                }
            });

            decreaseWidth.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (portrait)
                    {
                        heightOnly = true;
                        widthOnly = false;
                    }
                    else
                    {
                        widthOnly = true;
                        heightOnly = false;
                    }
                    growing = false;
                    shrinking = true;
                    handler.postDelayed(new AdjustRepeater(), 0);
                    return false;
                }
            });

            decreaseWidth.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        growing = false;
                        shrinking = false;
                        heightOnly=false;
                        widthOnly=false;
                    }
                    return false;
                }
            });
        }
        else
        {
            // Tablet, casted and noTouch modes get a separate pair of buttons for each axis; here
            // cc_increase/cc_decrease always change the height, not the orientation-dependent
            // axis.
            Button increaseHeight = findViewById(R.id.cc_increase);
            Button decreaseHeight = findViewById(R.id.cc_decrease);
            Button increaseWidth = findViewById(R.id.cc_increasewidth);
            Button decreaseWidth = findViewById(R.id.cc_decreasewidth);

            increaseHeight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            increaseHeight();
                        }
                    }
            );

            decreaseHeight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            decreaseHeight();
                        }
                    }
            );

            // Uses the same hold-to-repeat scheme as the phone buttons, fixed to the height axis.
            increaseHeight.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    growing = true;
                    shrinking = false;
                    heightOnly = true;
                    widthOnly = false;
                    handler.postDelayed(new AdjustRepeater(), 0);
                    return false;
                }
            });

            increaseHeight.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        growing = false;
                        shrinking = false;
                        heightOnly=false;
                        widthOnly=false;
                    }
                    return false;
                }
            });

            decreaseHeight.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    growing = false;
                    shrinking = true;
                    heightOnly=true;
                    widthOnly=false;
                    handler.postDelayed(new AdjustRepeater(), 0);
                    return false;
                }
            });

            decreaseHeight.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        growing = false;
                        shrinking = false;
                        heightOnly=false;
                        widthOnly=false;
                    }
                    return false;
                }
            });

            increaseWidth.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            increaseWidth();
                        }
                    }
            );

            decreaseWidth.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            decreaseWidth();
                        }
                    }
            );

            // Uses the same hold-to-repeat scheme, fixed to the width axis.
            increaseWidth.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    growing = true;
                    shrinking = false;
                    heightOnly = false;
                    widthOnly = true;
                    handler.postDelayed(new AdjustRepeater(), 0);
                    return false;
                }
            });

            increaseWidth.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        growing = false;
                        shrinking = false;
                        heightOnly=false;
                        widthOnly=false;
                    }
                    return false;
                }
            });

            decreaseWidth.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    growing = false;
                    shrinking = true;
                    heightOnly=false;
                    widthOnly=true;
                    handler.postDelayed(new AdjustRepeater(), 0);
                    return false;
                }
            });

            decreaseWidth.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        growing = false;
                        shrinking = false;
                        heightOnly=false;
                        widthOnly=false;
                    }
                    return false;
                }
            });
        }

        Button calibrationOK = findViewById(R.id.cc_ok);

        calibrationOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCalibration();
            }
        });

        // In noTouch mode a click on wideview also saves, and the button for entering a
        // calibration code is made visible.
        if (noTouch)
        {
            findViewById(R.id.wideview).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveCalibration();
                        }
                    }
            );

            Button manualSet = findViewById(R.id.manual_calibration_data);
            manualSet.setVisibility(View.VISIBLE);

            manualSet.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCalibrationCodeDialog();
                    }
                }
            );
        }
    }

    /**
     * Turns the view's current pixel size into px/mm by dividing it by the card's millimetres on
     * the matching side, e.g. a portrait height of 540 px gives 540 / 85.6 ≈ 6.31 px/mm. It writes
     * to the same keys onCreate reads for the mode, then leaves the activity.
     */
    public final void saveCalibration()
    {
        SharedPreferences.Editor editor = preferences.edit();
        // Casted values go to the orientation-specific keys, matching what onCreate reads back in
        // that orientation.
        if (casted)
        {
            if (portrait)
            {
                editor.putFloat("pxsinmillixc",( (float)calibrationView.getLayoutParams().width / (float) 53.98));
                editor.putFloat("pxsinmilliyc",((float)calibrationView.getLayoutParams().height/ (float) 85.6));
            }
            else
            {
                editor.putFloat("pxsinmillixcl",( (float)calibrationView.getLayoutParams().width / (float) 85.6));
                editor.putFloat("pxsinmilliycl",((float)calibrationView.getLayoutParams().height/ (float) 53.98));
            }
        }
        else
        {
            if (tablet || noTouch) {
                if (portrait) {
                    editor.putFloat("pxsinmillix", ((float)calibrationView.getLayoutParams().width / (float) 53.98));
                    editor.putFloat("pxsinmilliy", ((float)calibrationView.getLayoutParams().height / (float) 85.6));
                } else {
                    editor.putFloat("pxsinmillix", ((float)calibrationView.getLayoutParams().width / (float) 85.6));
                    editor.putFloat("pxsinmilliy", ((float)calibrationView.getLayoutParams().height / (float) 53.98));
                }
            } else {
                // Phones adjust only the long side, so that one measurement is stored for both
                // axes: the height in portrait and the width in landscape.
                if (portrait) {
                    editor.putFloat("pxsinmillix", ((float)calibrationView.getLayoutParams().height / (float) 85.6));
                    editor.putFloat("pxsinmilliy", ((float)calibrationView.getLayoutParams().height / (float) 85.6));
                } else {
                    editor.putFloat("pxsinmillix", ((float)calibrationView.getLayoutParams().width / (float) 85.6));
                    editor.putFloat("pxsinmilliy", ((float)calibrationView.getLayoutParams().width / (float) 85.6));
                }
            }
        }
        //manual calibration, not from a shared code
        editor.putFloat("screensize", 0);
        editor.putBoolean("sharedcalibrationauto", false);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        // Cleared before leaving so that no unsaved-changes prompt follows.
        modified = false;
        ToastHelper.showToast(R.string.saved_successfully, this);
        // Calls the superclass directly, which skips this class's onBackPressed and its prompt.
        super.onBackPressed();
    }

    /**
     * Each run makes one resize step and then reposts itself after 100 ms, so holding a button
     * steps about ten times a second. The checks run in order: a one-axis flag picks that axis,
     * otherwise increaseSize/decreaseSize are used. With neither growing nor shrinking set, the
     * run does nothing and the chain stops.
     */
    public final class AdjustRepeater implements Runnable {
        @Override
        public void run() {
            if (growing && heightOnly) {
                increaseHeight();
                handler.postDelayed(new AdjustRepeater(), 100);
            }
            else if (growing && widthOnly)
            {
                increaseWidth();
                handler.postDelayed(new AdjustRepeater(), 100);
            }
            else if (growing) {
                increaseSize();
                handler.postDelayed(new AdjustRepeater(), 100);
            }
            else if (shrinking && heightOnly) {
                decreaseHeight();
                handler.postDelayed(new AdjustRepeater(), 100);
            }
            else if (shrinking && widthOnly) {
                decreaseWidth();
                handler.postDelayed(new AdjustRepeater(), 100);
            }
            else if (shrinking) {
                decreaseSize();
                handler.postDelayed(new AdjustRepeater(), 100);
            }
        }
    }

    /**
     * Tablet, casted and noTouch modes scale both axes together; phones scale only the axis that
     * onCreate sized.
     */
    public final void increaseSize()
    {
        if (tablet || casted || noTouch)
        {
            increaseHeight();
            increaseWidth();
        }
        else
        {
            if (portrait)
            {
                increaseHeight();
            }
            else
            {
                increaseWidth();
            }
        }
        calibrationView.requestLayout();
    }

    /**
     * Grows by 1% rounded to whole pixels. Below 50 px, rounding leaves the size unchanged, so 2
     * px is added instead: 100 → 101, but 40 → 40.4 → 40 → 42.
     */
    public final void increaseWidth() {
        ViewGroup.LayoutParams params = calibrationView.getLayoutParams();
        int oldWidth = params.width;
        int newWidth = Math.round(oldWidth * 1.01f);
        if (oldWidth == newWidth) {
            newWidth += 2;
        }
        calibrationView.getLayoutParams().width = newWidth;
        calibrationView.requestLayout();
        modified = true;
    }

    /**
     * Applies the same rule as increaseWidth to the height: 1% growth, or +2 px when rounding
     * would not change the size.
     */
    public final void increaseHeight() {
        ViewGroup.LayoutParams params = calibrationView.getLayoutParams();
        int oldHeight = params.height;
        int newHeight = Math.round(oldHeight * 1.01f);
        if (oldHeight == newHeight) {
            newHeight += 2;
        }
        calibrationView.getLayoutParams().height = newHeight;
        calibrationView.requestLayout();
        modified = true;
    }

    /**
     * Mirrors increaseSize: both axes for tablet, casted and noTouch modes, otherwise only the
     * phone's orientation axis.
     */
    public final void decreaseSize()
    {
        if (tablet || casted || noTouch)
        {
            decreaseWidth();
            decreaseHeight();
        }
        else
        {
            if (portrait)
            {
                decreaseHeight();
            }
            else
            {
                decreaseWidth();
            }
        }
        calibrationView.requestLayout();
    }

    /**
     * Shrinks by dividing by 1.01, e.g. 100 → 99. At 50 px or less, rounding returns the old value
     * (50 / 1.01 ≈ 49.5 → 50), so 2 px is taken off instead, never going below 0.
     */
    public final void decreaseHeight() {
        ViewGroup.LayoutParams params = calibrationView.getLayoutParams();
        int oldHeight = params.height;
        int newHeight = Math.round(oldHeight / 1.01f);
        if (oldHeight == newHeight) {
            newHeight -= 2;
            newHeight = Math.max(0,newHeight);
        }
        calibrationView.getLayoutParams().height = newHeight;
        calibrationView.requestLayout();
        modified = true;
    }

    /**
     * Applies the same rule as decreaseHeight to the width.
     */
    public final void decreaseWidth() {
        ViewGroup.LayoutParams params = calibrationView.getLayoutParams();
        int oldWidth = params.width;
        int newWidth = Math.round(oldWidth / 1.01f);
        if (oldWidth == newWidth) {
            newWidth-=2;
            newWidth = Math.max(0,newWidth);
        }
        calibrationView.getLayoutParams().width = newWidth;
        calibrationView.requestLayout();
        modified = true;
    }

    /**
     * With unsaved changes, asks before leaving. The yes handler exits without saving, the cancel
     * handler only dismisses the dialog, and the save handler calls saveCalibration, which also
     * exits.
     */
    @Override
    public final void onBackPressed()
    {
        if (modified)
        {
            androidx.appcompat.app.b_2.a_2 aBuilder = new androidx.appcompat.app.b_2.a_2(this);
            aBuilder.c(R.string.back_without_save);
            aBuilder.f(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface di, int id) {
                    di.dismiss();
                    //don't save new calibration
                    CalibrationActivity.super.onBackPressed();
                }
            });
            aBuilder.d(R.string.cancel, new DismissClickListener());

            aBuilder.e(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface di, int id) {
                    di.dismiss();
                    //save before returning
                    saveCalibration();
                }
            });
            aBuilder.i();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Consumes both the down and up events of the listed keys but acts only on ACTION_DOWN. Each
     * press therefore gives one step, and a held key's repeated down events keep stepping. Because
     * the volume keys are consumed, they never reach the superclass.
     */
    @Override
    public final boolean dispatchKeyEvent (KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        boolean action = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean handled = false;
        switch (keyCode) {
            case 23: //center
                if (action)
                {
                    saveCalibration();
                }
                handled = true;
                break;

            case 24: //volume up
                if (action)
                {
                    decreaseSize();
                }
                handled = true;
                break;
            case 25: //volume down
                if (action)
                {
                    increaseSize();
                }
                handled = true;
                break;
            // When casted, page up is left unhandled and passes to the superclass.
            case 92: //page up
                //open dialog to enter the calibration code for the box
                if (!casted)
                {
                    if (action)
                    {
                        showCalibrationCodeDialog();
                    }
                    handled = true;
                }
                break;

            // In tablet, casted and noTouch modes each arrow key adjusts one axis. On phones the
            // arrow keys work on the orientation axis: up and left shrink, down and right grow.
            case 19: //up
                if (action)
                {
                    if (casted || tablet || noTouch)
                    {
                        decreaseHeight();
                    }
                    else
                    {
                        decreaseSize();
                    }
                }
                handled = true;
                break;


            case 22: //right
                if (action)
                {
                    if (casted || tablet || noTouch)
                    {
                        increaseWidth();
                    }
                    else
                    {
                        increaseSize();
                    }
                }
                handled = true;
                break;

            case 20: //down
                if (action)
                {
                    if (casted || tablet || noTouch)
                    {
                        increaseHeight();
                    }
                    else
                    {
                        increaseSize();
                    }
                }
                handled = true;
                break;

            case 21: //left
                if (action)
                {
                    if (casted || tablet || noTouch)
                    {
                        decreaseWidth();
                    }
                    else
                    {
                        decreaseSize();
                    }
                }
                handled = true;
                break;

            case 66: //enter
                if (action)
                {
                    saveCalibration();
                }
                handled = true;
                break;


        }
        // Keys not listed above, including page up when casted, go on to the superclass.
        if (handled) {
            return true ;
        }
        else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Builds the stored non-casted calibration as a digit code. Each axis is formatted with two
     * integer and two decimal digits and the point is removed, e.g. 6.3 → "06.30" → "0630". So x
     * 6.30 and y 6.31 give "06300631".
     */
    public final void showCalibrationCodeDialog()
    {
        androidx.appcompat.app.b_2.a_2 aBuilder = new androidx.appcompat.app.b_2.a_2(this);

        StringBuilder sb = new StringBuilder();

        final DecimalFormat df = new DecimalFormat("00.00");
        String xData = df.format(preferences.getFloat("pxsinmillix", 0)).replace(".", "");
        if (xData.length() == 3) {
            sb.append("0");
        }
        sb.append(xData);
        String yData = df.format(preferences.getFloat("pxsinmilliy", 0)).replace(".", "");
        if (yData.length() == 3) {
            sb.append("0");
        }
        sb.append(yData);
        AlertController.b_2 params = aBuilder.a;
        params.e = "Set calibration code";

        params.g = sb.toString();
        //use an edit text
        final EditText input = new EditText(CalibrationActivity.this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        params.u = input;
        aBuilder.g("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface di, int id) {
                // Only inputs of 4 or 8 characters are accepted; anything else, including empty
                // input, cancels the dialog.
                String inputString = input.getText().toString();
                if (!inputString.isEmpty() && (inputString.length() == 4 || inputString.length() == 8)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // A 4-digit code gives hundredths of px/mm, e.g. "0630" → 630 → 6.30. The
                    // value must lie strictly between 100 and 9900, that is, between 1.00 and
                    // 99.00 px/mm. sharedcalibrationauto is set to true here, whereas
                    // saveCalibration sets it to false.
                    if (inputString.length() == 4) {
                        //a single code sets both axes
                        try {
                            int xCalibration = Integer.parseInt(inputString);
                            if (xCalibration > 100 && xCalibration < 9900) {
                                float pxsPerMilli = xCalibration / 100.0f;
                                editor.putFloat("pxsinmillix", pxsPerMilli);
                                editor.putFloat("pxsinmilliy", pxsPerMilli);
                                editor.putFloat("screensize", 0);
                                editor.putBoolean("sharedcalibrationauto", true);
                                editor.apply();
                            }
                        } catch (NumberFormatException nfe) {
                            //ignore malformed input
                        }
                    } else {
                        if (inputString.length() == 8) {
                            try {
                                // An 8-digit code holds x in the first four digits and y in the
                                // last four, e.g. "06300631" → 6.30 and 6.31. Each half is
                                // range-checked like the 4-digit form.
                                int xCalibration = Integer.parseInt(inputString.substring(0, 4));
                                if (xCalibration > 100 && xCalibration < 9900) {
                                    editor.putFloat("pxsinmillix", xCalibration / 100.0f);
                                    int yCalibration = Integer.parseInt(inputString.substring(4));
                                    if (yCalibration > 100 && yCalibration < 9900) {
                                        editor.putFloat("pxsinmilliy", yCalibration / 100.0f);
                                        editor.putFloat("screensize", 0);
                                        editor.putBoolean("sharedcalibrationauto", true);
                                        editor.apply();
                                        di.dismiss();
                                        // Recreating the activity runs onCreate again, which
                                        // reloads the new values and resizes the card view from
                                        // them.
                                        CalibrationActivity.this.recreate();
                                    }
                                }
                            } catch (NumberFormatException nfe) {
                                ToastHelper.showText(CalibrationActivity.this, "Error");
                            }
                        }
                    }
                } else {
                    di.cancel();
                }
            }
        });
        params.j = "Cancel";
        params.k = new CancelClickListener();
        aBuilder.i();
    }
}
