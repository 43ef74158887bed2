/*
 * Draws a dimming overlay over its area with holes cut out around chosen spots, each hole outlined
 * with strokePaint. setHighlights swaps the list and forces a redraw. onDraw fills the view with
 * overlayColor and then erases every placed highlight with a CLEAR paint. The hardware layer set
 * in the constructor gives the view its own buffer, so CLEAR erases the overlay rather than the
 * window beneath it.
 */
package com.belvotro.OptoCharts.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class TutorialView extends FrameLayout
{

    public Paint clearPaint;
    public Paint strokePaint;
    public ArrayList<Highlight> highlights = new ArrayList<>();
    public final int overlayColor = Color.parseColor("#cd0e0f02");

    public final void setHighlights(ArrayList<Highlight> hl)
    {
        highlights = hl;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        // A null list still dims the whole view, while an empty list draws nothing at all.
        if (highlights == null)
        {
            canvas.drawColor(overlayColor);
            return;
        }

        if (highlights.size() > 0)
        {
            canvas.drawColor(overlayColor);
            for (Highlight highlight : highlights)
            {
                float x = highlight.posX;
                float y = highlight.posY;
                // Negative coordinates, which are the Highlight default, mark a highlight as not
                // placed, so it is skipped.
                if (!(x >= 0 && y >= 0))
                {
                    continue;
                }

                if (highlight.circular)
                {
                    float r = highlight.radius;
                    canvas.drawCircle(x, y, r, clearPaint);
                    // The hole is cleared first and then stroked, so the outline lands on the
                    // hole's edge instead of being erased.
                    canvas.drawCircle(x, y, r, strokePaint);
                }
                else
                {
                    float w = highlight.width;
                    float h = highlight.height;
                    canvas.drawRect(x, y, x + w, y + h, clearPaint);
                    canvas.drawRect(x, y, x + w, y + h, strokePaint);
                }
            }
        }
    }

    /**
     * A circle uses posX/posY as its centre and radius; a rectangle uses them as its top-left
     * corner with width and height.
     */
    public static final class Highlight
    {
        public float radius = 200;
        public boolean circular = true;
        public float width = 200;
        public float height = 200;
        public float posX = -1f;
        public float posY = -1f;

        public Highlight(boolean circular, float radius, float width, float height, float posX, float posY)
        {
            this.radius = radius;
            this.circular = circular;
            this.width = width;
            this.height = height;
            this.posX = posX;
            this.posY = posY;
        }

        public static Highlight circle(float x, float y, float radius)
        {
            // Treats x, y as a square's corner and radius as its side, so the centre moves in by
            // half the side and the radius becomes half the rounded diagonal: side 100 gives
            // round(141.42) / 2 = 70.5.
            return new Highlight(true, (float) Math.round(Math.sqrt(2 * Math.pow(radius, 2))) / 2f, 0, 0, x + radius / 2f, y + radius / 2f);
        }

        public static Highlight rect(float x, float y, float w, float h)
        {
            return new Highlight(false, 0, w, h, x, y);
        }
    }

    public TutorialView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // FrameLayout skips onDraw by default, so drawing has to be turned on here for the overlay
        // to appear.
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_HARDWARE, null);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#fc4684"));
        strokePaint.setStrokeWidth(12);
        strokePaint.setStyle(Paint.Style.STROKE);
    }
}
