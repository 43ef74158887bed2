/*
 * RelativeLayout that shows the system hand pointer whenever the platform asks it for a pointer
 * icon.
 */
package com.belvotro.optochartsplus.help;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.widget.RelativeLayout;

public class ChartRelativeLayout extends RelativeLayout
{
  /**
   * Set by every constructor; onResolvePointerIcon needs it to load the system icon.
   */
  Context context;

  public ChartRelativeLayout(Context context)
  {
    super(context);
    this.context = context;
  }

  public ChartRelativeLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
  }

  public ChartRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    this.context = context;
  }

  public ChartRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
  }

  /**
   * Ignores the event and pointer index and never asks child views, so the hand icon covers the
   * whole layout, children included.
   */
  @Override
  public PointerIcon onResolvePointerIcon(MotionEvent me, int pointerIndex)
  {
    return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND);
  }
}
