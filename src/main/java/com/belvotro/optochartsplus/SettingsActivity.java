/*
 * Presents the app's settings screen and keeps almost every control in step with the
 * "savedsettings" SharedPreferences store. onCreate inflates the layout, reads the build flags and
 * purchase codes, calls bindViews, then wires each control so that it shows the stored value and
 * writes the matching key when changed. Spinner listeners check userInteracted, which only the key
 * and touch dispatch overrides set, so setSelection calls made during setup do not write
 * preferences back. Tabs and the side menu both go through showSettingsPage and the shared
 * currentTab index, which survives recreation through the saved-instance bundle. Remote-button
 * mapping, screen-size calibration, screensaver image copying and remote-config caching each have
 * their own helper that reads and writes the same store.
 */
package com.belvotro.optochartsplus;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.help.CustomSpinner;
import com.belvotro.optochartsplus.help.DreamListenerService;
import com.belvotro.optochartsplus.help.RedGreenEditor;
import com.belvotro.optochartsplus.tools.CustomOptotypesEditor;
import com.belvotro.optochartsplus.tools.FilePickerDialog;
import com.belvotro.optochartsplus.tools.HomeLauncherHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Handle on the "savedsettings" store. onCreate assigns it, and loadDefaultRowSpinners and
     * several checkbox listeners assign it again by name, so it points at the same store in each
     * case.
     */
    SharedPreferences prefs;
    /**
     * Read from the isBox resource flag in onCreate. It picks the remote-button tab over the
     * touch-gesture list and changes which settings rows are shown.
     */
    boolean isBox = false;
    boolean isCustom = false;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * True when the stored purchase code contains "!". When set, onCreate shows contrast chart 14
     * whatever value is stored.
     */
    boolean hasProCode = false;
    /**
     * Starts false and is set true by the first key or touch event that reaches the activity.
     * Every CustomSpinner listener returns early while it is false, so selections applied in code
     * during onCreate are not saved. Nothing in this class sets it back to false.
     */
    boolean userInteracted = false;
    LinearLayout userInterfaceBox, touchGesturesBox, calibrationBox;
    /**
     * When false, the three distance text watchers skip saving. The unit radio group and the
     * country-preset listener clear it while they change field text, then set it true again.
     */
    boolean syncingDistance =  true;
    boolean applyingCountryPreset = true;
    /**
     * True when the purchase code contains "@". onCreate copies it into a local before wiring the
     * casting switch.
     */
    boolean hasAtCode=false;
    /**
     * One key code per remote action, at the same index as buttonNames and REMOTE_BUTTON_ICONS. It
     * starts as a clone so that edits in saveRemoteButton do not change the shared default array.
     * A slot holding 0 has no key assigned.
     */
    int[] remoteButtonCodes = ChartData.DEFAULT_REMOTE_BUTTONS.clone();
    TabLayout tabLayout;
    RadioGroup fillModeGroup;
    EditText maxRowsField, maxColumnsField;
    /**
     * Index of the visible settings page: 0 for interface, 1 for gestures or remote buttons, 2 for
     * calibration. It is stored under "lastTab" when the activity saves state and restored in
     * onCreate.
     */
    int currentTab;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Set before the event is passed on, so a spinner change made by this same key press is
        // already counted as user input.
        userInteracted = true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch counterpart of the key hook above, for the same guard.
        userInteracted = true;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Rebuilds both default-row spinners for a given step (0-3) and unit code (51-54). Both
     * spinners use one row table, chosen from the step and unit. The contrast spinner has an extra
     * leading entry for the current row, so its stored index runs one higher than the row list.
     * onCreate calls this with the stored values, and the step spinner calls it again with the
     * newly chosen step.
     */
    private void setupRowSpinners(final int step, int unit){
        final CustomSpinner spinner = (CustomSpinner)findViewById(R.id.settings_defaultrow);
        final CustomSpinner spinner2 = (CustomSpinner)findViewById(R.id.settings_defaultrow_contrast);
        int row=7;
        int contrast=6;
        if (step==2){
            // Steps 2 and 3 clamp the stored row to the last valid index. For example, with five
            // entries in ROWS_STEP2 a stored row of 7 becomes 4. The contrast index is clamped to
            // the length rather than length-1 because its list carries the extra leading entry.
            row = Math.min(prefs.getInt("defaultrow",7), ChartData.ROWS_STEP2.length-1);
            contrast = Math.min(prefs.getInt("defaultrowcontrasts", 2), ChartData.ROWS_STEP2.length);
        } else if (step==3) {
            row = Math.min(prefs.getInt("defaultrow",7), ChartData.ROWS_STEP3.length-1);
            contrast = Math.min(prefs.getInt("defaultrowcontrasts", 2), ChartData.ROWS_STEP3.length);
        } else {
            // Other steps use the stored values unclamped and read the contrast from
            // "defaultrowcontrast" (default 6) instead of "defaultrowcontrasts" (default 2).
            row = prefs.getInt("defaultrow",7);
            contrast = prefs.getInt("defaultrowcontrast",6);
        }
        // Fallback table, kept when the unit is none of 51-54. The stored default unit of 0 lands
        // here.
        final String[] defaultRows = ChartData.ROWS_FEET;
        // Listeners are attached before the adapters are set. Any selection event fired by
        // setAdapter or setSelection below is dropped by the userInteracted check until the user
        // has touched or pressed a key.
        spinner.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("defaultrow", selectedView);
                editor.apply();
            }
        });

        spinner2.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                SharedPreferences.Editor editor = prefs.edit();
                // The key is chosen from the step captured when this method ran. After a step
                // change, the listener attached by the new call writes to the right key.
                editor.putInt((step==2 || step==3)? "defaultrowcontrasts":"defaultrowcontrast", selectedView);
                editor.apply();
            }
        });

        ArrayList rows = new ArrayList<String>(Arrays.asList(defaultRows));
        // Table choice: step 0-3 picks the base, STEP1, STEP2 or STEP3 family. Within that family,
        // unit 51 picks FEET, 52 METRIC, 53 DECIMAL and 54 LOGMAR. For example, step 2 with unit
        // 53 shows ROWS_STEP2_DECIMAL.
        if (step == 0) {
            if (unit == 51) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_FEET));
            } else if (unit == 53) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_DECIMAL));
            } else if (unit == 52) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_METRIC));
            } else if (unit == 54) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_LOGMAR));
            }
        } else if (step == 1) {
            if (unit == 51) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP1_FEET));
            } else if (unit == 53) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP1_DECIMAL));
            } else if (unit == 52) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP1_METRIC));
            } else if (unit == 54) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP1_LOGMAR));
            }
        } else if (step == 2) {
            if (unit == 51) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP2_FEET));
            } else if (unit == 53) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP2_DECIMAL));
            } else if (unit == 52) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP2_METRIC));
            } else if (unit == 54) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP2_LOGMAR));
            }
        }else if (step == 3) {
            if (unit == 51) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP3_FEET));
            } else if (unit == 53) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP3_DECIMAL));
            } else if (unit == 52) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP3_METRIC));
            } else if (unit == 54) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP3_LOGMAR));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);
        // Row index is used directly as the adapter position, so it must be below rows.size(). The
        // clamps above make sure of this only for steps 2 and 3.
        spinner.setSelection(row);

        // rows2 (contrast)
        ArrayList rows2 = new ArrayList<String>();
        // Position 0 is the current-row choice, and position i+1 maps to rows[i]. A stored
        // contrast of 0 therefore means the current row, not the first table row.
        rows2.add(getString(R.string.current_row));
        for(String temp : (ArrayList<String>)rows){
            rows2.add(temp);
        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, rows2);
        adapter2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner2.setAdapter(adapter2);
        // The contrast index is applied against the longer list, so a value equal to rows.size()
        // still selects the last real row.
        spinner2.setSelection(contrast);
    }

    /**
     * Fills the remote-button list and wires its dialogs. When forceDefaultBtns is false, the
     * mapping is reloaded from the "remotebuttons" preference before the list is built. When true,
     * the in-memory remoteButtonCodes is used as is, which is how saveRemoteButton shows its edit
     * right away. Each row shows an action name, the key assigned to it and an icon. Clicking a
     * row opens edit and delete dialogs that end in saveRemoteButton.
     */
    private void loadRemoteButtons(boolean forceDefaultBtns){
        // Loading button type
        final String[] buttonNames = {getString(R.string.chart_e),getString(R.string.chart_c),getString(R.string.chart_c_oblique),getString(R.string.chart_a),getString(R.string.chart_n),getString(R.string.chart_peds), getString(R.string.chart_illiterate_long),
                getString(R.string.red_green), getString(R.string.crowding_effect), getString(R.string.contrast_test), getString(R.string.astigmatism), getString(R.string.target_sign), getString(R.string.fixation_point), getString(R.string.cross_cylinder),getString(R.string.worth_four_dot_test), getString(R.string.amsler_grid), getString(R.string.color_vision_test), getString(R.string.duochrome_test), getString(R.string.okn_drum), getString(R.string.negative),
                getString(R.string.refresh_chart), getString(R.string.menu), getString(R.string.go_sleep), getString(R.string.screen_saver), getString(R.string.info_beep_sound),getString(R.string.page_down), getString(R.string.page_up), getString(R.string.next_view), getString(R.string.next_chart), getString(R.string.change_w_dist), getString(R.string.change_unit), getString(R.string.next_extra), getString(R.string.three_up),
                getString(R.string.three_down), getString(R.string.top), getString(R.string.bottom), getString(R.string.switvh_single), getString(R.string.switch_row), getString(R.string.switch_column), getString(R.string.switch_full), getString(R.string.width_distribution) + ": " + getString(R.string.sloping), getString(R.string.width_distribution) + ": " + getString(R.string.wide_filling), getString(R.string.width_distribution) + ": " + getString(R.string.uniform), getString(R.string.videos_educ), getString(R.string.child_fixation), getString(R.string.images_gallery)};

        // Setting reset button
        Button reset_buttons_btn = (Button) findViewById(R.id.resetbuttons);
        // The reset button sits in a layout shared with the phone build and is hidden by default.
        // It is made visible only here, which onCreate runs only for box builds.
        reset_buttons_btn.setVisibility(View.VISIBLE);
        reset_buttons_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(R.string.reset_buttons_title)
                        .setMessage(R.string.reset_buttons_message)
                        .setPositiveButton(R.string.reset_buttons_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens the same "savedsettings" store as prefs. commit is used
                                // instead of apply so the result is known: only a successful write
                                // restores the defaults in memory and redraws the list.
                                SharedPreferences.Editor editor = getSharedPreferences("savedsettings", 0).edit();
                                editor.remove("remotebuttons");
                                editor.remove("remotebuttonsmode");
                                if (editor.commit()){
                                    // After the keys are removed, reloading with false finds no
                                    // stored list and keeps these defaults.
                                    remoteButtonCodes = ChartData.DEFAULT_REMOTE_BUTTONS.clone();
                                    loadRemoteButtons(false);
                                    AppUtils.showToastById(SettingsActivity.this, R.string.saved_successfully);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true);
                // Box builds get a third choice that replaces the whole mapping with one of three
                // preset profiles.
                if(isBox){
                    builder.setNeutralButton(R.string.reset_buttons_updated, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AlertDialog.Builder b = new AlertDialog.Builder(SettingsActivity.this);
                            b.setTitle(R.string.reset_buttons_title);
                            b.setCancelable(true);
                            final List profiles = new ArrayList<String>();
                            // List order fixes the switch cases below: 0 is the extended box
                            // profile, 1 the add-ons box profile and 2 the Android TV profile.
                            profiles.add("TV Box extended");profiles.add("TV Box add-ons");profiles.add("Android TV");
                            b.setItems((CharSequence[]) profiles.toArray(new String[profiles.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    int[] finalArray = null;
                                    switch (which){
                                        case 0:
                                            // Serialises the preset as a comma list with a
                                            // trailing comma. For example, {19,20} becomes
                                            // "19,20,". String.split drops the trailing empty
                                            // piece, so the reload length check still matches.
                                            StringBuilder builder = new StringBuilder();
                                            for(int each : ChartData.TVBOX_EXTENDED_BUTTONS){
                                                builder.append(each).append(",");
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("remotebuttons",builder.toString());
                                            // Records which profile family the mapping came from.
                                            // Both box presets store "TVBox", and the TV preset
                                            // stores "AndroidTV".
                                            editor.putString("remotebuttonsmode", "TVBox");
                                            // The break is reached only after a successful commit.
                                            // A failed write returns, leaving the in-memory codes
                                            // and the list unchanged.
                                            if (editor.commit()){
                                                finalArray = ChartData.TVBOX_EXTENDED_BUTTONS;
                                                break;
                                            }
                                            return;
                                        case 1:
                                            builder = new StringBuilder();
                                            for(int each : ChartData.TVBOX_ADDONS_BUTTONS){
                                                builder.append(each).append(",");
                                            }
                                            editor = prefs.edit();
                                            editor.putString("remotebuttons",builder.toString());
                                            editor.putString("remotebuttonsmode", "TVBox");
                                            if (editor.commit()){
                                                finalArray = ChartData.TVBOX_ADDONS_BUTTONS;
                                                break;
                                            }
                                            return;
                                        case 2:
                                            builder = new StringBuilder();
                                            for(int each : ChartData.ANDROID_TV_BUTTONS){
                                                builder.append(each).append(",");
                                            }
                                            editor = prefs.edit();
                                            editor.putString("remotebuttons",builder.toString());
                                            editor.putString("remotebuttonsmode", "AndroidTV");
                                            if (editor.commit()){
                                                finalArray = ChartData.ANDROID_TV_BUTTONS;
                                                break;
                                            }
                                            return;
                                        default:
                                            return;
                                    }
                                    // The preset is cloned so that later single-button edits do
                                    // not change the shared ChartData array.
                                    remoteButtonCodes = finalArray.clone();
                                    loadRemoteButtons(false);
                                    AppUtils.showToastById(SettingsActivity.this, R.string.saved_successfully);
                                }
                            });
                            b.show();
                        }
                    });
                }
                builder.show();
            }
        });

        final List listViewItems = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        List<Integer> remoteButtons = new ArrayList<>();
        if (!forceDefaultBtns){
            // A missing key leaves remoteButtonCodes as it was, usually the defaults.
            String remoteCheck = prefs.getString("remotebuttons", null);
            if (remoteCheck != null){
                String[] buttonsArray = remoteCheck.split(",");
                // A stored list whose entry count differs from the default count is ignored, so
                // the arrays stay index-aligned with buttonNames.
                if(buttonsArray.length == ChartData.DEFAULT_REMOTE_BUTTONS.length){
                    // update remote buttons
                    remoteButtonCodes = new int[buttonsArray.length];
                    for(int i = 0; i < buttonsArray.length; i++){
                        remoteButtonCodes[i] = Integer.valueOf(buttonsArray[i]);
                    }
                }
            }
        }
        // filling buttons list
        for (int i = 0; i < ChartData.KEY_CODES.length; i++){ remoteButtons.add(ChartData.KEY_CODES[i]);}
        for (int i=0; i<buttonNames.length; i++){
            map = new HashMap<String, String>();
            // at is the position of this action's code in KEY_CODES. When the code is not in that
            // table, the raw number is shown, e.g. "Coded key: 999".
            int at = remoteButtons.indexOf(remoteButtonCodes[i]);
            // Custom builds take names from KEY_NAMES_CUSTOM, at the same index as KEY_CODES.
            String disc = (at == -1)? "Coded key: " + String.valueOf(remoteButtonCodes[i]): (isCustom? ChartData.KEY_NAMES_CUSTOM[at] : ChartData.KEY_NAMES[at]);
            map.put("listview_title", buttonNames[i]);
            map.put("listview_discription", disc);
            // The drawable id is stored as text. SimpleAdapter parses a numeric string bound to an
            // ImageView as a resource id.
            map.put("listview_image", Integer.toString(ChartData.REMOTE_BUTTON_ICONS[i]));
            listViewItems.add(map);
        }

        String[] from = new String[]{"listview_image", "listview_title", "listview_discription"};
        int[] to = new int[]{
                R.id.remotebutton_image,
                R.id.remotebutton_action,
                R.id.remotebutton_text
        };
        // The from and to arrays pair up by position: image to remotebutton_image, title to
        // remotebutton_action, description to remotebutton_text.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), listViewItems, R.layout.item_remotebutton, from, to);
        ListView remoteButtonsListView = (ListView) findViewById(R.id.list_remotebuttons);
        remoteButtonsListView.setVisibility(View.VISIBLE);
        remoteButtonsListView.setAdapter(simpleAdapter);
        // Each row opens a three-button dialog. Edit waits for a key press, Cancel closes, and
        // Delete asks again before clearing the slot.
        remoteButtonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getString(R.string.edit_button, buttonNames[position])).setMessage(R.string.edit_button_message).setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog has no buttons of its own. It is closed by the key that gets
                        // assigned, or by cancelling.
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(R.string.edit_button_)
                                .setMessage(R.string.new_button)
                                .setOnKeyListener(new DialogInterface.OnKeyListener(){
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
                                        // Menu, back and home return false so they keep their
                                        // normal handling. Back can therefore still cancel the
                                        // dialog, and these keys cannot be assigned.
                                        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
                                            return false;
                                        } else{
                                            // The assignment happens on the down event. Both down
                                            // and up are consumed, so the chosen key does not also
                                            // reach the activity.
                                            if (isDown){
                                                dialog.dismiss();
                                                saveRemoteButton(position, keyCode);
                                            }
                                            return true;
                                        }
                                    }
                                }).setCancelable(true).create().show();
                    }
                })
                        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.delete,  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new AlertDialog.Builder(SettingsActivity.this)
                                        .setTitle(R.string.delete_button)
                                        .setMessage(R.string.confirm_delete)
                                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Passing code 0 tells saveRemoteButton to clear
                                                // this slot.
                                                saveRemoteButton(position, 0);
                                            }
                                        }).setCancelable(true).create().show();
                            }
                        })
                        .setCancelable(true).create().show();
            }
        });
    }

    /**
     * Shows the box for the given page and highlights the same row in the side menu. Pages 0 and 1
     * break out of the switch to hide the calibration box. Page 2 shows it and returns early. Any
     * other value only updates currentTab and the menu, and leaves the boxes as they are.
     */
    private void showSettingsPage(int page){
        currentTab = page;
        ((ListView) findViewById(R.id.settings_menu)).setSelection(page);
        switch (page){
            case 0:
                userInterfaceBox.setVisibility(View.VISIBLE);
                touchGesturesBox.setVisibility(View.GONE);
                break;
            case 1:
                userInterfaceBox.setVisibility(View.GONE);
                touchGesturesBox.setVisibility(View.VISIBLE);
                break;
            case 2:
                userInterfaceBox.setVisibility(View.GONE);
                touchGesturesBox.setVisibility(View.GONE);
                calibrationBox.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
        calibrationBox.setVisibility(View.GONE);
    }

    /**
     * Assigns a key code to the action at index, or clears it when code is 0, then saves and
     * redraws. If the code is already used by another action, that slot is set to 0 first, so each
     * key drives one action. For example, codes [21,22,23] with 23 assigned to index 0 become
     * [23,22,0].
     */
    private void saveRemoteButton(int index, int code){
        // Nothing to edit if the mapping was never set.
        if (remoteButtonCodes == null) return;
        if(code == 0){ // delete button
            remoteButtonCodes[index] = 0;
        } else {
            ArrayList<Integer> remoteCodes = new ArrayList<>();
            for(int button : remoteButtonCodes){ remoteCodes.add(button);}
            int oldPosition = remoteCodes.indexOf(code);
            if (oldPosition >= 0) remoteButtonCodes[oldPosition] = 0; // delete button for old position (swap)
            remoteButtonCodes[index] = code;
        }
        // Same trailing-comma format as the preset writer, so loadRemoteButtons reads it back at
        // the same length.
        StringBuilder builder = new StringBuilder();
        for (int i=0; i < remoteButtonCodes.length; i++){
            builder.append(remoteButtonCodes[i]).append(",");
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("remotebuttons",builder.toString());
        editor.apply();
        AppUtils.showToast(SettingsActivity.this, getString((code == 0)? R.string.deleted : R.string.edited));
        // Rebuilds from the array just edited instead of reading the store again. It then scrolls
        // so the edited row stays in view.
        loadRemoteButtons(true);
        ((ListView) findViewById(R.id.list_remotebuttons)).setSelection(index
        );
    }

    /**
     * Looks up the shared views and sets up the advanced-settings toggle and the launcher button.
     * It must run after setContentView and after isBox is read, since it relabels tab 1 for box
     * builds.
     */
    private void bindViews(){
        userInterfaceBox = (LinearLayout) findViewById(R.id.box_userinterface);
        touchGesturesBox = (LinearLayout) findViewById(R.id.box_touchgestures);
        calibrationBox = (LinearLayout) findViewById(R.id.box_calibration);
        tabLayout = (TabLayout)findViewById(R.id.settingstabs);
        if (isBox) tabLayout.getTabAt(1).setText(R.string.remote_buttons);
        fillModeGroup = (RadioGroup)findViewById(R.id.radiogroup_fillmode);
        maxRowsField = (EditText) findViewById(R.id.settings_maxrows);
        maxColumnsField = (EditText) findViewById(R.id.settings_maxcolumns);

        // Setup advanced settings toggle
        final ArrayList settingsList = new ArrayList();
        // Collects every view in the interface box whose content description contains "advanced".
        // These are the rows the advanced switch shows and hides.
        userInterfaceBox.findViewsWithText(settingsList, "advanced", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The key depends on the build: box builds check "propluscode" and others "procode". An
        // empty default means no "!", so no pro code.
        final boolean hasAnyPro = (getSharedPreferences("purchasestatus",0).getString(isBox?"propluscode":"procode","").contains("!"));

        // When no tagged views are found, the advanced switch gets no listener.
        if(settingsList.size() > 0){
            if(hasAnyPro){
                // With a pro code, the advanced rows are disabled as well as hidden, so they stay
                // disabled after the switch shows them.
                for(Object v : settingsList){ ((View) v).setEnabled(false);}
            }
            for(Object v : settingsList){ ((View) v).setVisibility(View.GONE);}
            ((Switch)findViewById(R.id.advancedswitch)).setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        for(Object v : settingsList){ ((View) v).setVisibility(View.VISIBLE);}
                        // The autostart row stays hidden even when the advanced rows are shown.
                        findViewById(R.id.autostart).setVisibility(View.GONE);
                        // Same rule as in onCreate: custom builds that are not public VIP never
                        // show the shortcut row.
                        if (isCustom && !getResources().getBoolean(R.bool.publicVIP)){ findViewById(R.id.add_shortcut).setVisibility(View.GONE);findViewById(R.id.add_shortcut_title).setVisibility(View.GONE);}
                        // Box builds show the binocular override row, and its distance row only
                        // while the override switch is on. Phone builds show the prevent-sleep row
                        // and hide both binocular rows.
                        if(isBox) {
                            ((View) findViewById(R.id.preventsleep)).setVisibility(View.GONE);
                            if (((Switch)findViewById(R.id.override_binocular_switch)).isChecked()){
                                findViewById(R.id.binoculardistance).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.binoculardistance).setVisibility(View.GONE);
                            }
                            ((View) findViewById(R.id.override_binocular)).setVisibility(View.VISIBLE);
                        } else {
                            ((View) findViewById(R.id.preventsleep)).setVisibility(View.VISIBLE);
                            ((View) findViewById(R.id.override_binocular)).setVisibility(View.GONE);
                            ((View) findViewById(R.id.binoculardistance)).setVisibility(View.GONE);
                        }

                    } else {
                        // Turning the switch off hides the tagged rows and the three rows handled
                        // one by one above.
                        for(Object v : settingsList){ ((View) v).setVisibility(View.GONE);}
                        ((View) findViewById(R.id.preventsleep)).setVisibility(View.GONE);
                        ((View) findViewById(R.id.binoculardistance)).setVisibility(View.GONE);
                        ((View) findViewById(R.id.override_binocular)).setVisibility(View.GONE);
                    }
                }
            });
        }

        Button launcher_btn = (Button)findViewById(R.id.launcher_btn);
        launcher_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The helper builds and shows its own dialog for choosing the home launcher.
                HomeLauncherHelper helper =new HomeLauncherHelper(SettingsActivity.this);
                helper.show();
            }
        });
    }

    /**
     * Rebuilds both default-row spinners from the stored step and unit. It is called after a unit
     * change, once the unit spinner has saved its new value. It uses the same step/unit table and
     * clamps as setupRowSpinners. Unlike that method, it reads the contrast key that matches the
     * step for every step, and sets the adapters before attaching the listeners.
     */
    private void loadDefaultRowSpinners(){
        prefs = getSharedPreferences("savedsettings",0);
        final int unit = prefs.getInt("defaultunit", 0);
        final int step = prefs.getInt("defaultstep", 0);
        int row = prefs.getInt("defaultrow",7);
        // Steps 2 and 3 keep their contrast row under a separate key with default 2. Other steps
        // use "defaultrowcontrast" with default 6.
        int contrast = (step == 2 || step==3) ? prefs.getInt("defaultrowcontrasts", 2): prefs.getInt("defaultrowcontrast",6);
        // Clamp example: with six entries in ROWS_STEP3 at step 3, a stored row of 7 becomes 5 and
        // a stored contrast of 7 becomes 6. Index 6 is valid in the contrast list because of its
        // leading current-row entry.
        if (step==2){
            row = Math.min(row,ChartData.ROWS_STEP2.length-1);
            contrast = Math.min(contrast, ChartData.ROWS_STEP2.length);
        } else if (step==3){
            row = Math.min(row,ChartData.ROWS_STEP3.length-1);
            contrast = Math.min(contrast, ChartData.ROWS_STEP3.length);
        }
        CustomSpinner spinner = (CustomSpinner)findViewById(R.id.settings_defaultrow);
        CustomSpinner spinner2 = (CustomSpinner)findViewById(R.id.settings_defaultrow_contrast);
        // Feet is the fallback when the unit is none of 51-54.
        ArrayList rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_FEET));
        if (step == 0) {
            if (unit == 51) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_FEET));
            } else if (unit == 53) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_DECIMAL));
            } else if (unit == 52) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_METRIC));
            } else if (unit == 54) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_LOGMAR));
            }
        } else if (step == 1) {
            if (unit == 51) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP1_FEET));
            } else if (unit == 53) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP1_DECIMAL));
            } else if (unit == 52) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP1_METRIC));
            } else if (unit == 54) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP1_LOGMAR));
            }
        }else if (step == 2) {
            if (unit == 51) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP2_FEET));
            } else if (unit == 53) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP2_DECIMAL));
            } else if (unit == 52) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP2_METRIC));
            } else if (unit == 54) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP2_LOGMAR));
            }
        }else if (step == 3) {
            if (unit == 51) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP3_FEET));
            } else if (unit == 53) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP3_DECIMAL));
            } else if (unit == 52) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP3_METRIC));
            } else if (unit == 54) {
                rows = new ArrayList<String>(Arrays.asList(ChartData.ROWS_STEP3_LOGMAR));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);
        spinner.setSelection(row);

        spinner.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("defaultrow", selectedView);
                editor.apply();
            }
        });

        // Leading current-row entry, which puts the contrast positions one ahead of the row
        // positions.
        ArrayList rows2 = new ArrayList<String>();
        rows2.add(getString(R.string.current_row));
        for(String temp : (ArrayList<String>)rows){
            rows2.add(temp);
        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, rows2);
        adapter2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner2.setAdapter(adapter2);
        spinner2.setSelection(contrast);

        spinner2.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt((step==2 || step==3)? "defaultrowcontrasts":"defaultrowcontrast", selectedView);
                editor.apply();
            }
        });
    }

    /**
     * Lets the user type the screen diagonal in inches and turns it into a pixels-per-millimetre
     * calibration. The hint tells three states apart: calibrated by another route (no stored size
     * but a stored ratio), calibrated from a typed size (value shown), or not calibrated. The
     * field starts empty each time and is filled only in the second case.
     */
    private void setupScreenSizeCalibration(){
        final EditText input = (EditText) findViewById(R.id.screensize);
        float screenSize = prefs.getFloat("screensize",0);
        input.setText("");
        if (screenSize==0 && prefs.getFloat("pxsinmillix",0) > 0){
            String notCalibrated = getResources().getString(R.string.calibrated_manually); input.setHint(notCalibrated);
        } else if (screenSize != 0) {
            input.setHint(getResources().getString(R.string.not_calibrated_manually));input.setText(String.valueOf(screenSize));
        } else {String notCalibrated = getResources().getString(R.string.not_calibrated_manually); input.setHint(notCalibrated);}
        Button saveScreenSize = (Button) findViewById(R.id.btn_setscreensize);
        saveScreenSize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String screensize = input.getText().toString();
                // An empty field does nothing, with no toast.
                if (!screensize.isEmpty()) {
                    String ss = screensize;
                    // A dot is added to whole numbers, e.g. "10" becomes "10.0". Float.parseFloat
                    // accepts either form.
                    if (!ss.contains(".")) {ss += ".0";}
                    try {
                        final float size = Float.parseFloat(ss);
                        // Accepts diagonals from 3 to 55 inches. Outside that range, nothing is
                        // saved.
                        if (size > 55 || size < 3){
                            Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                        } else {
                            final Display display = getWindowManager().getDefaultDisplay();
                            Point size2 = new Point();
                            display.getSize(size2);
                            int width = size2.x;
                            int height = size2.y;
                            // Pixels per millimetre along the diagonal: the pixel diagonal rounded
                            // to a whole number, divided by the inch size times 25.4. For example,
                            // 1920x1080 at 10 inches gives sqrt(4852800), about 2202.9, rounded to
                            // 2203, then 2203/254, about 8.67.
                            final float ratio = ((float)Math.round(Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2))))/(size * 25.4f);
                            // Ratios above 30 are refused. For example, 1920x1080 at 3 inches
                            // gives about 28.9 and is accepted, while 2560x1600 at 3 inches gives
                            // about 39.6 and is refused.
                            if (ratio>30) {
                                AppUtils.showToastById(SettingsActivity.this, R.string.error_measuring);
                                return;
                            }

                            // If a calibration already exists, the user must confirm before it is
                            // replaced. Both paths write the same keys: the same ratio for x and
                            // y, and the automatic-calibration flag set to false.
                            if (prefs.getFloat("pxsinmillix",0)>0) {
                                AppUtils.showTwoButtonDialog(SettingsActivity.this, null, getString(R.string.calibrated_screen_confirm), getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putFloat("screensize", size);
                                        editor.putFloat("pxsinmillix", ratio);
                                        editor.putFloat("pxsinmilliy", ratio);
                                        editor.putBoolean("sharedcalibrationauto", false);
                                        editor.apply();
                                        AppUtils.showToast(SettingsActivity.this, getString(R.string.saved_successfully));
                                    }
                                }, getString(R.string.no));
                            } else {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putFloat("screensize", size);
                                editor.putFloat("pxsinmillix", ratio);
                                editor.putFloat("pxsinmilliy", ratio);
                                editor.putBoolean("sharedcalibrationauto", false);
                                editor.apply();
                                AppUtils.showToast(SettingsActivity.this, getString(R.string.saved_successfully));
                            }
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Removes the direct, casted-portrait and casted-landscape ratio pairs (no suffix, "c" and
     * "cl"), the typed screen size and the automatic flag. It then greys the three checkmarks with
     * the same colour onResume uses for an unset calibration.
     */
    private void resetCalibration(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("pxsinmillix");
        editor.remove("pxsinmilliy");
        editor.remove("pxsinmillixc");
        editor.remove("pxsinmilliyc");
        editor.remove("pxsinmillixcl");
        editor.remove("pxsinmilliycl");
        editor.remove("screensize");
        editor.remove("sharedcalibrationauto");
        editor.apply();
        ImageView checkmark = (ImageView) findViewById(R.id.calibratedcheck_direct);
        ImageView checkmark2 = (ImageView) findViewById(R.id.calibratedcheck_casted_p);
        ImageView checkmark3 = (ImageView) findViewById(R.id.calibratedcheck_casted_l);
        checkmark.setColorFilter(Color.argb(255, 170, 170, 170));
        checkmark2.setColorFilter(Color.argb(255, 170, 170, 170));
        checkmark3.setColorFilter(Color.argb(255, 170, 170, 170));
    }

    /**
     * Builds the read-only touch-gesture list shown on tab 1 of phone builds. Three parallel
     * arrays of 18 entries give the gesture label, its icon and the action it triggers, at the
     * same index. The loop runs over gestureNames.length, so the other two arrays must keep the
     * same length and order. No click listener is attached.
     */
    private void setupTouchGestures(){
        final String[] gestureNames = {getString(R.string.single_tap), getString(R.string.double_tap), getString(R.string.swipe_right),getString(R.string.swipe_left), getString(R.string.swipe_up), getString(R.string.swipe_down), getString(R.string.pinch), getString(R.string.spread),
                getString(R.string.tap_multiple, "2"), getString(R.string.tap_multiple, "3"), getString(R.string.tap_multiple, "4"), getString(R.string.tap_multiple, "5"), getString(R.string.draw_letter, "\"C\""), getString(R.string.draw_letter, "\"A\""), getString(R.string.draw_letter, "\"V\""),getString(R.string.press_hold),getString(R.string.swipe_onright), getString(R.string.tap_slider)};
        final int[] gestureIcons = {R.drawable.gestureic_tap, R.drawable.gestureic_doubletap, R.drawable.gestureic_swipe_right,R.drawable.gestureic_swipe_left, R.drawable.gestureic_swipe_up, R.drawable.gestureic_swipe_down, R.drawable.gestureic_pinch,
                R.drawable.gestureic_zoom, R.drawable.gestureic_tap_2, R.drawable.gestureic_tap_3,R.drawable.gestureic_tap_4, R.drawable.gestureic_tap_5,R.drawable.gestureic_tap,R.drawable.gestureic_tap,R.drawable.gestureic_tap, R.drawable.gestureic_press_and_hold, R.drawable.gestureic_swipe_vertical,R.drawable.gestureic_tap};
        final String[] gestureActions = {getString(R.string.show_hide_menu), getString(R.string.switch_screen_saver), getString(R.string.refresh_chart), getString(R.string.refresh_chart),getString(R.string.flip_lower),getString(R.string.flip_upper),getString(R.string.switvh_single),getString(R.string.switch_full),getString(R.string.switch_column),getString(R.string.switch_row),
                getString(R.string.toggle_redgreen),getString(R.string.go_sleep),getString(R.string.switch_c),getString(R.string.switch_a),getString(R.string.switch_e),getString(R.string.switch_p),getString(R.string.change_unit),getString(R.string.go_specific_row)};

        // reformatting
        final List listViewItems = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        for (int i=0; i<gestureNames.length; i++){
            map = new HashMap<String, String>();
            map.put("listview_title", gestureNames[i]);
            map.put("listview_discription", gestureActions[i]);
            map.put("listview_image", Integer.toString(gestureIcons[i]));
            listViewItems.add(map);
        }

        // The from and to arrays pair up by position: the icon goes to touchgesture_image, the
        // gesture to touchgesture_text and the action to touchgesture_action.
        String[] from = new String[]{"listview_image", "listview_title", "listview_discription"};
        int[] to = new int[]{
                R.id.touchgesture_image,
                R.id.touchgesture_text,
                R.id.touchgesture_action
        };
        final SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), listViewItems, R.layout.item_touchgesture, from, to);
        ListView touchgesturesListView = (ListView) findViewById(R.id.list_touchgestures);
        touchgesturesListView.setVisibility(View.VISIBLE);
        touchgesturesListView.setAdapter(simpleAdapter);
    }

    private void showCalibrationPanel(){
        findViewById(R.id.calibrationpanel).setVisibility(View.VISIBLE);
    }

    private void checkPublicVip(){
        if (getResources().getBoolean(R.bool.publicVIP)) {
        }
    }

    /**
     * Asks for confirmation, then opens a file picker for jpg, png, jpeg or img files and copies
     * the chosen file over the app's internal "customscreensaver.png". The bytes are copied as
     * they are, whatever the source format. The old file is deleted first, and if that fails
     * nothing is copied. After a successful copy the preview is reloaded.
     */
    private void selectScreensaver(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_alert)
                .setMessage(R.string.replace_screensaver)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The picker starts one level above external storage, so sibling volumes
                        // are visible.
                        File defaultPath =  Environment.getExternalStorageDirectory();
                        if(defaultPath != null){
                            File parentPath = defaultPath.getParentFile();
                            if (parentPath != null && parentPath.exists()){
                                File[] directory = parentPath.listFiles();
                                // listFiles returns null when the directory cannot be read. An
                                // unreadable or empty parent makes the start point move two levels
                                // up from external storage instead.
                                if ((directory == null || directory.length == 0) && parentPath.getParentFile() != null){
                                    defaultPath = defaultPath.getParentFile().getParentFile();
                                } else {
                                    defaultPath = parentPath;
                                }
                            } else {
                                defaultPath = parentPath;
                            }
                        }
                        // Custom builds that are not public VIP always start from the picker's own
                        // default directory.
                        if(isCustom && !getResources().getBoolean(R.bool.publicVIP)){defaultPath = FilePickerDialog.getDefaultDirectory();}

                        FilePickerDialog fileFilter = new FilePickerDialog(SettingsActivity.this, defaultPath, new String[]{"jpg", "png", "jpeg", "img"});
                        fileFilter.setFileListener(new FilePickerDialog.ChartListener(){
                            @Override
                            public void onChartSelected(File f) {
                                // Delete old picture (if any)
                                File oldfile = new File(getFilesDir(), "customscreensaver.png");
                                boolean deleted = true;
                                // A missing old file counts as deleted, so a first-time selection
                                // goes on to the copy.
                                if (oldfile.exists()) deleted = oldfile.delete();
                                if(!deleted){
                                    AppUtils.showToastById(SettingsActivity.this, R.string.unable_change_screensaver);
                                    return;
                                } else {
                                    ((ImageView)findViewById(R.id.currentscreensaver)).setImageBitmap(null);
                                }

                                File file = new File(getFilesDir(), "customscreensaver.png");
                                // Both streams are closed by try-with-resources before the preview
                                // is loaded. The loop copies in 1 KB chunks until read returns -1
                                // at end of file.
                                try (InputStream in = new FileInputStream(f)) {
                                    try (OutputStream out = new FileOutputStream(file)) {
                                        final long filesize = f.length();
                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = in.read(buf)) > 0) {
                                            out.write(buf, 0, len);
                                        }
                                    }
                                    AppUtils.showToastById(SettingsActivity.this, R.string.edited);
                                    final ImageView currentScreensaver = (ImageView)findViewById(R.id.currentscreensaver);
                                    // Disk and memory caching are turned off because the file path
                                    // never changes. A cached copy would keep showing the previous
                                    // image.
                                    if (file.exists()) Glide.with(SettingsActivity.this).load(file).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(currentScreensaver);
                                    //Refrescar la imagen al seleccionar distinta
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        fileFilter.show();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // create dialog box
        AlertDialog alert = builder.create();
        // show alert
        alert.show();
    }

    /**
     * Deletes the custom screensaver file after confirmation. A file that does not exist counts as
     * deleted, so the default-screensaver toast still appears. The preview image view is not
     * cleared here.
     */
    private void resetScreensaver(){
        final AlertDialog.Builder resetAlert = new AlertDialog.Builder(this);
        resetAlert.setTitle(R.string.reset_alert)
                .setMessage(R.string.delete_screensaver)
                .setPositiveButton("Yes, delete it", new DialogInterface.OnClickListener() {
                    @SuppressWarnings("unused")
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        File file = new File(getFilesDir(), "customscreensaver.png");
                        boolean deleted = true;
                        if (file.exists()) deleted = file.delete();
                        if(!deleted){
                            AppUtils.showToastById(SettingsActivity.this, R.string.unable_change_screensaver);
                            return;
                        } else{
                            AppUtils.showToast(SettingsActivity.this, getString(R.string.default_screensaver));
                        }
                    }
                })
                .setNegativeButton("No, Keep it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // create dialog box
        AlertDialog alert = resetAlert.create();
        // show alert
        alert.show();
    }

    /**
     * Sets defaults for the three remote-config keys and copies them to the store at once, so the
     * keys exist even if the fetch fails. It then fetches in the background and, on success,
     * activates the fetched values and copies them again. The listener is tied to this activity,
     * so it is dropped once the activity stops.
     */
    private void fetchRemoteConfig(){
        final Map<String, Object> firebaseDefaultMap = new HashMap<>();
        firebaseDefaultMap.put("educationvideos", "free, vip, phone, tv");
        firebaseDefaultMap.put("payments", "googleplay");
        firebaseDefaultMap.put("promocodes", "");

        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(firebaseDefaultMap);
        saveRemoteConfig();
        remoteConfig.fetch().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                    saveRemoteConfig();
                }
            }
        });
    }

    /**
     * Copies the payments, promo-code and education-video values from remoteConfig into
     * "savedsettings". remoteConfig must already be set, which fetchRemoteConfig does before
     * calling this.
     */
    private void saveRemoteConfig(){
        SharedPreferences.Editor editor = getSharedPreferences("savedsettings",0).edit();
        editor.putString("payments", remoteConfig.getString("payments"));
        editor.putString("promocodes", remoteConfig.getString("promocodes"));
        editor.putString("educationvideos", remoteConfig.getString("educationvideos"));
        editor.apply();
    }

    /**
     * Lists every activity that can handle MAIN with the LAUNCHER category, i.e. the apps shown in
     * a launcher.
     */
    public List<ResolveInfo> queryLauncherApps(){
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> applist = getPackageManager().queryIntentActivities(intent, 0);
        return applist;
    }

    public String getActivityPackage(ResolveInfo resInfo){
        return resInfo.activityInfo.packageName;
    }

    public String getAppLabel(ResolveInfo resInfo){
        return resInfo.loadLabel(getPackageManager()).toString();
    }

    /**
     * Returns the labels with "none" at index 0 and app i at index i+1. For example, three
     * launcher apps give four items. The shortcut dialog subtracts one to get back to the app.
     */
    public String[] getAppLabels(List<ResolveInfo> resInfoList){
        String[] items = new String[resInfoList.size()+1];
        items[0] = getString(R.string.none);
        int index = 1;
        for(ResolveInfo r : resInfoList) items[index++] = r.loadLabel(getPackageManager()).toString();
        return  items;
    }

    /**
     * Handles request code 5 by copying the picked image into the internal screensaver file. Any
     * result other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        if (requestCode == 5) {
            Uri selectedImageUri = data.getData();
            if (null != selectedImageUri) {
                // Get the path from the Uri
                String wholeID = DocumentsContract.getDocumentId(selectedImageUri);
                // Document ids in the media store have the form "type:number", e.g. "image:42".
                // The part after the colon is the row id used in the query.
                String id = wholeID.split(":")[1];
                String path = "";
                String[] column = { MediaStore.Images.Media.DATA };
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);

                int columnIndex = cursor.getColumnIndex(column[0]);
                // When no row matches, path stays as the empty string. Only a null DATA value
                // triggers the error toast below.
                if (cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
                cursor.close();

                if (path == null){
                    AppUtils.showToast(SettingsActivity.this, "Error");
                    return;
                }

                File f = new File(path);
                File file = new File(getFilesDir(), "customscreensaver.png");
                try (InputStream in = new FileInputStream(f)) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        // This toast appears once, before any bytes are copied.
                        AppUtils.showToast(SettingsActivity.this, getString(R.string.saving));
                        final long filesize = f.length();
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                    AppUtils.showToastById(SettingsActivity.this, R.string.edited);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e){
                    e.printStackTrace();
                }
            } else {
                AppUtils.showToast(SettingsActivity.this, getString(R.string.selection_error));
            }
        }
    }

    /**
     * volupcount counts volume-up key releases for a hidden sequence, and voldowncount counts
     * volume-down releases.
     */
    int volupcount = 0;
    int voldowncount = 0;

    /**
     * Volume-up sequence: each volume-up release adds one until the count is 5. The next release
     * then adds one if it is volume-down, or resets the count to 0 for any other key. Reaching 6
     * shows the calibration-data dialog. The count is then raised to 7, so the dialog is shown
     * once per sequence.
     */
    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) { // Hidden volume key sequences
        if (volupcount == 5){
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volupcount++;
            } else {
                volupcount=0;
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                volupcount++;
            }
        }

        if (voldowncount == 5){
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                voldowncount++;
            } voldowncount =0;
        } else {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                voldowncount++;
            }
        }

        if (voldowncount == 6) {
            voldowncount++;
            startActivity(new Intent(SettingsActivity.this, MainLauncher.class));
        }

        if (volupcount == 6){
            volupcount++;
            // Show alert
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Calibration!")
                    .setMessage("Show calibration data?")
                    .setPositiveButton("Show", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            showCalibrationPanel();
                        }
                    })
                    .setNegativeButton("Hide", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            checkPublicVip();
                        }
                    })
                    .setCancelable(true);
            // create dialog box
            AlertDialog alert = builder.create();
            // show alert
            alert.show();
        }

        // Only for custom builds whose agent string is "Public": on devices whose manufacturer
        // name contains a certain vendor string, releasing the menu key acts as back and is
        // consumed.
        if(getResources().getBoolean(R.bool.iscustom) && getString(R.string.agent).equals("Public")) { // exceptions
            String manufacturer = Build.MANUFACTURER;
            if (keyCode == KeyEvent.KEYCODE_MENU && manufacturer.toLowerCase().contains("xiaomi")) {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Permission state is checked again directly instead of reading grantResults. A result other
     * than 0 (PERMISSION_GRANTED) shows the error toast. Request code 1 comes from the
     * reset-screensaver button and 2 from the select-screensaver button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ActivityCompat.checkSelfPermission(SettingsActivity.this, "android.permission.READ_EXTERNAL_STORAGE") != 0){
            AppUtils.showToast(SettingsActivity.this, getString(R.string.permission_error));
            return;
        }
        if (requestCode == 1){
            resetScreensaver();
        } else if(requestCode == 2){
            selectScreensaver();
        }
    }

    /**
     * Refreshes the state that other screens may have changed while this one was hidden. It
     * fetches remote config on custom builds, shows the page again if the tab strip and currentTab
     * disagree, and recolours the three calibration checkmarks.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(getResources().getBoolean(R.bool.iscustom)) fetchRemoteConfig();

        if (currentTab != tabLayout.getSelectedTabPosition()) showSettingsPage(currentTab);

        // Each calibration mode counts as set when the sum of its x and y ratios is nonzero. Both
        // keys default to 0, so an unset mode sums to 0 and gets the grey filter, while a set mode
        // has its filter cleared.
        float directCalibratijkn = prefs.getFloat("pxsinmillix",0)+prefs.getFloat("pxsinmilliy",0),
                castedCalibration = prefs.getFloat("pxsinmillixc",0)+prefs.getFloat("pxsinmilliyc",0),
                castedLandscapeCalibration = prefs.getFloat("pxsinmillixcl",0) + prefs.getFloat("pxsinmilliycl",0);
        ImageView checkmark = (ImageView) findViewById(R.id.calibratedcheck_direct);
        ImageView checkmark2 = (ImageView) findViewById(R.id.calibratedcheck_casted_p);
        ImageView checkmark3 = (ImageView) findViewById(R.id.calibratedcheck_casted_l);
        if(directCalibratijkn==0){ checkmark.setColorFilter(Color.argb(255, 170, 170, 170));}else{ checkmark.setColorFilter(null);}
        if(castedCalibration==0){ checkmark2.setColorFilter(Color.argb(255, 170, 170, 170));}else{ checkmark2.setColorFilter(null);}
        if(castedLandscapeCalibration==0){ checkmark3.setColorFilter(Color.argb(255, 170, 170, 170));}else{ checkmark3.setColorFilter(null);}
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        // Restored in onCreate, which selects this tab again after recreation.
        bundle.putInt("lastTab", currentTab);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Bundle params = new Bundle();
        // The analytics event carries the device's Settings.Secure ANDROID_ID under the "serial"
        // parameter.
        params.putString("serial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        FirebaseAnalytics.getInstance(this).logEvent("started_settings", params);
    }

    /**
     * Builds the screen. The order matters: the layout, then prefs and the build flags, then
     * purchase codes, then bindViews, which needs isBox. After that, each control is wired to its
     * preference key. The initial tab is picked near the end, once the tab listener exists, and
     * the country preset and screen-size calibration are set up last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getSharedPreferences("savedsettings", 0);
        isBox = getResources().getBoolean(R.bool.isBox);
        isCustom = getResources().getBoolean(R.bool.iscustom);

        // Integrated purchase verification
        final SharedPreferences purchases = getSharedPreferences("purchasestatus", 0);
        // The literal "null" is the default when no code is stored. Neither "@" nor "!" is in it.
        String licensePlusCode = purchases.getString(isBox?"propluscode":"procode", "null");
        hasAtCode = licensePlusCode.contains("@");
        hasProCode = licensePlusCode.contains("!");
        bindViews();

        final Button purchases_btn = (Button)findViewById(R.id.purchases_btn);
        if(isCustom){
            // Custom builds with a stored code, or public VIP builds whose purchase status is 1,
            // get a button that opens the updates screen and is relabelled "updates". All other
            // builds open the upgrade screen.
            if (licensePlusCode != "null" || (getResources().getBoolean(R.bool.publicVIP) && purchases.getInt("status", 0) == 1)){
                purchases_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent purchaseIntent = new Intent(SettingsActivity.this, UpdatesActivity.class);
                        SettingsActivity.this.startActivity(purchaseIntent);
                    }
                });
                purchases_btn.setText(R.string.updates);
                checkPublicVip();
            } else {
                purchases_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent purchaseIntent = new Intent(SettingsActivity.this, UpgradeActivity.class);
                        SettingsActivity.this.startActivity(purchaseIntent);
                    }
                });
            }
        } else {
            purchases_btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent purchaseIntent = new Intent(SettingsActivity.this, UpgradeActivity.class);
                    SettingsActivity.this.startActivity(purchaseIntent);
                }
            });
        }
        // A long press always opens the upgrade screen, whichever screen a normal click opens.
        // Side-menu row 3 forwards its long press here.
        purchases_btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent purchaseIntent = new Intent(SettingsActivity.this, UpgradeActivity.class);
                SettingsActivity.this.startActivity(purchaseIntent);
                return true;
            }
        });

        // Custom optotype editor
        findViewById(R.id.custom_o_settings).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(SettingsActivity.this, CustomOptotypesEditor.class);
                startActivity(intent);
            }
        });

        LinearLayout castingCalibration = (LinearLayout) findViewById(R.id.castingcalibration);
        // Box builds hide the custom-optotype editor and the casting calibration rows, and fill
        // tab 1 with remote buttons. Phone builds fill tab 1 with the gesture list.
        if(isBox){
            findViewById(R.id.custom_o_settings).setVisibility(View.GONE);
            findViewById(R.id.custom_o_title).setVisibility(View.GONE);
            castingCalibration.setVisibility(View.GONE);
            loadRemoteButtons(false);
        } else {
            setupTouchGestures();
        }

        final LinearLayout calibrationBtn_direct = (LinearLayout) findViewById(R.id.calibrated_direct); // Direct calibration button
        final LinearLayout calibrationBtn_casted_p = (LinearLayout) findViewById(R.id.calibrated_casted_p); // casted calibration button / portrait
        final LinearLayout calibrationBtn_casted_l = (LinearLayout) findViewById(R.id.calibrated_casted_l);
        // The direct calibration starts without extras. Both casted buttons pass iscasted=true.
        calibrationBtn_direct.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent purchaseIntent = new Intent(SettingsActivity.this, CalibrationActivity.class);
                SettingsActivity.this.startActivity(purchaseIntent);
            }
        });
        calibrationBtn_casted_p.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent purchaseIntent = new Intent(SettingsActivity.this, CalibrationActivity.class);
                purchaseIntent.putExtra("iscasted", true); // Type of calibration
                SettingsActivity.this.startActivity(purchaseIntent);
            }
        });
        calibrationBtn_casted_l.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent purchaseIntent = new Intent(SettingsActivity.this, CalibrationActivity.class);
                purchaseIntent.putExtra("iscasted", true); // Type of calibration
                SettingsActivity.this.startActivity(purchaseIntent);
            }
        });

        final RadioGroup distanceUnit = (RadioGroup) findViewById(R.id.distance_unit);
        final TextView unitText  = (TextView) findViewById(R.id.unittext);
        final EditText testDistance = (EditText) findViewById(R.id.testdistance);
        final EditText castingTestDistance = (EditText) findViewById(R.id.castingtestdistance);
        final EditText binocularTestDistance = (EditText) findViewById(R.id.binoculartestdistance);
        final TextView castingUnitText  = (TextView) findViewById(R.id.castingunittext);
        final TextView binocularUnitText  = (TextView) findViewById(R.id.binocularunittext);
        final CustomSpinner countryPreset = (CustomSpinner) findViewById(R.id.settings_defaultcountry);

        // Chart codes start at 11, so the spinner index is the stored code minus 11. For example,
        // the default 11 selects index 0, and picking index 3 stores 14.
        int defaultChart = prefs.getInt("defaultchart",11);
        final CustomSpinner chartPrefs =(CustomSpinner)findViewById(R.id.settings_defaultchart);
        chartPrefs.setSelection(defaultChart-11);
        chartPrefs.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("defaultchart", selectedView + 11);
                editor.apply();
            }
        });

        // Regional charts
        final int regionalCharts = prefs.getInt("defaultregional", 0);
        final CustomSpinner regionalPrefs =(CustomSpinner)findViewById(R.id.settings_regional_charts);
        // Only stored values 1 and 2 are kept as spinner positions. Anything else shows position
        // 0.
        int regionalIndex = regionalCharts == 1? 1: (regionalCharts == 2? 2 : 0);
        regionalPrefs.setSelection(regionalIndex);
        regionalPrefs.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                SharedPreferences.Editor editor = prefs.edit();
                int selected = 0;
                if (selectedView == 1){
                    selected = 1;
                } else if (selectedView == 2){
                    selected = 2;
                } else {
                    selected = 0;
                }
                editor.putInt("defaultregional", selected);
                editor.apply();
            }
        });
        // Default contrast chart
        int defaultChartContrast = (hasProCode)? 14 : prefs.getInt("defaultchartcontrast",14);
        CustomSpinner chartContrastPrefs =(CustomSpinner)findViewById(R.id.settings_defaultchart_contrast);
        chartContrastPrefs.setSelection(defaultChartContrast-10);
        chartContrastPrefs.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("defaultchartcontrast", selectedView + 10);
                editor.apply();
            }
        });

        int defaultViewMode = prefs.getInt("defaultviewmode",0);
        CustomSpinner viewModeSpinner =(CustomSpinner)findViewById(R.id.settings_viewmode);
        // View-mode codes are offset by 31: a stored 31 shows index 0, and picking index 2 stores
        // 33.
        viewModeSpinner.setSelection(defaultViewMode - 31);
        viewModeSpinner.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("defaultviewmode", selectedView + 31);
                editor.apply();
            }
        });

        final int step = prefs.getInt("defaultstep",0);
        final CustomSpinner stepSelection = (CustomSpinner) findViewById(R.id.settings_step);
        // The step is stored as the spinner index itself, with no offset.
        stepSelection.setSelection(step); // step value and spinner selection matches
        stepSelection.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("defaultstep", selectedView);
                editor.apply();
                // The row tables depend on the step, so both row spinners are rebuilt for the new
                // step with the stored unit.
                setupRowSpinners(selectedView, prefs.getInt("defaultunit",0));
            }
        });

        final CustomSpinner unitSelection = (CustomSpinner)findViewById(R.id.settings_unit);
        int defaultUnit = prefs.getInt("defaultunit", 0);
        // Unit codes are offset by 51: 51 is index 0 and 54 is index 3.
        unitSelection.setSelection(defaultUnit-51);
        unitSelection.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                int unit = selectedView + 51; // corresponds to the selected resource (unit) in SharedPref
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("defaultunit", (unit));

                // Each unit moves the step spinner to a matching step: 54 to 0, 53 to 1, 52 to 2
                // and 51 to 3.
                if (unit == 54) {
                    stepSelection.setSelection(0);
                } else if (unit == 53) {
                    stepSelection.setSelection(1);
                } else if (unit == 52) {
                    stepSelection.setSelection(2);
                } else if (unit == 51) {
                    stepSelection.setSelection(3);
                }
                editor.apply();
                // The row spinners are rebuilt from the store. The new unit is already applied, so
                // they read it back.
                loadDefaultRowSpinners();
            }
        });

        // Setup row spinners
        setupRowSpinners(step, defaultUnit);


        int defaultFillMode = prefs.getInt("defaultfillmode", 41);
        // Fill-mode codes: 41 condensing, 42 filling, 44 fixed. Any other value, including 43,
        // checks the wide button.
        fillModeGroup.check(defaultFillMode == 41? R.id.radio_condensing :
                defaultFillMode == 42? R.id.radio_filling :
                        defaultFillMode == 44? R.id.radio_fixed : R.id.radio_wide);

        fillModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = prefs.edit();
                // Separate ifs are used, but the ids are distinct, so exactly one key write
                // happens per change.
                if (checkedId == R.id.radio_condensing) editor.putInt("defaultfillmode", 41);
                if (checkedId == R.id.radio_filling) editor.putInt("defaultfillmode", 42);
                if (checkedId == R.id.radio_wide) editor.putInt("defaultfillmode", 43);
                if (checkedId == R.id.radio_fixed) editor.putInt("defaultfillmode", 44);
                editor.apply();
            }
        });

        float defaultSpacing = prefs.getFloat("defaultspacing", 1);
        RadioGroup spacingGroup = (RadioGroup) findViewById(R.id.radiogroup_spacing);
        // Spacing is stored as a float: 1 single, 2 double. Any other value shows the triple
        // button.
        spacingGroup.check(defaultSpacing == 1? R.id.radio_spacing_single : defaultSpacing == 2? R.id.radio_spacing_double : R.id.radio_spacing_triple);
        spacingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = prefs.edit();
                if (checkedId == R.id.radio_spacing_single) editor.putFloat("defaultspacing", 1);
                if (checkedId == R.id.radio_spacing_double) editor.putFloat("defaultspacing", 2);
                if (checkedId == R.id.radio_spacing_triple) editor.putFloat("defaultspacing", 3);
                editor.apply();
            }
        });

        RadioGroup imgprocGroup = (RadioGroup) findViewById(R.id.radiogroup_imageprocessor);
        int defaultimgproc = prefs.getInt("imageprocessor", 0);
        // Processor codes 1-4 pick their buttons. 0 and any unknown value show basic.
        imgprocGroup.check(defaultimgproc == 1? R.id.radio_img_optimized1 : defaultimgproc == 2? R.id.radio_img_optimized2 : defaultimgproc == 3? R.id.radio_img_enhanced : defaultimgproc == 4? R.id.radio_img_fontbased : R.id.radio_img_basic);
        imgprocGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = prefs.edit();
                if (checkedId == R.id.radio_img_basic) editor.putInt("imageprocessor", 0);
                if (checkedId == R.id.radio_img_optimized1) editor.putInt("imageprocessor", 1);
                if (checkedId == R.id.radio_img_optimized2) editor.putInt("imageprocessor", 2);
                if (checkedId == R.id.radio_img_enhanced) editor.putInt("imageprocessor", 3);
                if (checkedId == R.id.radio_img_fontbased) editor.putInt("imageprocessor", 4);
                editor.apply();
            }
        });

        // The unit-size choice is shown and wired only on box builds. Codes: 0 normal, 1 large, 2
        // extra-large, 3 small.
        if (isBox){
            int unitSize = prefs.getInt("unitsize", 0);
            RadioGroup unitSizeGroup = (RadioGroup) findViewById(R.id.radiogroup_unitsize);
            unitSizeGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.unitsizetitle).setVisibility(View.VISIBLE);
            unitSizeGroup.check(unitSize == 1? R.id.radio_size_large :
                    unitSize == 2? R.id.radio_size_extralarge : unitSize == 3? R.id.radio_size_small : R.id.radio_size_normal);
            unitSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (checkedId == R.id.radio_size_normal) editor.putInt("unitsize", 0);
                    else if (checkedId == R.id.radio_size_large) editor.putInt("unitsize", 1);
                    else if (checkedId == R.id.radio_size_extralarge) editor.putInt("unitsize", 2);
                    else if (checkedId == R.id.radio_size_small) editor.putInt("unitsize", 3);
                    editor.apply();
                }
            });
        }

        // Extra units: feet
        String extrauinits = prefs.getString("extraunits", "0,51,52,53,54,55,56,0");
        final CheckBox feetUnitCheck = (CheckBox) findViewById(R.id.checkunit_feet);
        if (extrauinits.contains(String.valueOf(51))) feetUnitCheck.setChecked(true);
        feetUnitCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The list is read from the store on each change, so edits made by the other unit
                // checkboxes are not overwritten by an old copy.
                prefs = getSharedPreferences("savedsettings", 0);
                String extrauinits = prefs.getString("extraunits", "0,51,52,53,54,55,56,0");
                SharedPreferences.Editor editor = prefs.edit();
                if (isChecked){
                    if (!extrauinits.contains(String.valueOf(51))) {
                        String newstring = extrauinits.replaceFirst(",0,", "," + String.valueOf(51) + ",");
                        editor.putString("extraunits", newstring);
                    }
                } else {
                    if (extrauinits.contains(String.valueOf(51))) {
                        String newstring = extrauinits.replaceFirst("," + String.valueOf(51) + ",", ",0,");
                        editor.putString("extraunits", newstring);
                    }
                }
                editor.apply();
            }
        });

        // Metric
        final CheckBox metricUnitCheck = (CheckBox) findViewById(R.id.checkunit_metric);
        if (extrauinits.contains(String.valueOf(52))) metricUnitCheck.setChecked(true);
        metricUnitCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs = getSharedPreferences("savedsettings", 0);
                String extrauinits = prefs.getString("extraunits", "0,51,52,53,54,55,56,0");
                SharedPreferences.Editor editor = prefs.edit();
                if (isChecked){
                    if (!extrauinits.contains(String.valueOf(52))) {
                        String newstring = extrauinits.replaceFirst(",0,", "," + String.valueOf(52) + ",");
                        editor.putString("extraunits", newstring);
                    }
                } else {
                    if (extrauinits.contains(String.valueOf(52))) {
                        String newstring = extrauinits.replaceFirst("," + String.valueOf(52) + ",", ",0,");
                        editor.putString("extraunits", newstring);
                    }
                }
                editor.apply();
            }
        });

        // Decimal
        final CheckBox decimalUnitCheck = (CheckBox) findViewById(R.id.checkunit_decimal);
        if (extrauinits.contains(String.valueOf(53))) decimalUnitCheck.setChecked(true);
        decimalUnitCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs = getSharedPreferences("savedsettings", 0);
                String extrauinits = prefs.getString("extraunits", "0,51,52,53,54,55,56,0");
                SharedPreferences.Editor editor = prefs.edit();
                if (isChecked){
                    if (!extrauinits.contains(String.valueOf(53))) {
                        String newstring = extrauinits.replaceFirst(",0,", "," + String.valueOf(53) + ",");
                        editor.putString("extraunits", newstring);
                    }
                } else {
                    if (extrauinits.contains(String.valueOf(53))) {
                        String newstring = extrauinits.replaceFirst("," + String.valueOf(53) + ",", ",0,");
                        editor.putString("extraunits", newstring);
                    }
                }
                editor.apply();
            }
        });

        // LogMAR
        final CheckBox logmarUnitCheck = (CheckBox) findViewById(R.id.checkunit_logmar);
        if (extrauinits.contains(String.valueOf(54))) logmarUnitCheck.setChecked(true);
        logmarUnitCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs = getSharedPreferences("savedsettings", 0);
                String extrauinits = prefs.getString("extraunits", "0,51,52,53,54,55,56,0");
                SharedPreferences.Editor editor = prefs.edit();
                if (isChecked){
                    if (!extrauinits.contains(String.valueOf(54))) {
                        String newstring = extrauinits.replaceFirst(",0,", "," + String.valueOf(54) + ",");
                        editor.putString("extraunits", newstring);
                    }
                } else {
                    if (extrauinits.contains(String.valueOf(54))) {
                        String newstring = extrauinits.replaceFirst("," + String.valueOf(54) + ",", ",0,");
                        editor.putString("extraunits", newstring);
                    }
                }
                editor.apply();
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab clicks and side-menu clicks for rows 0-2 both end here, so currentTab and
                // the visible box stay in step.
                showSettingsPage(tabLayout.getSelectedTabPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        final ListView settingsMenu = (ListView) findViewById(R.id.settings_menu);

        // Side-menu rows: 0-2 mirror the tabs, 3 forwards to the purchases button (its label is
        // read after onCreate has set it), and 4 forwards to the contact button. Box builds only
        // change the label of row 1.
        String[] settingsList = {
                getString(R.string.interface_),
                getString(R.string.touch_gestures),
                getString(R.string.calibration),
                purchases_btn.getText().toString(),
                getString(R.string.contact_us)
        };

        if(isBox) settingsList = new String[]{
                getString(R.string.interface_),
                getString(R.string.remote_buttons),
                getString(R.string.calibration),
                purchases_btn.getText().toString(),
                getString(R.string.contact_us)
        };


        ArrayAdapter<String> menuListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, settingsList);
        settingsMenu.setAdapter(menuListAdapter);
        settingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a tab shows the page through the tab listener. Rows 3 and 4 open other
                // screens, so the menu highlight is moved back to the current tab.
                if (position == 0 || position == 1 || position == 2) {
                    tabLayout.getTabAt(position).select();
                    return;
                } else if (position == 3){
                    purchases_btn.performClick();
                } else if (position == 4){
                    findViewById(R.id.contact_us).performClick();
                } else {
                    return;
                }
                settingsMenu.setSelection(currentTab);
            }
        });

        settingsMenu.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 3){
                    purchases_btn.performLongClick();
                    return true;
                }
                return false;
            }
        });

        // Set rows and columns
        maxRowsField.setText(String.valueOf(prefs.getInt("maxrows",3)));
        maxColumnsField.setText(String.valueOf(prefs.getInt("maxcolumns", 3)));
        maxRowsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = maxRowsField.getText().toString();
                try {
                    int val = Integer.parseInt(value);
                    if (val>10 || val<1) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("maxrows",val);
                    editor.apply();
                } catch (NumberFormatException e) {
                    Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        CheckBox alwaysfillCheck = (CheckBox) findViewById(R.id.alwaysfill_chk);
        // Saved the moment the box is toggled. The listener reads the store again before writing.
        alwaysfillCheck.setChecked(prefs.getBoolean("alwaysfull", false));
        alwaysfillCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs = getSharedPreferences("savedsettings", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("alwaysfull", isChecked);
                editor.apply();
            }
        });


        maxColumnsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = maxColumnsField.getText().toString();
                try {
                    int val = Integer.parseInt(value);
                    if (val>10 || val<1) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("maxcolumns",val);
                    editor.apply();
                } catch (NumberFormatException e) {
                    Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Box-only controls: the number of rows per page flip (1-9, default 3) and the
        // white-slider switch.
        if(isBox) {
            findViewById(R.id.settings_step_count_title).setVisibility(View.VISIBLE);
            findViewById(R.id.whitesliderswitchtilte).setVisibility(View.VISIBLE);

            final EditText stepInput = (EditText) findViewById(R.id.settings_step_count);
            stepInput.setVisibility(View.VISIBLE);
            stepInput.setText(String.valueOf(prefs.getInt("pageflipcount",3)));
            stepInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String value = stepInput.getText().toString();
                    try {
                        int val = Integer.parseInt(value);
                        if (val>9 || val<1) {
                            Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("pageflipcount",val);
                        editor.apply();
                    } catch (NumberFormatException e) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            final Switch whitesliderSwitch = (Switch) findViewById(R.id.whitesliderswitch);
            whitesliderSwitch.setVisibility(View.VISIBLE);
            // The switch is stored inverted: on means "whiteslider" is false, and the default true
            // shows it off.
            whitesliderSwitch.setChecked(!prefs.getBoolean("whiteslider", true));
            whitesliderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("whiteslider", !isChecked);
                    editor.apply();
                }
            });

            final Switch binocularswitch = (Switch) findViewById(R.id.override_binocular_switch);
            binocularswitch.setChecked(prefs.getBoolean("overridebinocular", false));
            binocularswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("overridebinocular", isChecked);
                    editor.apply();
                    // The binocular distance row follows the override switch at once, matching the
                    // rule in the advanced toggle.
                    findViewById(R.id.binoculardistance).setVisibility(isChecked? View.VISIBLE : View.GONE);
                }
            });
        }

        if (!isBox){
            // Phone builds only. Box builds hide this row.
            final Switch preventsleepSwitch = (Switch) findViewById(R.id.preventsleepswitch);
            preventsleepSwitch.setVisibility(View.VISIBLE);
            preventsleepSwitch.setChecked(prefs.getBoolean("preventsleep", false));
            preventsleepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preventsleep", isChecked);
                    editor.apply();
                }
            });
        }

        // This field and the next both read and write "sleeptime". This one shows 0 when nothing
        // is stored and accepts 0-60 without comparing against the device sleep time.
        final EditText screenSaverTime = (EditText) findViewById(R.id.settings_screensaver_time);
        screenSaverTime.setText(String.valueOf(prefs.getInt("sleeptime", 0)));
        screenSaverTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = screenSaverTime.getText().toString();
                try {
                    int val = Integer.parseInt(value);
                    if (val>60 || val<0) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("sleeptime", val);
                    editor.apply();
                } catch (NumberFormatException e) {
                    Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Accepts 0-60 and no more than the stored "devicesleeptime" (default 10). For example,
        // with a device time of 10, typing 15 shows sleep_not_accepted and saves nothing.
        final EditText sleepTime = (EditText) findViewById(R.id.settings_sleep);
        sleepTime.setText(String.valueOf(prefs.getInt("sleeptime", 3)));
        sleepTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = sleepTime.getText().toString();
                try {
                    int val = Integer.parseInt(value);
                    if (val>60 || val<0) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (val > prefs.getInt("devicesleeptime", 10)){
                        Toast.makeText(SettingsActivity.this, R.string.sleep_not_accepted, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("sleeptime", val);
                    editor.apply();
                } catch (NumberFormatException e) {
                    Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Accepts 0-60 and no less than the stored "sleeptime" (default 3). For example, with a
        // sleep time of 5, typing 2 shows awake_not_accepted. Together with the field above, this
        // keeps sleeptime no greater than devicesleeptime.
        final EditText deviceSleepTime = (EditText) findViewById(R.id.settings_device_sleep);
        deviceSleepTime.setText(String.valueOf(prefs.getInt("devicesleeptime", 10)));
        deviceSleepTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = deviceSleepTime.getText().toString();
                try {
                    int val = Integer.parseInt(value);
                    if (val>60 || val<0) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (val < prefs.getInt("sleeptime", 3)){
                        Toast.makeText(SettingsActivity.this, R.string.awake_not_accepted, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("devicesleeptime", val);
                    editor.apply();
                } catch (NumberFormatException e) {
                    Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        findViewById(R.id.resetscreensaver).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // On Android M and later the permission is requested with code 1, and
                // onRequestPermissionsResult finishes the reset. Earlier versions only show the
                // error toast.
                boolean permissionGranted = ActivityCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if(!permissionGranted){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // android M and superior
                        SettingsActivity.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    } else {
                        AppUtils.showToast(SettingsActivity.this, getString(R.string.permission_error));
                    }
                } else {
                    resetScreensaver();
                }
            }
        });


        findViewById(R.id.selectscreensaver).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                boolean permissionGranted = ActivityCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if(!permissionGranted){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // android M and superior
                        // Request code 2 sends the permission result to selectScreensaver.
                        SettingsActivity.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                    } else {
                        AppUtils.showToast(SettingsActivity.this, getString(R.string.permission_error));
                    }
                } else {
                    selectScreensaver();
                }
            }
        });
        final ImageView currentScreensaver = (ImageView)findViewById(R.id.currentscreensaver);
        File existingFile = new File(getFilesDir(), "customscreensaver.png");
        // The preview skips Glide's caches for the same reason as after a new selection. Without a
        // custom file, builds whose isKEC flag is true show a coloured background with a bundled
        // image, and others show nothing.
        if (existingFile.exists()) {
            Glide.with(SettingsActivity.this).load(existingFile).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(currentScreensaver);
        } else {
            if(!getResources().getBoolean(R.bool.isKEC)){
                currentScreensaver.setImageBitmap(null);
            } else {
                currentScreensaver.setBackgroundColor(getResources().getColor(R.color.colorKEC));
                Glide.with(SettingsActivity.this).load(R.raw.kecbkg).into(currentScreensaver);
            }
        }

        // Custom builds that are not public VIP hide the shortcut row. Otherwise the button shows
        // the stored app name, or "none".
        if(isCustom && !getResources().getBoolean(R.bool.publicVIP)) {findViewById(R.id.add_shortcut).setVisibility(View.GONE);findViewById(R.id.add_shortcut_title).setVisibility(View.GONE);}else{
            final Button shortcutButton = (Button)findViewById(R.id.add_shortcut);
            shortcutButton.setText(prefs.getString("shortcut_name", getString(R.string.none)));
            shortcutButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Context contextThemeWrapper = new ContextThemeWrapper(SettingsActivity.this, android.R.style.Theme_Material_Light_Dialog);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                    builder.setTitle(R.string.select);
                    // The app list is queried once for the labels and again when an item is
                    // picked. item-1 indexes the second query, so both must return the apps in the
                    // same order.
                    builder.setItems(getAppLabels(queryLauncherApps()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) { //None
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("shortcut_package");
                                editor.remove("shortcut_name");
                                editor.apply();
                                shortcutButton.setText(R.string.none);
                            } else {
                                // Get the launcher profile
                                ResolveInfo app = queryLauncherApps().get(item-1); //0 = none
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("shortcut_package", getActivityPackage(app));
                                editor.putString("shortcut_name", getAppLabel(app));
                                editor.apply();
                                shortcutButton.setText(getAppLabel(app));
                            }
                        }
                    });
                    builder.create().show();
                }
            });
        }


        findViewById(R.id.override_redgreen_editor).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, RedGreenEditor.class);
                startActivity(intent);
            }
        });

        final Switch redgreenSwitch = (Switch) findViewById(R.id.override_redgreen_switch);
        redgreenSwitch.setChecked(prefs.getBoolean("overrideredgreen", false));
        redgreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("overrideredgreen", isChecked);
                editor.apply();
            }
        });

        final CheckBox redgreenready = (CheckBox) findViewById(R.id.override_redgreen_ready);
        redgreenready.setChecked(prefs.getBoolean("overrideredgreenready", false));
        redgreenready.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("overrideredgreenready", isChecked);
                editor.apply();
            }
        });

        Button contactUs = (Button)findViewById(R.id.contact_us);
        contactUs.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Phone builds that are neither custom nor box open a mail composer. Other builds
                // show a dialog whose support address is chosen by the build's agent string.
                if(!isCustom && !isBox){
                    MailIntentBuilder.from(SettingsActivity.this).to("support@vendor.example").subject("OptoCharts for smartphones").body("").start();
                } else {
                    AlertDialog.Builder alertConfirmation = new AlertDialog.Builder(SettingsActivity.this);
                    alertConfirmation.setTitle("Contact us")
                            .setMessage(getString(R.string.contact_notice) + (getResources().getString(R.string.agent).equals("ASESVision")? " orders@distributor.example" : ((!getResources().getString(R.string.agent).equals("ChoroidaPublic") && !getResources().getString(R.string.agent).equals("Choroida"))? " support@vendor.example" : " support@partner.example")))
                            .setPositiveButton(R.string.ok_gotit, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    alertConfirmation.show();
                }
            }
        });

        findViewById(R.id.calibrate_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(R.string.reset_alert)
                       .setMessage(R.string.reset_calibration_warn)
                       .setPositiveButton(R.string.reset_calibration_confirm, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                               // Runs only after the user confirms in the warning dialog.
                               resetCalibration();
                           }
                       })
                        .setNegativeButton(R.string.reset_calibration_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });


        // Distance unit 51 shows values in feet, anything else in centimetres. The casting
        // distance falls back to the main distance when unset. The binocular distance also falls
        // back to the main distance, but with smaller defaults (3 feet or 100 cm) when neither is
        // stored.
        int distanceUnitPreset = prefs.getInt("distanceu",51);
        // 51 = feet - 52 = cm
        if (distanceUnitPreset == 51){
            testDistance.setText(String.valueOf(prefs.getInt("distancef",20)));
            castingTestDistance.setText(String.valueOf(prefs.getInt("castdistancef", prefs.getInt("distancef",20))));
            binocularTestDistance.setText(String.valueOf(prefs.getInt("binocdistancef", prefs.getInt("distancef",3))));
            unitText.setText(R.string.feet); castingUnitText.setText(R.string.feet); binocularUnitText.setText(R.string.feet);
            distanceUnit.check(R.id.distance_unit_feet);
        } else {
            testDistance.setText(String.valueOf(prefs.getInt("distancecm",600)));
            castingTestDistance.setText(String.valueOf(prefs.getInt("castdistancecm", prefs.getInt("distancecm",600))));
            unitText.setText(getString(R.string.centimeteres).toLowerCase());castingUnitText.setText(getString(R.string.centimeteres).toLowerCase());
            binocularTestDistance.setText(String.valueOf(prefs.getInt("binocdistancecm", prefs.getInt("distancecm",100))));
            binocularUnitText.setText(getString(R.string.centimeteres).toLowerCase());
            distanceUnit.check(R.id.distance_unit_cm);
        }
        distanceUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = prefs.edit();
                // While the fields are refilled in the new unit, the text watchers are turned off.
                // Without this they would parse the new text and rewrite the stored feet and
                // centimetre pair on each setText.
                syncingDistance = false;
                if (checkedId == R.id.distance_unit_feet){
                    editor.putInt("distanceu", 51);
                    testDistance.setText(String.valueOf(prefs.getInt("distancef",20)));
                    castingTestDistance.setText(String.valueOf(prefs.getInt("castdistancef", prefs.getInt("distancef",20))));
                    unitText.setText(getString(R.string.feet).toLowerCase()); castingUnitText.setText(R.string.feet);
                    binocularTestDistance.setText(String.valueOf(prefs.getInt("binocdistancef", prefs.getInt("distancef",3))));
                    binocularUnitText.setText(getString(R.string.feet).toLowerCase());
                } else {
                    editor.putInt("distanceu", 52);
                    testDistance.setText(String.valueOf(prefs.getInt("distancecm",600)));
                    castingTestDistance.setText(String.valueOf(prefs.getInt("castdistancecm", prefs.getInt("distancecm",600))));
                    unitText.setText(getString(R.string.centimeteres).toLowerCase());castingUnitText.setText(getString(R.string.centimeteres).toLowerCase());
                    binocularTestDistance.setText(String.valueOf(prefs.getInt("binocdistancecm", prefs.getInt("distancecm",100))));
                    binocularUnitText.setText(getString(R.string.centimeteres).toLowerCase());
                }
                editor.apply();
                syncingDistance = true;
            }
        });
        // Each edit is converted to both units and saved as a pair. Feet times 30.48, rounded,
        // gives centimetres, and centimetres divided by 30.48, rounded, gives feet. For example,
        // 20 ft saves 610 cm, and 600 cm saves 20 ft. Results outside 1-40 feet are dropped
        // without a toast, e.g. 1300 cm gives 43 ft and 15 cm gives 0 ft.
        testDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = testDistance.getText().toString();
                if (syncingDistance){
                    try {
                        int valFeet, valCm;
                        int val = Integer.parseInt(value);
                        int unit = prefs.getInt("distanceu",51);
                        if (unit == 51){ // feet
                            valFeet = val;
                            valCm = (int)Math.round(valFeet * 30.48);
                        } else {
                            valCm = val;
                            valFeet = (int)Math.round(valCm / 30.48);
                        }
                        if (valFeet > 40 || valFeet < 1) {
                            return;
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        // If casting is on and no separate casting distance has been stored yet,
                        // the user is reminded that the casting distance is set separately.
                        if (prefs.getInt("castdistancef", 0)==0 && ((Switch) findViewById(R.id.castingswitch)).isChecked()) AppUtils.showToast(SettingsActivity.this, getString(R.string.change_casting));
                        editor.putInt("distancef", valFeet);
                        editor.putInt("distancecm", valCm);
                        editor.apply();
                    } catch (NumberFormatException e) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same conversion and 1-40 foot range as the main distance, saved under the casting keys.
        castingTestDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = castingTestDistance.getText().toString();
                if (syncingDistance){
                    try {
                        int valFeet, valCm;
                        int val = Integer.parseInt(value);
                        int unit = prefs.getInt("distanceu",51);
                        if (unit == 51){ // feet
                            valFeet = val;
                            valCm = (int)Math.round(valFeet * 30.48);
                        } else {
                            valCm = val;
                            valFeet = (int)Math.round(valCm / 30.48);
                        }
                        if (valFeet > 40 || valFeet < 1) {
                            return;
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("castdistancef", valFeet);
                        editor.putInt("castdistancecm", valCm);
                        editor.apply();
                    } catch (NumberFormatException e) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same conversion and range again, saved under the binocular keys.
        binocularTestDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = binocularTestDistance.getText().toString();
                if (syncingDistance){
                    try {
                        int valFeet, valCm;
                        int val = Integer.parseInt(value);
                        int unit = prefs.getInt("distanceu",51);
                        if (unit == 51){ // feet
                            valFeet = val;
                            valCm = (int)Math.round(valFeet * 30.48);
                        } else {
                            valCm = val;
                            valFeet = (int)Math.round(valCm / 30.48);
                        }
                        if (valFeet > 40 || valFeet < 1) {
                            return;
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("binocdistancef", valFeet);
                        editor.putInt("binocdistancecm", valCm);
                        editor.apply();
                    } catch (NumberFormatException e) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final Switch checkMirrored = (Switch) findViewById(R.id.mirrorswitch);
        checkMirrored.setChecked(prefs.getBoolean("mirrored", false));
        checkMirrored.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("mirrored", isChecked);
                editor.apply();
            }
        });

        final boolean active_class = hasAtCode;
        final Switch checkClass = (Switch) findViewById(R.id.castingswitch);

        // The listener is attached before the stored state is applied. When the stored value
        // differs from the switch's layout state, the casting rows are shown or hidden to match.
        // When they are equal, no change event fires and the rows keep their layout visibility.
        checkClass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("casted", isChecked);
                editor.apply();

                int visibility = isChecked? View.VISIBLE:View.GONE;
                calibrationBtn_casted_l.setVisibility(visibility);
                calibrationBtn_casted_p.setVisibility(visibility);
                findViewById(R.id.castingdistance).setVisibility(visibility);
                findViewById(R.id.castingdistacenote).setVisibility(visibility);
                findViewById(R.id.forcelandscape).setVisibility(visibility);
            }
        });

        checkClass.setChecked(prefs.getBoolean("casted", false));

        final Switch checkLandscape = (Switch) findViewById(R.id.forcelandscapeswitch);
        checkLandscape.setChecked(prefs.getBoolean("forcelandscape", false));
        checkLandscape.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("forcelandscape", isChecked);
                editor.apply();
            }
        });


        // On a fresh start the "window" extra picks the first tab: 2 opens tab 1, 3 opens tab 2,
        // and anything else keeps the default. After recreation, the saved tab is selected again,
        // which shows its page through the tab listener.
        if (savedInstanceState == null) {
            if (getIntent().getIntExtra("window", 1) == 2){
                TabLayout.Tab tabSel = tabLayout.getTabAt(1);
                tabSel.select();
            } else if(getIntent().getIntExtra("window", 1) == 3){
                TabLayout.Tab tabSel = tabLayout.getTabAt(2);
                tabSel.select();
            }
        } else {
            currentTab = savedInstanceState.getInt("lastTab", 0);
            TabLayout.Tab curTab = tabLayout.getTabAt(currentTab);
            curTab.select();
        }

        // Setup default country
        countryPreset.setSelection(prefs.getInt("defaultcountry",0));
        // Listener for country preset selection
        countryPreset.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(int selectedView) {
                if (!userInteracted) return;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("defaultcountry", selectedView);
                editor.apply();
                // The distance watchers are held off while the preset changes the unit. The unit
                // radio listener clears and sets this flag itself as well.
                syncingDistance = false;
                if (selectedView==5){
                    applyingCountryPreset = true;
                    chartPrefs.setSelection(3);
                    distanceUnit.check(R.id.distance_unit_feet);
                    editor.apply();
                    unitSelection.setSelection(3);
                    ((CheckBox) findViewById(R.id.checkunit_feet)).setChecked(true);
                    ((CheckBox) findViewById(R.id.checkunit_logmar)).setChecked(true);
                    ((CheckBox) findViewById(R.id.checkunit_decimal)).setChecked(false);
                    ((CheckBox) findViewById(R.id.checkunit_metric)).setChecked(false);
                    ((RadioButton) findViewById(R.id.radio_spacing_single)).setChecked(true); //Single
                    regionalPrefs.setSelection(0);
                } else if (selectedView==1 || selectedView==6){
                    applyingCountryPreset = true;
                    chartPrefs.setSelection(0);
                    distanceUnit.check(R.id.distance_unit_cm);
                    editor.apply();
                    unitSelection.setSelection(2);
                    ((CheckBox) findViewById(R.id.checkunit_feet)).setChecked(false);
                    ((CheckBox) findViewById(R.id.checkunit_logmar)).setChecked(false);
                    ((CheckBox) findViewById(R.id.checkunit_decimal)).setChecked(true);
                    ((CheckBox) findViewById(R.id.checkunit_metric)).setChecked(true);
                    ((RadioButton) findViewById(R.id.radio_spacing_double)).setChecked(true); //Double
                    regionalPrefs.setSelection(1);
                } else if(selectedView == 2){
                    applyingCountryPreset = true;
                    chartPrefs.setSelection(0);
                    distanceUnit.check(R.id.distance_unit_feet);
                    editor.apply();
                    unitSelection.setSelection(0);
                    ((RadioButton) findViewById(R.id.radio_spacing_single)).setChecked(true); //Single
                    regionalPrefs.setSelection(0);
                } else if(selectedView == 3){
                    applyingCountryPreset = true;
                    chartPrefs.setSelection(0);
                    distanceUnit.check(R.id.distance_unit_cm);
                    editor.apply();
                    unitSelection.setSelection(1);
                    ((CheckBox) findViewById(R.id.checkunit_feet)).setChecked(false);
                    ((CheckBox) findViewById(R.id.checkunit_logmar)).setChecked(true);
                    ((CheckBox) findViewById(R.id.checkunit_decimal)).setChecked(true);
                    ((CheckBox) findViewById(R.id.checkunit_metric)).setChecked(true);
                    ((RadioButton) findViewById(R.id.radio_spacing_double)).setChecked(true);//Double
                    regionalPrefs.setSelection(2);
                }
                syncingDistance = true;
                applyingCountryPreset = false;
            }
        });

        // The calibration hint uses prefs, which is assigned at the top of onCreate.
        setupScreenSizeCalibration();

        final ListView settings_menu = (ListView) findViewById(R.id.settings_menu);
        settings_menu.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    // When focus moves into the menu (for example with a remote's D-pad), the
                    // highlight goes back to the current page.
                    settings_menu.setSelection(currentTab);
                }
            }
        });


        findViewById(R.id.resetbuttons).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press on the reset button clears the OKN speed and size and nine
                // per-chart size keys, for chart codes 21-27, 29 and 30. These are apart from the
                // remote-button mapping that a normal click resets.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("oknspeed");
                editor.remove("oknsize");
                editor.remove("sizeextrachart_" + String.valueOf(25));
                editor.remove("sizeextrachart_" + String.valueOf(21));
                editor.remove("sizeextrachart_" + String.valueOf(30));
                editor.remove("sizeextrachart_" + String.valueOf(26));
                editor.remove("sizeextrachart_" + String.valueOf(29));
                editor.remove("sizeextrachart_" + String.valueOf(23));
                editor.remove("sizeextrachart_" + String.valueOf(27));
                editor.remove("sizeextrachart_" + String.valueOf(22));
                editor.remove("sizeextrachart_" + String.valueOf(24));
                editor.apply();
                AppUtils.showToast(SettingsActivity.this, getString(R.string.cleared));
                return true;
            }
        });

        Switch autoStartSwitch = (Switch) findViewById(R.id.autostartswitch);
        autoStartSwitch.setChecked(prefs.getBoolean("autostart_enabled", false));
        autoStartSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both autostart flags follow the switch together. Turning it on also starts the
                // listener service. Turning it off only writes the flags.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("autostart_enabled", isChecked);
                editor.putBoolean("autostart_onwakeup", isChecked);
                editor.apply();
                if (isChecked !=false){
                    Intent service = new Intent(SettingsActivity.this, DreamListenerService.class);
                    startService(service);
                }
            }
        });

        if(getResources().getBoolean(R.bool.istv)){
            getResources().getBoolean(R.bool.publicVIP);
        }
    }

}
