package com.belvotro.optochartsplus;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.tools.CustomOptotypesEditor;
import com.belvotro.optochartsplus.tools.GestureHandler;
import java.util.ArrayList;

/**
 * Chart screen that also acts as a service connection, a status listener and a gesture listener.
 * The sub-menu is built from one pool of reusable rows that showMenu refills for each top-level
 * menu.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {
    int[] intTable;
    float baseSizeX;
    float baseSizeY;
    float customEndSize;
    String letterSet;
    /**
     * Sub-variant index that the binocular and child menu rows write just before they dispatch an
     * order or key. It is -1 until one of those rows has been clicked.
     */
    int anchorIndex2 = -1;
    int[] intList = new int[0];

    /**
     * l_item, i_item and tv_item are parallel lists: index k of each is the row, icon and label of
     * the same sub-menu entry. They must stay the same length, and hold at least 9 entries,
     * because the chart and extra menus fill indices 0 to 8.
     */
    ArrayList<LinearLayout> l_item = new ArrayList<>();
    ArrayList<Button> b_menu = new ArrayList<>();
    ArrayList<ImageView> i_item = new ArrayList<>();
    ArrayList<TextView> tv_item = new ArrayList<>();

    boolean flipped = true;
    boolean contrastEnabled = false;
    int chartType = 0;
    int defaultRegional = 0;
    boolean subMenuOpen = false;
    boolean controlsEnabled = false;
    /**
     * Custom chart slot in the range 1 to 5. It is set by the custom-chart rows before the slot
     * settings are loaded.
     */
    int customChartIndex = 1;
    /**
     * Holds the R.id of the top-level menu tab, not the menuId number passed to showMenu.
     */
    int currentMenuId = 0;

    SharedPreferences prefs;
    boolean debugMode = false;

    /**
     * Fills the sub-menu items for the given menu and shows the sub-menu.
     */
    private void showMenu(int menuId) {
        // Each case fills rows from index 0 upward, then hides every row after the last one it
        // used. Rows keep their icon, label, listener and enabled state from the last menu that
        // used them, so any row a case leaves visible must be fully overwritten. Enabled state is
        // only written when controlsEnabled is true. Otherwise a row keeps whatever enabled state
        // it last had.
        switch (menuId) {
            case 1:
                currentMenuId = R.id.tv_menu_chart;
                l_item.get(0).setVisibility(View.VISIBLE);
                i_item.get(0).setImageResource(R.mipmap.icon_landlotc);
                l_item.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(12, true);
                    }
                });
                tv_item.get(0).setText(getString(R.string.chart_landlot_c_short));
                if (controlsEnabled)
                    l_item.get(0).setEnabled(true);

                l_item.get(1).setVisibility(View.VISIBLE);
                i_item.get(1).setImageResource(R.mipmap.icon_landlotc_o);
                l_item.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(13, true);
                    }
                });
                tv_item.get(1).setText(getString(R.string.chart_landlot_c_o_short));
                if (controlsEnabled)
                    l_item.get(1).setEnabled(true);

                l_item.get(2).setVisibility(View.VISIBLE);
                i_item.get(2).setImageResource(R.mipmap.icon_charte);
                l_item.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(11, true);
                    }
                });
                tv_item.get(2).setText(getString(R.string.chart_e_short));
                if (controlsEnabled)
                    l_item.get(2).setEnabled(true);

                l_item.get(3).setVisibility(View.VISIBLE);
                i_item.get(3).setImageResource(R.mipmap.icon_alphabetic);
                l_item.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(14, true);
                    }
                });
                tv_item.get(3).setText(getString(R.string.chart_a));
                if (controlsEnabled)
                    l_item.get(3).setEnabled(false);

                l_item.get(4).setVisibility(View.VISIBLE);
                i_item.get(4).setImageResource(R.mipmap.icon_numeral);
                l_item.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(15, true);
                    }
                });
                tv_item.get(4).setText(getString(R.string.chart_n));
                if (controlsEnabled)
                    l_item.get(4).setEnabled(true);
                // idx tracks the last row filled. From here on, row positions depend on whether a
                // regional row is inserted. With no regional chart the duochrome row lands at
                // index 7. With one it lands at index 8.
                int idx = 4;
                // Only the values 1 and 2 add a row. Any other positive value adds nothing, and
                // the rows after it keep their unshifted positions.
                if (defaultRegional > 0) {
                    if (defaultRegional == 1) {
                        idx++;
                        l_item.get(idx).setVisibility(View.VISIBLE);
                        i_item.get(idx).setImageResource(R.mipmap.icon_chart_arabic);
                        l_item.get(idx).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                applyOrder(18, true);
                            }
                        });
                        tv_item.get(idx).setText(getString(R.string.arabic));
                        if (controlsEnabled)
                            l_item.get(idx).setEnabled(false);
                    } else if (defaultRegional == 2) {
                        idx++;
                        l_item.get(idx).setVisibility(View.VISIBLE);
                        i_item.get(idx).setImageResource(R.mipmap.icon_chart_hindi);
                        l_item.get(idx).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This row dispatches the same order code, 18, as the
                                // defaultRegional == 1 row. Only its icon and label differ.
                                applyOrder(18, true);
                            }
                        });
                        tv_item.get(idx).setText("Hindi");
                        if (controlsEnabled)
                            l_item.get(idx).setEnabled(false);
                    }
                }

                idx++;
                l_item.get(idx).setVisibility(View.VISIBLE);
                i_item.get(idx).setImageResource(R.mipmap.icon_pediatric);
                l_item.get(idx).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(16, true);
                    }
                });
                tv_item.get(idx).setText(getString(R.string.chart_peds));
                if (controlsEnabled)
                    l_item.get(idx).setEnabled(false);

                idx++;
                l_item.get(idx).setVisibility(View.VISIBLE);
                i_item.get(idx).setImageResource(R.mipmap.icon_illiterate);
                l_item.get(idx).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(17, true);
                    }
                });
                tv_item.get(idx).setText(getString(R.string.chart_illiterate));
                if (controlsEnabled)
                    l_item.get(idx).setEnabled(false);


                idx++;
                i_item.get(idx).setImageResource(R.mipmap.icon_duochromeready);
                l_item.get(idx).setVisibility(View.VISIBLE);
                l_item.get(idx).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This row sends a key through handleKey instead of an order through
                        // applyOrder.
                        handleKey(27, true);
                    }
                });
                tv_item.get(idx).setText(getString(R.string.duochrome_test));
                if (controlsEnabled)
                    l_item.get(idx).setEnabled(true);

                // The start index follows idx, so with a regional row one fewer trailing row is
                // hidden.
                for (int i = idx+1; i < l_item.size(); i++) {
                    l_item.get(i).setVisibility(View.GONE);
                }
                break;
            case 3:
                currentMenuId = R.id.tv_menu_view;
                i_item.get(0).setImageResource(R.mipmap.icon_sloping);
                l_item.get(0).setVisibility(View.VISIBLE);
                l_item.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(41, true);
                    }
                });
                // The label is the localized string with a fixed, untranslated suffix.
                tv_item.get(0).setText(getString(R.string.sloping) + " (LogMAR)");
                if (controlsEnabled)
                    l_item.get(0).setEnabled(true);

                i_item.get(1).setImageResource(R.mipmap.icon_wide);
                l_item.get(1).setVisibility(View.VISIBLE);
                l_item.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(43, true);
                    }
                });
                tv_item.get(1).setText(R.string.distribution_uniform);
                if (controlsEnabled)
                    l_item.get(1).setEnabled(false);

                i_item.get(2).setImageResource(R.mipmap.icon_filling);
                l_item.get(2).setVisibility(View.VISIBLE);
                l_item.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(44, true);
                    }
                });
                tv_item.get(2).setText(R.string.fixed);
                if (controlsEnabled)
                    l_item.get(2).setEnabled(false);

                i_item.get(3).setImageResource(R.mipmap.icon_single);
                l_item.get(3).setVisibility(View.VISIBLE);
                l_item.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(34, true);
                    }
                });
                tv_item.get(3).setText(R.string.view_single);
                if (controlsEnabled)
                    l_item.get(3).setEnabled(false);

                i_item.get(4).setImageResource(R.mipmap.icon_row);
                l_item.get(4).setVisibility(View.VISIBLE);
                l_item.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(32, true);
                    }
                });
                tv_item.get(4).setText(R.string.view_row);
                if (controlsEnabled)
                    l_item.get(4).setEnabled(true);

                i_item.get(5).setImageResource(R.mipmap.icon_column);
                l_item.get(5).setVisibility(View.VISIBLE);
                l_item.get(5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(33, true);
                    }
                });
                tv_item.get(5).setText(R.string.view_column);
                if (controlsEnabled)
                    l_item.get(5).setEnabled(true);

                i_item.get(6).setImageResource(R.mipmap.icon_sheet);
                l_item.get(6).setVisibility(View.VISIBLE);
                l_item.get(6).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(31, true);
                    }
                });
                tv_item.get(6).setText(R.string.view_grid);
                if (controlsEnabled)
                    l_item.get(6).setEnabled(true);

                // Rows 0 to 6 are used, so the hiding starts at 7.
                for (int i = 7; i < l_item.size(); i++) {
                    l_item.get(i).setVisibility(View.GONE);
                }
                break;
            case 4:
                currentMenuId = R.id.tv_menu_options;
                // count is both the next free row index and the number of option rows shown. A row
                // is added only when it fits the current chart state.
                int count = 0;
                // The red-green and crowding rows appear only for chartType values from 11 to 20
                // inclusive, and only while contrast mode is off. Either both rows are added or
                // neither is.
                if (chartType > 10 && chartType <= 20 && !contrastEnabled) {
                    i_item.get(count).setImageResource(R.mipmap.icon_redgreen);
                    l_item.get(count).setVisibility(View.VISIBLE);
                    l_item.get(count).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            applyOrder(61, true);
                        }
                    });
                    tv_item.get(count).setText(getString(R.string.red_green));
                    if (controlsEnabled)
                        l_item.get(count).setEnabled(false);
                    count++;
                    i_item.get(count).setImageResource(R.mipmap.icon_crowding);
                    l_item.get(count).setVisibility(View.VISIBLE);
                    l_item.get(count).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleKey(79, true);
                        }
                    });
                    tv_item.get(count).setText(getString(R.string.crowding_effect));
                    if (controlsEnabled)
                        l_item.get(count).setEnabled(false);
                    count++;
                }

                // These are the same codes that the Extra menu rows pass to applyOrder: 21, 22,
                // 23, 29 and 96.
                if (chartType == 23 || chartType == 22 || chartType == 96 || chartType == 21 || chartType == 29) { //for astigmatism, crosscylinder, etc
                    // Unlike the other rows, this one never touches the enabled state, so the row
                    // keeps whatever state it last had.
                    i_item.get(count).setImageResource(R.mipmap.icon_negative);
                    l_item.get(count).setVisibility(View.VISIBLE);
                    l_item.get(count).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            applyOrder(62, true);
                        }
                    });
                    tv_item.get(count).setText(getString(R.string.negative));
                    count++;
                }

                // When no option applies, the toast explains the empty list. The sub-menu is still
                // opened below, with every row hidden.
                if (count == 0)
                    AppUtils.showToast(ChartActivity.this, getString(R.string.no_special_options));

                // If count is 0 this hides every row, including any left over from the previous
                // menu.
                for (int i = count; i < l_item.size(); i++) {
                    l_item.get(i).setVisibility(View.GONE);
                }
                break;
            case 2:
                currentMenuId = R.id.tv_menu_extra;
                i_item.get(0).setImageResource(R.mipmap.icon_dot);
                l_item.get(0).setVisibility(View.VISIBLE);
                l_item.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(23, true);
                    }
                });
                tv_item.get(0).setText(getString(R.string.fixation_point));
                if (controlsEnabled)
                    l_item.get(0).setEnabled(true);

                i_item.get(1).setImageResource(R.mipmap.icon_target);
                l_item.get(1).setVisibility(View.VISIBLE);
                l_item.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(22, true);
                    }
                });
                tv_item.get(1).setText(getString(R.string.target_sign));
                if (controlsEnabled)
                    l_item.get(1).setEnabled(true);

                i_item.get(2).setImageResource(R.mipmap.icon_extra_cctest);
                l_item.get(2).setVisibility(View.VISIBLE);
                l_item.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(29, true);
                    }
                });
                tv_item.get(2).setText(getString(R.string.cross_cylinder));
                if (controlsEnabled)
                    l_item.get(2).setEnabled(false);

                i_item.get(3).setImageResource(R.mipmap.icon_astigmatism);
                l_item.get(3).setVisibility(View.VISIBLE);
                l_item.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(21, true);
                    }
                });
                tv_item.get(3).setText(getString(R.string.astigmatism));
                if (controlsEnabled)
                    l_item.get(3).setEnabled(false);

                i_item.get(4).setImageResource(R.mipmap.icon_contrast);
                l_item.get(4).setVisibility(View.VISIBLE);
                l_item.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(90, true);
                    }
                });
                tv_item.get(4).setText(getString(R.string.contrast_test));
                if (controlsEnabled)
                    l_item.get(4).setEnabled(true);

                i_item.get(5).setImageResource(R.mipmap.icon_colortest);
                l_item.get(5).setVisibility(View.VISIBLE);
                l_item.get(5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(26, true);
                    }
                });
                tv_item.get(5).setText(getString(R.string.color_vision_test));
                if (controlsEnabled)
                    l_item.get(5).setEnabled(true);

                i_item.get(6).setImageResource(R.mipmap.icon_amslergrid);
                l_item.get(6).setVisibility(View.VISIBLE);
                l_item.get(6).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(25, true);
                    }
                });
                tv_item.get(6).setText(getString(R.string.amsler_grid));
                if (controlsEnabled)
                    l_item.get(6).setEnabled(false);

                i_item.get(7).setImageResource(R.mipmap.icon_crossgrid);
                l_item.get(7).setVisibility(View.VISIBLE);
                l_item.get(7).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(96, true);
                    }
                });
                tv_item.get(7).setText(getString(R.string.cross_grid));
                if (controlsEnabled)
                    l_item.get(7).setEnabled(true);

                i_item.get(8).setImageResource(R.mipmap.icon_counthand);
                l_item.get(8).setVisibility(View.VISIBLE);
                l_item.get(8).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyOrder(98, true);
                    }
                });
                tv_item.get(8).setText(R.string.count_fingers);
                if (controlsEnabled)
                    l_item.get(8).setEnabled(true);

                // Rows 0 to 8 are used, so the hiding starts at 9.
                for (int i = 9; i < l_item.size(); i++) {
                    l_item.get(i).setVisibility(View.GONE);
                }
                break;
            case 5:
                currentMenuId = R.id.tv_menu_videos;
                i_item.get(0).setImageResource(R.mipmap.icon_child_f);
                l_item.get(0).setVisibility(View.VISIBLE);
                l_item.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(30, true);
                    }
                });
                tv_item.get(0).setText(getString(R.string.child_fixation_target));
                if (controlsEnabled)
                    l_item.get(0).setEnabled(false);

                i_item.get(1).setImageResource(R.mipmap.icon_education);
                l_item.get(1).setVisibility(View.VISIBLE);
                l_item.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(76, true);
                    }
                });
                tv_item.get(1).setText(getString(R.string.videos_educ));
                if (controlsEnabled)
                    l_item.get(1).setEnabled(true);

                i_item.get(2).setImageResource(R.mipmap.icon_child);
                l_item.get(2).setVisibility(View.VISIBLE);
                l_item.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(77, true);
                    }
                });
                tv_item.get(2).setText(getString(R.string.videos_child));
                if (controlsEnabled)
                    l_item.get(2).setEnabled(true);

                i_item.get(3).setImageResource(R.mipmap.icon_images);
                l_item.get(3).setVisibility(View.VISIBLE);
                l_item.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(78, true);
                    }
                });
                tv_item.get(3).setText(getString(R.string.images_gallery));
                if (controlsEnabled)
                    l_item.get(3).setEnabled(true);
                // The mirror intent is checked once here to decide whether row 4 is shown. The
                // click handler checks it again, because it may be unavailable by the time the row
                // is clicked.
                boolean mirrorOK = getMirrorIntent() != null;
                if (mirrorOK) {
                    i_item.get(4).setImageResource(R.mipmap.icon_extra);
                    l_item.get(4).setVisibility(View.VISIBLE);
                    l_item.get(4).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getMirrorIntent() != null) {
                                // The chart is hidden before the external activity is started.
                                setChartVisible(false);

                                // The warning toast is shown only while no shortcut package is
                                // stored in the preferences.
                                if (prefs.getString("shortcut_package", "").isEmpty())
                                    AppUtils.showToast(asContext(), "IMPORTANT: When mirroring your phone screen to this device, click Home button to go back to chart in order not to cut the live feed. If you click the Back button it'll  terminate the connection");

                                startActivity(getMirrorIntent());
                            }
                        }
                    });
                    // The row reads "screen mirror" only in debug mode on a build where publicVIP
                    // is false. In every other case it reads "app shortcut".
                    tv_item.get(4).setText(getString(debugMode && !getResources().getBoolean(R.bool.publicVIP) ? R.string.screen_mirror : R.string.app_shortcut));
                    if (controlsEnabled)
                        l_item.get(4).setEnabled(true);
                }

                // When the mirror row is shown, rows 0 to 4 stay visible. Otherwise row 4 is
                // hidden as well.
                for (int i = mirrorOK ? 5 : 4; i < l_item.size(); i++) {
                    l_item.get(i).setVisibility(View.GONE);
                }
                break;
            case 6:
                currentMenuId = R.id.tv_menu_binocular;
                i_item.get(0).setImageResource(R.mipmap.icon_wfd);
                l_item.get(0).setVisibility(View.VISIBLE);
                l_item.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // anchorIndex2 must be set before applyOrder. All seven binocular rows
                        // send the same order code, 24, and differ only in this index, from 0 to
                        // 6.
                        anchorIndex2 = 0;
                        applyOrder(24, true);
                    }
                });
                tv_item.get(0).setText("Worth 4 dot");
                if (controlsEnabled)
                    l_item.get(0).setEnabled(false);

                i_item.get(1).setImageResource(R.mipmap.icon_schober1);
                l_item.get(1).setVisibility(View.VISIBLE);
                l_item.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorIndex2 = 1;
                        applyOrder(24, true);
                    }
                });
                tv_item.get(1).setText("Schober");
                if (controlsEnabled)
                    l_item.get(1).setEnabled(false);

                i_item.get(2).setImageResource(R.mipmap.icon_schober2);
                l_item.get(2).setVisibility(View.VISIBLE);
                l_item.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorIndex2 = 2;
                        applyOrder(24, true);
                    }
                });
                tv_item.get(2).setText("Schober 2");
                if (controlsEnabled)
                    l_item.get(2).setEnabled(false);

                i_item.get(3).setImageResource(R.mipmap.icon_horizontal_align);
                l_item.get(3).setVisibility(View.VISIBLE);
                l_item.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorIndex2 = 3;
                        applyOrder(24, true);
                    }
                });
                tv_item.get(3).setText(R.string.h_alignment);
                if (controlsEnabled)
                    l_item.get(3).setEnabled(false);

                i_item.get(4).setImageResource(R.mipmap.icon_vertical_align);
                l_item.get(4).setVisibility(View.VISIBLE);
                l_item.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorIndex2 = 4;
                        applyOrder(24, true);
                    }
                });
                tv_item.get(4).setText(R.string.v_alignment);
                if (controlsEnabled)
                    l_item.get(4).setEnabled(false);

                i_item.get(5).setImageResource(R.mipmap.icon_aniseikonia1);
                l_item.get(5).setVisibility(View.VISIBLE);
                l_item.get(5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorIndex2 = 5;
                        applyOrder(24, true);
                    }
                });
                tv_item.get(5).setText("Aniseikonia");
                if (controlsEnabled)
                    l_item.get(5).setEnabled(false);

                i_item.get(6).setImageResource(R.mipmap.icon_aniseikonia2);
                l_item.get(6).setVisibility(View.VISIBLE);
                l_item.get(6).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorIndex2 = 6;
                        applyOrder(24, true);
                    }
                });
                // Rows 5 and 6 carry the same label and differ only in their icon and anchor
                // index.
                tv_item.get(6).setText("Aniseikonia");
                if (controlsEnabled)
                    l_item.get(6).setEnabled(false);

                for (int i = 7; i < l_item.size(); i++) {
                    l_item.get(i).setVisibility(View.GONE);
                }
                break;
            case 7:
                currentMenuId = R.id.tv_menu_child;
                // n is the next free row index. Rows are added in order, and the hiding loop below
                // starts at n.
                int n=0;
                i_item.get(n).setImageResource(R.mipmap.icon_preferential_v);
                l_item.get(n).setVisibility(View.VISIBLE);
                l_item.get(n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The grating rows set anchorIndex2 before handleKey(97), which gives them
                        // indices 3, 1 and 2. The two OKN drum rows instead use applyOrder(28)
                        // with indices 0 and 1.
                        anchorIndex2 = 3;
                        handleKey(97, true);
                    }
                });
                tv_item.get(n).setText(R.string.grating);
                if (controlsEnabled)
                    l_item.get(n).setEnabled(true);
                n++;

                i_item.get(n).setImageResource(R.mipmap.icon_extra_okndrum);
                l_item.get(n).setVisibility(View.VISIBLE);
                l_item.get(n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorIndex2 = 0;
                        applyOrder(28, true);
                    }
                });
                tv_item.get(n).setText(getString(R.string.okn_drum));
                if (controlsEnabled)
                    l_item.get(n).setEnabled(false);
                n++;

                i_item.get(n).setImageResource(R.mipmap.icon_extra_okndrum);
                l_item.get(n).setVisibility(View.VISIBLE);
                l_item.get(n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorIndex2 = 1;
                        applyOrder(28, true);
                    }
                });
                tv_item.get(n).setText("V. " + getString(R.string.okn_drum));
                if (controlsEnabled)
                    l_item.get(n).setEnabled(false);
                n++;

                i_item.get(n).setImageResource(R.mipmap.icon_preferential_v);
                l_item.get(n).setVisibility(View.VISIBLE);
                l_item.get(n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorIndex2 = 1;
                        handleKey(97, true);
                    }
                });
                tv_item.get(n).setText(R.string.grating_v);
                if (controlsEnabled)
                    l_item.get(n).setEnabled(true);
                n++;

                i_item.get(n).setImageResource(R.mipmap.icon_preferential_h);
                l_item.get(n).setVisibility(View.VISIBLE);
                l_item.get(n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        anchorIndex2 = 2;
                        handleKey(97, true);
                    }
                });
                tv_item.get(n).setText(R.string.grating_h);
                if (controlsEnabled)
                    l_item.get(n).setEnabled(true);
                n++;

                for (int i = n; i < l_item.size(); i++) {
                    l_item.get(i).setVisibility(View.GONE);
                }
                break;
            // This case does not update currentMenuId, so it keeps the value from the previously
            // opened menu. None of its rows change their enabled state.
            case 19:
                i_item.get(0).setImageResource(R.mipmap.icon_custom_o);
                l_item.get(0).setVisibility(View.VISIBLE);
                l_item.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // customChartIndex must be set before forSlot, because the slot loaded is
                        // the one stored here. The same pattern repeats for slots 2 to 5.
                        customChartIndex = 1;
                        CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.forSlot(ChartActivity.this, customChartIndex);
                        // A slot with an empty alphabet shows a toast and leaves the stored sizes,
                        // letter set and chart unchanged.
                        if (settings.getAlphabet().isEmpty())
                            AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                        else {
                            // All four fields are assigned before applyOrder(19), so the custom
                            // chart is built from this slot's settings.
                            baseSizeX = settings.getScale();
                            customEndSize = settings.getOffsetY();
                            baseSizeY = settings.getOffsetX();
                            letterSet = settings.getAlphabet();
                            applyOrder(19, true);
                        }
                    }
                });
                tv_item.get(0).setText(getString(R.string.chart) + " 1");

                i_item.get(1).setImageResource(R.mipmap.icon_custom_o);
                l_item.get(1).setVisibility(View.VISIBLE);
                l_item.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customChartIndex = 2;
                        CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.forSlot(ChartActivity.this, customChartIndex);
                        if (settings.getAlphabet().isEmpty())
                            AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                        else {
                            baseSizeX = settings.getScale();
                            customEndSize = settings.getOffsetY();
                            baseSizeY = settings.getOffsetX();
                            letterSet = settings.getAlphabet();
                            applyOrder(19, true);
                        }
                    }
                });
                tv_item.get(1).setText(getString(R.string.chart) + " 2");

                i_item.get(2).setImageResource(R.mipmap.icon_custom_o);
                l_item.get(2).setVisibility(View.VISIBLE);
                l_item.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customChartIndex = 3;
                        CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.forSlot(ChartActivity.this, customChartIndex);
                        if (settings.getAlphabet().isEmpty())
                            AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                        else {
                            baseSizeX = settings.getScale();
                            customEndSize = settings.getOffsetY();
                            baseSizeY = settings.getOffsetX();
                            letterSet = settings.getAlphabet();
                            applyOrder(19, true);
                        }
                    }
                });
                tv_item.get(2).setText(getString(R.string.chart) + " 3");

                i_item.get(3).setImageResource(R.mipmap.icon_custom_o);
                l_item.get(3).setVisibility(View.VISIBLE);
                l_item.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customChartIndex = 4;
                        CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.forSlot(ChartActivity.this, customChartIndex);
                        if (settings.getAlphabet().isEmpty())
                            AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                        else {
                            baseSizeX = settings.getScale();
                            customEndSize = settings.getOffsetY();
                            baseSizeY = settings.getOffsetX();
                            letterSet = settings.getAlphabet();
                            applyOrder(19, true);
                        }
                    }
                });
                tv_item.get(3).setText(getString(R.string.chart) + " 4");

                i_item.get(4).setImageResource(R.mipmap.icon_custom_o);
                l_item.get(4).setVisibility(View.VISIBLE);
                l_item.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customChartIndex = 5;
                        CustomOptotypesEditor.OptotypeSettings settings = CustomOptotypesEditor.OptotypeSettings.forSlot(ChartActivity.this, customChartIndex);
                        if (settings.getAlphabet().isEmpty())
                            AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                        else {
                            baseSizeX = settings.getScale();
                            customEndSize = settings.getOffsetY();
                            baseSizeY = settings.getOffsetX();
                            letterSet = settings.getAlphabet();
                            applyOrder(19, true);
                        }
                    }
                });
                tv_item.get(4).setText(getString(R.string.chart) + " 5");

                i_item.get(5).setImageResource(R.mipmap.icon_set);
                l_item.get(5).setVisibility(View.VISIBLE);
                l_item.get(5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 10 lets the result from the editor be recognised in
                        // onActivityResult.
                        startActivityForResult(new Intent(ChartActivity.this, CustomOptotypesEditor.class), 10);
                    }
                });
                tv_item.get(5).setText(getString(R.string.custom_charts_settings));


                // Rows 0 to 5 are used, so the hiding starts at 6.
                for (int i = 6; i < l_item.size(); i++) {
                    l_item.get(i).setVisibility(View.GONE);
                }
                break;
            // An unknown menuId leaves every row as it was. The sub-menu is still shown and the
            // flags below are still set.
            default:
                break;
        }
        // The sub-menu replaces the main menu. Both visibilities are switched together, so only
        // one of the two is ever shown after this method.
        findViewById(R.id.sub_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.main_menu).setVisibility(View.GONE);
        LinearLayout mSub1 = (LinearLayout) findViewById(R.id.tv_submenu_1);
        // Focus is requested only when the first sub-menu row is visible, because a view that is
        // GONE cannot take focus.
        if (mSub1.getVisibility() == View.VISIBLE)
            mSub1.requestFocus();

        // These flags are set after the views are switched, on every path, including the default
        // case and the options menu with no entries.
        subMenuOpen = true;
        flipped = false;
    }
}
