package com.belvotro.optochartsplus;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.help.BackService;
import com.belvotro.optochartsplus.help.ChartData;
import com.belvotro.optochartsplus.tools.GestureHandler;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ChartActivity extends AppCompatActivity
        implements ServiceConnection, BackService.StatusListener
        , GestureHandler.GestureListener
{

    private BackService backService;
    BtMessage chartState;
    FrameLayout chartContainer;
    FrameLayout mainFrame;

    int counter=0;
    int lastFlag=0;
    float lastY=0;
    int chartIndex=0;
    int chartMode=0;
    float [] contrastLevels = ChartData.decimalAcuityValues;
    String [] decimalLabels = ChartData.decimalAcuityLabels;

    String [] chartDescriptions = ChartData.imperialSnellenLabels;
    ArrayList<ImageView> imageViews=new ArrayList<>();
    ArrayList<TextView> textViews=new ArrayList<>();
    ArrayList<AppCompatTextView> optotypeViews=new ArrayList<>();
    ArrayList<ImageView> extraImageViews=new ArrayList<>();
    /**
     * visibleCount stays -1 until rows are counted.
     */
    int colIndex=0, chartType=0, defaultViewMode=0, visibleCount =-1;
    int [] counts, positions, sizes;
    float baseSizeX, baseSizeY, customEndSize;
    String letterSet;
    SharedPreferences prefs;
    boolean dimmed=false, contrastEnabled=false, chartLoaded=false,
            isFinished=false, flipped=true, subMenuOpen=false,dualView=false,
            cursorsEnabled=false;

    int colsDone=0, bitmapIndex=0, contrastMode=0;
    int currentChartIndex=0,colIndex2=0, fontSizeSp =24, oknSize;

    /**
     * Holds one slot per row; colIndex2 indexes into it.
     */
    int []chartOrder =new int[11];
    boolean compactLayout=false, debugMode=false;

    public static String orderKey ="ordered";

    int sessionStart = 0, sessionEnd =0;

    float containerOffset=0;
    Bitmap [] bitmapFrames=null;
    boolean autoScroll=false;
    float oknSpeed;

    int currentMenuId =0; //Default to the first menu Button

    boolean remoteConnected=false;


    private void drawOptotype(ImageView imageTemplate, int testBlock, int chartRow, int objectIndex, int topOffset, int leftOffset,
                              int realSize, int blockOffset, int imageIndex) {
        if (imageTemplate != null) {
            imageTemplate.setImageResource(android.R.color.transparent);
            imageTemplate.setRotation(0);
        }

        AppCompatTextView textView;
        // Optotype views are pooled by objectIndex and added to chartContainer only once. The
        // "font" tag records that the custom typeface is already applied.
        if (optotypeViews.size() <= objectIndex) {
            //Создание текстовых вью
            textView = (AppCompatTextView) View.inflate(this, R.layout.custom_optotype_textview, null);
            textView.setTextColor(getResources().getColor(android.R.color.black));
            textView.setTypeface(ResourcesCompat.getFont(this, R.font.font));
            textView.setTag("font");
            chartContainer.addView(textView);
            optotypeViews.add(textView);
        } else {
            textView = optotypeViews.get(objectIndex);
            textView.setVisibility(View.VISIBLE);
            if(!"font".equals(textView.getTag()))
                textView.setTypeface(ResourcesCompat.getFont(this, R.font.font));
        }
        // An imageIndex beyond letterSet picks a random letter from the set instead.
        if (!letterSet.isEmpty() && imageIndex < letterSet.length()) {
            String letter = String.valueOf(letterSet.charAt(imageIndex));
            textView.setText(letter);
        } else {
            int randomIndex = new Random().nextInt(letterSet.length());
            textView.setText(String.valueOf(letterSet.charAt(randomIndex)));
        }
            // Box side is realSize scaled by baseSizeX. For example, realSize 10 and baseSizeX 2.5
            // give a 25 px square.
            int width = Math.round(realSize * (baseSizeX));
            int height = Math.round(realSize * (baseSizeX));

            FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(width, height);
            int marginSide, marginTop;
            marginTop = topOffset + Math.round(customEndSize * height);
            marginSide = leftOffset + Math.round(baseSizeY * width);

            cParams.setMargins(marginSide, marginTop, 0, 0);
            textView.setLayoutParams(cParams);
            textView.requestLayout();

        }

        private void loadBitmap(ImageView imageTemplate, Bitmap bmp)
        {
            Glide.with(this).load(bmp).into(imageTemplate);
        }

        private void toggleOkn(boolean isOn) {
            setInvertedColors(isOn);
            RecyclerView oknView=findViewById(R.id.okndrum);
            autoScroll=isOn;
            // OKN mode inverts colours. Turning it off also detaches the adapter and hides the
            // drum cover.
            if(isOn) {
                AppUtils.showToast(this, getString(compactLayout ? R.string.okn_info_box: R.string.okn_info_touch));
                setupOkndrum(oknSize,oknSpeed);
            } else {
                oknView.setAdapter(null);
                oknView.setVisibility(View.GONE);
                oknView.f();
                findViewById(R.id.okndrumcover).setVisibility(View.GONE);
            }
        }

    /**
     * txCol holds width, height, left margin, top margin and rotation. If it is longer than 5, it
     * must also hold image resources at 5 and 6.
     */
    private void applyExtraChart(int [] txCol) {
        ImageView extrachart= findViewById(R.id.extrachart);
        ImageView extrachart_dynamic= findViewById(R.id.extrachart_dynamic);

        FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(txCol[0], txCol[1]);

        cParams.setMargins(txCol[2],txCol[3],0,0);
        // The static image is only positioned before the chart is loaded. The dynamic one is
        // repositioned and rotated on every call.
        if(!chartLoaded) {
            extrachart.setLayoutParams(cParams);
            extrachart.setVisibility(View.VISIBLE);
            extrachart.requestLayout();
        }

        extrachart_dynamic.setLayoutParams(cParams);
        extrachart_dynamic.setRotation(txCol[4]);
        extrachart_dynamic.setVisibility(View.VISIBLE);
        extrachart_dynamic.requestLayout();

        if(!chartLoaded && txCol.length>5) {
            loadTinted(extrachart, txCol[5]);
            loadTinted(extrachart_dynamic, txCol[6]);
        }
    }

    /**
     * D-pad keys pass unless a rule below blocks them. Every other key code is always allowed.
     * `action` is the mapped command that handleKey receives.
     */
    private boolean isKeyAllowed(int keyCode, int action) {
        if(!(keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                ||keyCode == KeyEvent.KEYCODE_DPAD_UP
                ||keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                ||keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        )) {
            return true;
        }
        // Chart types 11–20 block command 62. Types 21–30 and 96–99 block 41–44, 70, 73, 74, 79,
        // 80 and 81. All other types allow everything.
        if (chartType > 10 && chartType <= 20) {
            if (action == 62) {
                return false;
            }
        } else if (((chartType > 20 && chartType <= 30) || (chartType > 95 && chartType <= 99))
                && ((action >= 41 && action <= 44) || action == 73 || action == 74 || action == 81
                || action == 80 || action == 70 || action == 79)) {
            return false;
        }
        return true;
    }

    /**
     * Falls back to two fixed package names. Returns null if none of them is installed.
     */
    private Intent getMirrorIntent() {
        String pkg=prefs.getString("shortcut_package","com.apowersoft.mirror");
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkg);
        if (intent == null) {
            intent = pm.getLaunchIntentForPackage("com.apowersoft.mirror");
        }
        if (intent == null) {
            intent = pm.getLaunchIntentForPackage("com.apowersoft.mirror.tv");
        }
        return intent;
    }

    private TextView obtainTextLine(int j, int topOffset, int textNudge) {
        TextView tView;
        FrameLayout.LayoutParams cParams;
        // Zero means "not measured yet". If the template has not been laid out, its height is
        // still 0, and the lookup is retried on the next call.
        if(sessionStart == 0)
            sessionStart = findViewById(R.id.texttemplate).getHeight();

        if(containerOffset == 0)
            containerOffset = chartContainer.getY() - mainFrame.getY();

        cParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top margin for text line j. For example, topOffset 100, textNudge 40 and containerOffset
        // 20 give 100 + 20 + 20 = 140.
        if(defaultViewMode==34 || defaultViewMode==32 || textNudge>sessionStart)
            sessionEnd =(int)(topOffset+0.5*textNudge+containerOffset);
        else {
            if(textNudge>sessionStart) {
                float pad = (textNudge - sessionStart) / 2f;
                sessionEnd = Math.round(topOffset+containerOffset+pad);
            } else {
                if(j==0) {
                    sessionEnd = (int) (topOffset + (textNudge / 2f) + containerOffset);
                } else {
                    // Later lines sit at least one template height below the previous line, so
                    // they never overlap.
                    sessionEnd = Math.max(sessionEnd + sessionStart, (int)(topOffset + 0.5 * textNudge - mainFrame.getY()));
                }
            }
        }
        cParams.setMargins(0, sessionEnd, 0, 0);

        // Lines are pooled by index and only created on first use. Reused lines just get new
        // params and are made visible again.
        if(textViews.size()<=j) {
            tView=new TextView(this);
            if(compactLayout) tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
            tView.setGravity(Gravity.CENTER);
            tView.setBackgroundColor(getResources().getColor(android.R.color.white));
            tView.setTextColor(getResources().getColor(android.R.color.black));
            mainFrame.addView(tView,cParams);
            textViews.add(tView);
        } else {
            tView=textViews.get(j);
            tView.setLayoutParams(cParams);
            tView.setVisibility(View.VISIBLE);
        }

        tView.requestLayout();
        return tView;
    }

    private void handleKey(int keySel, boolean finalKey) {
        switch (keySel)
        {
            case 27:
                if(chartType==27) {
                    // Pressing 27 while chart 27 is already showing re-applies colsDone rather
                    // than reloading chart 27.
                    applyOrder(colsDone, finalKey);
                } else {
                    applyOrder(27, finalKey);
                }
                break;

            case 70:
                nextAjValue();
                break;

            case 71:
                advanceLevel();
                break;

            case 72:
                lowerLevel();
                break;

            case 73:
                flipPageBackward();
                break;

            case 74:
                flipPageForward();
                break;

            case 75:
            case 76:
                Intent appIntent = new Intent(this, VideoPlayerActivity.class);
                startActivity(appIntent);
                break;

            case 77:
                Intent appIntent2 = new Intent(this, VideoPlayerActivity.class);
                appIntent2.putExtra("tab",1);
                startActivity(appIntent2);
                break;

            case 78:
                Intent gallery = new Intent(this, ImageGalleryActivity.class);
                startActivity(gallery);
                break;

            case 79:
                // Command 79 toggles isFinished, but only for chart types 11–20. Both branches
                // drop an active red/green filter and rebuild the chart. In compact layout, the
                // final key also closes the menus.
                if(chartType>10 && chartType<=20 && !isFinished) {
                    isFinished=true;
                    if(dimmed) setRedGreenFilter(false);
                    applyChartConfig();
                    if(compactLayout && finalKey) {
                        hideSubMenu();
                        setChartVisible(false);
                    }
                } else if(chartType>10 && chartType<=20) {
                    isFinished=false;
                    if(dimmed) setRedGreenFilter(false);
                    applyChartConfig();
                    if(compactLayout && finalKey) {
                        hideSubMenu();
                        setChartVisible(false);
                    }
                }
                break;

            case 80:
                nextExtraUnit();
                break;

            case 81:
                cycleTestMode();
                break;

            case 82:
                // Cursors can only be toggled on chart types 11–20. showCursor(0,0,0) redraws at
                // index 0.
                if(chartType>10 && chartType<=20) {
                    cursorsEnabled=!cursorsEnabled;
                    showCursor(0,0,0);
                }
                break;

            case 102:
                // Contrast modes 2 and 3 redirect 102 to 101, and 114 to 108 below.
                if(contrastMode==2||contrastMode==3)
                    applyOrder(101, finalKey);
                else
                    applyOrder(102, finalKey);
                break;

            case 114:
                if(contrastMode==2||contrastMode==3)
                    applyOrder(108, finalKey);
                else
                    applyOrder(114, finalKey);
                break;

            default:
                applyOrder(keySel, finalKey);
                break;
        }
    }

    private void loadTinted(final ImageView txImage, int imageSelect) {
        // Recoloured duochrome frames are cached only when both override prefs are set on chart
        // 27. The cache has one slot per entry in duochromeReadyResources.
        if(chartType==27 && prefs.getBoolean("overrideredgreen", false) && prefs.getBoolean("overrideredgreenready", false)) {
            if(bitmapFrames==null)
                bitmapFrames=new Bitmap[ChartData.duochromeReadyResources.length];

            if(bitmapIndex< bitmapFrames.length) {
                Bitmap bmp = bitmapFrames[bitmapIndex];
                if(bmp==null) {
                    Glide.with(this).asBitmap().load(imageSelect).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // The default colours here must match those in setRedGreenFilter. If
                            // recolouring returns null, the unmodified resource is shown instead.
                            Bitmap finalbmp=AppUtils.recolorPixels(resource, prefs.getInt("overridered",Color.parseColor("#c80000")), prefs.getInt("overridegreen",Color.parseColor("#00a000")));
                            if(finalbmp!=null) {
                                // bitmapIndex is read again when the asynchronous load finishes,
                                // so the bound is rechecked before the write.
                                if(bitmapIndex< bitmapFrames.length)
                                    bitmapFrames[bitmapIndex]=finalbmp;
                                loadBitmap(txImage, finalbmp);
                            } else {
                                loadImage(txImage, imageSelect);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable placeholder) {loadImage(txImage,imageSelect);}

                    });
                } else {
                    loadBitmap(txImage, bmp);
                }
            } else {
                // An index past the cache falls back to a plain load with no recolouring.
                loadImage(txImage,imageSelect);
            }

        } else {
            Glide.with(this).load(imageSelect).into(txImage);
        }
    }

    /**
     * The enabled flag is only ever set to true here, never cleared. The state is kept in
     * chartState even when no service is bound.
     */
    private void attachState(BtMessage txState) {
        txState.setShuffled(contrastEnabled);
        txState.setIndex(colIndex);
        if(dualView)
            txState.setEnabled(true);

        txState.setPosition(contrastMode);

        chartState=txState;
        if(backService!=null)
            backService.sendMessage(chartState);
    }

    private void showMessage(String s) {
        if(s==null){
            if(textViews.size()>0) textViews.get(0).setVisibility(View.GONE);
            return;
        }
        TextView messageBox;
        FrameLayout.LayoutParams cParams;
        if(sessionStart == 0)
            sessionStart = findViewById(R.id.texttemplate).getHeight();

        cParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Centres the message vertically. For example, a frame 1000 high and a template 80 high
        // give a top margin of 460.
        int pad = Math.round(((mainFrame.getHeight()- sessionStart) / 2f));
        cParams.setMargins(0, pad,0,0);
        if(textViews.size()==0) {
            messageBox=new TextView(this);
            if(compactLayout) messageBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
            messageBox.setGravity(Gravity.CENTER);
            messageBox.setBackgroundColor(getResources().getColor(android.R.color.white));
            messageBox.setTextColor(getResources().getColor(android.R.color.black));
            mainFrame.addView(messageBox,cParams);
            textViews.add(messageBox);
        } else {
            messageBox=textViews.get(0);
            messageBox.setLayoutParams(cParams);
            messageBox.setVisibility(View.VISIBLE);
        }

        messageBox.setText(s);
        messageBox.requestLayout();
    }

    private void setChartVisible(boolean state) {
        if(compactLayout) {
            setMenuVisible(state);
        } else {
            // flipped tracks whether the menu is shown. INVISIBLE, rather than GONE, keeps the
            // menu's layout space.
            flipped=state;
            LinearLayout menu=findViewById(R.id.linearlayout);
            if(state) {
                menu.setVisibility(View.VISIBLE);
            } else {
                menu.setVisibility(View.INVISIBLE);
                if(subMenuOpen) hideSubMenu();
                showGestureInfo(false);
            }
        }
    }

    private void loadImage(ImageView txImage, int imageSelect) {
        Glide.with(this).load(imageSelect).into(txImage);
    }

    private void showProDialog(String dTitle) {
        if(dTitle==null)dTitle=getString(R.string.ask_pro_title);
        // Remote, debug and TV sessions only get a toast.
        if(remoteConnected || debugMode ||getResources().getBoolean(R.bool.istv))  {
            Toast.makeText(this, R.string.ask_pro_toast, Toast.LENGTH_SHORT).show();
        } else if (FirebaseAuth.getInstance().getCurrentUser()==null && !debugMode && counter==0) {
            AlertDialog.Builder dAlert =new AlertDialog.Builder(this)
                    .setTitle(dTitle)
                    .setMessage(R.string.ask_pro_message)
                    .setNegativeButton(R.string.ask_pro_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ask_pro_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ChartActivity.super.onBackPressed();
                        }
                    })
                    .setCancelable(true);
            dAlert.create().show();
        } else {
            AlertDialog.Builder dAlert = new AlertDialog.Builder(this).setTitle(dTitle)
                    .setMessage(R.string.ask_pro_logged)
                    .setNegativeButton(R.string.ask_pro_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.purchase_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            Intent proIntent = new Intent(ChartActivity.this, UpgradeActivity.class);
                            proIntent.putExtra("order", 1);
                            startActivityForResult(proIntent, 5);
                            startActivity(proIntent);
                        }
                    })
                    .setCancelable(true);
            dAlert.create().show();

        }
    }


    private void setMenuVisible(boolean visible) {
        flipped=visible;
        RelativeLayout main_menu=findViewById(R.id.main_menu);
        // Showing the main menu always closes the sub-menu. Focus returns to currentMenuId, or to
        // the chart button when it is 0.
        if(visible) {
            if(subMenuOpen) {
                subMenuOpen=false;
                findViewById(R.id.sub_menu).setVisibility(View.GONE);
            }

            main_menu.setVisibility(View.VISIBLE);
            findViewById(currentMenuId ==0 ?R.id.tv_menu_chart: currentMenuId).requestFocus();
        } else {
            main_menu.setVisibility(View.GONE);
            if(subMenuOpen) {
                subMenuOpen=false;
                findViewById(R.id.sub_menu).setVisibility(View.GONE);
            }
            main_menu.setVisibility(View.GONE);
        }

        // When the menu is hidden in compact layout, focus moves to the visible choices so D-pad
        // input still lands somewhere.
        if(!visible && compactLayout && (findViewById(R.id.choice_1).getVisibility() ==View.VISIBLE) && (findViewById(R.id.choices).getVisibility() == View.VISIBLE))
            findViewById(R.id.choice_1).requestFocus();
    }

    /**
     * Up and down walk chartOrder via colIndex2. Left and right step currentChartIndex. Moving
     * past either end changes rows instead.
     */
    private void moveSelection(int direction) {
        int newIndex;
        switch(direction) {
            case Gravity.TOP:
                if(colIndex2==0) { moveToPreviousRow(); return; }
                newIndex=chartOrder[colIndex2-1];
                break;
            case Gravity.LEFT:
                if(currentChartIndex<=0) { moveToPreviousRow(); return; }
                newIndex=currentChartIndex-1;
                break;

            case Gravity.BOTTOM:
                if(colIndex2>=visibleCount-1) { moveToNextRow(); return; }
                newIndex=chartOrder[colIndex2+1];
                break;

            case Gravity.RIGHT:
                // Pooled views beyond the current row are hidden, so the first invisible view
                // marks the row end.
                if(currentChartIndex+1>=imageViews.size() || imageViews.get(currentChartIndex+1).getVisibility()!=View.VISIBLE) {
                    moveToNextRow();
                    return;
                }
                newIndex=currentChartIndex+1;
                break;

            default:return;
        }

        showCursor(newIndex,0,0);
    }

    private void logDeviceConnection(String userKey) {
        DatabaseReference mDb=FirebaseDatabase.getInstance()
                .getReference("OptoChartsPlus")
                .child(getResources().getString(R.string.agent))
                .child("ProDevices")
                .child(userKey)
                .child("LastConnection");

        Map<String,Object> pCon=new HashMap<String,Object>();
        pCon.put("time", new Date().toString());
        pCon.put("DeviceID", userKey);
        pCon.put("AndroidSerial", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        boolean compactLayout=this.compactLayout;
        pCon.put("APKversion", 32);

        boolean compactFlag=this.compactLayout;
        pCon.put("APKsubversion", 0);

        // setValue replaces the whole LastConnection node, so only the latest connection is kept.
        // The time is Date.toString in the device's default time zone.
        mDb.setValue(pCon);

    }

    private void setRedGreenFilter(boolean whichSet) {
        dimmed=whichSet;

        ImageView filter=findViewById(R.id.background);
        // With custom colours set, two coloured views replace the drawable. The early return keeps
        // them visible.
        if(whichSet) {
            if(prefs.getBoolean("overrideredgreen", false)) {
                filter.setImageResource(android.R.color.transparent);
                filter.setVisibility(View.GONE);

                findViewById(R.id.redFilter_H).setBackgroundColor(prefs.getInt("overridered",Color.parseColor("#c80000")));
                findViewById(R.id.greenFilter_H).setBackgroundColor(prefs.getInt("overridegreen",Color.parseColor("#00a000")));
                findViewById(R.id.redGreenFilter_H).setVisibility(View.VISIBLE);
                return;
            } else {
                filter.setImageResource(R.drawable.charte_redgreen);
                filter.setVisibility(View.VISIBLE);
            }
        } else {
            filter.setVisibility(View.GONE);
        }
        findViewById(R.id.redGreenFilter_H).setVisibility(View.GONE);

    }

    }
