/*
 * Fills a fixed pool of sub menu buttons and their caption text views for a chosen menu page,
 * binds each button to a numeric chart or dispatch command, and slides the sub menu in from the
 * right. Each page fills slots from 0 upward, adds optional items by advancing a running slot
 * counter, and hides the slots past the last one it used, so list order decides on-screen order.
 * Many click handlers first write shared fields such as selectedIndex or the custom optotype
 * values and then issue the command, so those fields hold the new values when the command runs.
 * setMainMenuVisible is the counterpart: it shows or hides the main menu, closes an open sub menu
 * through the flagD marker, and moves focus.
 */
package com.belvotro.OptoCharts;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseActivity;
import charts.ChartResources;
import com.belvotro.OptoCharts.help.BackService;
import com.belvotro.OptoCharts.tools.CustomOptotypesEditor;
import java.util.ArrayList;
import model.ChartModel;

/**
 * Holds chart and menu state in public mutable fields; the sub menu builder reads them to decide
 * which items appear, and click handlers write them before issuing commands.
 */
public class ChartActivity extends BaseActivity implements ChartModel.ChartCallback, BackService.ServiceListener, ServiceConnection {

    public static final int MENU_CODE = 0;

    /**
     * Set only when a custom chart with a non-empty alphabet is picked on page 19: customSize
     * takes sizeRatio, customSpacing takes offsetYRatio, customScale takes offsetXRatio and
     * customOptotypes takes the alphabet.
     */
    public float customSpacing;
    public String customOptotypes;
    public SharedPreferences prefs;
    public int[] primaryValues;
    public int[] secondaryValues;
    public float customSize;
    public float customScale;

    /**
     * Starts at -1 and is overwritten by variant buttons on pages 2, 6 and 7 just before their
     * command; buttons that do not write it leave the previous value in place.
     */
    public int selectedIndex = -1;
    public int menuIndex = 0;

    /**
     * Both fields hold references to the arrays in ChartResources, not copies, because Java array
     * assignment copies only the reference.
     */
    public float[] defaultSizes = ChartResources.defaultSizes;
    public String[] decimalLabels = ChartResources.decimalLabels;

    public final ArrayList<TextView> gestureTextViews = new ArrayList<>();
    public final ArrayList<Button> buttons = new ArrayList<>();

    public int currentMenu = 0;
    public int chartType = 0;
    public int chartMode = 0;
    public int chartSubtype = 0;
    public int[] chartImages = {R.drawable.chart_e};
    /**
     * The default 41 matches none of 42, 43 or 44, so the width button on page 4 starts with the
     * sloping icon.
     */
    public int fillMode = 41;
    public boolean alternateOffsets = false;
    /**
     * Always equal to the last value passed to setMainMenuVisible.
     */
    public boolean canNavigate = true;
    /**
     * Set to true whenever populateSubMenu shows the sub menu; setMainMenuVisible clears it when
     * it hides sub_menu, so the sub menu is hidden at most once per opening.
     */
    public boolean flagD = false;
    /**
     * Read once per populateSubMenu call and copied, so it decides whether setGestureInfo(true)
     * runs when that call's slide animation ends.
     */
    public boolean animateSubMenu = false;
    public boolean isCustomBuild = false;
    /**
     * Ranges over 1 to 5 from the page 19 buttons; it is written before the alphabet check, so it
     * changes even when the chosen chart turns out to be empty.
     */
    public int customChartIndex = 1;
    /**
     * When true, populateSubMenu hands the work to populateAttachedSubMenu, and hiding the main
     * menu may move focus to choice_1.
     */
    public boolean attached = false;
    public boolean screenMirrorEnabled = false;
    /**
     * Zero means no saved focus target, in which case tv_menu_chart receives focus when the main
     * menu is shown.
     */
    public int focusViewId = 0;

