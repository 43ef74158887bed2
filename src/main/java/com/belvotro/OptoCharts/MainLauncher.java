/*
 * Shows a random four-digit code and, once the user types it back and confirms, clears each ticked
 * data set: every row of the image table, every row of the video table, or the saved preferences
 * minus the screen calibration values. Each part runs on its own, so any mix of boxes works and
 * each reports its own toast. A mismatched code changes nothing.
 */
package com.belvotro.OptoCharts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Random;

import androidx.appcompat.app.AppCompatActivity;

import com.belvotro.optochartsplus.AppUtils;
import com.belvotro.optochartsplus.database.DatabaseHelper;

/**
 * Reset screen: after the shown code is entered, deletes the saved images, videos and/or settings
 */
public class MainLauncher extends AppCompatActivity {

  /**
   * Opened in onCreate on the "savedsettings" file and reused by the confirm handler.
   */
  public SharedPreferences settingsPrefs;

  public static final int DEFAULT_CODE = 0;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getResources().getBoolean(R.bool.isBox);
    getResources().getBoolean(R.bool.iscustom);
    settingsPrefs = getSharedPreferences("savedsettings", MODE_PRIVATE);
    settingsPrefs.edit();

    setContentView(R.layout.activity_reset);

    Random rnd = new Random();
    final TextView codeText = findViewById(R.id.reset_txt_code);
    // nextInt(9000) gives 0 to 8999, so adding 1000 yields a code from 1000 to 9999, always four
    // digits.
    codeText.setText(String.valueOf(rnd.nextInt(9000) + 1000));

    findViewById(R.id.reset_confirm).setOnClickListener((v) -> {
      // Exact string comparison, so an empty entry or one with a trailing space counts as a
      // mismatch.
      if (((EditText) findViewById(R.id.reset_txt_entercode)).getText().toString().equals(codeText.getText().toString())) {
        if (((CheckBox) findViewById(R.id.reset_check_images)).isChecked()) {
          // The where clause "1" holds for every row, so the whole table goes. delete returns the
          // row count, so a table that was already empty also shows the failure toast.
          if (new DatabaseHelper(this).getWritableDatabase().delete("images_table", "1", null) > 0) {
            AppUtils.showToast(MainLauncher.this, "Deleted images sucessfully");
          } else {
            AppUtils.showToast(MainLauncher.this, "Unable to delete images");
          }
        }
        if (((CheckBox) findViewById(R.id.reset_check_videos)).isChecked()) {
          if (new DatabaseHelper(this).getWritableDatabase().delete("videos_table", "1", null) > 0) {
            AppUtils.showToast(MainLauncher.this, "Deleted videos sucessfully");
          } else {
            AppUtils.showToast(MainLauncher.this, "Unable to delete videos");
          }
        }

        if (((CheckBox) findViewById(R.id.reset_check_settings)).isChecked()) {
          // Screen calibration values survive the reset
          float pxsinmillix = settingsPrefs.getFloat("pxsinmillix", 0);
          float pxsinmillixc = settingsPrefs.getFloat("pxsinmillixc", 0);
          float pxsinmillixcl = settingsPrefs.getFloat("pxsinmillixcl", 0);
          float pxsinmilliy = settingsPrefs.getFloat("pxsinmilliy", 0);
          float pxsinmilliyc = settingsPrefs.getFloat("pxsinmilliyc", 0);
          float pxsinmilliycl = settingsPrefs.getFloat("pxsinmilliycl", 0);
          float screensize = settingsPrefs.getFloat("screensize", 0);
          // -1 marks an absent version. Only a stored value of zero or more is put back, and it is
          // written under both version keys.
          int codeversion = settingsPrefs.getInt("codeversion", -1);
          // Keys missing before the reset were read as 0 above and are written back as 0, so after
          // the clear they exist with that value.
          SharedPreferences.Editor prefsEditor = settingsPrefs.edit();
          prefsEditor.clear();
          prefsEditor.putFloat("pxsinmillix", pxsinmillix);
          prefsEditor.putFloat("pxsinmillixc", pxsinmillixc);
          prefsEditor.putFloat("pxsinmillixcl", pxsinmillixcl);
          prefsEditor.putFloat("pxsinmilliy", pxsinmilliy);
          prefsEditor.putFloat("pxsinmilliyc", pxsinmilliyc);
          prefsEditor.putFloat("pxsinmilliycl", pxsinmilliycl);
          prefsEditor.putFloat("screensize", screensize);
          if (codeversion >= 0) {
            prefsEditor.putInt("codeversion", codeversion);
            prefsEditor.putInt("codeboxversion", codeversion);
          }
          // commit writes synchronously and returns whether the write succeeded, which picks the
          // toast.
          if (prefsEditor.commit()) {
            AppUtils.showToast(MainLauncher.this, "Settings reset sucessfully");
          } else {
            AppUtils.showToast(MainLauncher.this, "Unable to reset settings");
          }
        }
      } else {
        AppUtils.showToast(MainLauncher.this, "Codes don't match");
      }
    });
  }

  @Override
  public final void onResume() {
    super.onResume();
  }
}
