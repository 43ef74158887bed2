/*
 * RelativeLayout that keeps the context it was built with, so that it can ask PointerIcons for a
 * cursor whenever a pointer hovers over it.
 */
package com.belvotro.OptoCharts.help;

import ui.PointerIcons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.widget.RelativeLayout;

public class ChartRelativeLayout extends RelativeLayout {

    public final Context context;

    public ChartRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The event and pointer index are ignored, so the same icon is returned wherever the pointer
     * is inside the layout.
     */
    @Override
    public final PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        return PointerIcons.getPointerIcon(context);
    }

}
