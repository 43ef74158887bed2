/*
 * Holds the position, size and tilt angles of one chart drawable inside a maxWidth by maxHeight
 * area, with a type code picked by the factory methods. resetLayout must run first: it centres the
 * chart, records the origin and base size, and returns the bounds plus two drawable ids for the
 * type. After that, rotate and move methods place the chart at origin plus scale times tan(angle)
 * times the axis factor, and refuse any step that would leave the area. nudge and adjust methods
 * send a key-like action either to a one-degree turn or, for types 5 and 6, to enlarge or shrink.
 * getBounds, getAngles and getProgress read the resulting state.
 */
package com.belvotro.optochartsplus.tools;

import com.belvotro.OptoCharts.R;

public class ChartLayout {
    /**
     * Type code: 1, 3, 4, 5 and 6 come from the factories; it decides which drawables resetLayout
     * returns and what nudge and adjust do.
     */
    int type = 0;
    int maxHeight;
    int maxWidth;
    int width;
    int height;
    /**
     * Angles are in degrees; each one accumulates whole-degree steps since the last reset.
     */
    float angleH = 0;
    float angleV = 0;
    float angleD = 0;
    int posX = 0;
    int posY = 0;
    /**
     * Centred position saved by resetLayout; every tan offset is measured from here, not from the
     * current position.
     */
    int originX = 0;
    int originY = 0;
    /**
     * Size at the last reset; enlarge and shrink always recompute from this rather than from the
     * current size.
     */
    int baseWidth = 0;
    int baseHeight = 0;
    int pad = 0;
    float scaleX;
    float scaleY;
    int scale = 0;
    /**
     * Net number of enlarge steps minus shrink steps since the reset; can be negative.
     */
    int stepCount;

    public ChartLayout(){}

