/*
 * Drives a chart display screen. It turns gesture codes into chart commands, menu toggles and size
 * or unit changes, and it blocks certain chart keys depending on the active and duochrome flags.
 * It also walks a numbered tutorial overlay and shows or hides a progress dialog when notification
 * codes arrive. Most paths end in calls to helpers such as handleChartCommand, dispatchCommand,
 * setChartType, setMenuVisible and populateSubMenu. State is shared through public fields:
 * attached picks between two menu layouts, chartType2 holds the extra unit, and tutorialStep holds
 * tutorial progress. prefs must be assigned before the mirror lookup, unit cycling or tutorial end
 * run, because they read it directly.
 */
package com.belvotro.OptoCharts;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.belvotro.OptoCharts.help.BackService;
import com.belvotro.OptoCharts.help.TutorialView;
import data.ChartResources;
import java.util.ArrayList;
import model.ChartModel;

/**
 * Receives chart gestures and service notifications through the interfaces it implements. Every
 * field is public and read by several methods, so changing how one path sets a flag also changes
 * the behaviour of the others.
 */
public class ChartActivity extends f.h_2 implements ChartModel.ChartCallback, BackService.ServiceListener, ServiceConnection {
    /**
     * Read without a null check by getMirrorIntent, cycleExtraUnit, gesture code 11 and the
     * tutorial's final step, so it must be set first.
     */
    public SharedPreferences prefs;
    public ChartModel chartAdapter;
    public FrameLayout chartFrame;
    public FrameLayout contentFrame;
    public int[] primaryIds;
    public int[] secondaryIds;
    /**
     * Starts at -1. handleChartKey lets key 24 through whenever this is 0 or less.
     */
    public int selectedIndex = -1;
    public int chartKind = 0;
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;
    public float offsetZ = 0.0F;
    public float[] sizes = ChartResources.defaultSizes;
    public String[] labels = ChartResources.defaultLabels;
    public String[] alternateLabels = ChartResources.alternateLabels;
    public String[] decimalLabels = ChartResources.decimalLabels;
    public String[] extraLabels = ChartResources.extraLabels;
    /**
     * Toggled by gesture code 2 on chart type 21. Switching it on needs active or duochromeMode,
     * while switching it off is always allowed.
     */
    public boolean fillEnabled = false;
    public int chartStartIndex = 0;
    public int chartVariant = 0;
    public int chartType = 0;
    /**
     * Current extra unit. Forward and backward cycling keep it within 51..54, or swap it between
     * 55 and 56 when alternateOffsets is set.
     */
    public int chartType2 = 0;
    public int[] chartDrawables = {R.drawable.chart_e};
    public int drawableIndex = 0;
    public boolean flagT = false;
    public boolean alternateOffsets = false;
    /**
     * Gestures 1 and 2 pass the negation of this to setMenuVisible, so each such gesture requests
     * the opposite of the current value.
     */
    public boolean canNavigate = true;
    public boolean flagD = false;
    public boolean duochromeMode = false;
    public boolean alternateMode = false;
    public int bitmapIndex = 0;
    public boolean active = false;
    /**
     * Chooses between the two menu layouts. hideSubMenu, onGesture and the tutorial's final step
     * each branch on it.
     */
    public boolean attached = false;
    /**
     * Built on the first notification 10 and reused afterwards, so later notifications only show
     * or dismiss the same dialog.
     */
    public Dialog progressDialog = null;
    /**
     * Index of the next tutorial screen to render. It starts at -1 and returns to -1 when the
     * tutorial finishes.
     */
    public int tutorialStep = -1;