    /**
     * Both buttons and gestureTextViews must hold at least 11 entries: page 2 writes index 10, and
     * page 1 reaches index 10 when the count fingers item is added. A page number with no case
     * changes no buttons, but the sub menu is still shown and animated with whatever the slots
     * held before.
     */
    public final void populateSubMenu(int page) {

        // When attached, the sub menu is built by a separate routine
        if (attached) {
            // The early return skips every page below as well as the show, animate and flagD steps
            // at the end.
            populateAttachedSubMenu(page);
            return;
        }

        switch (page) {


            // Page 19 binds five slots to stored custom charts 1 to 5, slot 5 opens the custom
            // optotype editor, and every slot from 6 up is hidden.
            case 19:
                buttons.get(0).setBackgroundResource(R.mipmap.icon_custom_o);
                buttons.get(0).setVisibility(View.VISIBLE);
                buttons.get(0).setOnClickListener(v -> {
                    customChartIndex = 1;

                    // Settings are loaded at click time, not when the menu is built, so edits
                    // saved in the editor after the menu opened are picked up.
                    CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.loadSettings(1, ChartActivity.this);

                    // An empty alphabet only shows a toast; the custom fields keep their old
                    // values and no chart command is sent.
                    if (settings.alphabet.isEmpty()) {
                        ToastHelper.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                    } else {

                        // All four values are assigned before handleChartCommand(19, true) is
                        // called, so anything that command reads from these fields sees the chosen
                        // chart.
                        customSize = settings.sizeRatio;
                        customSpacing = settings.offsetYRatio;
                        customScale = settings.offsetXRatio;
                        customOptotypes = settings.alphabet;


                        // Every custom slot sends the same command 19; the charts differ only
                        // through customChartIndex and the copied fields.
                        handleChartCommand(19, true);

                    }
                });
                gestureTextViews.get(0).setText(getString(R.string.chart) + " 1");


                buttons.get(1).setBackgroundResource(R.mipmap.icon_custom_o);
                buttons.get(1).setVisibility(View.VISIBLE);
                // Same steps as slot 0 with stored chart 2; slots 2 to 4 follow the same pattern
                // with charts 3 to 5.
                buttons.get(1).setOnClickListener(v -> {
                    customChartIndex = 2;

                    CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.loadSettings(2, ChartActivity.this);

                    if (settings.alphabet.isEmpty()) {
                        ToastHelper.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                    } else {

                        customSize = settings.sizeRatio;
                        customSpacing = settings.offsetYRatio;
                        customScale = settings.offsetXRatio;
                        customOptotypes = settings.alphabet;


                        handleChartCommand(19, true);

                    }
                });
                gestureTextViews.get(1).setText(getString(R.string.chart) + " 2");

                buttons.get(2).setBackgroundResource(R.mipmap.icon_custom_o);
                buttons.get(2).setVisibility(View.VISIBLE);
                buttons.get(2).setOnClickListener(v -> {
                    customChartIndex = 3;

                    CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.loadSettings(3, ChartActivity.this);

                    if (settings.alphabet.isEmpty()) {
                        ToastHelper.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                    } else {

                        customSize = settings.sizeRatio;
                        customSpacing = settings.offsetYRatio;
                        customScale = settings.offsetXRatio;
                        customOptotypes = settings.alphabet;


                        handleChartCommand(19, true);

                    }

                });
                gestureTextViews.get(2).setText(getString(R.string.chart) + " 3");


                buttons.get(3).setBackgroundResource(R.mipmap.icon_custom_o);
                buttons.get(3).setVisibility(View.VISIBLE);
                buttons.get(3).setOnClickListener(v -> {
                    customChartIndex = 4;
                    CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.loadSettings(4, ChartActivity.this);

                    if (settings.alphabet.isEmpty()) {
                        ToastHelper.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                    } else {

                        customSize = settings.sizeRatio;
                        customSpacing = settings.offsetYRatio;
                        customScale = settings.offsetXRatio;
                        customOptotypes = settings.alphabet;


                        handleChartCommand(19, true);

                    }

                });
                gestureTextViews.get(3).setText(getString(R.string.chart) + " 4");

                buttons.get(4).setBackgroundResource(R.mipmap.icon_custom_o);
                buttons.get(4).setVisibility(View.VISIBLE);
                buttons.get(4).setOnClickListener(v -> {
                    customChartIndex = 5;
                    CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.loadSettings(5, ChartActivity.this);

                    if (settings.alphabet.isEmpty()) {
                        ToastHelper.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                    } else {

                        customSize = settings.sizeRatio;
                        customSpacing = settings.offsetYRatio;
                        customScale = settings.offsetXRatio;
                        customOptotypes = settings.alphabet;


                        handleChartCommand(19, true);

                    }

                });
                gestureTextViews.get(4).setText(getString(R.string.chart) + " 5");

                buttons.get(5).setBackgroundResource(R.mipmap.icon_set);
                buttons.get(5).setVisibility(View.VISIBLE);
                buttons.get(5).setOnClickListener(v -> {
                    // Request code 10 identifies this launch when the editor's result comes back
                    // through the activity result callback.
                    startActivityForResult(new Intent(this, CustomOptotypesEditor.class), 10);
                });
                gestureTextViews.get(5).setText(R.string.custom_charts_settings);

                for (int i = 6; i < buttons.size(); i++)
                    buttons.get(i).setVisibility(View.GONE);
                break;
            // Page 1 lists the letter charts. With chartSubtype 0 and neither isCustomBuild nor
            // isKEC set, slot 5 holds the custom alphabet, 6 pediatric, 7 illiterate, 8 custom
            // font, 9 duochrome, i ends at 10, and slots 10 onward are hidden.
            case 1: {
                buttons.get(0).setVisibility(View.VISIBLE);
                buttons.get(0).setBackgroundResource(R.mipmap.icon_landlotc);
                buttons.get(0).setOnClickListener(v -> handleChartCommand(12, true));
                gestureTextViews.get(0).setText(getString(R.string.chart_landlot_c));


                buttons.get(1).setVisibility(View.VISIBLE);
                buttons.get(1).setBackgroundResource(R.mipmap.icon_landlotc_o);
                buttons.get(1).setOnClickListener(v -> handleChartCommand(13, true));
                gestureTextViews.get(1).setText(getString(R.string.chart_landlot_c_o));

                buttons.get(2).setVisibility(View.VISIBLE);
                buttons.get(2).setBackgroundResource(R.mipmap.icon_charte);
                buttons.get(2).setOnClickListener(v -> handleChartCommand(11, true));
                gestureTextViews.get(2).setText(getString(R.string.chart_e));

                buttons.get(3).setVisibility(View.VISIBLE);
                buttons.get(3).setBackgroundResource(R.mipmap.icon_alphabetic);
                buttons.get(3).setOnClickListener(v -> handleChartCommand(14, true));
                gestureTextViews.get(3).setText(getString(R.string.chart_a));


                buttons.get(4).setVisibility(View.VISIBLE);
                buttons.get(4).setBackgroundResource(R.mipmap.icon_numeral);
                buttons.get(4).setOnClickListener(v -> handleChartCommand(15, true));
                gestureTextViews.get(4).setText(getString(R.string.chart_n));

                // i is the next free slot; it stays 5 only if the chartSubtype checks below add no
                // item.
                int i = 5;


                // chartSubtype 1 or 3 shows Arabic, 2 shows Hindi, and 0 or below shows the custom
                // alphabet. Any other positive value adds nothing and leaves slot 5 as it was, so
                // pediatric moves up to slot 5; with chartSubtype 4 the loop then hides from index
                // 9, or 10 with count fingers.
                if (chartSubtype > 0) {
                    if (chartSubtype == 1 || chartSubtype == 3) {
                        int j = 5;
                        buttons.get(j).setVisibility(View.VISIBLE);
                        buttons.get(j).setBackgroundResource(R.mipmap.icon_chart_arabic);
                        // All three variants of slot 5 send command 18; only the icon and caption
                        // differ.
                        buttons.get(j).setOnClickListener(v -> handleChartCommand(18, true));
                        gestureTextViews.get(j).setText(getString(R.string.arabic));
                        i++;

                    } else if (chartSubtype == 2) {
                        int j = 5;
                        buttons.get(j).setVisibility(View.VISIBLE);
                        buttons.get(j).setBackgroundResource(R.mipmap.icon_chart_hindi);
                        buttons.get(j).setOnClickListener(v -> handleChartCommand(18, true));
                        gestureTextViews.get(j).setText("Hindi");
                        i++;
                    }
                } else {
                    int j = 5;
                    buttons.get(j).setVisibility(View.VISIBLE);
                    buttons.get(j).setBackgroundResource(R.mipmap.icon_custom_a);
                    buttons.get(j).setOnClickListener(v -> this.handleChartCommand(18, true));
                    gestureTextViews.get(j).setText(R.string.custom_alphabet);
                    i++;
                }


                buttons.get(i).setVisibility(View.VISIBLE);
                buttons.get(i).setBackgroundResource(R.mipmap.icon_pediatric);
                buttons.get(i).setOnClickListener(v -> handleChartCommand(16, true));
                gestureTextViews.get(i).setText(getString(R.string.chart_peds));
                i++;

                buttons.get(i).setVisibility(View.VISIBLE);
                buttons.get(i).setBackgroundResource(R.mipmap.icon_illiterate);
                buttons.get(i).setOnClickListener(v -> handleChartCommand(17, true));
                gestureTextViews.get(i).setText(getString(R.string.chart_illiterate));
                i++;

                buttons.get(i).setVisibility(View.VISIBLE);
                buttons.get(i).setBackgroundResource(R.mipmap.icon_custom_o);
                // A CustomFontClickListener instance handles this slot, so what the click does is
                // decided in that class rather than here.
                buttons.get(i).setOnClickListener(new CustomFontClickListener(this));
                gestureTextViews.get(i).setText(getString(R.string.chart_custom));
                i++;

                buttons.get(i).setBackgroundResource(R.mipmap.icon_duochromeready);
                buttons.get(i).setVisibility(View.VISIBLE);
                buttons.get(i).setOnClickListener(v -> dispatchCommand(27, true));
                gestureTextViews.get(i).setText(getString(R.string.duochrome_test));
                i++;

                // Count fingers appears when either the isCustomBuild field or the isKEC boolean
                // resource is true.
                if (isCustomBuild || getResources().getBoolean(R.bool.isKEC)) {
                    buttons.get(i).setBackgroundResource(R.mipmap.icon_counthand);
                    buttons.get(i).setVisibility(View.VISIBLE);
                    buttons.get(i).setOnClickListener(v -> dispatchCommand(98, true));
                    gestureTextViews.get(i).setText(getString(R.string.count_fingers));
                    i++;
                }


                // Hides every slot from the running counter upward, so leftovers from a longer
                // page disappear.
                for (int j = i; j < buttons.size(); j++) buttons.get(j).setVisibility(View.GONE);

                break;
            }
            // Page 2 has a fixed set of 11 test items in slots 0 to 10 and hides the rest.
            case 2:
                buttons.get(0).setBackgroundResource(R.mipmap.icon_dot);
                buttons.get(0).setVisibility(View.VISIBLE);
                buttons.get(0).setOnClickListener(v -> handleChartCommand(23, true));
                gestureTextViews.get(0).setText(R.string.fixation_point);


                buttons.get(1).setBackgroundResource(R.mipmap.icon_target);
                buttons.get(1).setVisibility(View.VISIBLE);
                buttons.get(1).setOnClickListener(v -> handleChartCommand(22, true));
                gestureTextViews.get(1).setText(R.string.target_sign);


                buttons.get(2).setBackgroundResource(R.mipmap.icon_extra_cctest);
                buttons.get(2).setVisibility(View.VISIBLE);
                buttons.get(2).setOnClickListener(v -> handleChartCommand(29, true));
                gestureTextViews.get(2).setText(R.string.cross_cylinder);


                buttons.get(3).setBackgroundResource(R.mipmap.icon_astigmatism);
                buttons.get(3).setVisibility(View.VISIBLE);
                buttons.get(3).setOnClickListener(v -> handleChartCommand(21, true));
                gestureTextViews.get(3).setText(getString(R.string.astigmatism));

                buttons.get(4).setBackgroundResource(R.mipmap.icon_extra_fanblock);
                buttons.get(4).setVisibility(View.VISIBLE);
                // Sends the same command 21 as slot 3 but sets selectedIndex to 1 first; slot 3
                // does not touch selectedIndex, so it runs with whatever value is left from the
                // last variant button.
                buttons.get(4).setOnClickListener(v -> {
                    selectedIndex = 1;
                    handleChartCommand(21, true);
                });
                gestureTextViews.get(4).setText(R.string.fanblock);




                buttons.get(5).setBackgroundResource(R.mipmap.icon_contrast);
                buttons.get(5).setVisibility(View.VISIBLE);
                buttons.get(5).setOnClickListener(v -> handleChartCommand(90, true));
                gestureTextViews.get(5).setText(getString(R.string.contrast_test));

                buttons.get(6).setBackgroundResource(R.mipmap.icon_colortest);
                buttons.get(6).setVisibility(View.VISIBLE);
                buttons.get(6).setOnClickListener(v -> handleChartCommand(26, true));
                gestureTextViews.get(6).setText(getString(R.string.color_vision_test));


                buttons.get(7).setBackgroundResource(R.mipmap.icon_amslergrid);
                buttons.get(7).setVisibility(View.VISIBLE);
                buttons.get(7).setOnClickListener(v -> handleChartCommand(25, true));
                gestureTextViews.get(7).setText(getString(R.string.amsler_grid));


                buttons.get(8).setBackgroundResource(R.mipmap.icon_crossgrid);
                buttons.get(8).setVisibility(View.VISIBLE);
                buttons.get(8).setOnClickListener(v -> handleChartCommand(96, true));
                gestureTextViews.get(8).setText(getString(R.string.cross_grid));


                buttons.get(9).setBackgroundResource(R.mipmap.icon_cobalt_blue);
                buttons.get(9).setVisibility(View.VISIBLE);
                buttons.get(9).setOnClickListener(v -> handleChartCommand(99, true));
                gestureTextViews.get(9).setText(getString(R.string.cobalt_blue));


                buttons.get(10).setBackgroundResource(R.mipmap.icon_child_f);
                buttons.get(10).setVisibility(View.VISIBLE);
                // Rebuilds the sub menu as page 7 by calling populateSubMenu again, which replays
                // the slide animation and resets the gesture info.
                buttons.get(10).setOnClickListener(v -> populateSubMenu(7));
                gestureTextViews.get(10).setText(getString(R.string.pediatric));


                for (int j = 11; j < buttons.size(); j++)
                    buttons.get(j).setVisibility(View.GONE);

                break;
            // Page 3 offers only the four view modes, commands 31 to 34, and hides every other
            // slot.
            case 3:

                buttons.get(0).setBackgroundResource(R.mipmap.icon_sheet);
                buttons.get(0).setVisibility(View.VISIBLE);
                buttons.get(0).setOnClickListener(v -> handleChartCommand(31, true));
                gestureTextViews.get(0).setText(R.string.view_sheet);


                buttons.get(1).setBackgroundResource(R.mipmap.icon_row);
                buttons.get(1).setVisibility(View.VISIBLE);
                buttons.get(1).setOnClickListener(v -> handleChartCommand(32, true));
                gestureTextViews.get(1).setText(R.string.view_row);


                buttons.get(2).setBackgroundResource(R.mipmap.icon_column);
                buttons.get(2).setVisibility(View.VISIBLE);
                buttons.get(2).setOnClickListener(v -> handleChartCommand(33, true));
                gestureTextViews.get(2).setText(R.string.view_column);


                buttons.get(3).setBackgroundResource(R.mipmap.icon_single);
                buttons.get(3).setVisibility(View.VISIBLE);
                buttons.get(3).setOnClickListener(v -> handleChartCommand(34, true));
                gestureTextViews.get(3).setText(R.string.view_single);


                for (int j = 4; j < buttons.size(); j++)
                    buttons.get(j).setVisibility(View.GONE);

                break;
            // Page 4 starts with the same four view modes as page 3, then adds items that depend
            // on chartType, alternateOffsets and fillMode, then settings.
            case 4: {

                buttons.get(0).setBackgroundResource(R.mipmap.icon_sheet);
                buttons.get(0).setVisibility(View.VISIBLE);
                buttons.get(0).setOnClickListener(v -> handleChartCommand(31, true));
                gestureTextViews.get(0).setText(R.string.view_sheet);


                buttons.get(1).setBackgroundResource(R.mipmap.icon_row);
                buttons.get(1).setVisibility(View.VISIBLE);
                buttons.get(1).setOnClickListener(v -> handleChartCommand(32, true));
                gestureTextViews.get(1).setText(R.string.view_row);


                buttons.get(2).setBackgroundResource(R.mipmap.icon_column);
                buttons.get(2).setVisibility(View.VISIBLE);
                buttons.get(2).setOnClickListener(v -> handleChartCommand(33, true));
                gestureTextViews.get(2).setText(R.string.view_column);


                buttons.get(3).setBackgroundResource(R.mipmap.icon_single);
                buttons.get(3).setVisibility(View.VISIBLE);
                buttons.get(3).setOnClickListener(v -> handleChartCommand(34, true));
                gestureTextViews.get(3).setText(R.string.view_single);


                int i = 4;


                // Holds for chartType 11 to 20 when alternateOffsets is false. For chartType 15
                // the red green, crowding and width items fill slots 4 to 6, i reaches 7, and
                // settings lands in slot 7.
                if (chartType > 10 && chartType <= 20 && !alternateOffsets) {

                    int j = 4;

                    buttons.get(j).setBackgroundResource(R.mipmap.icon_redgreen);
                    buttons.get(j).setVisibility(View.VISIBLE);
                    buttons.get(j).setOnClickListener(v -> handleChartCommand(61, true));
                    gestureTextViews.get(j).setText(R.string.red_green);
                    i++;


                    j = 5;

                    buttons.get(j).setBackgroundResource(R.mipmap.icon_crowding);
                    buttons.get(j).setVisibility(View.VISIBLE);
                    // Unlike most items this uses dispatchCommand with false as the second
                    // argument.
                    buttons.get(j).setOnClickListener(v -> dispatchCommand(79, false));
                    gestureTextViews.get(j).setText(R.string.crowding_effect);
                    i++;

                    j = 6;

                    // fillMode 42 and 44 both show the filling icon, 43 shows the wide icon, and
                    // any other value shows the sloping icon.
                    if (fillMode == 42) {
                        buttons.get(j).setBackgroundResource(R.mipmap.icon_filling);
                    } else if (fillMode == 43) {
                        buttons.get(j).setBackgroundResource(R.mipmap.icon_wide);
                    } else if (fillMode == 44) {
                        buttons.get(j).setBackgroundResource(R.mipmap.icon_filling);
                    } else {
                        buttons.get(j).setBackgroundResource(R.mipmap.icon_sloping);
                    }

                    buttons.get(j).setVisibility(View.VISIBLE);
                    // The icon is recomputed after dispatchCommand(81, false) returns, so it
                    // follows whatever fillMode that call leaves behind.
                    buttons.get(j).setOnClickListener(v -> {
                        dispatchCommand(81, false);


                        // A literal 6 is used because j is reassigned above and is therefore not
                        // effectively final, and Java lambdas may only capture effectively final
                        // locals.
                        int j1 = 6;
                        if (fillMode == 42) {
                            buttons.get(j1).setBackgroundResource(R.mipmap.icon_filling);
                        } else if (fillMode == 43) {
                            buttons.get(j1).setBackgroundResource(R.mipmap.icon_wide);
                        } else if (fillMode == 44) {
                            buttons.get(j1).setBackgroundResource(R.mipmap.icon_filling);
                        } else {
                            buttons.get(j1).setBackgroundResource(R.mipmap.icon_sloping);
                        }

                    });
                    gestureTextViews.get(j).setText(R.string.change_width);
                    i++;
                }


                // The negative item appears for chartType 21, 22, 23, 29 or 96. For chartType 22
                // the block above is skipped because 22 is above 20, so negative takes slot 4 and
                // settings slot 5.
                if (chartType == 23 || chartType == 22 || chartType == 96 || chartType == 21 || chartType == 29) {
                    buttons.get(i).setBackgroundResource(R.mipmap.icon_negative);
                    buttons.get(i).setVisibility(View.VISIBLE);
                    buttons.get(i).setOnClickListener(v -> handleChartCommand(62, true));
                    gestureTextViews.get(i).setText(R.string.negative);
                    i++;


                }

                buttons.get(i).setBackgroundResource(R.mipmap.icon_set);
                buttons.get(i).setVisibility(View.VISIBLE);
                // hideSubMenu runs before SettingsActivity is started.
                buttons.get(i).setOnClickListener(v -> {
                    hideSubMenu();
                    startActivity(new Intent(ChartActivity.this, SettingsActivity.class));

                });
                gestureTextViews.get(i).setText(getString(R.string.settings));
                i++;

                // The sound, screen saver, sleep and remote toggles stay visible
                for (int j = i; j < buttons.size(); j++)
                    if (buttons.get(j).getId() == R.id.submenusoundtog || buttons.get(j).getId() == R.id.submenuscrsaver || buttons.get(j).getId() == R.id.submenusleep || buttons.get(j).getId() == R.id.submenuremote) {
                        // Slots are matched by view id rather than position, so these toggles stay
                        // visible wherever they sit in the list, while every other slot past i is
                        // hidden.
                        buttons.get(j).setVisibility(View.VISIBLE);

                    } else
                        buttons.get(j).setVisibility(View.GONE);
                break;
            }
            // Page 5 holds the media and child fixation items, plus one optional mirror or
            // shortcut item in slot 4.
            case 5: {
                buttons.get(0).setBackgroundResource(R.mipmap.icon_education);
                buttons.get(0).setVisibility(View.VISIBLE);
                buttons.get(0).setOnClickListener(v -> dispatchCommand(76, true));
                gestureTextViews.get(0).setText(R.string.videos_educ);


                buttons.get(1).setBackgroundResource(R.mipmap.icon_child);
                buttons.get(1).setVisibility(View.VISIBLE);
                buttons.get(1).setOnClickListener(v -> dispatchCommand(77, true));
                gestureTextViews.get(1).setText(R.string.videos_child);


                buttons.get(2).setBackgroundResource(R.mipmap.icon_images);
                buttons.get(2).setVisibility(View.VISIBLE);
                buttons.get(2).setOnClickListener(v -> dispatchCommand(78, true));
                gestureTextViews.get(2).setText(R.string.images_gallery);


                buttons.get(3).setBackgroundResource(R.mipmap.icon_child_f);
                buttons.get(3).setVisibility(View.VISIBLE);
                buttons.get(3).setOnClickListener(v -> dispatchCommand(30, true));
                gestureTextViews.get(3).setText(R.string.child_fixation_target);

                int i = 4;


                // The item is added only if getMirrorIntent returns non-null while the menu is
                // being built; the click checks again, so a null intent at click time starts
                // nothing.
                if (getMirrorIntent() != null) {

                    buttons.get(i).setBackgroundResource(R.mipmap.icon_extra);
                    buttons.get(i).setVisibility(View.VISIBLE);
                    buttons.get(i).setOnClickListener(v -> {

                        if (getMirrorIntent() != null) {

                            // The preference defaults to an empty string; when it is empty a toast
                            // is shown, but the intent is started either way.
                            String packageName = prefs.getString("shortcut_package", "");

                            if (packageName.isEmpty()) {
                                ToastHelper.showToast(this, "IMPORTANT: When mirroring your phone screen to this device, click Home button to go back to chart in order not to cut the live feed. If you click the Back button it'll  terminate the connection");
                            }
                            startActivity(getMirrorIntent());
                        }


                    });
                    // The caption reads screen mirror only when screenMirrorEnabled is true and
                    // the publicVIP resource is false; otherwise it reads app shortcut.
                    gestureTextViews.get(i).setText(screenMirrorEnabled && !getResources().getBoolean(R.bool.publicVIP) ? R.string.screen_mirror : R.string.app_shortcut);
                    i++;

                }

                for (int j = i; j < buttons.size(); j++) buttons.get(j).setVisibility(View.GONE);


                break;
            }
            // Page 7 is reached from slot 10 of page 2 and sets selectedIndex before each dispatch
            // so the command can tell the variants apart.
            case 7: {

                buttons.get(0).setBackgroundResource(R.mipmap.icon_extra_okndrum);
                buttons.get(0).setVisibility(View.VISIBLE);
                // Both OKN drum slots send command 28; selectedIndex 0 or 1 is the only
                // difference.
                buttons.get(0).setOnClickListener(v -> {
                    selectedIndex = 0;
                    dispatchCommand(28, true);
                });
                gestureTextViews.get(0).setText(R.string.okn_drum);


                buttons.get(1).setBackgroundResource(R.mipmap.icon_extra_okndrum);
                buttons.get(1).setVisibility(View.VISIBLE);
                buttons.get(1).setOnClickListener(v -> {
                    selectedIndex = 1;
                    dispatchCommand(28, true);
                });
                gestureTextViews.get(1).setText("V. " + getString(R.string.okn_drum));



                buttons.get(2).setBackgroundResource(R.mipmap.icon_preferential_v);
                buttons.get(2).setVisibility(View.VISIBLE);
                // The grating items send command 97 with selectedIndex 1, 2 or 3; none of them
                // uses 0.
                buttons.get(2).setOnClickListener(v -> {
                    selectedIndex = 1;
                    dispatchCommand(97, true);
                });
                gestureTextViews.get(2).setText(R.string.grating_v);


                buttons.get(3).setBackgroundResource(R.mipmap.icon_preferential_h);
                buttons.get(3).setVisibility(View.VISIBLE);
                buttons.get(3).setOnClickListener(v -> {
                    selectedIndex = 2;
                    dispatchCommand(97, true);
                });
                gestureTextViews.get(3).setText(R.string.grating_h);


                int i = 4;

                // In a custom build a third grating item with selectedIndex 3 goes into slot 4,
                // and hiding starts at 5 instead of 4.
                if (isCustomBuild) {
                    buttons.get(i).setBackgroundResource(R.mipmap.icon_preferential_v);
                    buttons.get(i).setVisibility(View.VISIBLE);
                    buttons.get(i).setOnClickListener(v -> {
                        selectedIndex = 3;
                        dispatchCommand(97, true);
                    });
                    gestureTextViews.get(i).setText(R.string.grating);
                    i++;
                }

                for (int j = i; j < buttons.size(); j++) buttons.get(j).setVisibility(View.GONE);

                break;
            }
            // Page 6 always fills slots 0 to 6; each sets selectedIndex equal to its own slot
            // index before command 24. Slots 1 and 2 share the schober caption, as do slots 5 and
            // 6 with aneisokonia, so only the icon and selectedIndex tell them apart.
            case 6:

                buttons.get(0).setBackgroundResource(R.mipmap.icon_duochrome);
                buttons.get(0).setVisibility(View.VISIBLE);
                buttons.get(0).setOnClickListener(v -> {
                    selectedIndex = 0;
                    handleChartCommand(24, true);
                });
                gestureTextViews.get(0).setText("Worth 4 dot");



                buttons.get(1).setBackgroundResource(R.mipmap.icon_schober1);
                buttons.get(1).setVisibility(View.VISIBLE);
                buttons.get(1).setOnClickListener(v -> {
                    selectedIndex = 1;
                    handleChartCommand(24, true);
                });
                gestureTextViews.get(1).setText(R.string.schober_test);



                buttons.get(2).setBackgroundResource(R.mipmap.icon_schober2);
                buttons.get(2).setVisibility(View.VISIBLE);
                buttons.get(2).setOnClickListener(v -> {
                    selectedIndex = 2;
                    handleChartCommand(24, true);
                });
                gestureTextViews.get(2).setText(R.string.schober_test);



                buttons.get(3).setBackgroundResource(R.mipmap.icon_horizontal_align);
                buttons.get(3).setVisibility(View.VISIBLE);
                buttons.get(3).setOnClickListener(v -> {
                    selectedIndex = 3;
                    handleChartCommand(24, true);
                });
                gestureTextViews.get(3).setText(R.string.h_alignment);




                buttons.get(4).setBackgroundResource(R.mipmap.icon_vertical_align);
                buttons.get(4).setVisibility(View.VISIBLE);
                buttons.get(4).setOnClickListener(v -> {
                    selectedIndex = 4;
                    handleChartCommand(24, true);
                });
                gestureTextViews.get(4).setText(R.string.v_alignment);



                buttons.get(5).setBackgroundResource(R.mipmap.icon_aniseikonia1);
                buttons.get(5).setVisibility(View.VISIBLE);
                buttons.get(5).setOnClickListener(v -> {
                    selectedIndex = 5;
                    handleChartCommand(24, true);
                });
                gestureTextViews.get(5).setText(R.string.aneisokonia);



                buttons.get(6).setBackgroundResource(R.mipmap.icon_aniseikonia2);
                buttons.get(6).setVisibility(View.VISIBLE);
                buttons.get(6).setOnClickListener(v -> {
                    selectedIndex = 6;
                    handleChartCommand(24, true);
                });
                gestureTextViews.get(6).setText(R.string.aneisokonia);



                for (int j = 7; j < buttons.size(); j++) buttons.get(j).setVisibility(View.GONE);
                break;
            // An unknown page leaves every slot unchanged but still falls through to the show and
            // animate steps below.
            default:
                break;

        }

        // R.id.submenu must be a LinearLayout, or the cast throws.
        LinearLayout submenu = (LinearLayout) findViewById(R.id.submenu);
        submenu.setVisibility(View.VISIBLE);

        Animation small = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidefromright);

