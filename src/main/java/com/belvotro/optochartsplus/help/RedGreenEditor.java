/*
 * Activity for editing two stored colours, a red and a green, kept under the keys overridered and
 * overridegreen in the private savedsettings preferences. mode picks which colour the two sliders
 * edit: intensity sets alpha and saturation sets that colour's own channel, both shown in percent.
 * Slider moves go through updateFromSliders into the pending redOverride or greenOverride and the
 * preview frame, while refreshUi reloads the sliders from the pending value or the stored one.
 * Pending values reach preferences only through the save button or the save choice offered on
 * back.
 */
package com.belvotro.optochartsplus.help;

import android.content.Context;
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

import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.AppUtils;

public class RedGreenEditor extends android.support.v7.app.c_2
{
  /**
   * 1 edits the red colour and 2 the green; the switch buttons set only these two values.
   */
  int mode = 1;
  ImageView testImage;
  TextView testText;
  TextView intensityText;
  TextView saturationText;
  SeekBar intensitySlider;
  SeekBar saturationSlider;
  SeekBar.OnSeekBarChangeListener seekListener;
  FrameLayout testColorFrame;
  SeekBar alphaSlider, redSlider, greenSlider, blueSlider, hueSlider;
  TextView alphaText, redText, greenText, blueText, hueText;
  /**
   * -1 means no pending edit; that value is opaque white, which updateFromSliders can never build
   * because it zeroes two channels.
   */
  int redOverride = -1, greenOverride = -1;
  /**
   * Set by slider moves and reset, cleared by save and undo; decides whether back asks before
   * leaving.
   */
  boolean unsaved = false;

