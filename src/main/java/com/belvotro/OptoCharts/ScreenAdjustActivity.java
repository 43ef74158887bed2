/*
 * Lets the user shrink or grow a crosshair image's margins in pixel steps by button, by holding,
 * or by key, then stores the horizontal and vertical margins in the "savedsettings" preferences.
 * All four change methods follow one pattern: compute the new margin, bound it, rebuild full-size
 * layout params with equal margins on opposite sides, and set hasUnsavedChanges. RepeatRunnable
 * keeps reapplying the shrink or grow combination while its flag is set. onBackPressed checks
 * hasUnsavedChanges to offer leaving, staying or saving, and saveSettings writes both values and
 * then leaves.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belvotro.optochartsplus.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import listeners.DecreaseClickListener;
import listeners.DecreaseTouchListener;
import listeners.DecreaseWidthClickListener;
import listeners.DecreaseWidthTouchListener;
import listeners.IncreaseClickListener;
import listeners.IncreaseTouchListener;
import listeners.IncreaseWidthClickListener;
import listeners.IncreaseWidthTouchListener;

/**
 * Lets the user adjust the horizontal and vertical margins of the chart and saves them
 */
public class ScreenAdjustActivity extends AppCompatActivity {
  public int horMargin = 0; // The horizontal margin from the left and right of the screen
  public int verMargin = 0; // The vertical margin from the top and bottom of the screen
  public int displayDensity = 0; // Holds the display pixel density

  public SharedPreferences settings; // Holds the SharedPrefs object

  // Constant Class fields
  public static final int ZERO_INDEX = 0;

  // Boolean fields for holding the settings
  public boolean shrinkRepeat = false;
  /**
   * RepeatRunnable reads the repeat flags on each tick. shrinkRepeat is tested first, so it wins
   * when both are set.
   */
  public boolean growRepeat = false;
  /**
   * horizontalOnly and verticalOnly narrow a repeat to one axis; verticalOnly is tested first.
   */
  public boolean horizontalOnly = false;
  public boolean verticalOnly = false;
  /**
   * Set by every margin change that goes through and cleared by saveSettings. onBackPressed uses
   * it to decide whether to ask before leaving.
   */
  public boolean hasUnsavedChanges = false;

  // Display fields
  public ImageView crosshairImage;
  public RelativeLayout mainContainer;

  // Background stuff for running actions repeatedly and on the UI thread
  public final Handler repeatHandler = new Handler();

  /**
   * Repeats the current margin change every 100 ms while a repeat flag is set
   */
  public final class RepeatRunnable implements Runnable {
    @Override
    public void run() {
      // Shrink means a larger vertical and a smaller horizontal margin, and grow the reverse. Each
      // tick posts a new instance 100 ms later only while its flag is still true, so clearing the
      // flag stops the loop at the next tick. With neither flag set, nothing runs or is reposted.
      if (shrinkRepeat) {
        if (verticalOnly) {
          increaseVertical();
        } else {
          if (horizontalOnly) {
            decreaseHorizontal();
          } else {
            increaseVertical();
            decreaseHorizontal();
            // Only the two-axis case asks the outer container to lay out again; the single-axis
            // cases rely on the crosshair's own requestLayout.
            mainContainer.requestLayout();
          }
        }
        repeatHandler.postDelayed(new RepeatRunnable(), 100);
      } else {
        if (growRepeat) {
          if (verticalOnly) {
            decreaseVertical();
          } else {
            if (horizontalOnly) {
              increaseHorizontal();
            } else {
              increaseHorizontal();
              decreaseVertical();
              mainContainer.requestLayout();
            }
          }
          repeatHandler.postDelayed(new RepeatRunnable(), 100);
        }

      }
    }
  }

  /**
   * Saves the settings
   */
  public final void saveSettings() {
    final SharedPreferences.Editor editor = settings.edit();
    editor.putInt("hormargin", horMargin);
    editor.putInt("vermargin", verMargin);
    AppUtils.showDebugToast(this, String.valueOf(horMargin + " , "
        + verMargin));
    // apply writes asynchronously, so the values may not yet be on disk when the toast shows and
    // the screen closes.
    editor.apply();
    hasUnsavedChanges = false;
    AppUtils.showToastById(this, R.string.saved_successfully);
    // Calls the base onBackPressed directly, so this class's unsaved-changes dialog is skipped and
    // the screen closes.
    super.onBackPressed();
  }

