/*
 * Builds the activity's sub-menu from a category number. setupMenu fills a pool of reusable slots
 * with that category's items, taking each slot from the lists of layouts, icons and labels at the
 * same index. It wires each slot's click to a numeric command passed to handleChartCommand or
 * dispatchCommand, then hides the slots it did not use. Several items write shared fields such as
 * selectedIndex, customChartIndex and the custom size, scale, spacing and optotypes just before
 * issuing their command. Which items appear depends on chartSubtype, chartType, alternateOffsets,
 * duochromeMode, isCustomBuild and whether getMirrorIntent returns an intent. After filling, the
 * sub-menu is shown, the main menu hidden and focus requested, and flagD and canNavigate are
 * updated.
 */
package com.belvotro.OptoCharts;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import charts.ChartModel;
import com.belvotro.OptoCharts.help.BackService;
import com.belvotro.OptoCharts.tools.CustomOptotypesEditor;
import java.util.ArrayList;
import presets.ChartPresets;

/**
 * Activity that hosts the charts and their menus. It registers itself as a chart callback and a
 * service listener. Through ServiceConnection it also receives the connect and disconnect notices
 * of a bound service.
 */
public class ChartActivity extends AppCompatActivity implements
        ChartModel.ChartCallback,
        BackService.ServiceListener,
        ServiceConnection {

    /**
     * Read here only for the "shortcut_package" string. Because getString is given a "" default,
     * an unset key behaves the same as an empty value.
     */
    public SharedPreferences prefs;
    public static final int clickCode = 0;
    public final ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Slot containers of the sub-menu; index i of menuLayouts, icons and extraTextViews belongs to
     * the same slot. The three lists must stay parallel and hold at least as many entries as the
     * longest category, which is nine items in the Charts and Other Charts menus. Otherwise get(i)
     * throws IndexOutOfBoundsException.
     */
    public final ArrayList<LinearLayout> menuLayouts = new ArrayList<>();
    /**
     * Icon of each slot, indexed like menuLayouts.
     */
    public final ArrayList<ImageView> icons = new ArrayList<>();
    /**
     * Label of each slot, indexed like menuLayouts. Most labels come from string resources, but a
     * few are fixed texts such as "Hindi", "Schober" and "Worth 4 dot".
     */
    public final ArrayList<TextView> extraTextViews = new ArrayList<>();
    public int alternateIds[];
    public int resetKey = 0;
    /**
     * Settings of the custom chart last picked in the custom menu, copied from the loaded
     * CustomChart just before command 19 is issued. They keep their previous values when the
     * picked chart has no optotypes.
     */
    public float customSize, customScale, customSpacing; public String customOptotypes;
    /**
     * Set to false at the end of setupMenu, once the sub-menu is on screen.
     */
    public boolean canNavigate = true;
    /**
     * Set to true at the end of setupMenu, together with canNavigate.
     */
    public boolean flagD = false;
    public int[] chartOrder;
    /**
     * Variant index that several sub-menu items write just before their command; it stays -1 until
     * one of them is clicked. Items sharing a command code differ only in this value, e.g. the
     * seven binocular items all issue 24 with indexes 0 to 6.
     */
    public int selectedIndex = -1;
    /**
     * Holds the same array object as ChartPresets.SIZE_STEPS rather than a copy, so element writes
     * through either reference are seen by both.
     */
    public float[] sizeSteps = ChartPresets.SIZE_STEPS;
    public int menuPosition = 0;
    /**
     * Current chart code, read by the Options menu to decide which extra items it adds.
     */
    public int chartType = 0;
    public int itemPosition = 0;
    /**
     * Chooses the script item of the Charts menu: 1 or 3 gives Arabic, 2 gives Hindi, 0 or below
     * gives the custom alphabet, and anything above 3 gives none.
     */
    public int chartSubtype = 0;
    /**
     * When true, the Options menu leaves out the red-green and crowding items even for chartType
     * 11 to 20.
     */
    public boolean alternateOffsets = false;
    /**
     * When true, each item of the built-in menus is explicitly enabled or disabled as it is
     * placed. The custom chart menu (19) sets no enabled state.
     */
    public boolean duochromeMode = false;
    /**
     * Custom chart number, 1 to 5. The custom menu writes it before checking whether the chart is
     * empty, so it holds the clicked number even when that click is refused.
     */
    public int customChartIndex = 1;
    /**
     * Decides the label of the mirroring item, together with the publicVIP boolean resource.
     */
    public boolean isCustomBuild = false;
    /**
     * Resource id of the main-menu entry the open sub-menu belongs to. Menu 19 does not write it,
     * so it keeps the previous value.
     */
    public int focusViewId = 0;

    // Fills the sub-menu with the items of the given category and shows it.
    public final void setupMenu(int menu) {
        // Each case fills slots 0, 1, 2 and so on through the post-incremented cols counter, so an
        // item's slot is the number of items added before it. The loop closing each case hides the
        // slots from cols onward, which clears items left over from a larger menu shown earlier. A
        // menu value with no case changes no slot but still runs the show-and-focus steps after
        // the switch.
        switch (menu) {
            // Five custom chart items plus a settings item, six slots in all. Each item loads its
            // chart when clicked, not when the menu is built, so changes saved after the menu
            // opened are picked up.
            case 19 -> {
                // Custom optotype charts
                int cols = 0;

                // cols++ returns the old value, so col is 0 and cols becomes 1. The same pattern
                // gives col2 = 1, col3 = 2 and so on.
                final int col = cols++;
                icons.get(col).setImageResource(R.mipmap.icon_custom_o);
                menuLayouts.get(col).setVisibility(View.VISIBLE);
                // The click listener is replaced every time the menu is built, so a slot's click
                // always belongs to the item last placed in it.
                menuLayouts.get(col).setOnClickListener(e -> {
                    customChartIndex = 1;
                    // load(1, this) reads custom chart 1; the items for charts 2 to 5 below differ
                    // only in this number, the customChartIndex value and the label.
                    CustomOptotypesEditor.CustomChart chart = CustomOptotypesEditor.CustomChart.load(1, this);
                    // A chart with no optotypes is refused with a toast, and the four custom
                    // fields keep their earlier values. Command 19 is issued only for a non-empty
                    // chart.
                    if (chart.optotypes.isEmpty()) {
                        ToastHelper.show(this, getString(R.string.no_custom_optotypes_here));
                        return;
                    }
                    // All four fields are copied before handleChartCommand(19, true) is called, so
                    // they already hold this chart's values when the call starts.
                    customSize = chart.size;
                    customScale = chart.scale;
                    customSpacing = chart.spacing;
                    customOptotypes = chart.optotypes;
                    handleChartCommand(19, true);
                });
                // The label number matches the number passed to load, from "1" up to "5".
                extraTextViews.get(col).setText(getString(R.string.chart) + " 1");

                final int col2 = cols++;
                icons.get(col2).setImageResource(R.mipmap.icon_custom_o);
                menuLayouts.get(col2).setVisibility(View.VISIBLE);
                menuLayouts.get(col2).setOnClickListener(e -> {
                    customChartIndex = 2;
                    CustomOptotypesEditor.CustomChart chart = CustomOptotypesEditor.CustomChart.load(2, this);
                    if (chart.optotypes.isEmpty()) {
                        ToastHelper.show(this, getString(R.string.no_custom_optotypes_here));
                        return;
                    }
                    customSize = chart.size;
                    customScale = chart.scale;
                    customSpacing = chart.spacing;
                    customOptotypes = chart.optotypes;
                    handleChartCommand(19, true);
                });
                extraTextViews.get(col2).setText(getString(R.string.chart) + " 2");

                final int col3 = cols++;
                icons.get(col3).setImageResource(R.mipmap.icon_custom_o);
                menuLayouts.get(col3).setVisibility(View.VISIBLE);
                menuLayouts.get(col3).setOnClickListener(e -> {
                    customChartIndex = 3;
                    CustomOptotypesEditor.CustomChart chart = CustomOptotypesEditor.CustomChart.load(3, this);
                    if (chart.optotypes.isEmpty()) {
                        ToastHelper.show(this, getString(R.string.no_custom_optotypes_here));
                        return;
                    }
                    customSize = chart.size;
                    customScale = chart.scale;
                    customSpacing = chart.spacing;
                    customOptotypes = chart.optotypes;
                    handleChartCommand(19, true);
                });
                extraTextViews.get(col3).setText(getString(R.string.chart) + " 3");

                final int col4 = cols++;
                icons.get(col4).setImageResource(R.mipmap.icon_custom_o);
                menuLayouts.get(col4).setVisibility(View.VISIBLE);
                menuLayouts.get(col4).setOnClickListener(e -> {
                    customChartIndex = 4;
                    CustomOptotypesEditor.CustomChart chart = CustomOptotypesEditor.CustomChart.load(4, this);
                    if (chart.optotypes.isEmpty()) {
                        ToastHelper.show(this, getString(R.string.no_custom_optotypes_here));
                        return;
                    }
                    customSize = chart.size;
                    customScale = chart.scale;
                    customSpacing = chart.spacing;
                    customOptotypes = chart.optotypes;
                    handleChartCommand(19, true);
                });
                extraTextViews.get(col4).setText(getString(R.string.chart) + " 4");

                final int col5 = cols++;
                icons.get(col5).setImageResource(R.mipmap.icon_custom_o);
                menuLayouts.get(col5).setVisibility(View.VISIBLE);
                menuLayouts.get(col5).setOnClickListener(e -> {
                    customChartIndex = 5;
                    CustomOptotypesEditor.CustomChart chart = CustomOptotypesEditor.CustomChart.load(5, this);
                    if (chart.optotypes.isEmpty()) {
                        ToastHelper.show(this, getString(R.string.no_custom_optotypes_here));
                        return;
                    }
                    customSize = chart.size;
                    customScale = chart.scale;
                    customSpacing = chart.spacing;
                    customOptotypes = chart.optotypes;
                    handleChartCommand(19, true);
                });
                extraTextViews.get(col5).setText(getString(R.string.chart) + " 5");

                final int col6 = cols++;
                icons.get(col6).setImageResource(R.mipmap.icon_set);
                menuLayouts.get(col6).setVisibility(View.VISIBLE);
                // Opens the editor with request code 10, so its result comes back through
                // onActivityResult under that code.
                menuLayouts.get(col6).setOnClickListener(e -> startActivityForResult(new Intent(this, CustomOptotypesEditor.class), 10));
                extraTextViews.get(col6).setText(getString(R.string.custom_charts_settings));

                // cols is 6 here, so every slot from index 6 onward is hidden.
                for (int i = cols; i < menuLayouts.size(); i++) {
                    menuLayouts.get(i).setVisibility(View.GONE);
                }
            }
            // Built-in charts: five fixed items, at most one script item picked by chartSubtype,
            // then the pediatric, illiterate and duochrome items. That makes eight or nine slots.
            case 1 -> {
                // 0. Charts
                focusViewId = R.id.tv_menu_chart;
                int cols = 0;

                final int col = cols++;
                menuLayouts.get(col).setVisibility(View.VISIBLE);

                icons.get(col).setImageResource(R.mipmap.icon_landlotc);
                menuLayouts.get(col).setOnClickListener(e -> handleChartCommand(12, true));
                extraTextViews.get(col).setText(getString(R.string.chart_landlot_c_short));
                // In duochrome mode this item is explicitly enabled; items calling
                // setEnabled(false) instead are disabled in that mode.
                if (duochromeMode) menuLayouts.get(col).setEnabled(true);

                final int col2 = cols++;
                menuLayouts.get(col2).setVisibility(View.VISIBLE);

                icons.get(col2).setImageResource(R.mipmap.icon_landlotc_o);
                menuLayouts.get(col2).setOnClickListener(e -> handleChartCommand(13, true));
                extraTextViews.get(col2).setText(getString(R.string.chart_landlot_c_o_short));
                if (duochromeMode) menuLayouts.get(col2).setEnabled(true);

                final int col3 = cols++;
                menuLayouts.get(col3).setVisibility(View.VISIBLE);

                icons.get(col3).setImageResource(R.mipmap.icon_charte);
                menuLayouts.get(col3).setOnClickListener(e -> handleChartCommand(11, true));
                extraTextViews.get(col3).setText(getString(R.string.chart_e_short));
                if (duochromeMode) menuLayouts.get(col3).setEnabled(true);

                final int col4 = cols++;
                menuLayouts.get(col4).setVisibility(View.VISIBLE);

                icons.get(col4).setImageResource(R.mipmap.icon_alphabetic);
                menuLayouts.get(col4).setOnClickListener(e -> handleChartCommand(14, true));
                extraTextViews.get(col4).setText(getString(R.string.chart_a));
                if (duochromeMode) menuLayouts.get(col4).setEnabled(false);

                final int col5 = cols++;
                menuLayouts.get(col5).setVisibility(View.VISIBLE);

                icons.get(col5).setImageResource(R.mipmap.icon_numeral);
                menuLayouts.get(col5).setOnClickListener(e -> handleChartCommand(15, true));
                extraTextViews.get(col5).setText(getString(R.string.chart_n));
                if (duochromeMode) menuLayouts.get(col5).setEnabled(true);

                // Trace: chartSubtype 2 puts Hindi in slot 5, pediatric in 6, illiterate in 7 and
                // duochrome in 8, ending with cols at 9. chartSubtype 5 matches no label and fails
                // the <= 0 test, so pediatric moves to slot 5 and cols ends at 8.
                switch (chartSubtype) {
                    case 1, 3 -> {
                        final int colAr = cols++;
                        menuLayouts.get(colAr).setVisibility(View.VISIBLE);

                        icons.get(colAr).setImageResource(R.mipmap.icon_chart_arabic);
                        // All three script items issue the same code 18; only their icon and label
                        // differ.
                        menuLayouts.get(colAr).setOnClickListener(e -> handleChartCommand(18, true));
                        extraTextViews.get(colAr).setText(getString(R.string.arabic));
                        if (duochromeMode) menuLayouts.get(colAr).setEnabled(false);

                    }
                    case 2 -> {
                        final int colH = cols++;
                        menuLayouts.get(colH).setVisibility(View.VISIBLE);

                        icons.get(colH).setImageResource(R.mipmap.icon_chart_hindi);
                        menuLayouts.get(colH).setOnClickListener(e -> handleChartCommand(18, true));
                        extraTextViews.get(colH).setText("Hindi");
                        if (duochromeMode) menuLayouts.get(colH).setEnabled(false);
                    }
                    // Reached for chartSubtype 0, negative values and values above 3. Only 0 and
                    // the negatives get the custom alphabet item.
                    default -> {
                        // Only non-positive subtypes get the custom alphabet item
                        if (chartSubtype <= 0) {
                            final int colU = cols++;
                            menuLayouts.get(colU).setVisibility(View.VISIBLE);

                            icons.get(colU).setImageResource(R.mipmap.icon_custom_a);
                            menuLayouts.get(colU).setOnClickListener(e -> handleChartCommand(18, true));
                            extraTextViews.get(colU).setText(R.string.custom_alphabet);
                            if (duochromeMode) menuLayouts.get(colU).setEnabled(false);
                        }
                    }
                }
                // col7 takes whatever slot follows the script item, so despite its name its index
                // is 5 or 6 depending on chartSubtype.
                final int col7 = cols++;
                menuLayouts.get(col7).setVisibility(View.VISIBLE);

                icons.get(col7).setImageResource(R.mipmap.icon_pediatric);
                menuLayouts.get(col7).setOnClickListener(e -> handleChartCommand(16, true));
                extraTextViews.get(col7).setText(getString(R.string.chart_peds));
                if (duochromeMode) menuLayouts.get(col7).setEnabled(true);

                final int col8 = cols++;
                menuLayouts.get(col8).setVisibility(View.VISIBLE);

                icons.get(col8).setImageResource(R.mipmap.icon_illiterate);
                menuLayouts.get(col8).setOnClickListener(e -> handleChartCommand(17, true));
                extraTextViews.get(col8).setText(getString(R.string.chart_illiterate));
                if (duochromeMode) menuLayouts.get(col8).setEnabled(false);

                final int col9 = cols++;
                icons.get(col9).setImageResource(R.mipmap.icon_duochromeready);
                menuLayouts.get(col9).setVisibility(View.VISIBLE);
                // Unlike its neighbours, this item calls dispatchCommand rather than
                // handleChartCommand.
                menuLayouts.get(col9).setOnClickListener(endGame -> dispatchCommand(27, true));
                extraTextViews.get(col9).setText(getString(R.string.duochrome_test));
                if (duochromeMode) menuLayouts.get(col9).setEnabled(true);

                for (int i = cols; i < menuLayouts.size(); i++) {
                    menuLayouts.get(i).setVisibility(View.GONE);
                }
            }
            // Other charts: nine fixed items with no conditions, so slots 0 to 8 are filled on
            // every call.
            case 2 -> {
                // 1. Other Charts
                focusViewId = R.id.tv_menu_extra;
                int cols = 0;

                final int col = cols++;
                icons.get(col).setImageResource(R.mipmap.icon_dot);
                menuLayouts.get(col).setVisibility(View.VISIBLE);
                menuLayouts.get(col).setOnClickListener(e -> handleChartCommand(23, true));
                extraTextViews.get(col).setText(getString(R.string.fixation_point));
                if (duochromeMode) menuLayouts.get(col).setEnabled(true);

                final int col2 = cols++;
                icons.get(col2).setImageResource(R.mipmap.icon_target);
                menuLayouts.get(col2).setVisibility(View.VISIBLE);
                menuLayouts.get(col2).setOnClickListener(e -> handleChartCommand(22, true));
                extraTextViews.get(col2).setText(getString(R.string.target_sign));
                if (duochromeMode) menuLayouts.get(col2).setEnabled(true);

                final int col3 = cols++;
                icons.get(col3).setImageResource(R.mipmap.icon_extra_cctest);
                menuLayouts.get(col3).setVisibility(View.VISIBLE);
                menuLayouts.get(col3).setOnClickListener(e -> handleChartCommand(29, true));
                extraTextViews.get(col3).setText(getString(R.string.cross_cylinder));
                if (duochromeMode) menuLayouts.get(col3).setEnabled(false);

                final int col4 = cols++;
                icons.get(col4).setImageResource(R.mipmap.icon_astigmatism);
                menuLayouts.get(col4).setVisibility(View.VISIBLE);
                menuLayouts.get(col4).setOnClickListener(e -> handleChartCommand(21, true));
                extraTextViews.get(col4).setText(getString(R.string.astigmatism));
                if (duochromeMode) menuLayouts.get(col4).setEnabled(true);

                final int col5 = cols++;
                icons.get(col5).setImageResource(R.mipmap.icon_extra_fanblock);
                menuLayouts.get(col5).setVisibility(View.VISIBLE);
                // Issues the same code 21 as the astigmatism item, but sets selectedIndex to 1
                // first. The astigmatism item leaves selectedIndex at whatever an earlier click
                // wrote.
                menuLayouts.get(col5).setOnClickListener(e -> {
                    selectedIndex = 1;
                    handleChartCommand(21, true);
                });
                extraTextViews.get(col5).setText(getString(R.string.fanblock));
                if (duochromeMode) menuLayouts.get(col5).setEnabled(true);

                final int col6 = cols++;
                icons.get(col6).setImageResource(R.mipmap.icon_crossgrid);
                menuLayouts.get(col6).setVisibility(View.VISIBLE);
                menuLayouts.get(col6).setOnClickListener(e -> handleChartCommand(96, true));
                extraTextViews.get(col6).setText(getString(R.string.cross_grid));
                if (duochromeMode) menuLayouts.get(col6).setEnabled(false);

                final int col7 = cols++;
                icons.get(col7).setImageResource(R.mipmap.icon_contrast);
                menuLayouts.get(col7).setVisibility(View.VISIBLE);
                menuLayouts.get(col7).setOnClickListener(e -> handleChartCommand(90, true));
                extraTextViews.get(col7).setText(getString(R.string.contrast_test));
                if (duochromeMode) menuLayouts.get(col7).setEnabled(false);

                final int col8 = cols++;
                icons.get(col8).setImageResource(R.mipmap.icon_colortest);
                menuLayouts.get(col8).setVisibility(View.VISIBLE);
                menuLayouts.get(col8).setOnClickListener(e -> handleChartCommand(26, true));
                extraTextViews.get(col8).setText(getString(R.string.color_vision_test));
                if (duochromeMode) menuLayouts.get(col8).setEnabled(true);

                final int col9 = cols++;
                icons.get(col9).setImageResource(R.mipmap.icon_amslergrid);
                menuLayouts.get(col9).setVisibility(View.VISIBLE);
                menuLayouts.get(col9).setOnClickListener(e -> handleChartCommand(25, true));
                extraTextViews.get(col9).setText(getString(R.string.amsler_grid));
                if (duochromeMode) menuLayouts.get(col9).setEnabled(false);

                for (int i = cols; i < menuLayouts.size(); i++) {
                    menuLayouts.get(i).setVisibility(View.GONE);
                }
            }
            // Layout options: seven fixed items. The first three call dispatchCommand with codes
            // 41, 43 and 44, and the last four call handleChartCommand.
            case 3 -> {
                // 2. View layout
                focusViewId = R.id.tv_menu_view;
                int cols = 0;

                final int col = cols++;
                icons.get(col).setImageResource(R.mipmap.icon_sloping);
                menuLayouts.get(col).setVisibility(View.VISIBLE);
                menuLayouts.get(col).setOnClickListener(e -> dispatchCommand(41, true));
                extraTextViews.get(col).setText(getString(R.string.sloping) + " /LogMAR)");
                if (duochromeMode) menuLayouts.get(col).setEnabled(true);

                final int col2 = cols++;
                icons.get(col2).setImageResource(R.mipmap.icon_wide);
                menuLayouts.get(col2).setVisibility(View.VISIBLE);
                menuLayouts.get(col2).setOnClickListener(e -> dispatchCommand(43, true));
                extraTextViews.get(col2).setText(R.string.distribution_uniform);
                if (duochromeMode) menuLayouts.get(col2).setEnabled(true);

                final int col3 = cols++;
                icons.get(col3).setImageResource(R.mipmap.icon_filling);
                menuLayouts.get(col3).setVisibility(View.VISIBLE);
                menuLayouts.get(col3).setOnClickListener(e -> dispatchCommand(44, true));
                extraTextViews.get(col3).setText(R.string.fixed);
                if (duochromeMode) menuLayouts.get(col3).setEnabled(true);

                final int col4 = cols++;
                icons.get(col4).setImageResource(R.mipmap.icon_single);
                menuLayouts.get(col4).setVisibility(View.VISIBLE);
                menuLayouts.get(col4).setOnClickListener(e -> handleChartCommand(34, true));
                extraTextViews.get(col4).setText(R.string.view_single);
                if (duochromeMode) menuLayouts.get(col4).setEnabled(true);

                final int col5 = cols++;
                icons.get(col5).setImageResource(R.mipmap.icon_row);
                menuLayouts.get(col5).setVisibility(View.VISIBLE);
                menuLayouts.get(col5).setOnClickListener(e -> handleChartCommand(32, true));
                extraTextViews.get(col5).setText(R.string.view_row);
                if (duochromeMode) menuLayouts.get(col5).setEnabled(true);

                final int col6 = cols++;
                icons.get(col6).setImageResource(R.mipmap.icon_column);
                menuLayouts.get(col6).setVisibility(View.VISIBLE);
                menuLayouts.get(col6).setOnClickListener(e -> handleChartCommand(33, true));
                extraTextViews.get(col6).setText(R.string.view_column);
                if (duochromeMode) menuLayouts.get(col6).setEnabled(true);

                final int col7 = cols++;
                icons.get(col7).setImageResource(R.mipmap.icon_sheet);
                menuLayouts.get(col7).setVisibility(View.VISIBLE);
                menuLayouts.get(col7).setOnClickListener(e -> handleChartCommand(31, true));
                extraTextViews.get(col7).setText(R.string.view_grid);
                if (duochromeMode) menuLayouts.get(col7).setEnabled(true);

                for (int i = cols; i < menuLayouts.size(); i++) {
                    menuLayouts.get(i).setVisibility(View.GONE);
                }
            }
            // Options depend on the current chart. Cobalt blue and count fingers always appear.
            // The red-green and crowding pair appears only for chartType 11 to 20 without
            // alternateOffsets. The negative item appears only for chartType 21, 22, 23, 29 or 96,
            // the same codes the Other Charts items issue. The two ranges do not overlap, so three
            // or four slots are used.
            case 4 -> {
                // 3. Options
                focusViewId = R.id.tv_menu_options;
                int cols = 0;

                final int col = cols++;
                icons.get(col).setImageResource(R.mipmap.icon_cobalt_blue);
                menuLayouts.get(col).setVisibility(View.VISIBLE);
                menuLayouts.get(col).setOnClickListener(e -> handleChartCommand(99, true));
                extraTextViews.get(col).setText(getString(R.string.cobalt_blue));
                if (duochromeMode) menuLayouts.get(col).setEnabled(true);

                // Trace: chartType 15 with alternateOffsets false gives cobalt, red-green,
                // crowding and count fingers in slots 0 to 3. chartType 20 passes this test, while
                // 10 fails it.
                if (chartType > 10 && chartType <= 20 && !alternateOffsets) {
                    final int col2 = cols++;
                    icons.get(col2).setImageResource(R.mipmap.icon_redgreen);
                    menuLayouts.get(col2).setVisibility(View.VISIBLE);
                    menuLayouts.get(col2).setOnClickListener(e -> handleChartCommand(61, true));
                    extraTextViews.get(col2).setText(getString(R.string.red_green));
                    if (duochromeMode) menuLayouts.get(col2).setEnabled(true);

                    final int col3 = cols++;
                    icons.get(col3).setImageResource(R.mipmap.icon_crowding);
                    menuLayouts.get(col3).setVisibility(View.VISIBLE);
                    menuLayouts.get(col3).setOnClickListener(e -> dispatchCommand(79, true));
                    extraTextViews.get(col3).setText(getString(R.string.crowding_effect));
                    if (duochromeMode) menuLayouts.get(col3).setEnabled(false);
                }

                // Trace: chartType 21 skips the block above and matches here, giving cobalt in
                // slot 0, negative in slot 1 and count fingers in slot 2.
                if (chartType == 23 || chartType == 22 ||
                        chartType == 96 || chartType == 21 || chartType == 29) {
                    final int col4 = cols++;
                    icons.get(col4).setImageResource(R.mipmap.icon_negative);
                    menuLayouts.get(col4).setVisibility(View.VISIBLE);
                    menuLayouts.get(col4).setOnClickListener(e -> handleChartCommand(62, true));
                    extraTextViews.get(col4).setText(getString(R.string.negative));
                    if (duochromeMode) menuLayouts.get(col4).setEnabled(true);
                }

                final int col5 = cols++;
                icons.get(col5).setImageResource(R.mipmap.icon_counthand);
                menuLayouts.get(col5).setVisibility(View.VISIBLE);
                menuLayouts.get(col5).setOnClickListener(e -> handleChartCommand(98, true));
                extraTextViews.get(col5).setText(R.string.count_fingers);
                if (duochromeMode) menuLayouts.get(col5).setEnabled(false);

                if (cols == 1) {
                    ToastHelper.show(this, getString(R.string.no_special_options));
                }

                for (int i = cols; i < menuLayouts.size(); i++) {
                    menuLayouts.get(i).setVisibility(View.GONE);
                }
            }
            // Videos and media: four fixed items, plus a fifth only while getMirrorIntent returns
            // non-null when the menu is built.
            case 5 -> {
                // 4. Videos
                focusViewId = R.id.tv_menu_videos;
                int cols = 0;

                final int col = cols++;
                icons.get(col).setImageResource(R.mipmap.icon_child_f);
                menuLayouts.get(col).setVisibility(View.VISIBLE);
                menuLayouts.get(col).setOnClickListener(e -> dispatchCommand(30, true));
                extraTextViews.get(col).setText(getString(R.string.child_fixation_target));
                if (duochromeMode) menuLayouts.get(col).setEnabled(true);

                final int col2 = cols++;
                icons.get(col2).setImageResource(R.mipmap.icon_education);
                menuLayouts.get(col2).setVisibility(View.VISIBLE);
                menuLayouts.get(col2).setOnClickListener(e -> dispatchCommand(76, true));
                extraTextViews.get(col2).setText(getString(R.string.videos_educ));
                if (duochromeMode) menuLayouts.get(col2).setEnabled(true);

                final int col3 = cols++;
                icons.get(col3).setImageResource(R.mipmap.icon_child);
                menuLayouts.get(col3).setVisibility(View.VISIBLE);
                menuLayouts.get(col3).setOnClickListener(e -> dispatchCommand(77, true));
                extraTextViews.get(col3).setText(getString(R.string.videos_child));
                if (duochromeMode) menuLayouts.get(col3).setEnabled(true);

                final int col4 = cols++;
                icons.get(col4).setImageResource(R.mipmap.icon_images);
                menuLayouts.get(col4).setVisibility(View.VISIBLE);
                menuLayouts.get(col4).setOnClickListener(e -> dispatchCommand(78, true));
                extraTextViews.get(col4).setText(getString(R.string.images_gallery));
                if (duochromeMode) menuLayouts.get(col4).setEnabled(true);

                // When the intent is null at build time, no mirroring slot is added and the hiding
                // loop starts at slot 4.
                if (getMirrorIntent() != null) {

                    final int col5 = cols++;

                    icons.get(col5).setImageResource(R.mipmap.icon_extra);
                    menuLayouts.get(col5).setVisibility(View.VISIBLE);
                    menuLayouts.get(col5).setOnClickListener(v -> {
                        // The intent is fetched again when the item is clicked; if it is null at
                        // that moment, the click does nothing.
                        if (getMirrorIntent() != null) {
                            // setChartActive(false) is called before the other activity is
                            // started.
                            setChartActive(false);
                            // The reminder toast appears only while the "shortcut_package"
                            // preference is empty or unset.
                            if (prefs.getString("shortcut_package", "").isEmpty())
                                ToastHelper.show(this, "IMPORTANT: When mirroring your phone screen to this device, click Home button to go back to chart in order not to cut the live feed. If you click the Back button it'll  terminate the connection");
                            startActivity(getMirrorIntent());
                        }
                    });
                    // The label is screen_mirror only when isCustomBuild is true and the publicVIP
                    // boolean resource is false; otherwise it is app_shortcut.
                    extraTextViews.get(col5).setText(getString(isCustomBuild && !getResources().getBoolean(R.bool.publicVIP)? R.string.screen_mirror : R.string.app_shortcut));
                    if (duochromeMode) menuLayouts.get(col5).setEnabled(true);

                }

                for (int i = cols; i < menuLayouts.size(); i++) {
                    menuLayouts.get(i).setVisibility(View.GONE);
                }
            }
            // Binocular tests: seven items, all issuing command 24. They are told apart only by
            // the selectedIndex written just before the call, 0 to 6 in slot order.
            case 6 -> {
                // 5. Binocular tests
                focusViewId = R.id.tv_menu_binocular;
                int cols = 0;
                final int col = cols++;
                icons.get(col).setImageResource(R.mipmap.icon_wfd);
                menuLayouts.get(col).setVisibility(View.VISIBLE);
                menuLayouts.get(col).setOnClickListener(e -> {
                    selectedIndex = 0;
                    handleChartCommand(24, true);
                });
                extraTextViews.get(col).setText("Worth 4 dot");
                if (duochromeMode) menuLayouts.get(col).setEnabled(true);

                final int col2 = cols++;
                icons.get(col2).setImageResource(R.mipmap.icon_schober1);
                menuLayouts.get(col2).setVisibility(View.VISIBLE);
                menuLayouts.get(col2).setOnClickListener(e -> {
                    selectedIndex = 1;
                    handleChartCommand(24, true);
                });
                extraTextViews.get(col2).setText("Schober");
                if (duochromeMode) menuLayouts.get(col2).setEnabled(true);

                final int col3 = cols++;
                icons.get(col3).setImageResource(R.mipmap.icon_schober2);
                menuLayouts.get(col3).setVisibility(View.VISIBLE);
                menuLayouts.get(col3).setOnClickListener(e -> {
                    selectedIndex = 2;
                    handleChartCommand(24, true);
                });
                extraTextViews.get(col3).setText("Schober 2");
                if (duochromeMode) menuLayouts.get(col3).setEnabled(true);

                final int col4 = cols++;
                icons.get(col4).setImageResource(R.mipmap.icon_horizontal_align);
                menuLayouts.get(col4).setVisibility(View.VISIBLE);
                menuLayouts.get(col4).setOnClickListener(e -> {
                    selectedIndex = 3;
                    handleChartCommand(24, true);
                });
                extraTextViews.get(col4).setText(R.string.h_alignment);
                if (duochromeMode) menuLayouts.get(col4).setEnabled(true);

                final int col5 = cols++;
                icons.get(col5).setImageResource(R.mipmap.icon_vertical_align);
                menuLayouts.get(col5).setVisibility(View.VISIBLE);
                menuLayouts.get(col5).setOnClickListener(e -> {
                    selectedIndex = 4;
                    handleChartCommand(24, true);
                });
                extraTextViews.get(col5).setText(R.string.v_alignment);
                if (duochromeMode) menuLayouts.get(col5).setEnabled(true);

                final int col6 = cols++;
                icons.get(col6).setImageResource(R.mipmap.icon_aniseikonia1);
                menuLayouts.get(col6).setVisibility(View.VISIBLE);
                menuLayouts.get(col6).setOnClickListener(e -> {
                    selectedIndex = 5;
                    handleChartCommand(24, true);
                });
                extraTextViews.get(col6).setText("Aniseikonia");
                if (duochromeMode) menuLayouts.get(col6).setEnabled(true);

                final int col7 = cols++;
                icons.get(col7).setImageResource(R.mipmap.icon_aniseikonia2);
                menuLayouts.get(col7).setVisibility(View.VISIBLE);
                menuLayouts.get(col7).setOnClickListener(e -> {
                    selectedIndex = 6;
                    handleChartCommand(24, true);
                });
                extraTextViews.get(col7).setText("Aniseikonia");
                if (duochromeMode) menuLayouts.get(col7).setEnabled(true);
                // With seven items cols is 7 here, so every slot from index 7 onward is hidden.
                for (int i = cols; i < menuLayouts.size(); i++) {
                    menuLayouts.get(i).setVisibility(View.GONE);
                }
            }
            // Pediatrics: the three grating items call dispatchCommand(97) with selectedIndex 3, 1
            // and 2. The two OKN drum items call handleChartCommand(28) with selectedIndex 0 and
            // 1. Every item here is disabled in duochrome mode.
            case 7 -> {
                // 6. Pediatrics
                focusViewId = R.id.tv_menu_child;
                int cols = 0;
                final int col = cols++;
                icons.get(col).setImageResource(R.mipmap.icon_preferential_v);
                menuLayouts.get(col).setVisibility(View.VISIBLE);
                menuLayouts.get(col).setOnClickListener(e -> {
                    selectedIndex = 3;
                    dispatchCommand(97, true);
                });
                extraTextViews.get(col).setText(R.string.grating);
                if (duochromeMode) menuLayouts.get(col).setEnabled(false);

                final int col2 = cols++;
                icons.get(col2).setImageResource(R.mipmap.icon_extra_okndrum);
                menuLayouts.get(col2).setVisibility(View.VISIBLE);
                menuLayouts.get(col2).setOnClickListener(e -> {
                    selectedIndex = 0;
                    handleChartCommand(28, true);
                });
                extraTextViews.get(col2).setText(getString(R.string.okn_drum));
                if (duochromeMode) menuLayouts.get(col2).setEnabled(false);

                final int col3 = cols++;
                icons.get(col3).setImageResource(R.mipmap.icon_extra_okndrum);
                menuLayouts.get(col3).setVisibility(View.VISIBLE);
                menuLayouts.get(col3).setOnClickListener(e -> {
                    selectedIndex = 1;
                    handleChartCommand(28, true);
                });
                extraTextViews.get(col3).setText("V. " + getString(R.string.okn_drum));
                if (duochromeMode) menuLayouts.get(col3).setEnabled(false);

                final int col4 = cols++;
                icons.get(col4).setImageResource(R.mipmap.icon_preferential_v);
                menuLayouts.get(col4).setVisibility(View.VISIBLE);
                menuLayouts.get(col4).setOnClickListener(e -> {
                    selectedIndex = 1;
                    dispatchCommand(97, true);
                });
                extraTextViews.get(col4).setText(R.string.grating_v);
                if (duochromeMode) menuLayouts.get(col4).setEnabled(false);

                final int col5 = cols++;
                icons.get(col5).setImageResource(R.mipmap.icon_preferential_h);
                menuLayouts.get(col5).setVisibility(View.VISIBLE);
                menuLayouts.get(col5).setOnClickListener(e -> {
                    selectedIndex = 2;
                    dispatchCommand(97, true);
                });
                extraTextViews.get(col5).setText(R.string.grating_h);
                if (duochromeMode) menuLayouts.get(col5).setEnabled(false);
                for (int i = cols; i < menuLayouts.size(); i++) {
                    menuLayouts.get(i).setVisibility(View.GONE);
                }
            }
        }
        // These steps run after any menu value, including one that matched no case.
        View submenu = findViewById(R.id.sub_menu);
        submenu.setVisibility(View.VISIBLE);
        View main_menu = findViewById(R.id.main_menu);
        main_menu.setVisibility(View.GONE);
        LinearLayout firstLayout = findViewById(R.id.tv_submenu_1);
        // Focus is requested only when tv_submenu_1 is visible, since a view that is GONE cannot
        // take focus.
        if (firstLayout.getVisibility() == View.VISIBLE) {
            firstLayout.requestFocus();
        }
        // Both flags are written last, after the sub-menu has been made visible and the main menu
        // hidden.
        flagD = true;
        canNavigate = false;
    }

}
