package com.belvotro.optochartsplus;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.crashlytics.android.Crashlytics;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.help.StripAdapter;
import com.belvotro.optochartsplus.help.TutorialView;
import com.belvotro.optochartsplus.tools.GestureHandler;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Handler of all the chart events.
 */
public class ChartActivity extends AppCompatActivity implements ServiceConnection, BackService.StatusListener, GestureHandler.GestureListener
{
    public static String orderedKey = "ordered";

    SharedPreferences prefs;
    String[] chartDescriptions = ChartData.imperialSnellenLabels;

    ArrayList<ImageView> imageViews = new ArrayList<>();
    ArrayList<AppCompatTextView> compatTextViews = new ArrayList<>();
    ArrayList<TextView> textViews = new ArrayList<>();
    ArrayList<Button> buttons = new ArrayList<>();
    ArrayList<LinearLayout> layouts = new ArrayList<>();
    int chartType = 0;
    int selectedIndex = -1;
    boolean isFinished = false;
    boolean cursorsEnabled = false;
    int distanceFeet = 0;
    int[] chartOrder = new int[11];
    int currentChartIndex = 0;

    private ArrayList<Integer> keyMappings;
    private void showNextChart(){
        // Charts outside the 21–29 range and 90 always move to chart 21.
        int nextChart = 21;
        if((chartType > 20 && chartType < 30) || chartType == 90){
            int pos = -1;
            for(int i = 0; i < ChartData.chartIdsGroupL.length; i++){
                if(ChartData.chartIdsGroupL[i] == chartType) {
                    pos = i;
                    break;
                }
            }
            // An unknown chart or the last one wraps to the first entry, e.g. with three ids the
            // last is followed by index 0.
            if(pos < 0 || pos == ChartData.chartIdsGroupL.length - 1)
                nextChart = ChartData.chartIdsGroupL[0];
            else
                nextChart = ChartData.chartIdsGroupL[pos + 1];
        }
        handleKey(nextChart, false);
    }

    private void loadRemoteButtons() {
        keyMappings = new ArrayList<>();
        String keyMapString = prefs.getString("remotebuttons",null);
        // A null list means no stored mapping, so callers must handle keyMappings being null.
        if(keyMapString == null) {
            keyMappings = null;
        } else {
            String[] values = keyMapString.split(",");
            // A stored list of the wrong length is replaced by the keyCodeMapOne defaults.
            if (values.length != ChartData.keyCodeMapOne.length) {
                for(int key : ChartData.keyCodeMapOne)
                    keyMappings.add(key);
            } else {
                for(String value : values) {
                    // A non-numeric entry throws NumberFormatException here, which is not caught.
                    keyMappings.add(Integer.valueOf(value));
                }
            }
        }
    }

