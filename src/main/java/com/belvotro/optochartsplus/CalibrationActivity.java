/*
 * Lets the user scale an on-screen reference image until it matches a physical object of known
 * size, then stores the result as pixels-per-millimetre factors in the "savedsettings"
 * preferences. onCreate first works out the device class (phone, tablet, TV box or casted) and
 * orientation, then loads stored factors or falls back to display density, sizes the image from
 * them and binds the controls. Buttons, long presses (through a Handler-driven repeater) and
 * hardware keys all end in the four increase/decrease methods, which edit the image's layout
 * params and set unsavedChanges. saveCalibration turns the final pixel size back into factors
 * under the keys loadCalibration reads, and a manual dialog can write the factors from a typed
 * numeric code.
 */
package com.belvotro.optochartsplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.belvotro.OptoCharts.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CalibrationActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and shared by loading, saving and the manual code dialog, so nothing may
     * touch it before onCreate runs.
     */
    SharedPreferences prefs;
    RelativeLayout mainCanvas;
    ImageView calibrationImage;
    /**
     * Read from preferences only to size the image at start; later steps change the layout params
     * directly and never update these fields.
     */
    float pxPerMmX=0, pxPerMmY=0;
    /**
     * The initial values are overwritten in onCreate before any other method reads them, so these
     * defaults never reach the sizing logic.
     */
    boolean portrait = true, tablet = true, casted = true, tvBox = true;
    /**
     * The held flags keep the repeater chain alive; the mode flags choose its axis, and when both
     * are false the repeater calls increaseSize/decreaseSize.
     */
    boolean increaseHeld = false, decreaseHeld = false, widthMode = false, heightMode = false;
    /**
     * Set by every size step, cleared by saveCalibration and checked by onBackPressed to decide
     * whether to prompt.
     */
    boolean unsavedChanges = false;
    /**
     * Created with the activity on the main thread, so repeater runs execute on the UI thread and
     * can touch views.
     */
    private Handler handler = new Handler();

    /**
     * Phones get two buttons that scale the single calibrated side; other classes get separate
     * height and width pairs. For every button a click makes one step, a long press sets a held
     * flag (plus the axis for four-button layouts) and posts a repeater, and a touch listener
     * clears those flags on release or cancel.
     */
    private void bindButtons(){
        Button injectIncreaseButton, injectDecreaseButton;
        if (!casted && !tablet && !tvBox) { //phone
            injectIncreaseButton = findViewById(R.id.cc_increase);
            injectDecreaseButton = findViewById(R.id.cc_decrease);

            injectIncreaseButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    increaseSize();
                }
            });

            injectDecreaseButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    decreaseSize();
                }
            });

            // Returning false leaves the long press unconsumed, so the framework may still deliver
            // a click when the finger lifts.
            injectIncreaseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    increaseHeld = true;
                    // Posting starts the first step at once; the repeater then re-posts itself
                    // every 100 ms while increaseHeld stays true.
                    handler.post(new CalibrationActivity.CalibrationRepeater());
                    return false;
                }
            });

            injectIncreaseButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the button keep its normal press, click and long-click
                    // handling after the flag is cleared.
                    if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        if (increaseHeld) {
                            increaseHeld = false;
                        }
                    }
                    return false;
                }
            });

            injectDecreaseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    decreaseHeld = true;
                    handler.post(new CalibrationActivity.CalibrationRepeater());
                    return false;
                }
            });

            injectDecreaseButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        if (decreaseHeld) {
                            decreaseHeld = false;
                        }
                    }
                    return false;
                }
            });
        }else{
            // In this layout the original increase/decrease pair adjusts height and the *BW pair
            // adjusts width.
            Button injectIncreaseBW, injectDecreaseBW;

            injectIncreaseButton = findViewById(R.id.cc_increase);
            injectDecreaseButton = findViewById(R.id.cc_decrease);
            injectIncreaseBW = findViewById(R.id.cc_increasewidth);
            injectDecreaseBW = findViewById(R.id.cc_decreasewidth);


            injectIncreaseButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    increaseHeight();
                }
            });

            injectDecreaseButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    decreaseHeight();
                }
            });

            injectIncreaseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    increaseHeld = true;
                    // Height mode must be chosen before posting, because the repeater reads the
                    // mode flags on every run.
                    heightMode = true;
                    widthMode = false;
                    handler.post(new CalibrationActivity.CalibrationRepeater());
                    return false;
                }
            });

            injectIncreaseButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        // Only a release after a long press resets the flags; a plain tap leaves
                        // them untouched since they were never set.
                        if (increaseHeld) {
                            increaseHeld = false;
                            heightMode = false;
                            widthMode = false;
                        }
                    }
                    return false;
                }
            });

            injectDecreaseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    decreaseHeld = true;
                    heightMode = true;
                    widthMode = false;
                    handler.post(new CalibrationActivity.CalibrationRepeater());
                    return false;
                }
            });

            injectDecreaseButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        if (decreaseHeld) {
                            decreaseHeld = false;
                            heightMode = false;
                            widthMode = false;
                        }
                    }
                    return false;
                }
            });

            injectIncreaseBW.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    increaseWidth();
                }
            });

            injectDecreaseBW.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    decreaseWidth();
                }
            });

            injectIncreaseBW.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    increaseHeld = true;
                    heightMode = false;
                    widthMode = true;
                    handler.post(new CalibrationActivity.CalibrationRepeater());
                    return false;
                }
            });

            injectIncreaseBW.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        if (increaseHeld) {
                            increaseHeld = false;
                            heightMode = false;
                            widthMode = false;
                        }
                    }
                    return false;
                }
            });

            injectDecreaseBW.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    decreaseHeld = true;
                    heightMode = false;
                    widthMode = true;
                    handler.post(new CalibrationActivity.CalibrationRepeater());
                    return false;
                }
            });

            injectDecreaseBW.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        if (decreaseHeld) {
                            decreaseHeld = false;
                            heightMode = false;
                            widthMode = false;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Divides the image's current pixel size by the millimetre length of the side it represents,
     * so the factor matches how the image was sized. For example, a portrait tablet image 270 px
     * wide gives 270/53.98 ≈ 5.00 px/mm. Casting uses its own keys, with an "l" suffix for
     * landscape, while phones, tablets and TV boxes share one pair. It then commits, clears
     * unsavedChanges and leaves the screen.
     */
    private void saveCalibration(){
        SharedPreferences.Editor calibrationPrefsEditor = prefs.edit();
        if(casted){ //casting
            if(!portrait){
                // In landscape the 85.6 mm side runs horizontally, the reverse of the portrait
                // pairing below.
                calibrationPrefsEditor.putFloat("pxsinmillixcl", (calibrationImage.getLayoutParams().width)/(float)(85.6));
                calibrationPrefsEditor.putFloat("pxsinmilliycl", (calibrationImage.getLayoutParams().height)/(float)(53.98));
            }
            else{
                calibrationPrefsEditor.putFloat("pxsinmillixc", (calibrationImage.getLayoutParams().width)/(float)(53.98));
                calibrationPrefsEditor.putFloat("pxsinmilliyc", (calibrationImage.getLayoutParams().height)/(float)(85.6));
            }
        }else if(!tablet && !tvBox) { //phone, only one side is scaled
            // Phones size only one side, so both axes get the same factor from that side; portrait
            // reads height because sizeImageByHeight sets only the height.
            if(!portrait) { //landscape
                calibrationPrefsEditor.putFloat("pxsinmillix", (calibrationImage.getLayoutParams().width) / (float) (85.6));
                calibrationPrefsEditor.putFloat("pxsinmilliy", (calibrationImage.getLayoutParams().width) / (float) (85.6));
            }else{ //portrait
                calibrationPrefsEditor.putFloat("pxsinmillix", (calibrationImage.getLayoutParams().height)/(float)(85.6));
                calibrationPrefsEditor.putFloat("pxsinmilliy", (calibrationImage.getLayoutParams().height)/(float)(85.6));
            }
        }else{ //tablet
            if(!portrait) { //landscape
                calibrationPrefsEditor.putFloat("pxsinmillix", (calibrationImage.getLayoutParams().width) / (float) (85.6));
                calibrationPrefsEditor.putFloat("pxsinmilliy", (calibrationImage.getLayoutParams().height) / (float) (53.98));
            }else{ //portrait
                calibrationPrefsEditor.putFloat("pxsinmillix", (calibrationImage.getLayoutParams().width)/(float)(53.98));
                calibrationPrefsEditor.putFloat("pxsinmilliy", (calibrationImage.getLayoutParams().height)/(float)(85.6));
            }
        }

        // These two values are written on every save here, while the manual code dialog writes
        // true for the flag instead.
        calibrationPrefsEditor.putFloat("screensize", 0);
        calibrationPrefsEditor.putBoolean("sharedcalibrationauto", false);
        calibrationPrefsEditor.apply();
        unsavedChanges = false;
        AppUtils.showToastById(this, R.string.saved_successfully);
        // Calls the superclass directly to skip this class's unsaved-changes prompt and close the
        // screen.
        super.onBackPressed();
    }

    /**
     * Converts the stored factor into layout pixels; the int cast truncates, e.g. 85.6 × 3 = 256.8
     * becomes 256. Only the height is set, leaving the width as the layout defines it.
     */
    private void sizeImageByHeight(){
        calibrationImage.getLayoutParams().height = (int) (85.6*pxPerMmY);
        calibrationImage.requestLayout(); }

    /**
     * Phone landscape counterpart of sizeImageByHeight: sets just the width from the 85.6 mm
     * length.
     */
    private void sizeImageByWidth(){
        calibrationImage.getLayoutParams().width = (int) (85.6*pxPerMmX);
        calibrationImage.requestLayout();
    }

    /**
     * Landscape layout with the 85.6 mm side horizontal and the 53.98 mm side vertical, matching
     * saveCalibration's landscape divisors.
     */
    private void sizeImageByWidthAndHeight(){
        calibrationImage.getLayoutParams().width = (int) (85.6*pxPerMmX);
        calibrationImage.getLayoutParams().height = (int) (53.98*pxPerMmY);
        calibrationImage.requestLayout();
    }


    /**
     * Portrait layout with the long side vertical; these pairings are the inverse of
     * saveCalibration's portrait branch, so a save followed by a reload reproduces the size.
     */
    private void sizeImageRotated(){
        calibrationImage.getLayoutParams().height = (int) (85.6*pxPerMmY);
        calibrationImage.getLayoutParams().width = (int) (53.98*pxPerMmX);
        calibrationImage.requestLayout();
    }

    /**
     * Picks the same keys saveCalibration writes for the current mode; 0 is the default for a
     * missing key. If either factor is 0 both are recomputed from display density as dpi / 25.4,
     * e.g. xdpi 420 gives about 16.54 px/mm.
     */
    private void loadCalibration() {
        if(casted){
            if(portrait){
                pxPerMmX = prefs.getFloat("pxsinmillixc", 0);
                pxPerMmY = prefs.getFloat("pxsinmilliyc", 0);
            }else{
                pxPerMmX = prefs.getFloat("pxsinmillixcl", 0);
                pxPerMmY = prefs.getFloat("pxsinmilliycl", 0);
            }
        }else{ //Same for phone, tablet and TV box
            pxPerMmX = prefs.getFloat("pxsinmillix", 0);
            pxPerMmY = prefs.getFloat("pxsinmilliy", 0);
        }

        // Records the stored factors as a Crashlytics custom key so crash reports carry the
        // calibration state.
        Crashlytics.setString("saved_millisxy", String.valueOf(pxPerMmX)+", "+String.valueOf(pxPerMmY));
        if(pxPerMmX == 0 || pxPerMmY == 0){
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            pxPerMmX = (float)(metrics.xdpi/25.4);
            pxPerMmY = (float)(metrics.ydpi/25.4);
            if(casted) {
                // For example, 420 dpi gives 16.54 px/mm, which becomes about 3.31 after dividing
                // by five.
                pxPerMmX /= 5; //casted screens start at a fifth of the device density
                pxPerMmY /= 5;
            }
            // The limit corresponds to 762 dpi; an 800 dpi report gives about 31.5 px/mm, so both
            // axes fall back to 3.
            if(pxPerMmX > 30 || pxPerMmY > 30){ //stated metrics too large, try default
                pxPerMmX = 3;
                pxPerMmY = 3;
            }
            Crashlytics.setString("final_millisxy", String.valueOf(pxPerMmX)+", "+String.valueOf(pxPerMmY));
        }
    }

    /**
     * Each run makes one step and posts a fresh instance 100 ms later while a held flag is true,
     * giving about ten 1% steps per second. Once a touch listener clears the flag, the next run
     * does nothing and the chain ends. increaseHeld is checked first, so it wins if both flags are
     * set.
     */
    class CalibrationRepeater implements Runnable{

        @Override
        public void run() {
            if(increaseHeld){
                if(heightMode){
                    increaseHeight();
                }else if(widthMode){
                    increaseWidth();
                }else {
                    increaseSize();
                }
                CalibrationActivity.this.handler.postDelayed(new CalibrationActivity.CalibrationRepeater(), 100);
            }else if (decreaseHeld) {
                if(heightMode){
                    decreaseHeight();
                }else if(widthMode){
                    decreaseWidth();
                }else {
                    decreaseSize();
                }
                CalibrationActivity.this.handler.postDelayed(new CalibrationActivity.CalibrationRepeater(), 100);
            }
        }
    }

    /**
     * Tablets, TV boxes and casting scale both axes by the same ratio, keeping the aspect; phones
     * change only the side their sizing method set.
     */
    private void increaseSize(){
        if(tablet || casted || tvBox) {
            increaseHeight();
            increaseWidth();
        }else{ // Phones
                if(portrait){
                    increaseHeight();
                }else {
                    increaseWidth();
                }
            }
        calibrationImage.requestLayout();
    }

    /**
     * Mirror of increaseSize, so a phone in portrait shrinks only the height and in landscape only
     * the width.
     */
    private void decreaseSize(){
        if(tablet || casted || tvBox){
            decreaseWidth();
            decreaseHeight();
        }else{ // Phones
            if(!portrait) {
                decreaseWidth();
            }else {
                decreaseHeight();
            }
        }
        calibrationImage.requestLayout();
    }

    /**
     * Grows the width by 1% with rounding, e.g. 256 × 1.01 = 258.56 becomes 259. Up to 49 px the
     * product rounds back to the old value (49 × 1.01 = 49.49 becomes 49), so a 2 px step is used
     * instead, which also lets a width of 0 grow.
     */
    private void increaseWidth(){
        int oldSizeW = calibrationImage.getLayoutParams().width;
        int newSizeW = Math.round(oldSizeW*1.01f);
        if(oldSizeW == newSizeW){ //a 1% step rounds to no change at small sizes
            newSizeW = oldSizeW + 2;
        }
        calibrationImage.getLayoutParams().width = newSizeW;
        calibrationImage.requestLayout();
        unsavedChanges = true;
    }

    /**
     * Dividing by 1.01 undoes increaseWidth's step closely, e.g. 259 / 1.01 ≈ 256.4 becomes 256.
     */
    private void decreaseWidth(){
        int oldSizeW = calibrationImage.getLayoutParams().width; // 100%, a reference
        int newSizeW = Math.round(oldSizeW/1.01f);
        if(oldSizeW == newSizeW){ //a 1% step rounds to no change at small sizes
            // The fallback is floored at 0, e.g. a width of 1 rounds to 1, so it becomes max(0,
            // -1) = 0.
            newSizeW = Math.max(0, oldSizeW - 2);
        }
        calibrationImage.getLayoutParams().width = newSizeW;
        calibrationImage.requestLayout();
        unsavedChanges = true;
    }

    /**
     * Same 1% and 2 px rules as increaseWidth applied to the height; oldSizeW and newSizeW hold
     * heights here.
     */
    private void increaseHeight(){
        int oldSizeW = calibrationImage.getLayoutParams().height;
        int newSizeW = Math.round(oldSizeW*1.01f);
        if(oldSizeW == newSizeW){ //a 1% step rounds to no change at small sizes
            newSizeW = oldSizeW + 2;
        }
        calibrationImage.getLayoutParams().height = newSizeW;
        calibrationImage.requestLayout();
        unsavedChanges = true;
    }

    /**
     * Height counterpart of decreaseWidth, including the floor of 0 on the 2 px fallback.
     */
    private void decreaseHeight() {
        int oldSizeW = calibrationImage.getLayoutParams().height; // 100%, a reference
        int newSizeW = Math.round(oldSizeW/1.01f);
        if(oldSizeW == newSizeW){ //a 1% step rounds to no change at small sizes
            newSizeW = Math.max(0, oldSizeW - 2);
        }
        calibrationImage.getLayoutParams().height = newSizeW;
        calibrationImage.requestLayout();
        unsavedChanges = true;
    }

    /**
     * Shows the current non-casted factors as a code and lets the user type a new one. Each factor
     * is formatted with two integer and two decimal digits using US symbols, so the separator is
     * always '.', and then the dot is removed: 5.123 becomes "05.12" and then "0512", and with Y =
     * 16.54 the message reads "05121654".
     */
    private void showManualCodeDialog(){
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        StringBuilder fullCodeBuilder = new StringBuilder();
        DecimalFormat twoDecimals = new DecimalFormat("00.00", DecimalFormatSymbols.getInstance(Locale.US));
        String calXCode = twoDecimals.format(prefs.getFloat("pxsinmillix", 0)).replace(".", "");
        if(calXCode.length()==3){
            fullCodeBuilder.append("0");
        }
        fullCodeBuilder.append(calXCode);
        String calYCode = twoDecimals.format(prefs.getFloat("pxsinmilliy", 0)).replace(".", "");
        if(calYCode.length()==3){
            fullCodeBuilder.append("0");
        }
        fullCodeBuilder.append(calYCode);
        dialogBuilder.setTitle("Set calibration code").setMessage(fullCodeBuilder.toString());
        final EditText code = new EditText(this);
        // The decimal flag lets the keyboard offer '.', which Integer.parseInt then rejects with
        // NumberFormatException.
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        dialogBuilder.setView(code);
        dialogBuilder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = code.getText().toString();
                // Only 4- or 8-digit input is accepted; any other length closes the dialog without
                // writing.
                if(input.isEmpty() || (input.length())!=4 && (input.length())!=8){
                    dialog.cancel();
                    return;
                }
                int tempX;
                int tempY;

                SharedPreferences.Editor calibrationPrefsEditor = prefs.edit();
                // Four digits give one factor in hundredths for both axes, e.g. "0512" gives 512 /
                // 100 = 5.12 px/mm.
                if(input.length()==4){ ///Exact same value for width and height calibration
                    try {
                        tempX = Integer.parseInt(input);
                        // Only values strictly between 100 and 9900, i.e. 1.01 to 98.99 px/mm, are
                        // written; anything else returns before apply, so nothing changes.
                        if((tempX)<=100 || (tempX)>=9900){
                            return;
                        }
                        calibrationPrefsEditor.putFloat("pxsinmillix", tempX/(float)100);
                        calibrationPrefsEditor.putFloat("pxsinmilliy", tempX/(float)100);
                        calibrationPrefsEditor.putFloat("screensize", 0);
                        calibrationPrefsEditor.putBoolean("sharedcalibrationauto", true);
                        calibrationPrefsEditor.apply();
                        // Recreating reruns onCreate, which reloads the new factors and resizes
                        // the image from them.
                        CalibrationActivity.this.recreate();
                    }catch (NumberFormatException ignored){}

                }else if(input.length()==8){
                    try {
                        // Eight digits split into X from the first four and Y from the last four,
                        // each in hundredths, e.g. "05121654" gives 5.12 and 16.54.
                        tempX = Integer.parseInt(input.substring(0, 4));
                        if(tempX<=100 || tempX>=9900){
                            return;
                        }
                        calibrationPrefsEditor.putFloat("pxsinmillix", tempX/(float)100);
                        tempY = Integer.parseInt(input.substring(4));
                        // If Y is out of range the X value already put in the editor is never
                        // applied, so neither factor changes.
                        if(tempY<=100 || tempY>=9900){
                            return;
                        }
                        calibrationPrefsEditor.putFloat("pxsinmilliy", tempY/(float)100);
                        calibrationPrefsEditor.putFloat("screensize", 0);
                        calibrationPrefsEditor.putBoolean("sharedcalibrationauto", true);
                        calibrationPrefsEditor.apply();
                        dialog.dismiss();
                        CalibrationActivity.this.recreate();
                    }catch (NumberFormatException ignored){
                        AppUtils.showToast(CalibrationActivity.this, "Error");
                    }

                }

            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }


    /**
     * Handles remote and hardware keys. Each action runs only on ACTION_DOWN, but both down and up
     * events of a handled key return true, so the default handling (volume change, focus movement,
     * clicks) never sees them. A held key sends repeated ACTION_DOWN events, giving one step per
     * repeat.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean hacky_fix_activated = false;
        boolean eventdown = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if(eventdown){
                    saveCalibration();
                }
                hacky_fix_activated=true;
                break;
            // Volume up shrinks and volume down grows the image.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(eventdown){
                    decreaseSize();
                }
                hacky_fix_activated=true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(eventdown){
                    increaseSize();
                }
                hacky_fix_activated=true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if(eventdown){
                    // On non-phones the vertical D-pad keys change only the height; on phones they
                    // scale the single calibrated side.
                    if(casted || tablet || tvBox) {
                        decreaseHeight();
                    }else { // Phones
                        decreaseSize();
                    }
                }
                hacky_fix_activated=true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(eventdown){
                    if(casted || tablet || tvBox) {
                        increaseHeight();
                    }else{ // Phones
                        increaseSize();}
                }
                hacky_fix_activated=true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(eventdown){
                    // Right grows and left shrinks the width on non-phones; on phones both call
                    // the whole-size methods.
                    if(casted || tablet || tvBox) {
                        increaseWidth();
                    }else{ // Phones
                        increaseSize();
                    }
                }

                hacky_fix_activated=true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(eventdown){
                    if(casted || tablet || tvBox) {
                        decreaseWidth();
                    }else{ // Phones
                        decreaseSize();
                    }
                }

                hacky_fix_activated=true;
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                // When casting, PAGE_UP is not handled here and falls through to the superclass.
                if(!casted) {
                    if(eventdown) {
                        showManualCodeDialog();
                    }
                    hacky_fix_activated=true;
                }
                break;
        }
        if(hacky_fix_activated){
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if(unsavedChanges){
            AlertDialog.Builder backWithoutSaving = new AlertDialog.Builder(this);
            backWithoutSaving.setMessage(R.string.back_without_save);
            backWithoutSaving.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Calls the superclass directly so leaving does not re-enter this override and
                    // prompt again.
                    CalibrationActivity.super.onBackPressed();
                }
            });
            backWithoutSaving.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            backWithoutSaving.setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    saveCalibration();
                }
            });
            backWithoutSaving.show();

        }else{
            super.onBackPressed();
        }
    }

    /**
     * The device flags are set first because the layout, the instruction text, the preference keys
     * chosen by loadCalibration, the sizing method and bindButtons all depend on them. Factors are
     * loaded before the image is sized, and the views are looked up only after setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        // Tags crash reports with the device's ANDROID_ID as the Crashlytics user identifier.
        Crashlytics.setUserIdentifier(android.provider.Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
            portrait = false;
        }else{
            portrait = true;
        }
        tablet = getResources().getBoolean(R.bool.istablet);
        // An "istablet" intent extra overrides the resource value; casting comes only from the
        // intent and defaults to false, while tvBox comes only from resources.
        tablet = getIntent().getBooleanExtra("istablet", tablet);
        tvBox = getResources().getBoolean(R.bool.isBox);
        casted = getIntent().getBooleanExtra("iscasted", false);

        Crashlytics.setBool("tablet", tablet);
        Crashlytics.setBool("casted", casted);
        Crashlytics.setBool("isTVBox", tvBox);
        Crashlytics.setBool("portrait", portrait);

        //Common for TV box and casting
        if(!casted && !tvBox) {
            setContentView(R.layout.activity_calibration);
        }else{
            // Casting and TV boxes share one layout; phones and tablets use the standard one.
            setContentView(R.layout.activity_calibration_casted);
        }

        TextView instructionsTextView = findViewById(R.id.textcal);
            // Casting takes priority over TV box, then tablet, then landscape; a portrait phone
            // keeps the text the layout defines.
            if (casted) {
                instructionsTextView.setText(R.string.calibration_instructions_casted);
            }else if(tvBox) {
                instructionsTextView.setText(R.string.calibration_instructions_notouch);
            }else if(tablet) {
                instructionsTextView.setText(R.string.calibration_instructions_sw600dp);
            }else if(!portrait){
                instructionsTextView.setText(R.string.calibration_instructions_land);
            }
        //same for all
        loadCalibration();
        mainCanvas = findViewById(R.id.maincanvas);
        calibrationImage = findViewById(R.id.cc);

        // These branches match saveCalibration's, so the side sized here is the one later turned
        // back into a factor.
        if(!tablet && !casted && !tvBox){ //phone
            if(portrait) {
                sizeImageByHeight();
            }else {
                sizeImageByWidth();
            }
        }else { // tablet, TV box or casted
            if(portrait){ sizeImageRotated();}else {
                sizeImageByWidthAndHeight();
            }
        }

        // Must follow setContentView and the device flags, since it looks up the button ids of the
        // chosen layout.
        bindButtons();

        // The OK button saves and closes the screen in a single step.
        Button injectOKData = findViewById(R.id.cc_ok);
        injectOKData.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view){
                saveCalibration();
            }
        });

        // On TV boxes a click on the wide view also saves, and the manual code button is made
        // visible and opens the code dialog.
        if(tvBox){
            findViewById(R.id.wideview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveCalibration();
                }
            });
            Button manualInjectButton = findViewById(R.id.manual_calibration_data);
            manualInjectButton.setVisibility(View.VISIBLE);
            manualInjectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showManualCodeDialog();
                }
            });
        }

    }
}
