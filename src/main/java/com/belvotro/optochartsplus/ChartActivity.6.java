package com.belvotro.optochartsplus;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.tools.CustomOptotypesEditor;
import com.belvotro.optochartsplus.tools.CustomOptotypesEditor.OptotypeSettings;
import com.belvotro.optochartsplus.tools.GestureHandler;
import java.util.ArrayList;

/**
 * Full-screen chart screen. It binds to a service through ServiceConnection, takes status
 * callbacks from BackService and gesture callbacks from GestureHandler. The side submenu is a
 * fixed pool of buttons that each menu page rewrites from slot 0 upward.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener {
    /**
     * Shared by every instance because it is static, so a value set here outlives this activity.
     */
    public static String orderMode = "ordered";
    FrameLayout mainFrame;
    int[] activeChartSet;
    float baseSizeX;
    float baseSizeY;
    float customEndSize;
    String letterSet;
    SharedPreferences prefs;
    /**
     * Stays -1 until a submenu button picks a variant. Buttons set it before calling handleKey or
     * applyOrder, and the same key then draws a different variant depending on this value.
     */
    int anchorIndex2 = -1;
    String[] dataChart = ChartData.landOLabels;
    String[] dataKey = ChartData.negativeOLabels;
    /**
     * Starts as an empty array rather than null, so code that loops over it before an order is
     * applied runs zero times.
     */
    int[] orderIndexes = new int[0];
    /**
     * Index-aligned with menuButtons: labelViews.get(i) is the caption of menuButtons.get(i), and
     * every page writes both at the same index.
     */
    ArrayList<TextView> labelViews = new ArrayList<>();
    /**
     * The same Button objects are reused by every page. A listener or icon set by one page stays
     * on that button until another page overwrites it, which is why each page hides every slot it
     * does not fill.
     */
    ArrayList<Button> menuButtons = new ArrayList<>();
    ArrayList<ImageView> chartImages = new ArrayList<>();
    int chartType = 0;
    int defaultRegional = 0;
    /**
     * 41 is none of the values the width button maps to a specific icon (42, 43, 44), so the
     * button starts with icon_sloping.
     */
    int defaultFillMode = 41;
    boolean contrastEnabled = false;
    boolean gridEnabled = false;
    boolean subMenuOpen = false;
    boolean animateMenu = false;
    boolean casted = false;
    boolean whiteSlider = false;
    /**
     * Custom chart slot, 1 to 5, picked on page 19. It is written before that slot's alphabet is
     * checked, so it changes even when the slot turns out to be empty.
     */
    int customChartIndex = 1;
    boolean compactLayout = false;
    boolean screenMirrorMode = false;

    /**
     * Fills the submenu for page now and slides it in from the right. Every page fills slots from
     * 0 upward and then sets every slot after its last one to GONE. The pool therefore needs at
     * least as many buttons as the longest page; get() on a missing slot throws
     * IndexOutOfBoundsException. A value with no case leaves the buttons as the last page set them
     * but still opens the bar.
     */
    private void populateMenu(int now)
    {
        // The compact layout has its own menu. It returns before the animation, so subMenuOpen is
        // not set here on that path.
        if (compactLayout)
        {
            showMenu(now);
            return;
        }
        else
        {
            switch (now)
            {
                // Two drum buttons share key 28 and three grating buttons share key 97. Only
                // anchorIndex2 tells the variants apart.
                case 7: //child
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_extra_okndrum);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 0;
                            handleKey(28, true);
                        }
                    });
                    labelViews.get(0).setText(R.string.okn_drum);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_extra_okndrum);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 1;
                            handleKey(28, true);
                        }
                    });
                    labelViews.get(1).setText("V. " + getString(R.string.okn_drum));
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_preferential_v);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 1;
                            handleKey(97, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.grating_v);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_preferential_h);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 2;
                            handleKey(97, true);
                        }
                    });
                    labelViews.get(3).setText(R.string.grating_h);
                    // Index of the last slot filled so far. The casted-only grating moves it to 4,
                    // so the hide loop starts one slot later.
                    int lastIndexChild = 3;
                    if (casted)
                    {
                        menuButtons.get(4).setBackgroundResource(R.mipmap.icon_preferential_v);
                        menuButtons.get(4).setVisibility(View.VISIBLE);
                        menuButtons.get(4).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                anchorIndex2 = 3;
                                handleKey(97, true);
                            }
                        });
                        labelViews.get(4).setText(R.string.grating);
                        lastIndexChild++;
                    }
                    for (int i = lastIndexChild + 1; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                // All seven buttons call applyOrder(24). The variant comes only from anchorIndex2,
                // 0 to 6, and it must be set before the call. Two labels repeat because slots 1/2
                // and 5/6 are variants of one test.
                case 6: //worth four
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_duochrome);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 0;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(0).setText("Worth 4 dot");
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_schober1);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 1;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(1).setText(R.string.schober_test);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_schober2);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 2;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.schober_test);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_horizontal_align);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 3;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(3).setText(R.string.h_alignment);
                    menuButtons.get(4).setBackgroundResource(R.mipmap.icon_vertical_align);
                    menuButtons.get(4).setVisibility(View.VISIBLE);
                    menuButtons.get(4).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 4;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(4).setText(R.string.v_alignment);
                    menuButtons.get(5).setBackgroundResource(R.mipmap.icon_aniseikonia1);
                    menuButtons.get(5).setVisibility(View.VISIBLE);
                    menuButtons.get(5).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 5;
                            applyOrder(24, true);
                        }
                    });
                    // Literal captions bypass string resources, so they show the same text in
                    // every locale.
                    labelViews.get(5).setText("Aneisokonia");
                    menuButtons.get(6).setBackgroundResource(R.mipmap.icon_aniseikonia2);
                    menuButtons.get(6).setVisibility(View.VISIBLE);
                    menuButtons.get(6).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            anchorIndex2 = 6;
                            applyOrder(24, true);
                        }
                    });
                    labelViews.get(6).setText("Aneisokonia");
                    for (int i = 7; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                case 1: //landolt
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_landlotc);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(12, true);
                        }
                    });
                    labelViews.get(0).setText(getString(R.string.chart_landlot_c));

                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_landlotc_o);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(13, true);
                        }
                    });
                    labelViews.get(1).setText(getString(R.string.chart_landlot_c_o));

                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_charte);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(11, true);
                        }
                    });
                    labelViews.get(2).setText(getString(R.string.chart_e));

                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_alphabetic);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(14, true);
                        }
                    });
                    labelViews.get(3).setText(getString(R.string.chart_a));

                    menuButtons.get(4).setVisibility(View.VISIBLE);
                    menuButtons.get(4).setBackgroundResource(R.mipmap.icon_numeral);
                    menuButtons.get(4).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(15, true);
                        }
                    });
                    labelViews.get(4).setText(getString(R.string.chart_n));

                    // Slot index of the last button placed. From here on every button increments
                    // it first, so the later buttons shift down by one when a regional chart is
                    // shown.
                    int lastIndex = 4;
                    // Only 1 (Arabic) and 2 (Hindi) add a slot, and both open order 18. Any other
                    // positive value adds nothing.
                    if (defaultRegional > 0)
                    {
                        if (defaultRegional == 1)
                        {
                            lastIndex++;
                            menuButtons.get(5).setVisibility(View.VISIBLE);
                            menuButtons.get(5).setBackgroundResource(R.mipmap.icon_chart_arabic);
                            menuButtons.get(5).setOnClickListener(new OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    applyOrder(18, true);
                                }
                            });
                            labelViews.get(5).setText(getString(R.string.arabic));
                        }
                        else if (defaultRegional == 2)
                        {
                            lastIndex++;
                            menuButtons.get(5).setVisibility(View.VISIBLE);
                            menuButtons.get(5).setBackgroundResource(R.mipmap.icon_chart_hindi);
                            menuButtons.get(5).setOnClickListener(new OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    applyOrder(18, true);
                                }
                            });
                            labelViews.get(5).setText("Hindi");
                        }
                    }

                    // Worked slots: with no regional chart, pediatric is 5, illiterate 6, custom
                    // 7, duochrome 8 and count-fingers 9. With a regional chart each moves up by
                    // one, so count-fingers lands on 10 and the pool needs 11 buttons.
                    lastIndex++;
                    menuButtons.get(lastIndex).setVisibility(View.VISIBLE);
                    menuButtons.get(lastIndex).setBackgroundResource(R.mipmap.icon_pediatric);
                    menuButtons.get(lastIndex).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(16, true);
                        }
                    });
                    labelViews.get(lastIndex).setText(getString(R.string.chart_peds));

                    lastIndex++;
                    menuButtons.get(lastIndex).setVisibility(View.VISIBLE);
                    menuButtons.get(lastIndex).setBackgroundResource(R.mipmap.icon_illiterate);
                    menuButtons.get(lastIndex).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                            applyOrder(17, true);
                        }
                    });
                    labelViews.get(lastIndex).setText(getString(R.string.chart_illiterate));

                    lastIndex++;
                    menuButtons.get(lastIndex).setVisibility(View.VISIBLE);
                    menuButtons.get(lastIndex).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(lastIndex).setOnClickListener(new OnClickListener()
                    {
                        // Until the editor has saved a custom font, this button only offers to
                        // open the editor and never shows a chart.
                        @Override
                        public void onClick(View v)
                        {
                            //no saved custom font yet: offer to open the editor
                            if (!prefs.getBoolean("savedcustomfont", false))
                            {
                                // Not cancelable, so the dialog closes only through one of its two
                                // buttons. Both buttons dismiss it first.
                                new AlertDialog.Builder(ChartActivity.this).
                                        setTitle(getString(R.string.chart_custom)).
                                        setMessage(R.string.create_custom_notice).
                                        setNegativeButton(R.string.create_custom_cancel, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        }).
                                        setPositiveButton(R.string.create_custom_confirm, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                startActivity(new Intent(ChartActivity.this, CustomOptotypesEditor.class));
                                            }
                                        }).setCancelable(false).create().show();
                                return;
                            }
                            else
                            {
                                // Reuses this method to switch the open bar to the custom-chart
                                // page (case 19) in place of the main chart page.
                                populateMenu(19);
                            }
                        }
                    });
                    labelViews.get(lastIndex).setText(getString(R.string.chart_custom));
                    // Incremented here and not before the duochrome button, which keeps the same
                    // pre-increment pattern as the other slots.
                    lastIndex++;

                    menuButtons.get(lastIndex).setBackgroundResource(R.mipmap.icon_duochromeready);
                    menuButtons.get(lastIndex).setVisibility(View.VISIBLE);
                    menuButtons.get(lastIndex).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handleKey(27, true);
                        }
                    });
                    labelViews.get(lastIndex).setText(getString(R.string.duochrome_test));

                    // Count-fingers appears when casting or when the isKEC resource flag is set.
                    // Without either, lastIndex stays on the duochrome slot.
                    if (casted || getResources().getBoolean(R.bool.isKEC))
                    {
                        lastIndex++;
                        menuButtons.get(lastIndex).setBackgroundResource(R.mipmap.icon_counthand);
                        menuButtons.get(lastIndex).setVisibility(View.VISIBLE);
                        menuButtons.get(lastIndex).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                handleKey(98, true);
                            }
                        });
                        labelViews.get(lastIndex).setText(getString(R.string.count_fingers));
                    }
                    for (int i = lastIndex + 1; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_dot);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(23, true);
                        }
                    });
                    labelViews.get(0).setText(R.string.fixation_point);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_target);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(22, true);
                        }
                    });
                    labelViews.get(1).setText(R.string.target_sign);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_extra_cctest);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(29, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.cross_cylinder);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_astigmatism);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(21, true);
                        }
                    });
                    labelViews.get(3).setText(getString(R.string.astigmatism));

                    menuButtons.get(4).setBackgroundResource(R.mipmap.icon_contrast);
                    menuButtons.get(4).setVisibility(View.VISIBLE);
                    menuButtons.get(4).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(90, true);
                        }
                    });
                    labelViews.get(4).setText(getString(R.string.contrast_test));

                    menuButtons.get(5).setBackgroundResource(R.mipmap.icon_colortest);
                    menuButtons.get(5).setVisibility(View.VISIBLE);
                    menuButtons.get(5).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(26, true);
                        }
                    });
                    labelViews.get(5).setText(getString(R.string.color_vision_test));

                    menuButtons.get(6).setBackgroundResource(R.mipmap.icon_amslergrid);
                    menuButtons.get(6).setVisibility(View.VISIBLE);
                    menuButtons.get(6).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(25, true);
                        }
                    });
                    labelViews.get(6).setText(getString(R.string.amsler_grid));

                    menuButtons.get(7).setBackgroundResource(R.mipmap.icon_crossgrid);
                    menuButtons.get(7).setVisibility(View.VISIBLE);
                    menuButtons.get(7).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(96, true);
                        }
                    });
                    labelViews.get(7).setText(getString(R.string.cross_grid));

                    menuButtons.get(8).setBackgroundResource(R.mipmap.icon_child_f);
                    menuButtons.get(8).setVisibility(View.VISIBLE);
                    menuButtons.get(8).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Opens the pediatric page (case 7) in the same bar without closing it
                            // first.
                            populateMenu(7);
                        }
                    });
                    labelViews.get(8).setText(getString(R.string.pediatric));

                    for (int i = 9; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                case 4:
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_sheet);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(31, true);
                        }
                    });
                    labelViews.get(0).setText(R.string.view_sheet);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_row);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(32, true);
                        }
                    });
                    labelViews.get(1).setText(R.string.view_row);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_column);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(33, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.view_column);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_single);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(34, true);
                        }
                    });
                    labelViews.get(3).setText(R.string.view_single);

                    // Index of the last slot filled. It moves to 6 when the three chart-specific
                    // tools are added and then past the optional negative button.
                    int lastIndexDigi = 3;
                    // The red-green, crowding and width tools exist only for chart types 11 to 20,
                    // and only while contrast mode is off.
                    if (chartType > 10 && chartType <= 20 && !contrastEnabled)
                    {
                        menuButtons.get(4).setBackgroundResource(R.mipmap.icon_redgreen);
                        menuButtons.get(4).setVisibility(View.VISIBLE);
                        menuButtons.get(4).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                applyOrder(61, true);
                            }
                        });
                        labelViews.get(4).setText(R.string.red_green);

                        menuButtons.get(5).setBackgroundResource(R.mipmap.icon_crowding);
                        menuButtons.get(5).setVisibility(View.VISIBLE);
                        menuButtons.get(5).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Passes false as the second argument, unlike the chart buttons,
                                // which pass true.
                                handleKey(79, false);
                            }
                        });
                        labelViews.get(5).setText(R.string.crowding_effect);

                        // Icon follows defaultFillMode: 42 and 44 give icon_filling, 43 gives
                        // icon_wide, and anything else, including the starting 41, gives
                        // icon_sloping.
                        menuButtons.get(6).setBackgroundResource(defaultFillMode == 42 ? R.mipmap.icon_filling : (defaultFillMode == 43 ? R.mipmap.icon_wide : (defaultFillMode == 44 ? R.mipmap.icon_filling : R.mipmap.icon_sloping)));
                        menuButtons.get(6).setVisibility(View.VISIBLE);
                        menuButtons.get(6).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                handleKey(81, false);
                                // Re-reads defaultFillMode after handleKey(81) so the icon matches
                                // whatever value that call leaves behind.
                                menuButtons.get(6).setBackgroundResource(defaultFillMode == 42 ? R.mipmap.icon_filling : (defaultFillMode == 43 ? R.mipmap.icon_wide : (defaultFillMode == 44 ? R.mipmap.icon_filling : R.mipmap.icon_sloping)));
                            }
                        });
                        labelViews.get(6).setText(R.string.change_width);

                        lastIndexDigi = 6;
                    }
                    // The negative toggle only appears for these chart types. The list matches the
                    // types that setInvertedColors treats as having a negative side, except that
                    // it leaves out 93, 27, 28, 24 and 25.
                    if (chartType == 23 || chartType == 22 || chartType == 96 || chartType == 21 || chartType == 29)
                    {
                        lastIndexDigi++;
                        menuButtons.get(lastIndexDigi).setBackgroundResource(R.mipmap.icon_negative);
                        menuButtons.get(lastIndexDigi).setVisibility(View.VISIBLE);
                        menuButtons.get(lastIndexDigi).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                applyOrder(62, true);
                            }
                        });
                        labelViews.get(lastIndexDigi).setText(R.string.negative);
                    }

                    lastIndexDigi++;
                    menuButtons.get(lastIndexDigi).setBackgroundResource(R.mipmap.icon_set);
                    menuButtons.get(lastIndexDigi).setVisibility(View.VISIBLE);
                    menuButtons.get(lastIndexDigi).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Closes the bar before leaving, so it is not left open over the chart
                            // on return.
                            hideSubMenu();
                            Intent goSettings = new Intent(ChartActivity.this, SettingsActivity.class);
                            startActivity(goSettings);
                        }
                    });
                    labelViews.get(lastIndexDigi).setText(getString(R.string.settings));
                    // The sound, screensaver, sleep and remote buttons stay visible on this page,
                    // and every other trailing slot is hidden. This only works when those four
                    // buttons sit after the settings slot in menuButtons; a lower slot would be
                    // overwritten above.
                    for (int i = lastIndexDigi + 1; i < menuButtons.size(); i++)
                    {
                        if (menuButtons.get(i).getId() == R.id.submenusoundtog || menuButtons.get(i).getId() == R.id.submenuscrsaver || menuButtons.get(i).getId() == R.id.submenusleep || menuButtons.get(i).getId() == R.id.submenuremote)
                        {
                            menuButtons.get(i).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            menuButtons.get(i).setVisibility(View.GONE);
                        }
                    }
                    break;
                // Five slots map to stored custom charts 1 to 5. Each click loads that slot's
                // settings and only applies order 19 when its alphabet is not empty.
                case 19: //custom
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            customChartIndex = 1;
                            OptotypeSettings customHeader = OptotypeSettings.load(ChartActivity.this, 1);
                            // An empty alphabet means nothing is stored in this slot. It returns
                            // before any size field changes, so the last applied custom chart's
                            // values stay in place.
                            if (customHeader.getAlphabet().isEmpty())
                            {
                                AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                                return;
                            }
                            baseSizeX = customHeader.getScale();
                            customEndSize = customHeader.getOffsetY();
                            // The X offset goes into baseSizeY and the Y offset into
                            // customEndSize. Whatever draws order 19 reads them under these names,
                            // so both sides must change together.
                            baseSizeY = customHeader.getOffsetX();
                            letterSet = customHeader.getAlphabet();
                            applyOrder(19, true);
                        }
                    });
                    labelViews.get(0).setText(getString(R.string.chart) + " 1");
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            customChartIndex = 2;
                            OptotypeSettings customHeader = OptotypeSettings.load(ChartActivity.this, 2);
                            if (customHeader.getAlphabet().isEmpty())
                            {
                                AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                                return;
                            }
                            baseSizeX = customHeader.getScale();
                            customEndSize = customHeader.getOffsetY();
                            baseSizeY = customHeader.getOffsetX();
                            letterSet = customHeader.getAlphabet();
                            applyOrder(19, true);
                        }
                    });
                    labelViews.get(1).setText(getString(R.string.chart) + " 2");
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            customChartIndex = 3;
                            OptotypeSettings customHeader = OptotypeSettings.load(ChartActivity.this, 3);
                            if (customHeader.getAlphabet().isEmpty())
                            {
                                AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                                return;
                            }
                            baseSizeX = customHeader.getScale();
                            customEndSize = customHeader.getOffsetY();
                            baseSizeY = customHeader.getOffsetX();
                            letterSet = customHeader.getAlphabet();
                            applyOrder(19, true);
                        }
                    });
                    labelViews.get(2).setText(getString(R.string.chart) + " 3");
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            customChartIndex = 4;
                            OptotypeSettings customHeader = OptotypeSettings.load(ChartActivity.this, 4);
                            if (customHeader.getAlphabet().isEmpty())
                            {
                                AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                                return;
                            }
                            baseSizeX = customHeader.getScale();
                            customEndSize = customHeader.getOffsetY();
                            baseSizeY = customHeader.getOffsetX();
                            letterSet = customHeader.getAlphabet();
                            applyOrder(19, true);
                        }
                    });
                    labelViews.get(3).setText(getString(R.string.chart) + " 4");
                    menuButtons.get(4).setBackgroundResource(R.mipmap.icon_custom_o);
                    menuButtons.get(4).setVisibility(View.VISIBLE);
                    menuButtons.get(4).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            customChartIndex = 5;
                            OptotypeSettings customHeader = OptotypeSettings.load(ChartActivity.this, 5);
                            if (customHeader.getAlphabet().isEmpty())
                            {
                                AppUtils.showToast(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
                                return;
                            }
                            baseSizeX = customHeader.getScale();
                            customEndSize = customHeader.getOffsetY();
                            baseSizeY = customHeader.getOffsetX();
                            letterSet = customHeader.getAlphabet();
                            applyOrder(19, true);
                        }
                    });
                    labelViews.get(4).setText(getString(R.string.chart) + " 5");
                    menuButtons.get(5).setBackgroundResource(R.mipmap.icon_set);
                    menuButtons.get(5).setVisibility(View.VISIBLE);
                    menuButtons.get(5).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Request code 10 is the value onActivityResult must match to handle
                            // the editor's return.
                            startActivityForResult(new Intent(ChartActivity.this, CustomOptotypesEditor.class), 10);
                        }
                    });
                    labelViews.get(5).setText(R.string.custom_charts_settings);
                    for (int i = 6; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                case 5:
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_education);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handleKey(76, true);
                        }
                    });
                    labelViews.get(0).setText(R.string.videos_educ);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_child);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handleKey(77, true);
                        }
                    });
                    labelViews.get(1).setText(R.string.videos_child);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_images);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handleKey(78, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.images_gallery);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_child_f);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handleKey(30, true);
                        }
                    });
                    labelViews.get(3).setText(R.string.child_fixation_target);

                    int lastIndexHD = 3;
                    // The shortcut slot only exists when a mirror intent is available when the
                    // page is built.
                    if (getMirrorIntent() != null)
                    {
                        menuButtons.get(4).setBackgroundResource(R.mipmap.icon_extra);
                        menuButtons.get(4).setVisibility(View.VISIBLE);
                        menuButtons.get(4).setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Checked again at click time, because the intent can become
                                // unavailable while the bar is open.
                                if (getMirrorIntent() != null)
                                {
                                    // The warning only appears while no shortcut package is
                                    // stored.
                                    if (prefs.getString("shortcut_package", "").isEmpty())
                                    {
                                        AppUtils.showToast(asContext(), "IMPORTANT: When mirroring your phone screen to this device, click Home button to go back to chart in order not to cut the live feed. If you click the Back button it'll  terminate the connection");
                                    }
                                    startActivity(getMirrorIntent());
                                }
                            }
                        });
                        // Captioned as screen mirror only in mirror mode on a build without the
                        // publicVIP flag; otherwise it is the app shortcut.
                        labelViews.get(4).setText(screenMirrorMode && !getResources().getBoolean(R.bool.publicVIP) ? R.string.screen_mirror : R.string.app_shortcut);
                        lastIndexHD = 4;
                    }
                    for (int i = lastIndexHD + 1; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
                // Same four view buttons and orders (31 to 34) as the start of case 4, without the
                // extra tools.
                case 3: //views
                    menuButtons.get(0).setBackgroundResource(R.mipmap.icon_sheet);
                    menuButtons.get(0).setVisibility(View.VISIBLE);
                    menuButtons.get(0).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(31, true);
                        }
                    });
                    labelViews.get(0).setText(R.string.view_sheet);
                    menuButtons.get(1).setBackgroundResource(R.mipmap.icon_row);
                    menuButtons.get(1).setVisibility(View.VISIBLE);
                    menuButtons.get(1).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(32, true);
                        }
                    });
                    labelViews.get(1).setText(R.string.view_row);
                    menuButtons.get(2).setBackgroundResource(R.mipmap.icon_column);
                    menuButtons.get(2).setVisibility(View.VISIBLE);
                    menuButtons.get(2).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(33, true);
                        }
                    });
                    labelViews.get(2).setText(R.string.view_column);
                    menuButtons.get(3).setBackgroundResource(R.mipmap.icon_single);
                    menuButtons.get(3).setVisibility(View.VISIBLE);
                    menuButtons.get(3).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            applyOrder(34, true);
                        }
                    });
                    labelViews.get(3).setText(R.string.view_single);
                    for (int i = 4; i < menuButtons.size(); i++)
                    {
                        menuButtons.get(i).setVisibility(View.GONE);
                    }
                    break;
            }
        }
        // Reached by every non-compact page, including a value with no case.
        final LinearLayout menuBar = findViewById(R.id.submenu);
        menuBar.setVisibility(View.VISIBLE);

        // Captured now so the end callback uses the setting in force when the bar opened, even if
        // animateMenu changes during the slide.
        final boolean showInfo = animateMenu;
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slidefromright);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Puts the bar at x = 0 once the slide ends, so it rests at the left edge whatever
                // offset it had before.
                menuBar.setX(0);
                // Gesture info is hidden as the slide starts and only shown again after it ends,
                // when animateMenu was on.
                if (showInfo)
                {
                    showGestureInfo(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        menuBar.startAnimation(animation);
        // Marked open as soon as the slide starts, not when it ends, so a close request during the
        // animation already sees the bar as open.
        subMenuOpen = true;
        showGestureInfo(false);
    }

    /**
     * Switches between the inverted (black) and normal (white) look, and stores the requested
     * state in gridEnabled first. The negative side panel is shown only outside compact layout and
     * only for the listed chart types.
     */
    private void setInvertedColors(boolean now)
    {
        gridEnabled = now;
        ImageView backgroundView = findViewById(R.id.background);
        final View negside = findViewById(R.id.negativeside);
        ImageView extra = findViewById(R.id.extrachart);
        if (!compactLayout)
        {
            // These chart types are the ones that draw a negative side. For every other type the
            // panel is GONE, whichever mode is requested.
            if (chartType == 93 || chartType == 23 || chartType == 22 || chartType == 27 || chartType == 96 || chartType == 29 || chartType == 21 || chartType == 28 || chartType == 24 || chartType == 25)
            {
                negside.setVisibility(View.VISIBLE);
            }
            else
            {
                negside.setVisibility(View.GONE);
            }
        }
        if (now)
        {
            applyBackground();

            // Opaque white tint so the extra chart stays visible on the black background. Passing
            // null in the other branch removes the tint.
            extra.setColorFilter(Color.argb(255, 255, 255, 255));
            if (!compactLayout)
            {
                negside.setBackgroundColor(Color.BLACK);
                findViewById(R.id.mainLayout).setBackgroundColor(Color.BLACK);
            }
        }
        else
        {
            // The normal mode hides the background image that applyBackground sets up for the
            // inverted mode.
            backgroundView.setVisibility(View.GONE);
            // Only the compact layout with the white slider setting also whitens the frame and
            // unit container. Other layouts leave them as they are.
            if (whiteSlider && compactLayout)
            {
                mainFrame.setBackgroundColor(getResources().getColor(android.R.color.white));
                findViewById(R.id.unitmaincontainer).setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            extra.setColorFilter(null);
            // Set to white on every switch to normal mode, compact layout included.
            findViewById(R.id.maincontainer).setBackgroundColor(getResources().getColor(android.R.color.white));
            if (!compactLayout)
            {
                negside.setBackgroundColor(Color.WHITE);
                // Made transparent rather than white, so whatever lies beneath mainLayout shows
                // through.
                findViewById(R.id.mainLayout).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
