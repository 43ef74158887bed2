package com.belvotro.OptoCharts;

import android.view.MotionEvent;
import android.view.View;

//Clicks on touch down and consumes the rest of the gesture
public final class ChartTouchClickListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.performClick();
        }
        // Returning true consumes every event, so the view's own touch handling never runs and no
        // second click fires on release.
        return true;
    }
}