  /**
   * Decreases the vertical margin
   */
  public final void decreaseVertical() {
    int currMargin = verMargin;
    int newMargin;
    // One step is ten times the rounded density. With density 3 it is 30 px, so a margin of 20
    // becomes -10 and is clamped to 0.
    newMargin = verMargin - (displayDensity * 10);

    AppUtils.showDebugToast(this, String.valueOf(currMargin + " to " + newMargin));
    if (newMargin < 0) {
      newMargin = 0;
    }
    AppUtils.showDebugToast(this, String.valueOf(currMargin + " to " + newMargin));

    verMargin = newMargin;
    // A new MATCH_PARENT params object puts the same margin on opposite sides, so the crosshair
    // stays centred and loses twice the margin on each axis.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    layoutParams.setMargins(horMargin, verMargin, horMargin, verMargin);
    crosshairImage.setLayoutParams(layoutParams);
    crosshairImage.requestLayout();
    hasUnsavedChanges = true;
  }

  /**
   * Increases the horizontal margin
   */
  public final void increaseHorizontal() {
    int currMargin = horMargin;
    int newMargin;
    newMargin = horMargin + (displayDensity * 10);
    AppUtils.showDebugToast(this, String.valueOf(currMargin + " to " + newMargin));
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // A step past a third of the screen width is dropped rather than clamped. On a 1080 px wide
    // screen with 30 px steps the limit is 360, so 330 becomes 360, while 360 stays put since 390
    // > 360; the unsaved flag is then left unchanged.
    if (newMargin > (dm.widthPixels / 3f)) {
      AppUtils.showDebugToast(this, String.valueOf(currMargin + " to " + newMargin));
      return;
    }
    horMargin = newMargin;
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    layoutParams.setMargins(horMargin, verMargin, horMargin, verMargin);
    crosshairImage.setLayoutParams(layoutParams);
    crosshairImage.requestLayout();
    hasUnsavedChanges = true;
  }

  /**
   * Increases the vertical margin
   */
  public final void increaseVertical() {
    int currMargin = verMargin;
    int newMargin;
    newMargin = verMargin + (displayDensity * 10);
    AppUtils.showDebugToast(this, String.valueOf(currMargin + " to " + newMargin));
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // Same rule on the height: a step past a third of the screen height is skipped and leaves both
    // the margin and the flag unchanged.
    if (newMargin > (dm.heightPixels / 3f)) {
      AppUtils.showDebugToast(this, String.valueOf(currMargin + " to " + newMargin));
      return;
    }
    verMargin = newMargin;
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    layoutParams.setMargins(horMargin, verMargin, horMargin, verMargin);
    crosshairImage.setLayoutParams(layoutParams);
    crosshairImage.requestLayout();
    hasUnsavedChanges = true;
  }