        // Copied into a local because the anonymous listener can capture only effectively final
        // locals; this also fixes the value at this moment, so a later change to animateSubMenu
        // before the animation ends has no effect on this run.
        boolean doShortCut = animateSubMenu;

        small.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Resets the horizontal position to 0 once the slide finishes, so the sub menu
                // settles at x 0 whatever offset the animation used.
                submenu.setX(0);
                if (doShortCut) {
                    setGestureInfo(true);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        submenu.startAnimation(small);

        // flagD marks the sub menu as open for setMainMenuVisible. setGestureInfo(false) runs at
        // once, while setGestureInfo(true) runs only when the animation ends and doShortCut was
        // true.
        flagD = true;
        setGestureInfo(false);
    }


    /**
     * Shows or hides the main menu, closes the sub menu if populateSubMenu left flagD set, and
     * moves focus; canNavigate always ends up equal to show.
     */
    public final void setMainMenuVisible(boolean show) {
        canNavigate = show;

        RelativeLayout mainMenu = (RelativeLayout) findViewById(R.id.main_menu);

        if (show) {
            // sub_menu is hidden only while flagD is set, and flagD is cleared right away, so a
            // second call does not hide it again until populateSubMenu sets the flag once more.
            if (flagD) {
                flagD = false;
                findViewById(R.id.sub_menu).setVisibility(View.GONE);
            }
            mainMenu.setVisibility(View.VISIBLE);
            // With no saved focusViewId, focus goes to tv_menu_chart; otherwise to the view with
            // the saved id, which must exist in this layout.
            if (focusViewId == 0)
                findViewById(R.id.tv_menu_chart).requestFocus();
            else {
                findViewById(focusViewId).requestFocus();
            }
        } else {
            // Hiding the main menu also closes an open sub menu, so neither menu stays on screen.
            mainMenu.setVisibility(View.GONE);
            if (flagD) {
                flagD = false;
                findViewById(R.id.sub_menu).setVisibility(View.GONE);

            }
            mainMenu.setVisibility(View.GONE);

        }



        // Applies only when hiding in attached mode: if both choice_1 and choices are visible,
        // focus moves to choice_1; if either is hidden, focus is not moved.
        if (!show && attached && (findViewById(R.id.choice_1).getVisibility() == View.VISIBLE) && (findViewById(R.id.choices).getVisibility() == View.VISIBLE)) {
            findViewById(R.id.choice_1).requestFocus();
        }
    }

}