    int[] spareCodes;
    private void startTutorial(){
        // The tutorial never starts in the compact layout.
        if (compactLayout) return;
        // Starts at step 0; showTutorialStep shows the current step and then advances
        // activePointer.
        activePointer = 0;
        findViewById(R.id.overlayTut).setVisibility(View.VISIBLE);
        findViewById(R.id.overlayTut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorialStep();
            }
        });
        findViewById(R.id.tut_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorialStep();
            }
        });
        findViewById(R.id.tut_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.overlayTut).setVisibility(View.GONE);
                SharedPreferences.Editor editor = prefs.edit();
                // A checked box stores false, so the tutorial is not shown again.
                editor.putBoolean("tutorial", !((CheckBox) findViewById(R.id.tut_check)).isChecked());
                editor.apply();
                setChartVisible(!compactLayout);
                if(!compactLayout)
                    populateMenu(1);
                // -1 marks that no tutorial is running.
                activePointer = -1;
            }
        });
        showTutorialStep();
    }
    /**
     * Each call shows the step held in activePointer and then increments it; steps past 16 close
     * the tutorial.
     */
    private void showTutorialStep(){
        TextView tv = (TextView) findViewById(R.id.tut_text);
        TutorialView tut = (TutorialView) findViewById(R.id.overlayTut);
        ArrayList<TutorialView.Highlight> highlights = new ArrayList<>();
        View view;
        int[] pos = new int[2];
        final LinearLayout sliderBack = (LinearLayout) findViewById(R.id.slider_back);

        switch (activePointer){
            case 0:
                setChartVisible(false);
                tut.disableHighlights();
                tv.setText(getString(R.string.welcome_to_optocharts) + ". " + getString(R.string.tap_for_menu));
                break;
            case 1:
                setChartVisible(true);
                view = (LinearLayout) findViewById(R.id.linearlayout);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1],view.getWidth(), view.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_menu);
                break;
            case 2:
                view = (Button) findViewById(R.id.btn_charts);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_hidemenu);
                break;
            case 3:
                // The menu is opened before measuring so the highlights use the positions of the
                // shown menu.
                populateMenu(1);
                view = (Button) findViewById(R.id.btn_charts);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                // pos is reused: the button position has already been passed on before it is
                // overwritten here.
                sliderBack.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1], sliderBack.getWidth(), sliderBack.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_sidemenu);
                break;
            case 4:
                hideSubMenu();
                tv.setText(R.string.tutorial_slider);
                break;
            case 5:
                tv.setText(R.string.tutorial_unitslider);
                break;
            case 6:
                tut.clearHighlights();
                tv.setText(R.string.tutorial_touchgestures);
                break;
            case 7:
                setChartVisible(false);
                tv.setText(R.string.tutorial_volumebtns);
                break;
            case 8:
                setChartVisible(true);
                view = (Button) findViewById(R.id.btn_extra);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_extramenu);
                break;
            case 9:
                populateMenu(2);
                view = (Button) findViewById(R.id.btn_extra);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                sliderBack.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1], sliderBack.getWidth(), sliderBack.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_sidemenu_info);
                break;
            case 10:
                view = (Button) findViewById(R.id.submenubtninfo);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_infobtn);
                break;
            case 11:
                tut.clearHighlights();
                showGestureInfo(true);
                break;
            case 12:
                showGestureInfo(false);
                populateMenu(6);
                view = (Button) findViewById(R.id.btn_view);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                sliderBack.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1], sliderBack.getWidth(), sliderBack.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_view);
                break;
            case 13:
                populateMenu(4);
                view = (Button) findViewById(R.id.btn_set);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                sliderBack.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1], sliderBack.getWidth(), sliderBack.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_options);
                break;
            case 14:
                view = (Button) findViewById(R.id.submenuremote);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_connection);
                break;
            case 15:
                populateMenu(5);
                view = (Button) findViewById(R.id.btn_gallery);
                view.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofCircle(pos[0],pos[1],view.getWidth()));
                sliderBack.getLocationOnScreen(pos);
                highlights.add(TutorialView.Highlight.ofRect(pos[0],pos[1], sliderBack.getWidth(), sliderBack.getHeight()));
                tut.setHighlights(highlights);
                tv.setText(R.string.tutorial_media);
                break;
            case 16:
                tut.disableHighlights();
                tv.setText(R.string.tutorial_end);
                break;
            default:
                findViewById(R.id.overlayTut).setVisibility(View.GONE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("tutorial", !((CheckBox) findViewById(R.id.tut_check)).isChecked());
                editor.apply();
                setChartVisible(!compactLayout);
                if(!compactLayout)
                    populateMenu(1);
                // Set to -2 so the increment below leaves -1, the same state as skipping.
                activePointer = -2;
        }
        activePointer++;
    }

    int columnCount = 0;
    int imageLoadMode = 0;
    float lastX = 0;

    /**
     * Signature check against the known signing certificates.
     * An unknown signature ends in a deliberate crash.
     */
    @SuppressWarnings({"NumericOverflow", "PointlessArithmeticExpression"})
    public static int checkSignature(Context mContext){
        StringBuilder sb = new StringBuilder();
        PackageInfo packageInformation;
        SharedPreferences prefs = mContext.getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            packageInformation = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInformation.signatures;
            for (Signature signature : signatures) {
                signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the encoding with a newline, so newName carries a trailing
                // line break; the newName.contains(...) clauses below still match a known digest.
                String newName = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                // Every call appends each seen digest to the "codes" preference, so the stored
                // list grows by one line per signature per call.
                editor.putString("codes", prefs.getString("codes","") + newName + "\n");
                editor.apply();

                sb.append(newName).append(", ");
                // One matching signature is enough to return 0; the remaining signatures are not
                // examined.
                if("j94xc2TUWNmAimBJifCBPlo/Qw8=".equals(newName) || newName.contains("j94xc2TUWNmAimBJifCBPlo/Qw8=") || "j94xc2TUWNmAimBJifCBPlo/Qw8=".contains(newName) || "ViLOyVSqePFHfqvpLXMO4/TPEnU=".equals(newName) || newName.contains("ViLOyVSqePFHfqvpLXMO4/TPEnU=") || "ViLOyVSqePFHfqvpLXMO4/TPEnU=".contains(newName) || "vI4mBa8Cm1HrHwhyPSjeMRd8wtY=".equals(newName) || newName.contains("vI4mBa8Cm1HrHwhyPSjeMRd8wtY=") || "vI4mBa8Cm1HrHwhyPSjeMRd8wtY=".contains(newName)){
                    Crashlytics.log(1, "Chart", "VALID");
                    return 0;
                }
            }
        }catch(Exception e){
            // Any failure, such as a missing package or digest algorithm, is only logged and falls
            // through to the crash path below.
            Crashlytics.logException(e);
        }
        Crashlytics.log(1, "Chart", "INVALID: " + sb.toString());
        // Integer division by zero throws ArithmeticException here, so any signature that matches
        // none of the accepted digests ends the process, and the return below is never reached.
        int crash = 1920/0;
        return 1;
    }

    float oknSpeed;
    int oknSize;
    private void startOknDrum(int speed, float speedMinutes){
        // Sizes below half of lastX return at once, leaving size, speed and preferences unchanged.
        if(speed < (0.5 * lastX)) return;
        RecyclerView oknDrum = (RecyclerView) findViewById(R.id.okndrum);
        oknSize = speed;
        oknSpeed = speedMinutes;

        if (oknSize == 0) {
            // distanceFeet / 3.28 converts feet to metres. Example: lastX 10, 20 ft ≈ 6.10 m gives
            // size ≈ 1220.
            oknSize = Math.round(lastX * 20 * ((float) distanceFeet/3.28f));
        }
        if (oknSpeed == 0) {
            // Same conversion: lastX 10 at 20 ft gives speed ≈ 0.15 * 10 * 6.10 ≈ 9.15.
            oknSpeed = (0.15f * lastX) * ((float) distanceFeet/3.28f);
        }

        // The resolved values, including the defaults, are persisted so later runs start with
        // them.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("oknspeed", oknSpeed);
        editor.putInt("oknsize", oknSize);
        editor.apply();
        LinearLayoutManager llm = new LinearLayoutManager(ChartActivity.this){
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
                LinearSmoothScroller scroller = new LinearSmoothScroller(ChartActivity.this) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // A zero speed would make 1/oknSpeed infinite; 50 ms per pixel is used
                        // instead. Otherwise a larger oknSpeed scrolls faster, e.g. 10 gives 0.1
                        // ms per pixel.
                        if(oknSpeed == 0) return 50;
                        return 1/oknSpeed;
                    }
                };
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }
        };

        if(horizontal){
            llm.b(LinearLayoutManager.HORIZONTAL);
        } else{
            llm.b(LinearLayoutManager.VERTICAL);
        }
        oknDrum.setLayoutManager(llm);
        oknDrum.setClickable(false);

        StripAdapter adapter = new StripAdapter(ChartActivity.this, oknSize, horizontal);
        oknDrum.setVisibility(View.VISIBLE);
        FrameLayout oknCover = (FrameLayout) findViewById(R.id.okndrumcover);
        oknCover.setVisibility(View.VISIBLE);
        // The cover swallows every touch and forwards it to the activity's own gesture handling,
        // so the drum cannot be dragged by hand while gestures keep working.
        oknCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ChartActivity.this.onTouchEvent(event);
                return true;
            }
        });

        oknDrum.setAdapter(adapter);
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    if(autoScroll){
                        int targetPos = 0;
                        // Bounce between both ends of the strip to keep the drum moving
                        if(((StripAdapter) recyclerView.getAdapter()).getProgress() > 75) {
                            targetPos = 0;
                        }else{
                            targetPos = 149;
                        }
                        recyclerView.b(targetPos);
                    }
                }
            }
        };
        oknDrum.a(scrollListener);
        // Set before the first scroll so the first idle state already triggers a bounce.
        autoScroll = true;

        oknDrum.b(149);
    }
    boolean autoScroll = false;
    boolean horizontal = true;


    /**
     * -1 while no tutorial is active.
     */
    int activePointer = -1;

    private void moveCursor(final int id, int leftMax, int rightMax){
        // An out-of-range id, disabled cursors or a finished test hide the cursor instead of
        // moving it.
        if(id >= imageViews.size() || !cursorsEnabled || isFinished) {
            chartImage.setVisibility(View.GONE);
            return;
        }
        final ImageView imageSet = imageViews.get(id);

        if(imageSet.getVisibility() != View.VISIBLE) return;

        // The cursor is twice the image size and shifted back by a quarter of that, which centres
        // it on a square image: 40 px becomes an 80 px box moved 20 px up and left.
        int newSize = (int) (imageSet.getWidth() * 2);
        int newHeight = (int) (imageSet.getHeight() * 2);

        int topOffSet = Math.round(newSize/4f);

        int topMargin = imageSet.getTop() - topOffSet;
        int leftMargin = imageSet.getLeft() - Math.round(newHeight/4f);

        android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newSize, newHeight);
        lp.setMargins(leftMargin, topMargin, 0, 0);
        chartImage.setLayoutParams(lp);
        chartImage.requestLayout();
        chartImage.setVisibility(View.VISIBLE);

        currentChartIndex = id;
        colIndex2 = 0;
        // chartOrder is read as ascending starting indices per row, ending at the first zero;
        // colIndex2 becomes the row holding id. Example: {0,3,6,9,0,...} with id 7 gives 2.
        for(int i = 1; i < chartOrder.length - 2; i++){
            if(id >= chartOrder[i]){
                if(chartOrder[i] == 0) break;
                if(id == 0) break;
                colIndex2++;
            }else
                break;
        }
    }
    int colIndex2 = 0;

    boolean compactLayout = false;

    private void addCrowdingLimit(int chartId, int rightMax, int measurementId, int verticalOffset, int width, int height){
        lastIndex++;
        // Resetting to 0 makes the pool reuse start from the first image; without a reset the
        // first call lands on index 1.
        if(rightMax <= 1 && chartId <= 0) lastIndex = 0;
        ImageView img;
        // Images are pooled: a new one is created only when the index passes the pool size, and
        // the pool never shrinks.
        if(lastIndex >= extraImages.size()) {
            img = new ImageView(this);
            img.setImageResource(R.drawable.crowding_limits);
            chartContainer.addView(img);
            extraImages.add(img);
        }else{
            img = extraImages.get(lastIndex);
            img.setVisibility(View.VISIBLE);
        }

        int newSize = width * 2;
        int newHeight = height * 2;

        int topOffSet;
        float leftOffSet;
        FrameLayout.LayoutParams lp;
        // A quarter-turned image swaps width and height in its layout. Example: 30x20 unrotated
        // gives a 60x40 box placed 10 px above measurementId and 15 px left of verticalOffset.
        if(img.getRotation() == 90 || img.getRotation() == 270){
            lp = new FrameLayout.LayoutParams(newHeight, newSize);
            topOffSet = measurementId - Math.round(newSize/4f);
            leftOffSet = newHeight;
        }else {
            lp = new FrameLayout.LayoutParams(newSize, newHeight);
            topOffSet = measurementId - Math.round(newHeight/4f);
            leftOffSet = newSize;
        }

        int topMargin =  topOffSet;
        int leftMargin = verticalOffset - Math.round(leftOffSet/4f);

        lp.setMargins(leftMargin, topMargin, 0, 0);
        img.setLayoutParams(lp);

        img.requestLayout();
    }
    int lastIndex = 0;

    ImageView chartImage;
    FrameLayout chartContainer;
    ArrayList<ImageView> extraImages = new ArrayList<>();


}