  /**
   * Decreases the horizontal margin
   */
  public final void decreaseHorizontal() {
    int currMargin = horMargin;
    int newMargin;
    newMargin = horMargin - (displayDensity * 10);
    AppUtils.showDebugToast(this, String.valueOf(currMargin + " to " + newMargin));
    // Clamped at 0 like the vertical decrease, so a press at 0 still marks the screen as changed.
    if (newMargin < 0) {
      newMargin = 0;
    }
    AppUtils.showDebugToast(this, String.valueOf(currMargin + " to " + newMargin));
    horMargin = newMargin;
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    layoutParams.setMargins(horMargin, verMargin, horMargin, verMargin);
    crosshairImage.setLayoutParams(layoutParams);
    crosshairImage.requestLayout();
    hasUnsavedChanges = true;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Same file the reset screen clears. The margins live under "hormargin" and "vermargin", which
    // that reset does not keep.
    settings = getSharedPreferences("savedsettings", MODE_PRIVATE);
    String android_id =
        Settings.Secure
            .getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    // Tags crash reports with the device's ANDROID_ID.
    FirebaseCrashlytics.getInstance().setUserId(android_id);
    setContentView(R.layout.activity_screen_adjust);

    // Density is rounded to a whole number, so 1.5 becomes 2 and 2.625 becomes 3; the step size is
    // ten times this.
    displayDensity = Math.round(getResources().getDisplayMetrics().density);
    AppUtils.showDebugToast(this, String.valueOf(displayDensity));

    // Retrieve the margin settings from the prefs
    horMargin = settings.getInt("hormargin", 0);
    verMargin = settings.getInt("vermargin", 0);

    // Setup the relative layout params using the fetched margins
    mainContainer = findViewById(R.id.maincontainer);
    crosshairImage = findViewById(R.id.cc);
    // When the agent string equals "Choroida", the crosshair bitmap is removed but the view keeps
    // its margins.
    if ("Choroida".equals(getResources().getString(R.string.agent))) {
      crosshairImage.setImageBitmap(null);
    }
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    layoutParams.setMargins(horMargin, verMargin, horMargin, verMargin);
    crosshairImage.setLayoutParams(layoutParams);

    // Setup the pairs of buttons to alter this settings margins
    final Button ccPlus = findViewById(R.id.cc_increase),
        ccMinus = findViewById(R.id.cc_decrease),
        ccWidePlus = findViewById(R.id.cc_increasewidth),
        ccWideMinus = findViewById(R.id.cc_decreasewidth);

    // OnClick
    ccPlus.setOnClickListener(new IncreaseClickListener(this));
    ccMinus.setOnClickListener(new DecreaseClickListener(this));

    // OnLong Click
    ccPlus.setOnLongClickListener(new IncreaseLongClickListener(this));

    // Each adjust button gets a click, a long-click and a touch listener, each built with this
    // activity.
    ccPlus.setOnTouchListener(new IncreaseTouchListener(this));

    ccMinus
        .setOnLongClickListener(new DecreaseLongClickListener(this));


    ccMinus.setOnTouchListener(new DecreaseTouchListener(this));

    // OnClick
    ccWidePlus.setOnClickListener(new IncreaseWidthClickListener(this));
    ccWideMinus.setOnClickListener(new DecreaseWidthClickListener(this));

    // OnLong Click
    ccWidePlus.setOnLongClickListener(new IncreaseWidthLongClickListener(this));

    ccWidePlus.setOnTouchListener(new IncreaseWidthTouchListener(this));

    ccWideMinus
        .setOnLongClickListener(new DecreaseWidthLongClickListener(this));

    ccWideMinus.setOnTouchListener(new DecreaseWidthTouchListener(this));

    // OnClick
    final Button ccOk = findViewById(R.id.cc_ok);
    ccOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        saveSettings();
      }
    });

    // OnClick
    final View wideView = findViewById(R.id.wideview);
    wideView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveSettings();
      }
    });
  }

  // Volume and D-pad keys adjust the margins, enter and center save them
  @Override
  public final boolean dispatchKeyEvent(KeyEvent event) {
    boolean handled = false;
    int keyCode = event.getKeyCode();
    // up holds whether this is the ACTION_DOWN event, so each key acts once when pressed; its
    // release is still reported as handled below.
    boolean up = event.getAction() == KeyEvent.ACTION_DOWN;
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        // Volume down applies the shrink combination and volume up the grow combination, matching
        // RepeatRunnable's two-axis cases.
        if (up) {
          increaseVertical();
          decreaseHorizontal();
          mainContainer.requestLayout();
        }
        handled = true;
        break;

      case KeyEvent.KEYCODE_VOLUME_UP:
        if (up) {
          increaseHorizontal();
          decreaseVertical();
          mainContainer.requestLayout();
        }
        handled = true;
        break;
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_DPAD_CENTER:
        if (up) {
          saveSettings();
        }
        handled = true;
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (up) {
          increaseVertical();
        }
        handled = true;
        break;

      // D-pad right shrinks the horizontal margin and left grows it, while down grows the vertical
      // margin and up shrinks it.
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (up) {
          decreaseHorizontal();
        }
        handled = true;
        break;

      case KeyEvent.KEYCODE_DPAD_UP:
        if (up) {
          decreaseVertical();
        }
        handled = true;
        break;

      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (up) {
          increaseHorizontal();
        }
        handled = true;
        break;
    }

    // Listed keys are consumed on both press and release, so the system never sees them and the
    // volume keys do not change the volume. Any other key goes to the default dispatch.
    if (handled) {
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  // Show save dialog
  @Override
  public final void onBackPressed() {
    // With no changes the screen just closes. With changes a dialog offers yes to leave and
    // discard, cancel to stay, and save to store and then leave through saveSettings.
    if (hasUnsavedChanges) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setMessage(R.string.back_without_save);
      alertDialogBuilder.setPositiveButton(R.string.yes,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              // Calls the base implementation to close, since calling this override again would
              // reopen the dialog while hasUnsavedChanges is still true.
              ScreenAdjustActivity.super.onBackPressed();
            }
          });
      alertDialogBuilder.setNegativeButton(R.string.cancel, new DismissOnClickListener());
      alertDialogBuilder.setNeutralButton(R.string.save,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              ScreenAdjustActivity.this.saveSettings();
            }
          });

      alertDialogBuilder.show();
    } else {
      super.onBackPressed();
    }
  }
}
