/*
 * Builds and runs the settings screen. Each control is filled from the "savedsettings"
 * SharedPreferences in onCreate, and most controls write their own key back with apply() as soon
 * as they change, so there is no separate save step. Three content boxes (interface, gestures or
 * remote buttons, and calibration) are switched by a TabLayout and by a side menu list, both
 * through showSettingsPage. The chosen page survives recreation through onSaveInstanceState. Build
 * flags read from resources decide which controls appear and whether the second page lists touch
 * gestures or editable remote-button bindings. The userTouched and syncingDistance flags stop
 * setup code and cross-updates between controls from writing values back, and a custom screensaver
 * image is copied into the app's files directory from a file picker, a document URI or a camera
 * bitmap.
 */
package com.belvotro.OptoCharts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.belvotro.OptoCharts.help.CameraIntentHelper;
import com.belvotro.OptoCharts.help.CustomSpinner;
import com.belvotro.OptoCharts.help.DreamListenerService;
import com.belvotro.OptoCharts.help.RedGreenEditor;
import com.belvotro.optochartsplus.AppUtils;
import com.belvotro.optochartsplus.CalibrationActivity;
import com.belvotro.optochartsplus.UpdatesActivity;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.tools.CustomOptotypesEditor;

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

import de.cketti.mailto.EmailIntentBuilder;
import helpers.AdvancedSwitchListener;
import helpers.ContrastSelectionListener;
import helpers.LauncherClickListener;
import helpers.RemoteConfigObserver2;
import helpers.RowSelectionListener;
import helpers.ScreenSizeClickListener;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Handle to the "savedsettings" store. Several listeners reassign it with getSharedPreferences
     * before reading, but the name is always "savedsettings", so every method here reads and
     * writes that one store.
     */
    public SharedPreferences preferences;
    /**
     * Read from R.bool.isBox in onCreate. When true, the second page holds remote-button bindings
     * instead of gestures, the screensaver comes from a file-browser dialog, and box-only controls
     * such as page-flip count and unit size are shown.
     */
    public boolean isBox = false;
    public boolean isCustom = false;
    /**
     * True when the stored purchase code for this build contains "!". The contrast spinner then
     * ignores the saved default contrast and starts at 14.
     */
    public boolean hasVipCode = false;
    /**
     * Index of the page last shown by showSettingsPage (0 interface, 1 gestures or remote buttons,
     * 2 calibration). It is saved as "lastTab", used to re-highlight the side menu after non-page
     * items are clicked, and compared in onResume with the selected tab.
     */
    public int selectedMenuIndex;

    public LinearLayout userInterfaceBox, touchGesturesBox, calibrationBox;
    public RadioGroup fillModeGroup;
    public EditText maxColumnsInput;
    public EditText maxRowsInput;
    /**
     * Marks a remoteButtonCodes slot as having no key. assignRemoteButton writes it both to delete
     * a binding and to clear the old slot when a code moves elsewhere.
     */
    public static final int EMPTY_CODE = 0;
    /**
     * Progress counters for the hidden volume-key sequences in onKeyUp. Each one counts presses of
     * one volume key up to 5 and then waits for the opposite key.
     */
    public int volumeUpCount = 0, volumeDownCount = 0;
    /**
     * Stays false until the first key or touch event passes through dispatchKeyEvent or
     * dispatchTouchEvent. Spinner listeners return early while it is false, so the setSelection
     * calls made during onCreate do not overwrite stored values.
     */
    public boolean userTouched = false;
    /**
     * Cleared while the unit radio group or a country preset rewrites the distance fields. Their
     * TextWatchers do nothing while it is false, so values loaded only for display are not parsed,
     * converted and saved back.
     */
    public boolean syncingDistance = true;
    /**
     * Slot i holds the key code bound to the remote action named by names[i] in
     * populateRemoteButtons; 0 (EMPTY_CODE) means unbound. Until a saved list replaces it, this
     * field is a copy of ChartData.keyCodeMapOne, so in-place writes in assignRemoteButton leave
     * the shared defaults alone.
     */
    public int[] remoteButtonCodes = ChartData.keyCodeMapOne.clone();

    /**
     * Tabs for the three settings pages. Selecting one calls showSettingsPage with the tab
     * position, and the side menu selects tabs 0 to 2 by the same positions.
     */
    public TabLayout settingsTabs;
    /**
     * Assigned only in onResume, and only on custom builds. saveStoreSettings reads from it, so
     * that method must not run before this is set.
     */
    public FirebaseRemoteConfig remoteConfig;

    /**
     * Wires every control on the screen. Each control is set from its stored value and gets a
     * listener that writes back. Where setChecked or check comes before the listener, loading
     * writes nothing. Where the listener comes first, as with the casting switch, loading a saved
     * true also applies the dependent visibility. The tab to open is selected near the end, after
     * the tab listener exists, so showSettingsPage runs for it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        preferences = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);

        isBox = getResources().getBoolean(R.bool.isBox);
        isCustom = getResources().getBoolean(R.bool.iscustom);

        // The purchase code lives in a separate store under "procode", or "propluscode" on box
        // builds. When nothing is stored, the default literal "null" is returned.
        SharedPreferences purchasesStatus = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE);
        String vipKey = "procode";
        if (isBox) vipKey = "propluscode";
        String code = purchasesStatus.getString(vipKey, "null");
        if (code.contains("@")) {
        }
        // A "!" anywhere in the code sets the VIP flag. The same test is repeated below for
        // advancedMode.
        if (code.contains("!")) {
            hasVipCode = true;
        }

        userInterfaceBox = findViewById(R.id.box_userinterface);
        touchGesturesBox = findViewById(R.id.box_touchgestures);
        calibrationBox = findViewById(R.id.box_calibration);

        settingsTabs = findViewById(R.id.settingstabs);
        // On box builds the second tab is renamed to remote buttons, matching the list that
        // populateRemoteButtons fills into that page.
        if (isBox) {
            TabLayout.Tab tab = settingsTabs.getTabAt(1);
            View tabParent = tab.parent;
            if (tabParent == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            tab.setText(tabParent.getResources().getText(R.string.remote_buttons));
        }

        fillModeGroup = findViewById(R.id.radiogroup_fillmode);
        maxRowsInput = findViewById(R.id.settings_maxrows);
        maxColumnsInput = findViewById(R.id.settings_maxcolumns);

        // Same "!" test as hasVipCode, but with an empty-string default, so a missing code gives
        // false here.
        boolean advancedMode = getSharedPreferences("purchasestatus", Context.MODE_PRIVATE).getString(isBox ? "propluscode" : "procode", "").contains("!");
        ArrayList<View> advancedViews = new ArrayList<View>();
        // Collects every view under the interface box whose content description contains
        // "advanced". These all start hidden, and the list is handed to the advanced switch's
        // listener.
        userInterfaceBox.findViewsWithText(advancedViews, "advanced", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (advancedViews.size() > 0) {
            // In advanced mode each collected view is disabled. Inside that same loop, the four
            // unit checkboxes and three red-green override controls are enabled again, so they
            // stay usable even if they are in the list.
            if (advancedMode) {
                for (View view : advancedViews) {
                    view.setEnabled(false);
                    findViewById(R.id.checkunit_metric).setEnabled(true);
                    findViewById(R.id.checkunit_feet).setEnabled(true);
                    findViewById(R.id.checkunit_decimal).setEnabled(true);
                    findViewById(R.id.checkunit_logmar).setEnabled(true);
                    findViewById(R.id.override_redgreen).setEnabled(true);
                    findViewById(R.id.override_redgreen_editor).setEnabled(true);
                    findViewById(R.id.override_redgreen_ready).setEnabled(true);
                }
            }
            for (View view : advancedViews) {
                view.setVisibility(View.GONE);
            }
            ((Switch) findViewById(R.id.advancedswitch)).setOnCheckedChangeListener(new AdvancedSwitchListener(SettingsActivity.this, advancedViews));
        }

        // The launcher row's click behaviour lives in LauncherClickListener, which gets this
        // activity as its context.
        findViewById(R.id.launcher_btn).setOnClickListener(new LauncherClickListener(SettingsActivity.this));

        final Button purchases_btn = findViewById(R.id.purchases_btn);
        // The button opens the upgrade screen on non-custom builds. It does the same on custom
        // builds with no stored code, unless publicVIP is set and the stored status is 1. Custom
        // builds with a code, or publicVIP builds with status 1, turn it into an updates button
        // instead.
        if (!isCustom || (code == "null" && (!getResources().getBoolean(R.bool.publicVIP) || purchasesStatus.getInt("status", 0) != 1))) {
            purchases_btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, UpgradeActivity.class)); } });
        }
        else {
            purchases_btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, UpdatesActivity.class)); } });
            purchases_btn.setText(R.string.updates);
            if (getResources().getBoolean(R.bool.publicVIP)) {
            }
        }
        // Non-custom builds also get a separate updates button. It is shown only while the side
        // menu is not visible, because the menu has its own updates entry.
        if (!isCustom) {
            Button updates_btn = findViewById(R.id.updates_btn);
            updates_btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, UpdatesActivity.class)); } });

            if (findViewById(R.id.settings_menu).getVisibility() != View.VISIBLE) updates_btn.setVisibility(View.VISIBLE);
        }
        // A long press always opens the upgrade screen, whatever the short click was set to. The
        // side menu's long click on item 3 reuses this handler.
        purchases_btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                startActivity(new Intent(SettingsActivity.this, UpgradeActivity.class));
                return true; } });

        findViewById(R.id.custom_o_settings).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, CustomOptotypesEditor.class));
            }
        });
        LinearLayout castingCalibration = findViewById(R.id.castingcalibration);
        // Box builds hide the custom optotype editor and casting calibration, then fill the
        // remote-button list. Other builds show the fixed table of touch gestures instead.
        if (isBox) {
            findViewById(R.id.custom_o_settings).setVisibility(View.GONE);
            findViewById(R.id.custom_o_title).setVisibility(View.GONE);
            castingCalibration.setVisibility(View.GONE);

            populateRemoteButtons(false);
        }
        else {
            // Gesture names, icons and action texts are three parallel arrays read at the same
            // index. Each must keep 18 entries in matching order, because the loop below reads
            // indexes 0 to 17 from all three.
            String[] val = {getString(R.string.single_tap), getString(R.string.double_tap), getString(R.string.swipe_right), getString(R.string.swipe_left),
                    getString(R.string.swipe_up), getString(R.string.swipe_down), getString(R.string.pinch), getString(R.string.spread),
                    getString(R.string.tap_multiple, "2"), getString(R.string.tap_multiple, "3"), getString(R.string.tap_multiple, "4"), getString(R.string.tap_multiple, "5"),
                    getString(R.string.draw_letter, "\"C\""), getString(R.string.draw_letter, "\"A\""), getString(R.string.draw_letter, "\"V\""),
                    getString(R.string.press_hold), getString(R.string.swipe_onright), getString(R.string.tap_slider)};
            int[] img = {R.drawable.gestureic_tap, R.drawable.gestureic_doubletap, R.drawable.gestureic_swipe_right, R.drawable.gestureic_swipe_left,
                    R.drawable.gestureic_swipe_up, R.drawable.gestureic_swipe_down, R.drawable.gestureic_pinch, R.drawable.gestureic_zoom,
                    R.drawable.gestureic_tap_2, R.drawable.gestureic_tap_3, R.drawable.gestureic_tap_4, R.drawable.gestureic_tap_5,
                    R.drawable.gestureic_tap, R.drawable.gestureic_tap, R.drawable.gestureic_tap,
                    R.drawable.gestureic_press_and_hold, R.drawable.gestureic_swipe_vertical, R.drawable.gestureic_tap};
            String[] txt = {getString(R.string.show_hide_menu), getString(R.string.switch_screen_saver), getString(R.string.refresh_chart), getString(R.string.refresh_chart),
                    getString(R.string.flip_lower), getString(R.string.flip_upper),
                    getString(R.string.switvh_single), getString(R.string.switch_full), getString(R.string.switch_column), getString(R.string.switch_row),
                    getString(R.string.toggle_redgreen), getString(R.string.go_sleep), getString(R.string.switch_c), getString(R.string.switch_a), getString(R.string.switch_e),
                    getString(R.string.switch_p), getString(R.string.change_unit), getString(R.string.go_specific_row)};

            // Each row is a map with three keys, which SimpleAdapter binds to the image, title and
            // action views of item_touchgesture. The image id is passed as a string; SimpleAdapter
            // parses a numeric string into a resource id for ImageView targets.
            List<Map<String, String>> mylist = new ArrayList<Map<String, String>>();
            Map<String, String> map;
            for (int i = 0; i < 18; i++) {
                map = new HashMap<String, String>();
                map.put("listview_title", val[i]);
                map.put("listview_discription", txt[i]);
                map.put("listview_image", Integer.toString(img[i]));
                mylist.add(map);
            }
            String[] from = {"listview_image", "listview_title", "listview_discription"};
            int[] to = {R.id.touchgesture_image, R.id.touchgesture_text, R.id.touchgesture_action};
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), mylist, R.layout.item_touchgesture, from, to);
            ListView listview = findViewById(R.id.list_touchgestures);
            listview.setVisibility(View.VISIBLE);
            listview.setAdapter(adapter);
        }

        // The screen adjustment row exists only on box builds and opens ScreenAdjustActivity.
        if (isBox) {
            LinearLayout adjust_btn = findViewById(R.id.adjust_screen);
            adjust_btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, ScreenAdjustActivity.class));
                }
            });
            adjust_btn.setVisibility(View.VISIBLE);
        }

        LinearLayout calibrated_direct = findViewById(R.id.calibrated_direct),
                calibrated_casted_p = findViewById(R.id.calibrated_casted_p),
                calibrated_casted_l = findViewById(R.id.calibrated_casted_l);
        // Opens calibration for the device's own screen. The two casted rows below start the same
        // activity with the "iscasted" extra set to true.
        calibrated_direct.setOnClickListener(new View.OnClickListener() {  //calibrate
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, CalibrationActivity.class));
            }
        });
        calibrated_casted_p.setOnClickListener(new View.OnClickListener() {  //calibrate casted
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, CalibrationActivity.class);
                intent.putExtra("iscasted", true);
                startActivity(intent);
            }
        });
        calibrated_casted_l.setOnClickListener(new View.OnClickListener() {  //calibrate casted
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, CalibrationActivity.class);
                intent.putExtra("iscasted", true);
                startActivity(intent);
            }
        });

        final RadioGroup switchDistanceMeasure = findViewById(R.id.distance_unit);
        final TextView unitText = findViewById(R.id.unittext);
        final EditText testDistance = findViewById(R.id.testdistance);
        final EditText castingTestDistance = findViewById(R.id.castingtestdistance);
        final EditText binoculardistancetest = findViewById(R.id.binoculartestdistance);
        final TextView castingUnitText = findViewById(R.id.castingunittext);
        final TextView binocularUnitText = findViewById(R.id.binocularunittext);

        CustomSpinner settings_defaultcountry = findViewById(R.id.settings_defaultcountry);

        // The default chart is stored as spinner index plus 11. With nothing saved, 11 selects
        // index 0, and picking index 3 stores 14.
        int defaultpreference = preferences.getInt("defaultchart", 11);
            final CustomSpinner settings_defaultchart = findViewById(R.id.settings_defaultchart);
            settings_defaultchart.setSelection(defaultpreference-11);
            // Writes only after user input has been seen, so the setSelection call above stores
            // nothing.
            settings_defaultchart.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
                @Override public void onItemSelected2(final int selectedItem) {
                    if (!userTouched) return;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("defaultchart", selectedItem+11);
                    editor.apply();
                }
            });

            final EditText textcustomalpha = findViewById(R.id.settings_custom_alphabet);
            // The custom alphabet is saved upper-cased, and only when longer than three
            // characters. Cutting the text down to three or fewer characters leaves the last
            // longer value in storage.
            textcustomalpha.setText(preferences.getString("regionalalphabet", "ACDEFHKLNOPRTUVXZ"));
            textcustomalpha.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String input = textcustomalpha.getText().toString();
                    if (input.length() > 3) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("regionalalphabet", input.toUpperCase());
                        editor.apply();
                    }
                }
                @Override public void afterTextChanged(Editable s) { }
            });
            defaultpreference = preferences.getInt("defaultregional", 0);
            final CustomSpinner settings_regional_charts = findViewById(R.id.settings_regional_charts);
            // The alphabet field is visible only for regional choice 0. Saved values 1 to 3 select
            // the same index, and any other value falls back to index 0.
            textcustomalpha.setVisibility(defaultpreference == 0 ? View.VISIBLE : View.GONE);
            settings_regional_charts.setSelection(defaultpreference == 1 ? 1 : defaultpreference == 2 ? 2 : defaultpreference == 3 ? 3 : 0);
            settings_regional_charts.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
                @Override public void onItemSelected2(final int selectedItem) {
                    if (!userTouched) return;
                    if (selectedItem == 0) textcustomalpha.setVisibility(View.VISIBLE);
                    else textcustomalpha.setVisibility(View.GONE);
                    SharedPreferences.Editor editor = preferences.edit();
                    int index = selectedItem == 1 ? 1 : selectedItem == 2 ? 2 : selectedItem == 3 ? 3 : 0;
                    editor.putInt("defaultregional", index);
                    editor.apply();
                }
            });

            // Contrast is stored as index plus 10. The default of 14 selects index 4, and a VIP
            // code always starts there whatever was saved.
            defaultpreference = hasVipCode ? 14 : preferences.getInt("defaultchartcontrast", 14);
            CustomSpinner defaultchartcontrast = findViewById(R.id.settings_defaultchart_contrast);
            defaultchartcontrast.setSelection(defaultpreference-10);
            defaultchartcontrast.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
                @Override public void onItemSelected2(final int selectedItem) {
                    if (!userTouched) return;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("defaultchartcontrast", selectedItem+10);
                    editor.apply();
                }
            });

            // View mode is stored as index plus 31, so the default 31 selects the first entry.
            defaultpreference = preferences.getInt("defaultviewmode", 31);
            CustomSpinner defaultviewmode = findViewById(R.id.settings_viewmode);
            defaultviewmode.setSelection(defaultpreference-31);
            defaultviewmode.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
                @Override public void onItemSelected2(final int selectedItem) {
                    if (!userTouched) return;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("defaultviewmode", selectedItem + 31);
                    editor.apply();
                }
            });

            // Step is stored as the plain index. Changing it rebuilds both row spinners with the
            // saved unit, so their labels and stored keys follow the new step.
            defaultpreference = preferences.getInt("defaultstep", 0);
            final CustomSpinner settings_defaultstep = findViewById(R.id.settings_step);
            settings_defaultstep.setSelection(defaultpreference);
            settings_defaultstep.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
                @Override public void onItemSelected2(final int selectedItem) {
                    if (!userTouched) return;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("defaultstep", selectedItem);
                    editor.apply();

                    int m = preferences.getInt("defaultunit", 51);
                    setupRowSpinners(selectedItem, m);
                }
            });

            // Read once here, before the unit listener exists, for the first setupRowSpinners call
            // further down.
            int step = preferences.getInt("defaultstep", 0);

            // Unit is stored as index plus 51. The same value is later passed as m to
            // setupRowSpinners and rowLabels.
            defaultpreference = preferences.getInt("defaultunit", 51);
            final CustomSpinner settings_defaultunit = findViewById(R.id.settings_unit);
            settings_defaultunit.setSelection(defaultpreference - 51);
            settings_defaultunit.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
                @Override public void onItemSelected2(final int selectedItem) {
                    if (!userTouched) return;

                    // Example: picking index 2 gives unit 53, which the branch below pairs with
                    // step index 1.
                    int unit = selectedItem + 51;

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("defaultunit", unit);

                    // Each unit forces a matching step: 54 goes with step 0, 53 with 1, 52 with 2
                    // and 51 with 3. Any other unit leaves the step spinner where it is.
                    if (unit == 54) {
                        settings_defaultstep.setSelection(0);
                    }
                    else if (unit == 53) {
                        settings_defaultstep.setSelection(1);
                    }
                    else if (unit == 52) {
                        settings_defaultstep.setSelection(2);
                    }
                    else if (unit == 51) {
                        settings_defaultstep.setSelection(3);
                    }
                    editor.apply();


                    // Values are re-read right after apply(). SharedPreferences applies edits to
                    // memory immediately, so the new unit is already visible here before the disk
                    // write finishes.
                    preferences = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                    int m = preferences.getInt("defaultunit", 0);
                    int step = preferences.getInt("defaultstep", 0);
                    int _defaultrow = preferences.getInt("defaultrow", 7);
                    int _defaultrowcontrast = preferences.getInt("defaultrowcontrast", 6);
                    // Steps 2 and 3 keep their contrast row under the separate
                    // "defaultrowcontrasts" key, default 2. They also cap rows at 7 and 8 and
                    // contrast rows at 8 and 9, the same limits setupRowSpinners uses. Example: a
                    // saved row 10 with step 2 is shown as row 7.
                    if (step == 2 || step == 3) _defaultrowcontrast = preferences.getInt("defaultrowcontrasts", 2);

                    if (step == 2) {
                        _defaultrow = Math.min(_defaultrow, 7);
                        _defaultrowcontrast = Math.min(_defaultrowcontrast, 8);
                    }
                    else if (step == 3) {
                        _defaultrow = Math.min(_defaultrow, 8);
                        _defaultrowcontrast = Math.min(_defaultrowcontrast, 9);
                    }


                    // This rebuild attaches the RowSelectionListener and ContrastSelectionListener
                    // helpers. setupRowSpinners attaches its own inline listeners instead.
                    final CustomSpinner defaultrow = findViewById(R.id.settings_defaultrow);
                    final CustomSpinner defaultrowcontrast = findViewById(R.id.settings_defaultrow_contrast);

                    ArrayList<String> steps = rowLabels(step, m);
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, steps);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    defaultrow.setAdapter(dataAdapter);
                    defaultrow.setSelection(_defaultrow);
                    defaultrow.setSelectionListener(new RowSelectionListener(SettingsActivity.this));

                    // The contrast spinner lists "current row" first, so each label sits one index
                    // higher there than in the row spinner.
                    ArrayList<String> rowsx = new ArrayList<String>();
                    rowsx.add(getString(R.string.current_row));
                    for (String r : steps) {
                        rowsx.add(r);
                    }
                    dataAdapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, rowsx);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    defaultrowcontrast.setAdapter(dataAdapter);
                    defaultrowcontrast.setSelection(_defaultrowcontrast);
                    defaultrowcontrast.setSelectionListener(new ContrastSelectionListener(SettingsActivity.this, step));
                }
            });

            // First build of both row spinners. At this point defaultpreference still holds the
            // saved unit and step holds the saved step.
            setupRowSpinners(step, defaultpreference);


            // Fill mode codes 41 to 44 map to condensing, filling, wide and fixed, and any unknown
            // stored value checks wide. The check call writes nothing because the listener is
            // attached afterwards.
            int fillmodepref = preferences.getInt("defaultfillmode", 41);
            fillModeGroup.check(fillmodepref == 41 ? R.id.radio_condensing : fillmodepref == 42 ? R.id.radio_filling : fillmodepref == 44 ? R.id.radio_fixed : R.id.radio_wide);
            fillModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (id == R.id.radio_condensing) editor.putInt("defaultfillmode", 41);
                    if (id == R.id.radio_filling) editor.putInt("defaultfillmode", 42);
                    if (id == R.id.radio_wide) editor.putInt("defaultfillmode", 43);
                    if (id == R.id.radio_fixed) editor.putInt("defaultfillmode", 44);
                    editor.apply();
                }
            });

            // Spacing is stored as the float 1, 2 or 3. These compare exactly, and any other
            // stored value checks the triple option.
            float spacingpref = preferences.getFloat("defaultspacing", 1.0f);
            RadioGroup radiogroup_spacing = findViewById(R.id.radiogroup_spacing);
            radiogroup_spacing.check(spacingpref == 1.0f ? R.id.radio_spacing_single : spacingpref == 2.0f ? R.id.radio_spacing_double : R.id.radio_spacing_triple);
            radiogroup_spacing.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (id == R.id.radio_spacing_single) editor.putFloat("defaultspacing", 1.0f);
                    if (id == R.id.radio_spacing_double) editor.putFloat("defaultspacing", 2.0f);
                    if (id == R.id.radio_spacing_triple) editor.putFloat("defaultspacing", 3.0f);
                    editor.apply();
                }
            });

            final RadioGroup radio_img = findViewById(R.id.radiogroup_imageprocessor);
            // Image processor codes run from 0 to 4, and any unknown value checks the basic
            // option.
            defaultpreference = preferences.getInt("imageprocessor", 0);
            radio_img.check(defaultpreference == 1 ? R.id.radio_img_optimized1 : defaultpreference == 2 ? R.id.radio_img_optimized2 : defaultpreference == 3 ?
                    R.id.radio_img_enhanced : defaultpreference == 4 ? R.id.radio_img_fontbased : R.id.radio_img_basic);
            radio_img.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (id == R.id.radio_img_basic) editor.putInt("imageprocessor", 0);
                    if (id == R.id.radio_img_optimized1) editor.putInt("imageprocessor", 1);
                    if (id == R.id.radio_img_optimized2) editor.putInt("imageprocessor", 2);
                    if (id == R.id.radio_img_enhanced) editor.putInt("imageprocessor", 3);
                    if (id == R.id.radio_img_fontbased) editor.putInt("imageprocessor", 4);
                    editor.apply();
                }
            });

        // Unit size appears only on box builds: 0 normal, 1 large, 2 extra large, 3 small. Unknown
        // values check normal.
        if (isBox) {
            defaultpreference = preferences.getInt("unitsize", 0);
            final RadioGroup radio_unitsize = findViewById(R.id.radiogroup_unitsize);
            radio_unitsize.setVisibility(View.VISIBLE);
            findViewById(R.id.unitsizetitle).setVisibility(View.VISIBLE);
            radio_unitsize.check(defaultpreference == 1 ? R.id.radio_size_large : defaultpreference == 2 ? R.id.radio_size_extralarge : defaultpreference == 3 ? R.id.radio_size_small : R.id.radio_size_normal);
            radio_unitsize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (id == R.id.radio_size_normal) editor.putInt("unitsize", 0);
                    else if (id == R.id.radio_size_large) editor.putInt("unitsize", 1);
                    else if (id == R.id.radio_size_extralarge) editor.putInt("unitsize", 2);
                    else if (id == R.id.radio_size_small) editor.putInt("unitsize", 3);
                    editor.apply();
                }
            });
        }

        // "extraunits" is a comma list of unit-code slots in which 0 marks a free slot. Each
        // checkbox below tests membership with contains() on the whole string, adds its code by
        // replacing the first ",0,", and removes it by turning ",code," back into ",0,".
        final String extraunits = preferences.getString("extraunits", "0,51,52,53,54,55,56,0");
        final CheckBox feet_chk = findViewById(R.id.checkunit_feet);
        if (extraunits.contains(String.valueOf(51))) feet_chk.setChecked(true);
        feet_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                // Re-read inside the listener so changes made by the other unit checkboxes since
                // onCreate are kept. Example: from "0,51,52,53,54,55,56,0", unchecking feet gives
                // "0,0,52,53,54,55,56,0". Checking it again replaces the first ",0," and gives
                // back "0,51,52,53,54,55,56,0".
                String extraunits = preferences.getString("extraunits", "0,51,52,53,54,55,56,0");
                SharedPreferences.Editor editor = preferences.edit();
                if (isChecked) {
                    if (!extraunits.contains(String.valueOf(51))) {
                        editor.putString("extraunits", extraunits.replaceFirst(",0,", ","+String.valueOf(51)+","));
                    }
                } else {
                    if (extraunits.contains(String.valueOf(51))) {
                        // The trailing replace drops the code wherever it is not enclosed by
                        // commas, such as at the very start or end of the list.
                        editor.putString("extraunits", extraunits.replaceAll(","+String.valueOf(51)+",",",0,").replace(String.valueOf(51), ""));
                    }
                }
                editor.apply();
            }
        });
        // Metric uses the same slot scheme with code 52.
        final CheckBox metric_chk = findViewById(R.id.checkunit_metric);
        if (extraunits.contains(String.valueOf(52))) metric_chk.setChecked(true);
        metric_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                String extraunits = preferences.getString("extraunits", "0,51,52,53,54,55,56,0");
                SharedPreferences.Editor editor = preferences.edit();
                if (isChecked) {
                    if (!extraunits.contains(String.valueOf(52))) {
                        editor.putString("extraunits", extraunits.replaceFirst(",0,", ","+String.valueOf(52)+","));
                    }
                } else {
                    if (extraunits.contains(String.valueOf(52))) {
                        editor.putString("extraunits", extraunits.replaceAll(","+String.valueOf(52)+",",",0,").replace(String.valueOf(52), ""));
                    }
                }
                editor.apply();
            }
        });
        // Decimal uses the same slot scheme with code 53.
        final CheckBox decimal_chk = findViewById(R.id.checkunit_decimal);
        if (extraunits.contains(String.valueOf(53))) decimal_chk.setChecked(true);
        decimal_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                String extraunits = preferences.getString("extraunits", "0,51,52,53,54,55,56,0");
                SharedPreferences.Editor editor = preferences.edit();
                if (isChecked) {
                    if (!extraunits.contains(String.valueOf(53))) {
                        editor.putString("extraunits", extraunits.replaceFirst(",0,", ","+String.valueOf(53)+","));
                    }
                } else {
                    if (extraunits.contains(String.valueOf(53))) {
                        editor.putString("extraunits", extraunits.replaceAll(","+String.valueOf(53)+",",",0,").replace(String.valueOf(53), ""));
                    }
                }
                editor.apply();
            }
        });
        // LogMAR uses the same slot scheme with code 54.
        final CheckBox logmar_chk = findViewById(R.id.checkunit_logmar);
        if (extraunits.contains(String.valueOf(54))) logmar_chk.setChecked(true);
        logmar_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                String extraunits = preferences.getString("extraunits", "0,51,52,53,54,55,56,0");
                SharedPreferences.Editor editor = preferences.edit();
                if (isChecked) {
                    if (!extraunits.contains(String.valueOf(54))) {
                        editor.putString("extraunits", extraunits.replaceFirst(",0,", ","+String.valueOf(54)+","));
                    }
                } else {
                    if (extraunits.contains(String.valueOf(54))) {
                        editor.putString("extraunits", extraunits.replaceAll(","+String.valueOf(54)+",",",0,").replace(String.valueOf(54), ""));
                    }
                }
                editor.apply();
            }
        });

        // Tab selection goes through showSettingsPage, which also moves the side menu highlight.
        // Reselecting the current tab does nothing.
        settingsTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override public void onTabReselected(TabLayout.Tab tab) { }

            @Override public void onTabSelected(TabLayout.Tab tab) {
                showSettingsPage(settingsTabs.getSelectedTabPosition());
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) { }
        });

        final ListView settings_menu = findViewById(R.id.settings_menu);
        // Side menu entries mirror the tabs at positions 0 to 2, then show the purchases button's
        // current label. Updates follows on non-custom builds, and contact always comes last. The
        // label is read after its text may have been changed to updates above.
        String[] settings_menu_items = new String[]{getString(R.string.interface_), getString(R.string.touch_gestures), getString(R.string.calibration), purchases_btn.getText().toString(), getString(R.string.contact_us)};
        if (isBox) settings_menu_items = new String[]{getString(R.string.interface_), getString(R.string.remote_buttons), getString(R.string.calibration), purchases_btn.getText().toString(), getString(R.string.contact_us)};
        if (!getResources().getBoolean(R.bool.iscustom)) {
            settings_menu_items = new String[]{getString(R.string.interface_), getString(R.string.touch_gestures), getString(R.string.calibration), purchases_btn.getText().toString(), getString(R.string.updates), getString(R.string.contact_us)};
            if (isBox) settings_menu_items = new String[]{getString(R.string.interface_), getString(R.string.remote_buttons), getString(R.string.calibration), purchases_btn.getText().toString(), getString(R.string.updates), getString(R.string.contact_us)};
        }
        ArrayAdapter<String> settingsmenuadapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_list_item_activated_1, settings_menu_items);
        settings_menu.setAdapter(settingsmenuadapter);
        settings_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Positions past 2 trigger other buttons rather than pages, so the highlight is moved
            // back to selectedMenuIndex. Position 4 means contact on custom builds and updates
            // otherwise, matching the item arrays above.
            @Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (position <= 2) settingsTabs.getTabAt(position).select();
                else if (position == 3) { purchases_btn.performClick(); settings_menu.setSelection(selectedMenuIndex); }
                else if (position == 4) { if (getResources().getBoolean(R.bool.iscustom)) findViewById(R.id.contact_us).performClick(); else findViewById(R.id.updates_btn).performClick(); settings_menu.setSelection(selectedMenuIndex); }
                else if (position == 5) { findViewById(R.id.contact_us).performClick(); settings_menu.setSelection(selectedMenuIndex); }
            }
        });
        settings_menu.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 3) {
                    purchases_btn.performLongClick();
                    return true;
                }
                return false;
            }
        });
        // Rows and columns accept 1 to 10. Anything else, including an empty field that fails to
        // parse, shows a toast and leaves the stored value alone. Each keystroke is checked, so
        // typing "12" first stores 1 and then rejects 12.
        maxRowsInput.setText(String.valueOf(preferences.getInt("maxrows", 3)));
        maxColumnsInput.setText(String.valueOf(preferences.getInt("maxcolumns", 3)));
        maxRowsInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = maxRowsInput.getText().toString();
                try {
                    int i = Integer.parseInt(input);
                    if (i > 10 || i < 1) Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    else {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("maxrows", i);
                        editor.apply();
                    }
                } catch (NumberFormatException nfe) {
                    Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        CheckBox alwaysfill_chk = findViewById(R.id.alwaysfill_chk);
        // "alwaysfull" defaults to true when it has never been saved.
        alwaysfill_chk.setChecked(preferences.getBoolean("alwaysfull", true));
        alwaysfill_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("alwaysfull", isChecked);
                editor.apply();
            }
        });
        maxColumnsInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = maxColumnsInput.getText().toString();
                try {
                    int i = Integer.parseInt(input);
                    if (i > 10 || i < 1) Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    else {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("maxcolumns", i);
                        editor.apply();
                    }
                } catch (NumberFormatException nfe) {
                    Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        // Page-flip count exists only on box builds and accepts 1 to 9, checked on each keystroke
        // like the fields above.
        if (isBox) {
            findViewById(R.id.settings_step_count_title).setVisibility(View.VISIBLE);
            findViewById(R.id.whitesliderswitchtilte).setVisibility(View.VISIBLE);

            final EditText textstepcount = findViewById(R.id.settings_step_count);
            textstepcount.setVisibility(View.VISIBLE);
            textstepcount.setText(String.valueOf(preferences.getInt("pageflipcount", 3)));
            textstepcount.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String input = textstepcount.getText().toString();
                    try {
                        int i = Integer.parseInt(input);
                        if (i > 9 || i < 1) Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                        else {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("pageflipcount", i);
                            editor.apply();
                        }
                    } catch (NumberFormatException nfe) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override public void afterTextChanged(Editable s) { }
            });

            Switch whitesliderswitch = findViewById(R.id.whitesliderswitch);
            whitesliderswitch.setVisibility(View.VISIBLE);
            // The switch shows the inverse of "whiteslider": checked stores false and unchecked
            // stores true.
            whitesliderswitch.setChecked(!preferences.getBoolean("whiteslider", true));
            whitesliderswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("whiteslider", !isChecked);
                    editor.apply();
                }
            });

            // The binocular distance override exists only on box builds. The binocular distance
            // row is shown only while the switch is on.
            Switch overridebinocularswitch = findViewById(R.id.override_binocular_switch);
            overridebinocularswitch.setChecked(preferences.getBoolean("overridebinocular", false));
            overridebinocularswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("overridebinocular", isChecked);
                    editor.apply();
                    if (isChecked) findViewById(R.id.binoculardistance).setVisibility(View.VISIBLE);
                    else findViewById(R.id.binoculardistance).setVisibility(View.GONE);
                }
            });
        }
        if (!isBox) {
            // The keep-awake switch is shown only on non-box builds.
            Switch preventsleepswitch = findViewById(R.id.preventsleepswitch);
            preventsleepswitch.setVisibility(View.VISIBLE);
            preventsleepswitch.setChecked(preferences.getBoolean("preventsleep", false));
            preventsleepswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("preventsleep", isChecked);
                    editor.apply();
                }
            });
        }

        // Screensaver delay accepts 0 to 60 and is stored under "sleeptime".
        final EditText textscreensavertime = findViewById(R.id.settings_screensaver_time);
        textscreensavertime.setText(String.valueOf(preferences.getInt("sleeptime", 0)));
        textscreensavertime.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = textscreensavertime.getText().toString();
                try {
                    int i = Integer.parseInt(input);
                    if (i > 60 || i < 0) Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    else {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("sleeptime", i);
                        editor.apply();
                    }
                } catch (NumberFormatException nfe) {
                    Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        // Writes the same "sleeptime" key as the field above, but also rejects values above the
        // stored "devicesleeptime" (default 10). Example: with device sleep at 10, typing 12 shows
        // sleep_not_accepted and stores nothing.
        final EditText textopendialogTime = findViewById(R.id.settings_sleep);
        textopendialogTime.setText(String.valueOf(preferences.getInt("sleeptime", 3)));
        textopendialogTime.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = textopendialogTime.getText().toString();
                try {
                    int i = Integer.parseInt(input);
                    if (i > 60 || i < 0) Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    else if (i > preferences.getInt("devicesleeptime", 10)) Toast.makeText(SettingsActivity.this, R.string.sleep_not_accepted, Toast.LENGTH_SHORT).show();
                    else {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("sleeptime", i);
                        editor.apply();
                    }
                } catch (NumberFormatException nfe) {
                    Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        // Device sleep time must not be below "sleeptime" (default 3). Together with the check
        // above, edits through these two fields keep sleeptime at or below devicesleeptime.
        final EditText textscreenoffTime = findViewById(R.id.settings_device_sleep);
        textscreenoffTime.setText(String.valueOf(preferences.getInt("devicesleeptime", 10)));
        textscreenoffTime.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = textscreenoffTime.getText().toString();
                try {
                    int i = Integer.parseInt(input);
                    if (i > 60 || i < 0) Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    else if (i < preferences.getInt("sleeptime", 3)) Toast.makeText(SettingsActivity.this, R.string.awake_not_accepted, Toast.LENGTH_SHORT).show();
                    else {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("devicesleeptime", i);
                        editor.apply();
                    }
                } catch (NumberFormatException nfe) {
                    Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        // Reading the screensaver needs READ_EXTERNAL_STORAGE. Any result other than
        // PERMISSION_GRANTED (0) requests it with code 1, and onRequestPermissionsResult continues
        // to confirmResetScreensaver once granted. Before API 23 there is no run-time request, so
        // only a toast is shown.
        findViewById(R.id.resetscreensaver).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view){
                if (ContextCompat.checkSelfPermission(SettingsActivity.this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                    if (Build.VERSION.SDK_INT >= 23) SettingsActivity.this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
                    else AppUtils.showToast(SettingsActivity.this, getString(R.string.permission_error));
                    return;
                }
                confirmResetScreensaver();
            }
        });
        // Same permission path with request code 2, which continues to confirmChangeScreensaver.
        findViewById(R.id.selectscreensaver).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view){
                if (ContextCompat.checkSelfPermission(SettingsActivity.this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                    if (Build.VERSION.SDK_INT >= 23) SettingsActivity.this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 2);
                    else AppUtils.showToast(SettingsActivity.this, SettingsActivity.this.getString(R.string.permission_error));
                    return;
                }
                confirmChangeScreensaver();
            }
        });
        final ImageView currentscreensaver = findViewById(R.id.currentscreensaver);
        // The custom screensaver is always this one file in the app's files directory. The reset,
        // file-picker and camera paths all delete or overwrite it by this name.
        final File image = new File(SettingsActivity.this.getFilesDir(), "customscreensaver.png");
        boolean hasImage = image.exists();
        if (hasImage) {
            RequestManager requestManager = Glide.with(SettingsActivity.this);
            RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable().load(image);
            // Glide's disk and memory caches are skipped because a replacement keeps the same file
            // name. A cached copy would otherwise keep showing the old picture.
            requestBuilder.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(currentscreensaver);
        }
        else if (getResources().getBoolean(R.bool.isKEC)) {
            currentscreensaver.setBackgroundColor(getResources().getColor(R.color.colorKEC));
            Glide.with(SettingsActivity.this).load(R.raw.kecbkg).into(currentscreensaver);
        }
        else {
            currentscreensaver.setImageBitmap(null);
        }

        // The shortcut picker is shown on non-custom builds and on publicVIP builds. Its button
        // shows the saved "shortcut_name", or the "none" string when nothing is saved.
        if (!isCustom || (getResources().getBoolean(R.bool.publicVIP))) {
            Button add_shortcut = findViewById(R.id.add_shortcut);
            String shortcut_name = preferences.getString("shortcut_name", getString(R.string.none));
            add_shortcut.setText(shortcut_name);
            add_shortcut.setOnClickListener(new ShortcutPickerClickListener(SettingsActivity.this, add_shortcut));
        }
        else {
            findViewById(R.id.add_shortcut).setVisibility(View.GONE);
            findViewById(R.id.add_shortcut_title).setVisibility(View.GONE);
        }

        findViewById(R.id.override_redgreen_editor).setOnClickListener(new View.OnClickListener () {
            @Override public void onClick(View view) { startActivity(new Intent(SettingsActivity.this, RedGreenEditor.class)); }
        });
        Switch override_redgreen_switch = findViewById(R.id.override_redgreen_switch);
        override_redgreen_switch.setChecked(preferences.getBoolean("overrideredgreen", false));
        override_redgreen_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("overrideredgreen", isChecked);
                editor.apply();
            }
        });
        CheckBox override_redgreen_ready = findViewById(R.id.override_redgreen_ready);
        override_redgreen_ready.setChecked(preferences.getBoolean("overrideredgreenready", false));
        override_redgreen_ready.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("overrideredgreenready", isChecked);
                editor.apply();
            }
        });

        Switch showtoastsswitch = findViewById(R.id.showtoasts_switch);
        showtoastsswitch.setChecked(preferences.getBoolean("showtoasts", true));
        showtoastsswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("showtoasts", isChecked);
                editor.apply();
            }
        });

        Button contact_us = findViewById(R.id.contact_us);
        contact_us.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Custom and box builds show a dialog with one of three addresses, chosen by the
                // agent string resource. Other builds open an email composer through
                // EmailIntentBuilder with a fixed recipient and subject.
                if (isCustom || isBox) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle("Contact us");
                    builder.setMessage(getString(R.string.contact_notice)+(getResources().getString(R.string.agent).equals("ASESVision") ? " orders@agent-one.example" : getResources().getString(R.string.agent).equals("ChoroidaPublic") || getResources().getString(R.string.agent).equals("Choroida")  ? " support@agent-two.example" : " developer@mail.example"));
                    builder.setPositiveButton(R.string.ok_gotit, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                    });
                    builder.show();
                }
                else {
                    EmailIntentBuilder b = EmailIntentBuilder.from(SettingsActivity.this);
                    b.to("developer@mail.example");
                    b.subject("OptoCharts for smartphones");
                    b.body("");
                    b.start();
                }
            }
        });
        Button calibrate_reset = findViewById(R.id.calibrate_reset);
        calibrate_reset.setOnClickListener(new View.OnClickListener () {
            @Override public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(R.string.reset_alert);
                builder.setMessage(R.string.reset_calibration_warn);
                builder.setPositiveButton(R.string.reset_calibration_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences.Editor editor;

                        // Removes the three pairs of pxsinmilli values, which onResume tests for
                        // the direct, casted and casted-landscape ticks, plus the stored screen
                        // size. The ticks are greyed here at once, because onResume only recolours
                        // them on the next resume.
                        editor = SettingsActivity.this.preferences.edit();
                        editor.remove("pxsinmillix");
                        editor.remove("pxsinmilliy");
                        editor.remove("pxsinmillixc");
                        editor.remove("pxsinmilliyc");
                        editor.remove("pxsinmillixcl");
                        editor.remove("pxsinmilliycl");
                        editor.remove("screensize");
                        editor.remove("sharedcalibrationauto");
                        editor.apply();

                        ImageView calibrated_direct = findViewById(R.id.calibratedcheck_direct);
                        ImageView calibrated_casted_p = findViewById(R.id.calibratedcheck_casted_p);
                        ImageView calibrated_casted_l = findViewById(R.id.calibratedcheck_casted_l);
                        calibrated_direct.setColorFilter(Color.argb(255, 170, 170, 170));
                        calibrated_casted_p.setColorFilter(Color.argb(255, 170, 170, 170));
                        calibrated_casted_l.setColorFilter(Color.argb(255, 170, 170, 170));
                    }
                });
                builder.setNegativeButton(R.string.reset_calibration_cancel, new OkDismissListener());
                builder.show();
            }
        });
        // Unit 51 shows feet and any other value shows centimetres. The casting distance falls
        // back to the main distance when never saved. The binocular distance also falls back to
        // it, but with a smaller default of 3 feet or 100 cm.
        if (preferences.getInt("distanceu", 51) == 51) {
            testDistance.setText(String.valueOf(preferences.getInt("distancef", 20)));
            castingTestDistance.setText(String.valueOf(preferences.getInt("castdistancef", preferences.getInt("distancef", 20))));
            binoculardistancetest.setText(String.valueOf(preferences.getInt("binocdistancef", preferences.getInt("distancef", 3))));
            unitText.setText(R.string.feet);
            castingUnitText.setText(R.string.feet);
            binocularUnitText.setText(R.string.feet);
            switchDistanceMeasure.check(R.id.distance_unit_feet);
        } else {
            testDistance.setText(String.valueOf(preferences.getInt("distancecm", 600)));
            castingTestDistance.setText(String.valueOf(preferences.getInt("castdistancecm", preferences.getInt("distancecm", 600))));
            unitText.setText(getString(R.string.centimeteres).toLowerCase());
            castingUnitText.setText(getString(R.string.centimeteres).toLowerCase());
            binoculardistancetest.setText(String.valueOf(preferences.getInt("binocdistancecm", preferences.getInt("distancecm", 100))));
            binocularUnitText.setText(getString(R.string.centimeteres).toLowerCase());
            switchDistanceMeasure.check(R.id.distance_unit_cm);
        }
        // syncingDistance is cleared around these setText calls so the distance TextWatchers skip
        // them. The new unit is stored with apply() only after the fields are refilled.
        switchDistanceMeasure.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                final SharedPreferences.Editor editor = preferences.edit();
                syncingDistance = false;
                if (checkedId == R.id.distance_unit_feet) {
                    editor.putInt("distanceu", 51);
                    testDistance.setText(String.valueOf(preferences.getInt("distancef", 20)));
                    castingTestDistance.setText(String.valueOf(preferences.getInt("castdistancef", preferences.getInt("distancef", 20))));
                    unitText.setText(getString(R.string.feet).toLowerCase());
                    castingUnitText.setText(R.string.feet);
                    binoculardistancetest.setText(String.valueOf(preferences.getInt("binocdistancef", preferences.getInt("distancef", 3))));
                    binocularUnitText.setText(getString(R.string.feet).toLowerCase());
                    editor.apply();
                } else {
                    editor.putInt("distanceu", 52);
                    testDistance.setText(String.valueOf(preferences.getInt("distancecm", 600)));
                    castingTestDistance.setText(String.valueOf(preferences.getInt("castdistancecm", preferences.getInt("distancecm", 600))));
                    unitText.setText(getString(R.string.centimeteres).toLowerCase());
                    castingUnitText.setText(getString(R.string.centimeteres).toLowerCase());
                    binoculardistancetest.setText(String.valueOf(preferences.getInt("binocdistancecm", preferences.getInt("distancecm", 100))));
                    binocularUnitText.setText(getString(R.string.centimeteres).toLowerCase());
                    editor.apply();
                }
                syncingDistance = true;
            }
        });
        // Whichever unit is shown, "distancef" and "distancecm" are stored together. In feet, 20
        // gives round(20 × 30.48) = 610 cm. In centimetres, 600 gives round(600 / 30.48) = 20 ft,
        // and the swap then leaves feet in i and centimetres in other.
        testDistance.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = testDistance.getText().toString();
                if (syncingDistance) {
                    try {
                        int i = Integer.parseInt(input);
                        int other;
                        if (preferences.getInt("distanceu", 51) == 51) {
                            other = (int) Math.round(i * 30.48);
                        } else {
                            other = (int) Math.round(i / 30.48);
                            int c = i;
                            i = other;
                            other = c;
                        }
                        // The range test always uses the feet value, 1 to 40, and failures return
                        // without a toast. In centimetre mode this accepts 16 to 1234: 15 rounds
                        // to 0 ft and 1235 rounds to 41 ft.
                        if (i > 40 || i < 1) {
                            return;
                        } else {
                            SharedPreferences.Editor editor = preferences.edit();
                            // When no casting distance has ever been saved and casting is on, a
                            // toast prompts the user to change the casting distance too. The
                            // casting field showed this distance as its fallback at load.
                            if (preferences.getInt("castdistancef", 0) == 0) {
                                if (((Switch) findViewById(R.id.castingswitch)).isChecked())
                                    AppUtils.showToast(SettingsActivity.this, getString(R.string.change_casting));
                            }
                            editor.putInt("distancef", i);
                            editor.putInt("distancecm", other);

                            editor.apply();
                        }
                    } catch (NumberFormatException nfe) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });
        // Same conversion and 1 to 40 ft range as the main distance, stored under the two
        // "castdistance" keys.
        castingTestDistance.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = castingTestDistance.getText().toString();
                if (syncingDistance) {
                    try {
                        int i = Integer.parseInt(input);
                        int other;
                        if (preferences.getInt("distanceu", 51) == 51) {
                            other = (int) Math.round(i * 30.48);
                        } else {
                            other = (int) Math.round(i / 30.48);
                            int c = i;
                            i = other;
                            other = c;
                        }
                        if (i > 40 || i < 1) {
                            return;
                        } else {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("castdistancef", i);
                            editor.putInt("castdistancecm", other);

                            editor.apply();
                        }
                    } catch (NumberFormatException nfe) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });
        // Same conversion and range again, stored under the two "binocdistance" keys.
        binoculardistancetest.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = binoculardistancetest.getText().toString();
                if (syncingDistance) {
                    try {
                        int i = Integer.parseInt(input);
                        int other;
                        if (preferences.getInt("distanceu", 51) == 51) {
                            other = (int) Math.round(i * 30.48);
                        }
                        else {
                            other = (int) Math.round(i / 30.48);
                            int c = i; i = other; other = c;
                        }
                        if (i > 40 || i < 1) return;
                        else {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("binocdistancef", i);
                            editor.putInt("binocdistancecm", other);
                            editor.apply();
                        }
                    } catch (NumberFormatException nfe) {
                        Toast.makeText(SettingsActivity.this, R.string.not_accepted_value, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override public void afterTextChanged(Editable s) { }
        });
        Switch mirroredswitch = findViewById(R.id.mirrorswitch);
        mirroredswitch.setChecked(preferences.getBoolean("mirrored", false));
        mirroredswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("mirrored", isChecked);
                editor.apply();
            }
        });
        // The listener is attached before setChecked below, so loading a saved true runs it and
        // reveals the casting rows. Loading also rewrites "casted" with the value it already had.
        Switch castedswitch = findViewById(R.id.castingswitch);
        castedswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("casted", isChecked);
                editor.apply();
                if (isChecked) {
                    calibrated_casted_l.setVisibility(View.VISIBLE);
                    calibrated_casted_p.setVisibility(View.VISIBLE);
                    findViewById(R.id.castingdistance).setVisibility(View.VISIBLE);
                    findViewById(R.id.castingdistacenote).setVisibility(View.VISIBLE);
                    findViewById(R.id.forcelandscape).setVisibility(View.VISIBLE);
                } else {
                    calibrated_casted_l.setVisibility(View.GONE);
                    calibrated_casted_p.setVisibility(View.GONE);
                    findViewById(R.id.castingdistance).setVisibility(View.GONE);
                    findViewById(R.id.castingdistacenote).setVisibility(View.GONE);
                    findViewById(R.id.forcelandscape).setVisibility(View.GONE);
                }
            }
        });
        castedswitch.setChecked(preferences.getBoolean("casted", false));
        Switch forcelandscapeswitch = findViewById(R.id.forcelandscapeswitch);
        forcelandscapeswitch.setChecked(preferences.getBoolean("forcelandscape", false));
        forcelandscapeswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("forcelandscape", isChecked);
                editor.apply();
            }
        });

        // On a fresh start the "window" extra picks the page: 2 opens tab 1, 3 opens tab 2, and
        // anything else leaves the first tab. After recreation, the saved "lastTab" is selected
        // instead.
        if (savedInstanceState == null) {
            if (getIntent().getIntExtra("window", 1) == 2) settingsTabs.getTabAt(1).select();
            else if (getIntent().getIntExtra("window", 1) == 3) settingsTabs.getTabAt(2).select();
        } else {
            selectedMenuIndex = savedInstanceState.getInt("lastTab", 0);
            settingsTabs.getTabAt(selectedMenuIndex).select();
        }

        defaultpreference = preferences.getInt("defaultcountry", 0);
        settings_defaultcountry.setSelection(defaultpreference);
        // Country presets push values into other controls. RadioGroup.check and
        // CheckBox.setChecked call their listeners, so the distance unit and the unit checkboxes
        // are saved through those listeners. syncingDistance is off meanwhile, so the distance
        // fields are only refilled. Countries 5, 1 or 6, 2 and 3 each pick a chart, unit, spacing
        // and regional set; any other index only stores the country.
        settings_defaultcountry.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override public void onItemSelected2(final int selectedItem) {
                if (!userTouched) return;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("defaultcountry", selectedItem);
                editor.apply();
                syncingDistance = false;
                if (selectedItem == 5) {
                    settings_defaultchart.setSelection(3);
                    switchDistanceMeasure.check(R.id.distance_unit_feet);
                    editor.apply();
                    settings_defaultunit.setSelection(3);
                    ((CheckBox) findViewById(R.id.checkunit_feet)).setChecked(true);
                    ((CheckBox) findViewById(R.id.checkunit_logmar)).setChecked(true);
                    ((CheckBox) findViewById(R.id.checkunit_decimal)).setChecked(false);
                    ((CheckBox) findViewById(R.id.checkunit_metric)).setChecked(false);
                    ((RadioButton) findViewById(R.id.radio_spacing_single)).setChecked(true);
                    settings_regional_charts.setSelection(0);
                }
                else if (selectedItem == 1 || selectedItem == 6) {
                    settings_defaultchart.setSelection(0);
                    switchDistanceMeasure.check(R.id.distance_unit_cm);
                    editor.apply();
                    settings_defaultunit.setSelection(2);
                    ((CheckBox) findViewById(R.id.checkunit_feet)).setChecked(false);
                    ((CheckBox) findViewById(R.id.checkunit_logmar)).setChecked(false);
                    ((CheckBox) findViewById(R.id.checkunit_decimal)).setChecked(true);
                    ((CheckBox) findViewById(R.id.checkunit_metric)).setChecked(true);
                    ((RadioButton) findViewById(R.id.radio_spacing_double)).setChecked(true);
                    settings_regional_charts.setSelection(1);
                }
                else if (selectedItem == 2) {
                    settings_defaultchart.setSelection(0);
                    switchDistanceMeasure.check(R.id.distance_unit_feet);
                    editor.apply();
                    settings_defaultunit.setSelection(0);
                    ((RadioButton) findViewById(R.id.radio_spacing_single)).setChecked(true);
                    settings_regional_charts.setSelection(0);
                }
                else if (selectedItem == 3) {
                    settings_defaultchart.setSelection(0);
                    switchDistanceMeasure.check(R.id.distance_unit_cm);
                    editor.apply();
                    settings_defaultunit.setSelection(1);
                    ((CheckBox) findViewById(R.id.checkunit_feet)).setChecked(false);
                    ((CheckBox) findViewById(R.id.checkunit_logmar)).setChecked(true);
                    ((CheckBox) findViewById(R.id.checkunit_decimal)).setChecked(true);
                    ((CheckBox) findViewById(R.id.checkunit_metric)).setChecked(true);
                    ((RadioButton) findViewById(R.id.radio_spacing_double)).setChecked(true);
                    settings_regional_charts.setSelection(2);
                }
                syncingDistance = true;
            }
        });
        final EditText screenSize = findViewById(R.id.screensize);
        float screenSizepreferences = preferences.getFloat("screensize", 0.0f);
        screenSize.setText("");
        // No screen size with a positive pxsinmillix shows the "calibrated manually" hint. No data
        // at all shows "not calibrated manually". A stored size is put in the field as text.
        if (screenSizepreferences == 0.0 && preferences.getFloat("pxsinmillix", 0.0f)>0) screenSize.setHint(getResources().getString(R.string.calibrated_manually));
        else if (screenSizepreferences == 0.0) screenSize.setHint(getResources().getString(R.string.not_calibrated_manually));
        else {
            screenSize.setHint(getResources().getString(R.string.not_calibrated_manually));
            screenSize.setText(String.valueOf(screenSizepreferences));
        }
        findViewById(R.id.btn_setscreensize).setOnClickListener(new ScreenSizeClickListener(SettingsActivity.this, screenSize));

        // When the side menu regains focus, its highlight goes back to the current page.
        settings_menu.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) settings_menu.setSelection(selectedMenuIndex);
            }
        });

        // A long press clears "oknspeed" and "oknsize" and nine "sizeextrachart_" keys, covering
        // codes 21 to 30 except 28. The short click on the same button is set in
        // populateRemoteButtons.
        findViewById(R.id.resetbuttons).setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(final View view) {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.remove("oknspeed");
                editor.remove("oknsize");

                editor.remove("sizeextrachart_"+String.valueOf(25));
                editor.remove("sizeextrachart_"+String.valueOf(21));
                editor.remove("sizeextrachart_"+String.valueOf(30));
                editor.remove("sizeextrachart_"+String.valueOf(26));
                editor.remove("sizeextrachart_"+String.valueOf(29));
                editor.remove("sizeextrachart_"+String.valueOf(23));
                editor.remove("sizeextrachart_"+String.valueOf(27));
                editor.remove("sizeextrachart_"+String.valueOf(22));
                editor.remove("sizeextrachart_"+String.valueOf(24));
                editor.apply();
                AppUtils.showToast(SettingsActivity.this, getString(R.string.cleared));
                return true;
            }
        });

        // Autostart writes both flags with the same value. Switching on starts
        // DreamListenerService; switching off only stores false.
        final Switch switch_autostart = findViewById(R.id.autostartswitch);
        switch_autostart.setChecked(preferences.getBoolean("autostart_enabled", false));
        switch_autostart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("autostart_enabled", isChecked);
                editor.putBoolean("autostart_onwakeup", isChecked);
                editor.apply();
                if (isChecked) startService(new Intent(SettingsActivity.this, DreamListenerService.class));
            }
        });

        if (getResources().getBoolean(R.bool.istv)) {
            if (getResources().getBoolean(R.bool.publicVIP)) {
            }
        }
    }

    /**
     * The row labels of a step (0 standard, 1 alternative, 2 short, 3 extended) in unit m (51 feet,
     * 52 metres, 53 decimal, 54 sphere). Any other step or unit gives the standard feet labels.
     */
    private static ArrayList<String> rowLabels(int step, int m) {
        // The feet list is the fallback for any step or unit not matched below. Each branch copies
        // the array into a new ArrayList, so callers can append to it without altering ChartData.
        ArrayList<String> rows = new ArrayList<String>(Arrays.asList(ChartData.imperialSnellenLabels));
        if (step == 0) {
            if (m == 51) rows = new ArrayList<String>(Arrays.asList(ChartData.imperialSnellenLabels));
            else if (m == 53) rows = new ArrayList<String>(Arrays.asList(ChartData.decimalAcuityLabels));
            else if (m == 52) rows = new ArrayList<String>(Arrays.asList(ChartData.metricSnellenLabels));
            else if (m == 54) rows = new ArrayList<String>(Arrays.asList(ChartData.sphereLabels));
        }
        else if (step == 1) {
            if (m == 51) rows = new ArrayList<String>(Arrays.asList(ChartData.altImperialLabels));
            else if (m == 53) rows = new ArrayList<String>(Arrays.asList(ChartData.altDecimalLabels));
            else if (m == 52) rows = new ArrayList<String>(Arrays.asList(ChartData.altMetricLabels));
            else if (m == 54) rows = new ArrayList<String>(Arrays.asList(ChartData.altSphereLabels));
        }
        // Steps 2 and 3 are tested in a second chain. Since step holds a single value, at most one
        // branch across both chains replaces the fallback.
        if (step == 2) {
            if (m == 51) rows = new ArrayList<String>(Arrays.asList(ChartData.shortImperialLabels));
            else if (m == 53) rows = new ArrayList<String>(Arrays.asList(ChartData.shortDecimalLabels));
            else if (m == 52) rows = new ArrayList<String>(Arrays.asList(ChartData.shortMetricLabels));
            else if (m == 54) rows = new ArrayList<String>(Arrays.asList(ChartData.shortSphereLabels));
        }
        else if (step == 3) {
            if (m == 51) rows = new ArrayList<String>(Arrays.asList(ChartData.extendedImperialLabels));
            else if (m == 53) rows = new ArrayList<String>(Arrays.asList(ChartData.extendedDecimalLabels));
            else if (m == 52) rows = new ArrayList<String>(Arrays.asList(ChartData.extendedMetricLabels));
            else if (m == 54) rows = new ArrayList<String>(Arrays.asList(ChartData.extendedSphereLabels));
        }
        return rows;
    }

    /**
     * Fills the default-row and contrast-row spinners for a step and unit and selects the saved
     * rows within the per-step caps: step 2 allows rows up to 7 and contrast rows up to 8, step 3
     * up to 8 and 9. Both listeners check userTouched before writing, so the setSelection calls at
     * the end store nothing during startup.
     */
    public final void setupRowSpinners(int step,int m) {
        final CustomSpinner defaultrow = findViewById(R.id.settings_defaultrow);
        final CustomSpinner defaultrowcontrast = findViewById(R.id.settings_defaultrow_contrast);
        int _defaultrow;
        int _defaultrowcontrast;
        if (step == 2) {
            _defaultrow = Math.min(preferences.getInt("defaultrow", 7), 7);
            _defaultrowcontrast = Math.min(preferences.getInt("defaultrowcontrasts", 2), 8);
        }
        else if (step == 3) {
            _defaultrow = Math.min(preferences.getInt("defaultrow", 7), 8);
            _defaultrowcontrast = Math.min(preferences.getInt("defaultrowcontrasts", 2), 9);
        }
        else {
            _defaultrow = preferences.getInt("defaultrow", 7);
            _defaultrowcontrast = preferences.getInt("defaultrowcontrast", 6);
        }
        defaultrow.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override
            public void onItemSelected2(final int selectedItem) {
                if (!userTouched) return;
                SharedPreferences.Editor editor = preferences.edit();
                int _defaultrow = selectedItem;
                editor.putInt("defaultrow", _defaultrow);
                editor.apply();
            }
        });
        defaultrowcontrast.setSelectionListener(new CustomSpinner.ItemSelectionListener() {
            @Override
            public void onItemSelected2(final int selectedItem) {
                if (!userTouched) return;
                SharedPreferences.Editor editor = preferences.edit();
                int _defaultrowcontrast = selectedItem;
                // The captured step chooses the key: steps 2 and 3 write "defaultrowcontrasts",
                // and all others write "defaultrowcontrast". After a step change the spinner must
                // be rebuilt with a new listener, which the step spinner does by calling this
                // method.
                editor.putInt((step == 2 || step == 3) ? "defaultrowcontrasts" : "defaultrowcontrast", _defaultrowcontrast);
                editor.apply();
            }
        });

        ArrayList<String> rows = rowLabels(step, m);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, rows);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        defaultrow.setAdapter(dataAdapter);
        defaultrow.setSelection(_defaultrow);

        // Index 0 of the contrast list is "current row", so label k of the row list sits at k+1
        // here.
        ArrayList<String> rowsx = new ArrayList<String>();
        rowsx.add(getString(R.string.current_row));
        for (String r: rows) rowsx.add(r);
        dataAdapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, rowsx);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        defaultrowcontrast.setAdapter(dataAdapter);
        defaultrowcontrast.setSelection(_defaultrowcontrast);
    }

    /**
     * Lists 46 remote actions, each with the key bound to it. With pressonly false,
     * remoteButtonCodes is first replaced from the saved "remotebuttons" string;
     * assignRemoteButton passes true, so its in-memory edit is shown without re-reading storage.
     * Each code is looked up among the first 35 ChartData.remoteKeyCodes. A match shows that key's
     * name, from controlNames on custom non-publicVIP builds and keyNames otherwise; a miss shows
     * "Coded key:" with the raw number.
     */
    public final void populateRemoteButtons(boolean pressonly) {
        String[] names = {getString(R.string.chart_e), getString(R.string.chart_c), getString(R.string.chart_c_oblique), getString(R.string.chart_a), getString(R.string.chart_n),
                getString(R.string.chart_peds), getString(R.string.chart_illiterate_long), getString(R.string.red_green), getString(R.string.crowding_effect), getString(R.string.contrast_test),
                getString(R.string.astigmatism), getString(R.string.target_sign), getString(R.string.fixation_point), getString(R.string.cross_cylinder), getString(R.string.worth_four_dot_test),
                getString(R.string.amsler_grid), getString(R.string.color_vision_test), getString(R.string.duochrome_test), getString(R.string.okn_drum), getString(R.string.negative),
                getString(R.string.refresh_chart), getString(R.string.menu), getString(R.string.go_sleep), getString(R.string.screen_saver), getString(R.string.info_beep_sound),
                getString(R.string.page_down), getString(R.string.page_up), getString(R.string.next_view), getString(R.string.next_chart), getString(R.string.change_w_dist),
                getString(R.string.change_unit), getString(R.string.next_extra), getString(R.string.three_up), getString(R.string.three_down),
                getString(R.string.top), getString(R.string.bottom),
                getString(R.string.switvh_single), getString(R.string.switch_row), getString(R.string.switch_column), getString(R.string.switch_full),
                getString(R.string.width_distribution)+": "+getString(R.string.sloping), getString(R.string.width_distribution)+": "+getString(R.string.wide_filling), getString(R.string.width_distribution)+": "+getString(R.string.uniform),
                getString(R.string.videos_educ), getString(R.string.child_fixation), getString(R.string.images_gallery)};

        Button resetbtn = findViewById(R.id.resetbuttons);
        resetbtn.setVisibility(View.VISIBLE);
        resetbtn.setOnClickListener(new ResetButtonListener(SettingsActivity.this));

        List<Map<String, String>> mylist = new ArrayList<Map<String, String>>();
        List<Integer> virtualcodes = new ArrayList<Integer>();
        Map<String, String> map;
        if (!pressonly) {
            // assignRemoteButton saves each value followed by a comma, and split drops the
            // trailing empty item, so a full save yields 46 parts. Any other count keeps the
            // current array. A part that is not an integer makes Integer.valueOf throw
            // NumberFormatException.
            String btnload = preferences.getString("remotebuttons", null);
            if (btnload != null) {
                  String[] loaded = btnload.split(",");
                  if (loaded.length == 46) {
                      remoteButtonCodes = new int[loaded.length];
                      for (int x = 0; x < loaded.length; x++) {
                          remoteButtonCodes[x] = Integer.valueOf(loaded[x]);
                      }
                }
            }
        }
        int[] b = ChartData.remoteKeyCodes;
        // Only the first 35 key codes are searched, so a code that is missing from them shows as a
        // coded key. Example: an unbound slot holds 0, which displays as "Coded key: 0" unless 0
        // is among those 35 codes.
        for (int x = 0; x < 35; x++) {
            virtualcodes.add(Integer.valueOf(b[x]));
        }
        // names, remoteButtonCodes and ChartData.menuIcons are read at the same
        // index for 46 rows, so each must hold at least 46 entries in the same order.
        for (int i = 0; i < 46; i++) {
            String key;
            int myidx = virtualcodes.indexOf(remoteButtonCodes[i]);
            if (myidx == -1) key = "Coded key: "+String.valueOf(remoteButtonCodes[i]);
            else {
                if (isCustom && !(getResources().getBoolean(R.bool.publicVIP))) key = ChartData.controlNames[myidx];
                else key = ChartData.keyNames[myidx];
            }
            map = new HashMap<String, String>();
            map.put("listview_title", names[i]);
            map.put("listview_discription", key);
            map.put("listview_image", Integer.toString(ChartData.menuIcons[i]));
            mylist.add(map);
        }
        String[] from = {"listview_image", "listview_title", "listview_discription"};
        int[] to = {R.id.remotebutton_image, R.id.remotebutton_action, R.id.remotebutton_text};
        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), mylist, R.layout.item_remotebutton, from, to);
        ListView listview = findViewById(R.id.list_remotebuttons);
        listview.setVisibility(View.VISIBLE);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new ButtonItemClickListener(SettingsActivity.this, names));
    }

    /**
     * Binds a key code to slot remotecodeindex and saves the whole array. A nonzero code is first
     * cleared from the first slot that already holds it, while EMPTY_CODE just empties the target
     * slot. Example: if slot 3 holds 21 and 21 is assigned to slot 5, slot 3 becomes 0 and slot 5
     * becomes 21. The list is then rebuilt from memory and scrolled to the changed row. Nothing
     * happens while the array is null.
     */
    public static void assignRemoteButton(final SettingsActivity activity, final int remotecodeindex, final int code) {
        if (activity.remoteButtonCodes != null) {
            if (code == EMPTY_CODE) activity.remoteButtonCodes[remotecodeindex] = EMPTY_CODE;
            else {
                List<Integer> aset = new ArrayList<Integer>();
                for (int i : activity.remoteButtonCodes) aset.add(i);
                int deletecode = aset.indexOf(code);
                if (deletecode >= 0) activity.remoteButtonCodes[deletecode] = EMPTY_CODE;
                activity.remoteButtonCodes[remotecodeindex] = code;
            }
            StringBuilder builder = new StringBuilder();
            // Each value is followed by a comma, so 46 slots give 46 numbers and a trailing comma,
            // which populateRemoteButtons parses back.
            for (int i = 0; i < activity.remoteButtonCodes.length; i++) { builder.append(activity.remoteButtonCodes[i]).append(","); }
            SharedPreferences.Editor editor = activity.preferences.edit();
            editor.putString("remotebuttons", builder.toString());
            editor.apply();
            if (code == EMPTY_CODE) AppUtils.showToast(activity, activity.getString(R.string.deleted));
            else AppUtils.showToast(activity, activity.getString(R.string.edited));
            // Passing true keeps populateRemoteButtons from re-reading storage, so the edit made
            // just above is what the list shows.
            activity.populateRemoteButtons(true);
            ListView listview = activity.findViewById(R.id.list_remotebuttons);
            listview.setSelection(remotecodeindex);
        }
    }

    /**
     * Logs a "started_settings" analytics event with the device's ANDROID_ID each time the screen
     * starts.
     */
    @Override public final void onStart() {
        super.onStart();
        Bundle b = new Bundle();
        b.putString("serial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        FirebaseAnalytics.getInstance(this).logEvent("started_settings", b);
    }

    /**
     * Custom builds set remote-config defaults, copy the current config strings into the store,
     * and then fetch. RemoteConfigObserver2 receives the fetch result. Every resume also reapplies
     * the current page when the selected tab differs, and recolours the three calibration ticks,
     * since calibration runs in another activity.
     */
    @Override public final void onResume(){
        super.onResume();
        if (isCustom) {
            Map<String, Object> defaultvalues = new HashMap<String, Object>();
            defaultvalues.put("educationvideos", "free, vip, phone, tv");
            defaultvalues.put("payments", "googleplay");
            defaultvalues.put("promocodes", "");
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaultsAsync(defaultvalues);
            saveStoreSettings();
            remoteConfig.fetch().addOnCompleteListener(this, new RemoteConfigObserver2(SettingsActivity.this));
        }
        if (selectedMenuIndex != settingsTabs.getSelectedTabPosition()) showSettingsPage(selectedMenuIndex);

        float xc = 0.0f;
        float yc = 0.0f;
        float x = preferences.getFloat("pxsinmillix", 0.0f);
        // For each tick the two stored values are summed. With both keys missing the sum is 0 and
        // the tick is greyed; otherwise the grey filter is removed.
        float y = x+preferences.getFloat("pxsinmilliy", 0.0f);
        xc = preferences.getFloat("pxsinmillixc", 0.0f);
        yc = xc+preferences.getFloat("pxsinmilliyc", 0.0f);
        float xcl = preferences.getFloat("pxsinmillixcl", 0.0f);
        float ycl = xcl+preferences.getFloat("pxsinmilliycl", 0.0f);

        ImageView calibrated_direct = findViewById(R.id.calibratedcheck_direct);
        ImageView calibrated_casted_p = findViewById(R.id.calibratedcheck_casted_p);
        ImageView calibrated_casted_l = findViewById(R.id.calibratedcheck_casted_l);
        if (y == 0.0f) calibrated_direct.setColorFilter(Color.argb(255, 170, 170, 170));
        else calibrated_direct.setColorFilter(null);
        if (yc == 0.0f) calibrated_casted_p.setColorFilter(Color.argb(255, 170, 170, 170));
        else calibrated_casted_p.setColorFilter(null);
        if (ycl == 0.0f) calibrated_casted_l.setColorFilter(Color.argb(255, 170, 170, 170));
        else calibrated_casted_l.setColorFilter(null);
    }

    /**
     * Permission is checked again directly rather than read from grantResults. Request code 1
     * continues to the reset dialog and 2 to the change dialog, and a denial shows a toast.
     */
    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ContextCompat.checkSelfPermission(SettingsActivity.this, "android.permission.READ_EXTERNAL_STORAGE") == 0) {
            if (requestCode == 1) confirmResetScreensaver();
            else if (requestCode == 2) confirmChangeScreensaver();
        } else AppUtils.showToast(SettingsActivity.this, getString(R.string.permission_error));
    }

    /**
     * Stores the current page so onCreate can select its tab again after recreation.
     */
    @Override public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("lastTab", selectedMenuIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the "payments", "promocodes" and "educationvideos" remote-config strings into
     * "savedsettings" under the same keys. It relies on remoteConfig having been assigned in
     * onResume.
     */
    public final void saveStoreSettings() {
        SharedPreferences appvalues = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appvalues.edit();
        editor.putString("payments", remoteConfig.getString("payments"));
        editor.putString("promocodes", remoteConfig.getString("promocodes"));
        editor.putString("educationvideos", remoteConfig.getString("educationvideos"));
        editor.apply();
    }

    // Hidden key sequences: five volume-up presses followed by volume-down offer the calibration panel,
    // five volume-down presses followed by volume-up open the launcher.
    @Override public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Trace: five volume-up releases bring volumeUpCount to 5. A volume-down then makes it 6
        // and opens the dialog, while any other key at 5 resets it to 0. After the dialog the
        // counter is 7 and only rises, so the sequence works once per activity instance. Other
        // keys before the fifth press do not reset the count.
        if (volumeUpCount == 5) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) volumeUpCount++;
            else volumeUpCount = 0;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) volumeUpCount++;

        // Mirror counter: five volume-downs followed by a volume-up reach 6 and open MainLauncher,
        // also once per instance.
        if (volumeDownCount == 5) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) volumeDownCount++;
            else volumeDownCount = 0;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) volumeDownCount++;

        if (volumeDownCount == 6) {
            volumeDownCount++;
            startActivity(new Intent(SettingsActivity.this, MainLauncher.class));
        }
        if (volumeUpCount == 6) {
            volumeUpCount++;
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle("Calibration!");
            builder.setMessage("Show calibration data?");
            // "Show" reveals the hidden calibration panel in the calibration page.
            builder.setPositiveButton("Show", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    findViewById(R.id.calibrationpanel).setVisibility(View.VISIBLE);
                }
            });
            builder.setNegativeButton("Hide", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getResources().getBoolean(R.bool.publicVIP);
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
        // On custom builds whose agent string is "Public", a menu key on devices from one named
        // manufacturer is consumed and handled as back.
        if (getResources().getBoolean(R.bool.iscustom) && getString(R.string.agent).equals("Public")) {
            boolean ch = keyCode == KeyEvent.KEYCODE_MENU;
            if (ch && Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Any key or touch marks the user as active, which lets spinner listeners start saving. The
     * flag is never cleared.
     */
    @Override public final boolean dispatchKeyEvent(KeyEvent event) { userTouched = true; return super.dispatchKeyEvent(event); }
    @Override public final boolean dispatchTouchEvent(MotionEvent ev) { userTouched = true; return super.dispatchTouchEvent(ev); }

    /**
     * Records page as selectedMenuIndex, highlights it in the side menu, and shows exactly one of
     * the three boxes. Pages outside 0 to 2 only update the index and the highlight.
     */
    public final void showSettingsPage(int page) {
        selectedMenuIndex = page;
        final ListView settings_menu = findViewById(R.id.settings_menu);
        settings_menu.setSelection(page);
        if (page == 0) {
            userInterfaceBox.setVisibility(View.VISIBLE);
            touchGesturesBox.setVisibility(View.GONE);
            calibrationBox.setVisibility(View.GONE);
        }
        else if (page == 1) {
            userInterfaceBox.setVisibility(View.GONE);
            touchGesturesBox.setVisibility(View.VISIBLE);
            calibrationBox.setVisibility(View.GONE);
        }
        else if (page == 2) {
            userInterfaceBox.setVisibility(View.GONE);
            touchGesturesBox.setVisibility(View.GONE);
            calibrationBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks before deleting the custom screensaver file. A missing file counts as deleted, so the
     * default-screensaver toast shows in that case too; only a failed delete shows the error.
     */
    public final void confirmResetScreensaver() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.reset_alert);
        builder.setMessage(R.string.delete_screensaver);
        builder.setPositiveButton("Yes, delete it", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                File image = new File(SettingsActivity.this.getFilesDir(), "customscreensaver.png");
                boolean deleted = true;
                if (image.exists()) deleted = image.delete();
                if (!deleted) AppUtils.showToastById(SettingsActivity.this, R.string.unable_change_screensaver);
                else AppUtils.showToast(SettingsActivity.this, SettingsActivity.this.getString(R.string.default_screensaver));
            }
        });
        builder.setNegativeButton("No, Keep it", new CloseDismissListener());
        builder.show();
    }

    /**
     * Asks before replacing the screensaver, and "yes" continues to chooseScreensaverImage.
     */
    public final void confirmChangeScreensaver() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.change_alert);
        builder.setMessage(R.string.replace_screensaver);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                chooseScreensaverImage();
            }
        });
        builder.setNegativeButton(R.string.no, new AckDismissListener());
        builder.show();
    }

    /**
     * Box builds choose between two storage roots, browse with FilePickerDialog limited to image
     * extensions, and copy the chosen file here. Other builds launch the pick intent from
     * CameraIntentHelper with request code 7, which onActivityResult finishes.
     */
    public final void chooseScreensaverImage() {
        if (isBox) {
            String[] items = new String[]{ getString(R.string.default_storage), getString(R.string.external_storage) };
            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.select_directory);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DialogProperties config;

                    if (which == 0) config = new DialogProperties();
                    else config = new DialogProperties();
                    // Choice 0 browses from /sdcard and choice 1 from /mnt. The root and the
                    // starting directory are set to the same path.
                    if (which == 0) config.root = new File("/sdcard");
                    else  config.root = new File("/mnt");
                    if (which == 0) config.offset = new File("/sdcard");
                    else config.offset = new File("/mnt");

                    config.selection_mode = 0;
                    config.selection_type = 0;
                    config.extensions = new String[]{"jpg", "png", "jpeg", "img"};

                    FilePickerDialog dialog2 = new FilePickerDialog(SettingsActivity.this, config);
                    dialog2.setTitle(getResources().getString(R.string.screen_saver));
                    dialog2.setDialogSelectionListener(new DialogSelectionListener() {
                        @Override public void onSelectedFilePaths(final String[] paths) {
                            // Only the first selected path is used. The old file is deleted before
                            // copying; if that fails, nothing is copied and an error toast shows.
                            if (paths[0] != null) {
                                final File f = new File(paths[0]);
                                File dir = null;
                                boolean deleted = true;
                                dir = SettingsActivity.this.getFilesDir();
                                File image = new File(dir, "customscreensaver.png");
                                if (image.exists()) deleted = image.delete();
                                if (!deleted) AppUtils.showToastById(SettingsActivity.this, R.string.unable_change_screensaver);
                                else {
                                    ImageView currentscreensaver = findViewById(R.id.currentscreensaver);
                                    currentscreensaver.setImageBitmap(null);
                                    File directory = SettingsActivity.this.getFilesDir();
                                    image = new File(directory, "customscreensaver.png");
                                    // Copies raw bytes in 1 KB blocks into customscreensaver.png,
                                    // whatever the source format. Try-with-resources closes both
                                    // streams before the success toast, and the preview then
                                    // reloads without caches. I/O failures are only printed.
                                    try (InputStream in = new FileInputStream(f)) {
                                        try (OutputStream out = new FileOutputStream(image)) {
                                            long filelength = f.length();
                                            byte[] buffer = new byte[1024];
                                            int length;
                                            while ((length = in.read(buffer)) > 0) {
                                                out.write(buffer, 0, length);
                                            }
                                        }
                                        AppUtils.showToastById(SettingsActivity.this, R.string.edited);
                                        currentscreensaver = findViewById(R.id.currentscreensaver);
                                        if (image.exists()) {
                                            RequestManager requestManager = Glide.with(SettingsActivity.this);
                                            RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable().load(image);
                                            requestBuilder.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(currentscreensaver);
                                        }
                                    } catch (FileNotFoundException exception) {
                                        exception.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    dialog2.setOnKeyListener(new BackKeyListener());
                    dialog2.show();
                }
            });
            builder.setOnKeyListener(new MenuKeyListener());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else{
            Intent cameraIntent = CameraIntentHelper.getPickImageIntent(SettingsActivity.this);
            if (cameraIntent != null) startActivityForResult(cameraIntent, 7);
        }
    }

    /**
     * Request code for an image document chosen through the system picker. onActivityResult
     * handles it alongside code 7 from chooseScreensaverImage.
     */
    private final static int FILE_SELECT_CODE = 5;
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == FILE_SELECT_CODE) {
            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                // The document id has the form type:id, and the part after the colon is used as
                // the MediaStore row id. Example: "image:42" gives "42", which is queried in the
                // images table for its file path.
                String wholeID = DocumentsContract.getDocumentId(selectedImage);
                String id = wholeID.split(":")[1];
                String[] projection = { MediaStore.Images.Media.DATA };
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = new String[] { id };
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                String filePath = "";
                int column_index = cursor.getColumnIndex(projection[0]);
                // An empty cursor leaves filePath as the empty string, and a null DATA value gives
                // null. Only null stops here, with an "Error" toast.
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
                cursor.close();
                if (filePath == null) {
                    AppUtils.showToast(this, "Error");
                    return;
                }
                File f = new File(filePath);

                File directory = this.getFilesDir();
                File image = new File(directory, "customscreensaver.png");
                // Opening the output stream truncates any existing screensaver file, so no delete
                // is needed on this path.
                try (InputStream in = new FileInputStream(f)) {
                    try (OutputStream out = new FileOutputStream(image)) {
                        AppUtils.showToast(this, getString(R.string.saving));
                        long filelength = f.length();
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    }
                    AppUtils.showToastById(this, R.string.edited);
                } catch (FileNotFoundException exception) {
                    exception.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else AppUtils.showToast(this, getString(R.string.selection_error));
        } else if (resultCode == RESULT_OK && requestCode == 7) {
            Bitmap bitmap;
            // A result with no extras goes to CameraIntentHelper to obtain the image; otherwise
            // the "data" extra holds the camera bitmap.
            if (data == null || data.getExtras() == null) bitmap = CameraIntentHelper.getImageFromResult(this, resultCode, data);
            else bitmap = (Bitmap) data.getExtras().get("data");
            File dir = null;
            boolean deleted = true;

            if (bitmap != null) {
                dir = this.getFilesDir();
                File image = new File(dir, "customscreensaver.png");
                if (image.exists()) deleted = image.delete();
                if (!deleted) AppUtils.showToastById(this, R.string.unable_change_screensaver);
                else {
                    ImageView currentscreensaver = findViewById(R.id.currentscreensaver);
                    currentscreensaver.setImageBitmap(null);
                    File directory = this.getFilesDir();
                    image = new File(directory, "customscreensaver.png");
                    try (OutputStream out = new FileOutputStream(image)) {
                        // PNG is lossless, so the quality argument of 90 does not change the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                        AppUtils.showToastById(this, R.string.edited);
                        final ImageView currentscreensaverx = findViewById(R.id.currentscreensaver);
                        if (image.exists()) {
                            RequestManager requestManager = Glide.with(this);
                            RequestBuilder<Drawable> requestBuilder = requestManager.asDrawable().load(image);
                            requestBuilder.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(currentscreensaverx);
                        }
                    } catch (IOException exception) {
                        throw new RuntimeException(exception);
                    }
                }
            }
            else {
                // A null bitmap shows an error and reopens the chooser so the user can try again.
                AppUtils.showToastById(SettingsActivity.this, R.string.unable_change_screensaver);
                chooseScreensaverImage();
            }
        }
    }
}