    public ChartLayout(int type, int width, int height, int maxWidth, int maxHeight, int scale, float scaleX, float scaleY){
        this.type = type;
        // The given scale is stored times ten and used as the lever length for the tan offset;
        // e.g. scale 30 gives 300, and one degree gives 300 * 0.01746 ≈ 5 px when scaleX is 1.
        this.scale = scale * 10;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.width = width;
        this.height = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public static ChartLayout createSchober(int width, int height, int maxWidth, int maxHeight, int scale, float scaleX, float scaleY){
        return new ChartLayout(1, width, height, maxWidth, maxHeight, scale, scaleX, scaleY);
    }

    public static ChartLayout createAniseikonia1(int width, int height, int maxWidth, int maxHeight, int scale, float scaleX, float scaleY){
        return new ChartLayout(5, width, height, maxWidth, maxHeight, scale, scaleX, scaleY);
    }

    public static ChartLayout createAniseikonia2(int width, int height, int maxWidth, int maxHeight, int scale, float scaleX, float scaleY){
        return new ChartLayout(6, width, height, maxWidth, maxHeight, scale, scaleX, scaleY);
    }

    public static ChartLayout createHorizontalAlignment(int width, int height, int maxWidth, int maxHeight, int scale, float scaleX, float scaleY){
        return new ChartLayout(3, width, height, maxWidth, maxHeight, scale, scaleX, scaleY);
    }

    public static ChartLayout createVerticalAlignment(int width, int height, int maxWidth, int maxHeight, int scale, float scaleX, float scaleY){
        return new ChartLayout(4, width, height, maxWidth, maxHeight, scale, scaleX, scaleY);
    }

    public int getType(){
        return this.type;
    }

    /**
     * The new offset comes from the total angle, so the position is absolute for that angle; if it
     * would pass maxWidth - width, neither angle nor position changes.
     */
    public void rotateRight(int degrees){
        float newAngle = angleH + degrees;
        int offsetX = (int) Math.round(scale*Math.tan(Math.toRadians(newAngle))*scaleX);
        int newX = originX + offsetX;

        if (newX < maxWidth-width){
            angleH = newAngle;
            posX = newX;
        }

    }

    /**
     * Mirror of rotateRight; a new x of 0 or less is refused, so the chart never reaches the left
     * edge exactly.
     */
    public void rotateLeft(int degrees){
        float newAngle = angleH - degrees;
        int offsetX = (int) Math.round(scale*Math.tan(Math.toRadians(newAngle))*scaleX);
        int newX = originX + offsetX;
        if (newX > 0)
        {
            angleH = newAngle;
            posX = newX;
        }
    }

    /**
     * Returns {width, height, posX, posY, pad, drawable id, drawable id}; any type other than 3 to
     * 6 keeps the Schober pair.
     */
    public int[] resetLayout(){
        int step = Math.round(Math.min(maxWidth/scaleX, maxHeight/scaleY));

        // Centres the chart; e.g. maxWidth 1000 and width 400 give posX 300.
        posX = Math.round((float) (maxWidth -width)/2);
        posY = Math.round((float) (maxHeight -height)/2);
        originX = posX;
        originY = posY;
        pad = 0;

        this.angleH = 0;
        this.angleV = 0;
        this.angleD = 0;

        baseHeight = height;
        baseWidth = width;
        stepCount = 0;

        int[] result = {width, height, posX, posY, pad, R.drawable.chartd_schober_g, R.drawable.chartd_schober_r};
        if (type == 5){
            result[5] = R.drawable.chartd_aniseikonia1_r;
            result[6] = R.drawable.chartd_aniseikonia1_g;
            return result;
        }else if (type == 6){
            result[5] = R.drawable.chartd_aniseikonia2_r;
            result[6] = R.drawable.chartd_aniseikonia2_g;
            return result;
        }else if (type == 3){
            result[6] = R.drawable.chartd_allignmenth_g;
            result[5] = R.drawable.chartd_allignmenth_r;
            return result;
        }else if (type == 4){
            result[6] = R.drawable.chartd_allignmentv_g;
            result[5] = R.drawable.chartd_allignmentv_r;
            return result;
        }
        return result;
    }

    /**
     * Lowering angleV makes the tan offset negative, so y decreases; a new y of 0 or less is
     * refused and leaves the state as it was.
     */
    public void moveUp(int step){
        float newAngle = angleV - step;
        int offsetY = (int) Math.round(scale*Math.tan(Math.toRadians(newAngle))*scaleY);
        int newY = originY + offsetY;

        if (newY > 0){
            angleV = newAngle;
            posY = newY;
        }
    }

    /**
     * Same first five slots as resetLayout returns, without the drawable ids.
     */
    public int[] getBounds(){
        int[] result = {width, height, posX, posY, pad};
        return result;
    }

    /**
     * Types 1, 2 and 3 turn one degree right, type 6 widens by 5 percent, and every other type
     * ignores the call.
     */
    public void nudgeRight(){
        switch (type){
            case 1:
                rotateRight(1);
                break;
            case 2:
                rotateRight(1);
                break;
            case 3:
                rotateRight(1);
                break;
            case 6:
                enlarge(5);
                break;
        }

    }

    /**
     * Raising angleV moves the chart down; a y at or past maxHeight - height is refused.
     */
    public void moveDown(int step){
        float newAngle = angleV + step;
        int offsetY = (int) Math.round(scale*Math.tan(Math.toRadians(newAngle))*scaleY);
        int newY = originY + offsetY;

        if (newY < maxHeight-height){
            angleV = newAngle;
            posY = newY;
        }
    }

    /**
     * Same dispatch as nudgeRight, turning left or narrowing instead.
     */
    public void nudgeLeft(){
        switch (type){
            case 1:
                rotateLeft(1);
                break;
            case 2:
                rotateLeft(1);
                break;
            case 3:
                rotateLeft(1);
                break;
            case 6:
                shrink(5);
                break;
        }
    }

    /**
     * The counter moves first and the size is rebuilt as base plus stepCount steps of growthRate
     * percent of base; e.g. base 200, rate 5, stepCount 3 gives 200 + 10 + 10 + 10 = 230. For any
     * other type only the counter changes.
     */
    public void enlarge(int growthRate){
        stepCount++;

        if (type == 5){
            float newHeight = baseHeight;
            if (stepCount > 0){
                for (int i = 1; i <= stepCount; i++){
                    newHeight = newHeight + (baseHeight* (float) growthRate/100);
                }
            }else if (stepCount < 0){
                for (int i = 1; i <= Math.abs(stepCount); i++){
                    newHeight = newHeight - (baseHeight* (float) growthRate/100);
                }
            }

            // A height equal to or above maxHeight is refused and the counter step is undone, so
            // stepCount always matches the shown size.
            if (newHeight < maxHeight){
                height = Math.round(newHeight);
                // Re-centres vertically around the new height.
                posY = Math.round(((float) maxHeight -height)/2);
            }else{
                stepCount--;
            }
        }else if (type == 6){
            float newWidth = baseWidth;
            if (stepCount > 0){
                for (int i = 1; i <= stepCount; i++){
                    newWidth = newWidth + (baseWidth* (float) growthRate/100);
                }
            }else if (stepCount < 0){
                for (int i = 1; i <= Math.abs(stepCount); i++){
                    newWidth = newWidth - (baseWidth* (float) growthRate/100);
                }
            }

            if (newWidth < maxWidth){
                width = Math.round(newWidth);
                posX = Math.round(((float) maxWidth -width)/2);
            }else{
                stepCount--;
            }
    }
    }

    /**
     * Types 1, 2 and 4 move up one degree, type 5 grows by 5 percent, other types ignore the call.
     */
    public void adjustUp(){
        switch (type){
            case 1:
                moveUp(1);
                break;
            case 2:
                moveUp(1);
                break;
            case 4:
                moveUp(1);
                break;
            case 5:
                enlarge(5);
                break;
        }
    }

    /**
     * Mirror of enlarge; e.g. base 200, rate 5, stepCount -2 gives 180, while stepCount -20 would
     * reach 0, is refused and the counter is restored.
     */
    public void shrink(int shrinkRate){
        stepCount--;

        if (type == 5){
            float newHeight = baseHeight;
            if (stepCount > 0){
                for (int i = 1; i <= stepCount; i++){
                    newHeight = newHeight + (baseHeight* (float) shrinkRate/100);
                }
            }else if (stepCount < 0){
                for (int i = 1; i <= Math.abs(stepCount); i++){
                    newHeight = newHeight - (baseHeight* (float) shrinkRate/100);
                }
            }

            if (newHeight > 0){
                height = Math.round(newHeight);
                posY = Math.round(((float) maxHeight -height)/2);
            }else{
                stepCount++;
            }
        }else if (type == 6){
            float newWidth = baseWidth;
            if (stepCount > 0){
                for (int i = 1; i <= stepCount; i++){
                    newWidth = newWidth + (baseWidth* (float) shrinkRate/100);
                }
            }else if (stepCount < 0){
                for (int i = 1; i <= Math.abs(stepCount); i++){
                    newWidth = newWidth - (baseWidth* (float) shrinkRate/100);
                }
            }

            if (newWidth > 0){
                width = Math.round(newWidth);
                posX = Math.round(((float) maxWidth -width)/2);
            }else{
                stepCount++;
            }
        }
    }

    /**
     * Types 1, 2 and 4 move down one degree, type 5 shrinks by 5 percent.
     */
    public void adjustDown(){
        switch (type){
            case 1:
                moveDown(1);
                break;
            case 2:
                moveDown(1);
                break;
            case 4:
                moveDown(1);
                break;
            case 5:
                shrink(5);
                break;
        }
    }

    /**
     * Order is horizontal, vertical, diagonal; angleD is only ever set to 0 in this class.
     */
    public float[] getAngles(){
        float[] result = {angleH, angleV, angleD};
        return result;
    }

    /**
     * Current size as a percentage of the base size, e.g. width 230 over base 200 gives 115; 100
     * when no net steps are taken or the type does not resize.
     */
    public float getProgress(){
        if (stepCount == 0){
            return 100f;
        }
        else{
            if (type == 5){
                return ((float) height*100)/ (float) baseHeight;
            }else if (type == 6){
                return ((float) width*100)/(float) baseWidth;
            }else return 100;
        }
    }
}
