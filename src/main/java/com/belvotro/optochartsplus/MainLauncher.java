/*
 * Reset screen: the user must retype a random four-digit code before the checked boxes delete all
 * images, all videos or the saved settings. Each chosen action runs independently, in the order
 * images, videos, settings, and reports its own success or failure in a toast. Resetting settings
 * clears the preference file but keeps seven calibration floats.
 */
package com.belvotro.optochartsplus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.database.DatabaseHelper;

import java.util.Random;

public class MainLauncher extends android.support.v7.app.c_2 {

    String prefsName = "com.belvotro.optochartsplus";
    boolean isCustom, isBox;
    boolean resetPending = false;
    int attempts = 0;

    SharedPreferences prefs;

    /**
     * Reads the seven floats (0.0f when absent), clears the editor and writes them back; since a
     * commit applies clear before the puts, these keys survive, e.g. a "screensize" that was never
     * stored comes back as an explicit 0.0f.
     */
    private boolean resetSettings() {
        Float x = prefs.getFloat("pxsinmillix", 0.0f);
        Float xc = prefs.getFloat("pxsinmillixc", 0.0f);
        Float zoom = prefs.getFloat("pxsinmillixcl", 0.0f);
        Float y = prefs.getFloat("pxsinmilliy", 0.0f);
        Float yc = prefs.getFloat("pxsinmilliyc", 0.0f);
        Float yzoom = prefs.getFloat("pxsinmilliycl", 0.0f);
        Float screen = prefs.getFloat("screensize", 0.0f);

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();


        editor.putFloat("pxsinmillix", x);
        editor.putFloat("pxsinmillixc", xc);
        editor.putFloat("pxsinmillixcl", zoom);
        editor.putFloat("pxsinmilliy", y);
        editor.putFloat("pxsinmilliyc", yc);
        editor.putFloat("pxsinmilliycl", yzoom);
        editor.putFloat("screensize", screen);


        // commit writes at once and returns whether the write succeeded, which drives the toast.
        return editor.commit();
    }

    private boolean deleteVideos() {
        // Each call opens a new DatabaseHelper and returns whatever its delete-all reports.
        DatabaseHelper videosdb = new DatabaseHelper(this);
        return videosdb.deleteAllVideos();

    }

    private boolean deleteImages() {
        DatabaseHelper imagesdb = new DatabaseHelper(this);
        return imagesdb.deleteAllImages();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isBox = getResources().getBoolean(R.bool.isBox);
        isCustom = getResources().getBoolean(R.bool.iscustom);
        prefs = getSharedPreferences("savedsettings", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        setContentView(R.layout.activity_reset);
        final Random random = new Random();
        final TextView codeView = (TextView) findViewById(R.id.reset_txt_code);
        // nextInt(9000) gives 0 to 8999, so adding 1000 yields 1000 to 9999, always four digits.
        codeView.setText(String.valueOf(random.nextInt(9000) + 1000));

        findViewById(R.id.reset_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EditText codeEdit = (EditText) findViewById(R.id.reset_txt_entercode);
                String codeEntered = codeEdit.getText().toString();
                // Exact string match, so " 1234" or "1234 " fails against 1234.
                if (codeEntered.equals(codeView.getText().toString())) {
                    if (((CheckBox) findViewById(R.id.reset_check_images)).isChecked()) {

                        if (deleteImages())
                            AppUtils.showToast(MainLauncher.this, "Deleted images sucessfully");
                        else AppUtils.showToast(MainLauncher.this, "Unable to delete images");

                    }
                    if (((CheckBox) findViewById(R.id.reset_check_videos)).isChecked()) {
                        if (deleteVideos())
                            AppUtils.showToast(MainLauncher.this, "Deleted videos sucessfully");
                        else AppUtils.showToast(MainLauncher.this, "Unable to delete videos");
                    }
                    if (((CheckBox) findViewById(R.id.reset_check_settings)).isChecked()) {
                        if (resetSettings())
                            AppUtils.showToast(MainLauncher.this, "Settings reset sucessfully");
                        else AppUtils.showToast(MainLauncher.this, "Unable to reset settings");
                    }


                } else {
                    AppUtils.showToast(MainLauncher.this, "Codes don't match");

                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
