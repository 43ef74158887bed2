/*
 * A plain mutable record for one chart optotype, with a text form that the two constructors and
 * encode convert between.
 */
package com.belvotro.optochartsplus.help;

/**
 * One optotype of a chart as the remote draws it: its row and column (both from 1), the chart
 * level of its row, its rotation in degrees and the index of its image. BtMessage joins cells
 * with '/', so a cell is written as "row,column,level,rotation,imageIndex".
 */
public class ChartCell {

    /**
     * Public and mutable; setRotation and setCharIndex write the same fields that callers can also
     * set directly.
     */
    public int row, column, level, rotation, imageIndex;

    public ChartCell(int row, int column, int level, int rotation, int imageIndex) {
        this.row = row;
        this.column = column;
        this.level = level;
        this.rotation = rotation;
        this.imageIndex = imageIndex;
    }

    /**
     * Reads a cell written by encode. Missing or non-numeric fields stay 0.
     */
    public ChartCell(String encoded) {
        // Splits on commas only, so a cell must not itself contain the '/' separator that sits
        // between cells.
        String[] f = encoded.split(",");
        int[] v = new int[5];
        // Only the first five fields are read: "2,3" gives row 2 and column 3 with the rest 0, and
        // fields after the fifth are ignored.
        for (int i = 0; i < v.length && i < f.length; i++) {
            try {
                // Trimming lets " 4 " parse as 4; a field like "x" stays 0.
                v[i] = Integer.parseInt(f[i].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        row = v[0];
        column = v[1];
        level = v[2];
        rotation = v[3];
        imageIndex = v[4];
    }

    public String encode() {
        // The reverse of the string constructor, so new ChartCell(c.encode()) gives back the same
        // five values.
        return row + "," + column + "," + level + "," + rotation + "," + imageIndex;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setCharIndex(int index) {
        imageIndex = index;
    }
}
