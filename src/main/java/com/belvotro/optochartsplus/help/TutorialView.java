/*
 * Frame layout that dims its area with a translucent fill and cuts clear windows for highlighted
 * spots, each outlined by a thick stroke. onDraw reads the highlight list in three states: null
 * draws the fill with no holes, empty draws nothing, and a non-empty list draws the fill with one
 * hole per highlight. Every constructor prepares the paints through initPaints.
 */
package com.belvotro.optochartsplus.help;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class TutorialView extends FrameLayout
{
  public TutorialView(Context context)
  {
    super(context);
    initPaints();
  }

  public TutorialView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initPaints();
  }

  public TutorialView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  @TargetApi(21)
  public TutorialView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    initPaints();
  }

  /**
   * Circle highlights use left and top as the centre, and rectangles use them as the top-left
   * corner; a negative left or top makes onDraw skip the highlight.
   */
  public static class Highlight
  {
    private float radius = 200f;
    private boolean circle = true;
    private float width = 200f, height = 200f;
    private float left = -1f, top = -1f;

    public Highlight(boolean circle, float radius, float width, float height, float left, float top)
    {
      this.radius = radius;
      this.circle = circle;
      this.width = width;
      this.height = height;
      this.left = left;
      this.top = top;
    }

    /**
     * Radius is half the square's diagonal, so the circle encloses a diameter-sized square at x,
     * y: diameter 100 gives round(141.42) / 2 = 70.5, centred at x + 50, y + 50.
     */
    public static Highlight ofCircle(float x, float y, float diameter)
    {
      return new Highlight(true,
          Math.round(Math.sqrt(Math.pow(diameter, 2) * 2)) / 2f,
          0, 0, x + diameter / 2f, y + diameter / 2f);
    }

    /**
     * Radius is unused for rectangles, so 0 is passed.
     */
    public static Highlight ofRect(float x, float y, float width, float height)
    {
      return new Highlight(false, 0, width, height, x, y);
    }

    public float getRadius()
    {
      return radius;
    }

    public boolean isCircle()
    {
      return circle;
    }

    public float getWidth()
    {
      return width;
    }

    public float getHeight()
    {
      return height;
    }

    public float getLeft()
    {
      return left;
    }

    public float getTop()
    {
      return top;
    }
  }

  private ArrayList<Highlight> highlights = new ArrayList<>();

  private Paint clearPaint;
  private Paint strokePaint;

  private int overlayColor = Color.parseColor("#cd0e0f02");

  private void initPaints()
  {
    // FrameLayout skips onDraw by default; this turns it back on.
    setWillNotDraw(false);
    // The CLEAR paint needs this view's own layer so it erases only the overlay just drawn,
    // letting the content underneath show through the hole.
    setLayerType(View.LAYER_TYPE_HARDWARE, null);
    clearPaint = new Paint();
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    strokePaint = new Paint();
    strokePaint.setColor(Color.parseColor("#fc4684"));
    strokePaint.setStrokeWidth(12f);
    // Stroke is centred on the shape edge, so half its 12-pixel width lies inside the hole.
    strokePaint.setStyle(Paint.Style.STROKE);
  }

  public void clearHighlights()
  {
    highlights = new ArrayList<>();
    invalidate();
  }

  public void setHighlights(ArrayList<Highlight> highlights1)
  {
    // Keeps the caller's list, so later changes to it appear on the next redraw; passing null acts
    // like disableHighlights.
    highlights = highlights1;
    invalidate();
  }

  public void disableHighlights()
  {
    highlights = null;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    if (highlights == null)
    {
      canvas.drawColor(overlayColor);
    }
    else if (highlights.size() > 0)
    {
      canvas.drawColor(overlayColor);
      for (Highlight highlight : highlights)
      {
        if (highlight.getLeft() >= 0 && highlight.getTop() >= 0)
        {
          if (highlight.isCircle())
          {
            // Clear first, then stroke, so the outline is drawn over the emptied area rather than
            // erased by it.
            canvas.drawCircle(highlight.getLeft(), highlight.getTop(), highlight.getRadius(), clearPaint);
            canvas.drawCircle(highlight.getLeft(), highlight.getTop(), highlight.getRadius(), strokePaint);
          }
          else
          {
            canvas.drawRect(highlight.getLeft(), highlight.getTop(), highlight.getLeft() + highlight.getWidth(), highlight.getTop() + highlight.getHeight(), clearPaint);
            canvas.drawRect(highlight.getLeft(), highlight.getTop(), highlight.getLeft() + highlight.getWidth(), highlight.getTop() + highlight.getHeight(), strokePaint);
          }
        }
      }
    }
  }
}