  /**
   * Maps a 0 to 255 channel onto 0 to 100, e.g. 200 gives 78.43, rounded to 78.
   */
  private int toPercent(int val)
  {
    return Math.max(0, Math.min(100, Math.round(val * 100f / 255)));
  }
  /**
   * Inverse of toPercent but lossy: 78 gives 198.9, rounded to 199, so 200 round-trips to 199.
   */
  private int toChannelValue(int val)
  {
    return Math.max(0, Math.min(255, Math.round(val * (255f / 100f))));
  }
  private void refreshUi()
  {
    // Listeners are detached first because setProgress below fires onProgressChanged, which would
    // otherwise mark the screen unsaved and overwrite the pending colour.
    saturationSlider.setOnSeekBarChangeListener(null);
    intensitySlider.setOnSeekBarChangeListener(null);
    SharedPreferences prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
    int color = Color.BLACK;
    if (mode == 1)
    {
      // Stored red, or #c80000 if none was saved; its red channel of 200 shows as 78%.
      color = prefs.getInt("overridered", Color.parseColor("#c80000"));
      if (redOverride != -1)
        color = redOverride;
      testText.setText(R.string.redscreentext);
      saturationText.setText(String.format("%s%%", toPercent(Color.red(color))));
      saturationSlider.setProgress(toPercent(Color.red(color)));
    }
    else if (mode == 2)
    {
      color = prefs.getInt("overridegreen", Color.parseColor("#00a000"));
      if (greenOverride != -1)
        color = greenOverride;
      testText.setText(R.string.greenscreentext);
      saturationText.setText(String.format("%s%%", toPercent(Color.green(color))));
      saturationSlider.setProgress(toPercent(Color.green(color)));
    }

    // Alpha of whichever colour was chosen drives intensity, e.g. an alpha of 255 shows 100%.
    intensityText.setText(String.format("%s%%", toPercent(Color.alpha(color))));
    intensitySlider.setProgress(toPercent(Color.alpha(color)));
    testColorFrame.setBackgroundColor(color);
    // Reattached last, so only moves made after the refresh reach updateFromSliders.
    saturationSlider.setOnSeekBarChangeListener(seekListener);
    intensitySlider.setOnSeekBarChangeListener(seekListener);
  }
  /**
   * Rebuilds the current mode's colour from both sliders, e.g. intensity 100 and saturation 78
   * give argb(255, 199, 0, 0); the other colour's pending value is left as it is.
   */
  private void updateFromSliders()
  {
    unsaved = true;
    intensityText.setText(String.valueOf(intensitySlider.getProgress()));
    int intensity = toChannelValue(intensitySlider.getProgress());
    saturationText.setText(String.valueOf(saturationSlider.getProgress()));
    int saturation = toChannelValue(saturationSlider.getProgress());
    if (mode == 1)
    {
      redOverride = Color.argb(intensity, saturation, 0, 0);
      testColorFrame.setBackgroundColor(redOverride);
    }
    else if (mode == 2)
    {
      greenOverride = Color.argb(intensity, 0, saturation, 0);
      testColorFrame.setBackgroundColor(greenOverride);
    }
  }
  @Override
  public void onBackPressed()
  {
    // With pending edits, offers three choices: leave without saving, stay, or save then leave;
    // without pending edits, leaves at once.
    if (unsaved)
    {
      android.support.v7.app.b_2.a_2 builder = new android.support.v7.app.b_2.a_2(this);
      builder.b(R.string.back_without_save);
      builder.a(R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
          dialogInterface.dismiss();
          // Leaves without writing anything, so pending overrides are dropped with the activity.
          RedGreenEditor.super.onBackPressed();
        }
      });
      builder.b(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
          dialogInterface.dismiss();
        }
      });
      builder.c(R.string.save, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
          dialogInterface.dismiss();
          SharedPreferences prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          // Writes only colours that were edited, leaving the other stored value untouched.
          if (redOverride != -1)
            editor.putInt("overridered", redOverride);
          if (greenOverride != -1)
            editor.putInt("overridegreen", greenOverride);
          unsaved = false;
          // commit writes synchronously, so the values are stored before the activity is left.
          editor.commit();
          refreshUi();
          AppUtils.showToastById(RedGreenEditor.this, R.string.saved_successfully);
          RedGreenEditor.super.onBackPressed();
        }
      });
      builder.c();
    }
    else
    {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_red_green_editor);
    alphaSlider = findViewById(R.id.alphaslider);
    redSlider = findViewById(R.id.redslider);
    greenSlider = findViewById(R.id.greenslider);
    blueSlider = findViewById(R.id.blueslider);
    hueSlider = findViewById(R.id.hueslider);
    alphaText = findViewById(R.id.alphatext);
    redText = findViewById(R.id.redtext);
    greenText = findViewById(R.id.greentext);
    blueText = findViewById(R.id.bluetext);
    hueText = findViewById(R.id.huetext);
    testImage = findViewById(R.id.testimage);
    testText = findViewById(R.id.testtext);
    testColorFrame = findViewById(R.id.testColor);
    intensitySlider = findViewById(R.id.intensityslider);
    saturationSlider = findViewById(R.id.saturationslider);
    intensityText = findViewById(R.id.intensitytext);
    saturationText = findViewById(R.id.saturationtext);
    // Must exist before refreshUi below, which reattaches it to both sliders; an earlier call
    // would attach null and slider moves would be ignored.
    seekListener = new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b)
      {
        // Only the two editing sliders change the colour.
        if (seekBar.getId() == R.id.intensityslider || seekBar.getId() == R.id.saturationslider)
        {
          updateFromSliders();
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
    refreshUi();
    findViewById(R.id.switchToRed).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        mode = 1;
        refreshUi();
      }
    });
    findViewById(R.id.switchToGreen).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        mode = 2;
        refreshUi();
      }
    });
    findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        SharedPreferences prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        // Puts both defaults in as pending values and marks them unsaved; nothing is stored until
        // a save.
        redOverride = Color.parseColor("#c80000");
        greenOverride = Color.parseColor("#00a000");
        unsaved = true;
        refreshUi();
      }
    });
    findViewById(R.id.undo).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        SharedPreferences prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        // Replaces both pending values with the stored ones (or the defaults), discarding edits to
        // either colour.
        redOverride = prefs.getInt("overridered", Color.parseColor("#c80000"));
        greenOverride = prefs.getInt("overridegreen", Color.parseColor("#00a000"));
        refreshUi();
        // Order with refreshUi does not matter, since refreshUi runs with listeners detached and
        // never sets unsaved.
        unsaved = false;
      }
    });
    findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        SharedPreferences prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Same storing steps as the save choice on back, but the activity stays open.
        if (redOverride != -1)
          editor.putInt("overridered", redOverride);
        if (greenOverride != -1)
          editor.putInt("overridegreen", greenOverride);
        unsaved = false;
        editor.commit();
        refreshUi();
        AppUtils.showToastById(RedGreenEditor.this, R.string.saved_successfully);
      }
    });
  }
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
  {
    // Only in a build whose iscustom flag is true and whose agent string is Public, on a device
    // whose lowercased manufacturer contains the checked name, does the menu key act as back,
    // including the unsaved prompt.
    if (getResources().getBoolean(R.bool.iscustom) && getString(R.string.agent).equals("Public") && keyCode == KeyEvent.KEYCODE_MENU && Build.MANUFACTURER.toLowerCase().contains("xiaomi"))
    {
      onBackPressed();
      return true;
    }
    return super.onKeyUp(keyCode, keyEvent);
  }
}
