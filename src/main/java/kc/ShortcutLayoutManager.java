/*
 * Linear layout manager whose smooth scrolls take a fixed time per inch of travel, whatever the
 * screen density.
 */
package kc;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/** The shortcut strip's layout: a smooth scroll to a shortcut moves slowly (4000 ms per inch). */
public final class ShortcutLayoutManager extends LinearLayoutManager {
    public final Context context;

    public ShortcutLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(context) {
            // the milliseconds it takes to scroll one pixel
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel are 4000 over the density; at 160 dpi that is 25 ms per
                // pixel, so one inch of 160 pixels takes 4000 ms.
                return 4000f / displayMetrics.densityDpi;
            }
        };
        // Each call builds a new scroller for the requested target, and starting it replaces any
        // smooth scroll already running.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