    /**
     * Resolves the mirroring launch intent in order: the package stored under "shortcut_package",
     * then the built-in default package, then its ".tv" variant. Returns null when the agent
     * string matches the excluded build or none of the packages can be launched.
     */
    public final Intent getMirrorIntent() {
        // The Choroida build has no mirroring shortcut
        if(getResources().getString(R.string.agent).equals("Choroida"))
            return null;
        String pkg = prefs.getString("shortcut_package", "com.apowersoft.mirror");
        PackageManager pm = getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(pkg);
        // Covers a stored package that is no longer installed, since getLaunchIntentForPackage
        // returns null for it.
        if (launch == null)
            launch = pm.getLaunchIntentForPackage("com.apowersoft.mirror");
        // Callers must handle null here when neither default package is installed.
        return launch != null ? launch : pm.getLaunchIntentForPackage("com.apowersoft.mirror.tv");
    }

    /**
     * Closes whichever submenu the current layout uses. In the attached layout it hides sub_menu
     * and brings the main menu back. Otherwise it hides the side submenu, plays the slide
     * animation on it and hides the gesture info.
     */
    public final void hideSubMenu() {
        if(attached) {
            flagD = false;
            findViewById(R.id.sub_menu).setVisibility(View.GONE);
            setMainMenuVisible(true);
        }
        else {
            LinearLayout submenu = findViewById(R.id.submenu);
            submenu.setVisibility(View.GONE);
            // A final copy is needed so the anonymous listener below can reach the view.
            final View sliderback =submenu;
            final Animation myAnim2 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slidefromleft);
            myAnim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the animation ends, the panel is hidden again and its left edge is
                    // moved to the content frame's width.
                    sliderback.setVisibility(View.GONE);
                    sliderback.setX(contentFrame.getWidth());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            submenu.startAnimation(myAnim2);
            // flagD is cleared in both branches, but only this branch hides the gesture info.
            flagD = false;
            setGestureInfo(false);
        }
    }

    // Returns false when the key is blocked in the current mode
    public final boolean handleChartKey(int key) {
        // In active or duochrome mode only the duochrome list is refused. Example: key 90 returns
        // false in duochrome mode but true when only active is set. No pro dialog is shown on this
        // path.
        if (active || duochromeMode) {
            return !duochromeMode || (key != 14 && key != 25 && key != 90
                    && key != 28 && key != 29 && key != 17 && key != 18 && key != 19
                    && key != 96 && key != 97 && key != 98);
        }
        // Keys outside this set always pass. Keys inside it are refused below, except key 24 in
        // the case checked next.
        boolean km = key == 11 || key == 14 || key == 90 || key == 24 || key == 25 || key == 43 || key == 44
                || (key >= 16 && key <= 19) || (key >= 27 && key <= 30) || (key >= 96 && key <= 98);
        if (!km)
            return true;
        // Key 24 is allowed while selectedIndex is 0 or -1.
        if (key == 24 && selectedIndex <= 0)
            return true;
        // Looks up a display name for the refused key and shows it in the pro dialog. Example: key
        // 16 shows the chart_peds string and returns false. Key 27 is in the set but has no name,
        // so it is refused without a dialog.
        SparseArray<String> names = new SparseArray<>();
        names.append(14, getString(R.string.chart_a));
        names.append(18, getString(R.string.regional));
        names.append(11, getString(R.string.chart_e));
        names.append(17, getString(R.string.chart_illiterate_long));
        names.append(15, getString(R.string.chart_n));
        names.append(16, getString(R.string.chart_peds));
        names.append(90, getString(R.string.contrast_test));
        names.append(24, getString(R.string.binocular_tests));
        names.append(98, getString(R.string.count_fingers));
        names.append(29, getString(R.string.cross_cylinder));
        names.append(96, getString(R.string.cross_grid));
        names.append(97, getString(R.string.grating));
        names.append(28, getString(R.string.okn_drum));
        names.append(30, getString(R.string.child_fixation));
        names.append(25, getString(R.string.amsler_grid));
        names.append(26, getString(R.string.color_vision_test));
        names.append(44, getString(R.string.fixed));
        names.append(43, getString(R.string.uniform));
        names.append(19, getString(R.string.chart_custom));

        if (names.get(key) != null)
            showProDialog(names.get(key).toString());
        return false;
    }

    /**
     * Renders the screen for the current tutorialStep and then increments it, so each call
     * advances one step. Most steps highlight a view by its on-screen position and set the message
     * text.
     */
    public final void updateTutorialStep() {
        View parentLayout = findViewById(R.id.parentLayout);
        // Top inset shifts highlight coordinates on SDK 30+
        int displacement = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Screen locations include the system bar, so the top inset is subtracted from each y.
            // Example: a button at y 180 with a top inset of 48 is highlighted at y 132.
            displacement = getWindowManager().getCurrentWindowMetrics()
                    .getWindowInsets().getInsetsIgnoringVisibility(
                            WindowInsets.Type.systemBars()).top;
        }

        TextView messageView = findViewById(R.id.tut_text);
        TutorialView overlay = findViewById(R.id.overlayTut);
        final int[] locations = new int[2];
        ArrayList<TutorialView.Highlight> highlights = new ArrayList<>();
        final LinearLayout sliderback = findViewById(R.id.slider_back);
        // Steps 3, 9, 12, 13 and 15 first open a submenu with populateSubMenu. They then highlight
        // both the menu button and the slider_back panel.
        switch (tutorialStep) {
            case 0:
                setMenuVisible(false);
                overlay.highlights = null;
                overlay.invalidate();
                messageView.setText(getString(R.string.welcome_to_optocharts) + ". " + getString(R.string.tap_for_menu));
                break;
            case 1:
                setMenuVisible(true);
                LinearLayout menu = findViewById(R.id.linearlayout);
                menu.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.rect(locations[0], locations[1]-displacement, menu.getWidth(), menu.getHeight()));
                overlay.setHighlights(highlights);
                messageView.setText(R.string.tutorial_menu);
                break;
            case 2:
                Button hidemenu = findViewById(R.id.btn_charts);
                hidemenu.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.circle(locations[0], locations[1] - displacement, hidemenu.getWidth()));

                overlay.setHighlights(highlights);
                messageView.setText(R.string.tutorial_hidemenu);
                break;
            case 3:
                populateSubMenu(1);
                hidemenu = findViewById(R.id.btn_charts);
                hidemenu.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.circle(locations[0], locations[1] - displacement, hidemenu.getWidth()));

                sliderback.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.rect(locations[0], locations[1] - displacement, sliderback.getWidth(), sliderback.getHeight()));

                overlay.setHighlights(highlights);
                messageView.setText(R.string.tutorial_sidemenu);
                break;
            // Steps 4 and 5 do not call setHighlights, so the overlay keeps whatever highlights
            // were set last.
            case 4:
                hideSubMenu();
                messageView.setText(R.string.tutorial_slider);
                break;
            case 5:
                messageView.setText(R.string.tutorial_unitslider);
                break;
            case 6:
                // Unlike steps 0 and 16, which set the highlights to null, this step gives the
                // overlay an empty list.
                overlay.highlights = new ArrayList<>();
                overlay.invalidate();
                messageView.setText(R.string.tutorial_touchgestures);
                break;
            case 7:
                setMenuVisible(false);
                messageView.setText(R.string.tutorial_volumebtns);
                break;
            case 8:
                setMenuVisible(true);
                hidemenu = findViewById(R.id.btn_extra);
                hidemenu.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.circle(locations[0], locations[1] - displacement, hidemenu.getWidth()));

                overlay.setHighlights(highlights);
                messageView.setText(R.string.tutorial_extramenu);
                break;
            case 9:
                populateSubMenu(2);
                hidemenu = findViewById(R.id.btn_extra);
                hidemenu.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.circle(locations[0], locations[1] - displacement, hidemenu.getWidth()));

                sliderback.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.rect(locations[0], locations[1] - displacement, sliderback.getWidth(), sliderback.getHeight()));

                overlay.setHighlights(highlights);
                messageView.setText(R.string.tutorial_sidemenu_info);
                break;
            case 10:
                hidemenu = findViewById(R.id.submenubtninfo);
                hidemenu.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.circle(locations[0], locations[1] - displacement, hidemenu.getWidth()));

                overlay.setHighlights(highlights);
                messageView.setText(R.string.tutorial_infobtn);
                break;
            case 11:
                overlay.highlights = new ArrayList<>();
                overlay.invalidate();
                // Step 11 only shows the gesture info, and step 12 hides it again before moving
                // on.
                setGestureInfo(true);
                break;
            case 12:
                setGestureInfo(false);
                populateSubMenu(6);
                hidemenu = findViewById(R.id.btn_view);
                hidemenu.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.circle(locations[0], locations[1] - displacement, hidemenu.getWidth()));

                sliderback.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.rect(locations[0], locations[1] - displacement, sliderback.getWidth(), sliderback.getHeight()));

                overlay.setHighlights(highlights);
                messageView.setText(R.string.tutorial_view);
                break;
            case 13:
                populateSubMenu(4);
                hidemenu = findViewById(R.id.btn_set);
                hidemenu.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.circle(locations[0], locations[1] - displacement, hidemenu.getWidth()));

                sliderback.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.rect(locations[0], locations[1] - displacement, sliderback.getWidth(), sliderback.getHeight()));

                overlay.setHighlights(highlights);
                messageView.setText(R.string.tutorial_options);
                break;
            case 14:
                hidemenu = findViewById(R.id.submenuremote);
                hidemenu.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.circle(locations[0], locations[1] - displacement, hidemenu.getWidth()));

                overlay.setHighlights(highlights);
                messageView.setText(R.string.tutorial_connection);
                break;
            case 15:
                populateSubMenu(5);
                hidemenu = findViewById(R.id.btn_gallery);
                hidemenu.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.circle(locations[0], locations[1] - displacement, hidemenu.getWidth()));

                sliderback.getLocationOnScreen(locations);
                highlights.add(TutorialView.Highlight.rect(locations[0], locations[1] - displacement, sliderback.getWidth(), sliderback.getHeight()));

                overlay.setHighlights(highlights);
                messageView.setText(R.string.tutorial_media);
                break;
            case 16:
                overlay.highlights = null;
                overlay.invalidate();
                messageView.setText(R.string.tutorial_end);
                break;
            // Any step after 16 finishes the tutorial. It hides the overlay and stores "tutorial"
            // as the inverse of tut_check, so ticking the box saves false.
            default:
                findViewById(R.id.overlayTut).setVisibility(View.GONE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("tutorial", !((CheckBox) findViewById(R.id.tut_check)).isChecked());
                editor.apply();
                // The unattached layout also reopens submenu 1 after the main menu is made
                // visible.
                setMenuVisible(!attached);
                if(!attached)
                    populateSubMenu(1);
                // The increment after the switch turns this into -1, the same value a fresh
                // activity starts with.
                tutorialStep = -2;
                break;
        }
        tutorialStep++;
    }

    @Override
    public final void onGesture(MotionEvent event, int code) {
        switch(code) {
            case 1:
                if(!attached)
                    if (event.getX() > chartFrame.getWidth()) {
                        // A tap right of the chart frame picks a size entry by its height
                        // fraction, clamped to the sizes array. Example: y 300 with a frame at x
                        // 0, height 600 and 10 sizes gives 0.5 * 10 = 5, which sends command 105.
                        handleChartCommand(100 + Math.min(Math.max((int) (((int) event.getY()- contentFrame.getX()) / (contentFrame.getHeight()) *
                                sizes.length), 0), sizes.length - 1), false);
                    } else setMenuVisible(!canNavigate);
                else
                    dispatchCommand(63, false);
                break;
            case 2:
                if(attached)
                    setMenuVisible(!canNavigate);
                else {
                    // On chart type 21 with the companion view visible and a positive bitmapIndex,
                    // this gesture toggles fillEnabled instead of sending command 66.
                    if (chartType == 21 && findViewById(R.id.extrachartcompanion).getVisibility() == View.VISIBLE && bitmapIndex > 0) {
                        if (!fillEnabled) {
                            if (active || duochromeMode) {
                                ToastHelper.showMessage(this, getString(attached ? R.string.rotate_block_swipe : R.string.rotate_block_click));
                                fillEnabled = true;
                            } else
                                showProDialog("Fan block");
                        } else
                            fillEnabled = false;
                    } else
                        handleChartCommand(66, false);
                }
                break;
            case 3:
                handleChartCommand(33, false);
                break;
            case 4:
                handleChartCommand(32, false);
                break;
            case 5:
                handleChartCommand(61, false);
                break;
            case 6:
                setSleeping(true);
                break;
            case 7:
                dispatchCommand(82, false);
                break;
            case 8:
                pressDecrease();
                break;
            case 9:
                pressIncrease();
                break;
            case 10:
                // Codes 10 and 11 act on units to the right of the chart frame and on the chart
                // size elsewhere.
                if (event.getX() > chartFrame.getWidth())
                    cycleExtraUnit();
                else
                    decreaseSize();
                break;
            case 11:
                if (event.getX() > chartFrame.getWidth()) {
                    if(alternateOffsets) {
                        if (chartType2 == 55)
                            setChartType(56);
                        else
                            setChartType(55);
                    }
                    else {
                        // Step back to the previous enabled unit
                        String units = prefs.getString("extraunits", "0,51,52,53,54,55,56,0");
                        // Steps backward through 54..51, wrapping below 51, for up to four tries
                        // until the units preference contains the value. Example: chartType2 51
                        // becomes 50, which wraps to 54, and is applied if "54" is in the list.
                        int newChartType2 = chartType2;
                        for (int i = 1; i <= 4; i++) {
                            newChartType2--;
                            if (newChartType2 < 51)
                                newChartType2 = 54;
                            if (units.contains(String.valueOf(newChartType2)))
                                break;
                        }
                        if (newChartType2 != chartType2)
                            setChartType(newChartType2);
                    }
                }
                else
                    increaseSize();
                break;
            case 12:
                handleChartCommand(34, false);
                break;
            case 13:
                handleChartCommand(31, false);
                break;
            case 101:
                handleChartCommand(14, false);
                break;
            case 102:
                handleChartCommand(12, false);
                break;
            case 103:
                handleChartCommand(11, false);
                break;
            case 104:
                handleChartCommand(15, false);
                break;
            default:
                break;
        }
    }

    /**
     * Forward counterpart of the backward unit step in gesture code 11, also bound to gesture code
     * 10 to the right of the chart frame.
     */
    public final void cycleExtraUnit() {
        if(!alternateOffsets) {
            // Step forward to the next enabled unit
            String units = prefs.getString("extraunits", "0,51,52,53,54,55,56,0");
            int newChartType2 = chartType2;
            for (int i = 1; i <= 4; i++) {
                // Example: with the units preference set to "0,52,53" and chartType2 at 53, the
                // loop tries 54 (missing), wraps to 51 (missing), then finds 52 and applies it.
                newChartType2++;
                if (newChartType2 > 54)
                    newChartType2 = 51;
                // The test is a plain substring check on the comma-separated preference, not a
                // parse of its entries.
                if (units.contains(String.valueOf(newChartType2)))
                    break;
            }
            // If none of the four tries matches, the value cycles back to where it started and
            // nothing is applied.
            if (newChartType2 != chartType2)
                setChartType(newChartType2);
        }
        else {
            if (chartType2 == 55)
                setChartType(56);
            else
                setChartType(55);
        }
    }

    @Override
    public final void onNotify(int msg){
        if(msg == 10) {
            ToastHelper.showNotice(this, "initiating");
            // An existing dialog that is already showing is left alone, so repeated 10s do not
            // stack dialogs.
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
            else if (progressDialog == null) {
                progressDialog = new Dialog(this, R.style.NewDialog);
                progressDialog.addContentView(new ProgressBar(this), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
        } else if(msg == 11){
            if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
    }
}
