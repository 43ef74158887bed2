/*
 * Holds the app's fixed lookup tables as public static final arrays: acuity scales with their
 * display labels, contrast steps, lists of drawable and raw resource ids, groups of command ids,
 * remote key codes and the menu tables. There are no methods, and the arrays are linked only by
 * position, so index i in one array describes the same row as index i in each of its sibling
 * arrays. For that reason, sibling arrays must keep equal lengths and the same order.
 */
package com.belvotro.optochartsplus.help;

import com.belvotro.OptoCharts.R;

/**
 * Nothing here checks that paired arrays stay the same length. The final modifier fixes each array
 * reference, but the elements can still be written by any class.
 */
public class ChartData {

    // Numbers

    public static final float[] decimalAcuityValues =       {0.032f, 0.04f, 0.05f, 0.06f, 0.08f, 0.1f, 0.125f, 0.16f, 0.2f, 0.25f, 0.32f, 0.4f, 0.5f, 0.63f, 0.8f, 1.0f, 1.25f, 1.6f, 2.0f};
    /**
     * decimalAcuityValues (declared just above) and this array each have 19 entries, rising from
     * 0.032 to 2.0. Each label is the value at the same index written as text, and the four label
     * arrays below also have 19 entries that line up by index.
     */
    public static final String[] decimalAcuityLabels =      {"0.032", "0.04", "0.05", "0.06", "0.08", "0.1", "0.125", "0.16", "0.2", "0.25", "0.32", "0.4", "0.5", "0.63", "0.8", "1.0", "1.25", "1.6", "2.0"};

    /**
     * Each entry is 6 over a distance chosen so the fraction is about the decimal value at the
     * same index. For example, index 5 "6/60" is 0.1, index 9 "6/24" is 0.25 and index 15 "6/6" is
     * 1.0. Rounded steps such as "6/19" (about 0.316) stand for 0.32.
     */
    public static final String[] metricSnellenLabels =      {"6/190", "6/150", "6/120", "6/95", "6/75", "6/60", "6/48", "6/38", "6/30", "6/24", "6/19", "6/15","6/12", "6/9.5", "6/7.5", "6/6", "6/4.8", "6/3.8", "6/3"};
    /**
     * The same rows are written over 20: "20/200" is 0.1 at index 5, "20/20" is 1.0 at index 15
     * and "20/10" is 2.0 at index 18.
     */
    public static final String[] imperialSnellenLabels =    {"20/630", "20/500", "20/400", "20/320", "20/250", "20/200", "20/160", "20/125", "20/100", "20/80", "20/63", "20/50","20/40", "20/32", "20/25", "20/20", "20/16", "20/12.5", "20/10"};
    /**
     * Each label is about -log10 of the decimal value at its index, rounded to one decimal place.
     * For example, 0.1 gives "+1.0", 1.0 gives "0" and 2.0 gives "-0.3" (log10 2 is about 0.301),
     * so every value below 1.0 shows a plus sign.
     */
    public static final String[] sphereLabels =             {"+1.5", "+1.4", "+1.3", "+1.2", "+1.1", "+1.0", "+0.9", "+0.8", "+0.7", "+0.6", "+0.5", "+0.4", "+0.3", "+0.2", "+0.1", "0","-0.1", "-0.2", "-0.3"};

    /**
     * A second 19-row scale that keeps 1.0 at index 15, like the main scale. Between 0.3 and 1.0,
     * however, it steps evenly by 0.1 (0.3, 0.4 … 0.9) rather than by the main scale's ratios.
     */
    public static final float[] altDecimalValues =           {0.03f, 0.04f, 0.05f, 0.06f, 0.08f, 0.1f, 0.15f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.25f, 1.5f, 2.0f};
    /**
     * The text form of altDecimalValues, index by index.
     */
    public static final String[] altDecimalLabels =          {"0.03", "0.04", "0.05", "0.06", "0.08", "0.1", "0.15", "0.2", "0.3", "0.4", "0.5", "0.6", "0.7", "0.8", "0.9", "1.0", "1.25", "1.5", "2.0"};

    /**
     * The denominator is about 6 divided by the value: 0.3 gives "6/20", 0.6 gives "6/10", and 0.7
     * gives 8.57, written "6/8.5".
     */
    public static final String[] altMetricLabels =           {"6/200", "6/150", "6/120", "6/95", "6/75", "6/60", "6/40", "6/30", "6/20", "6/15", "6/12", "6/10", "6/8.5", "6/7.5", "6/6.5", "6/6", "6/4.8", "6/4", "6/3"};
    /**
     * The denominator is about 20 divided by the value: 0.03 gives "20/666", 0.15 gives "20/133"
     * and 0.3 gives "20/66".
     */
    public static final String[] altImperialLabels =         {"20/666", "20/500", "20/400", "20/333", "20/250", "20/200", "20/133", "20/100", "20/66", "20/50", "20/40", "20/33","20/28.5", "20/25", "20/22", "20/20", "20/16", "20/13.5", "20/10"};
    /**
     * As in sphereLabels, each label is about -log10 of the value, given to two decimals where
     * needed: 0.03 gives "+1.52", 0.15 gives "+0.82", and 1.5 (log10 about 0.176) gives "-0.17".
     */
    public static final String[] altSphereLabels =           {"+1.52", "+1.4", "+1.3", "+1.2", "+1.1", "+1.0", "+0.82", "+0.7", "+0.52", "+0.4", "+0.3", "+0.22", "+0.15", "+0.1", "+0.03", "0","-0.1", "-0.17", "-0.3"};

    /**
     * A shorter 8-row scale from 0.05 to 1.0. Its four label arrays below also have 8 entries; for
     * example, index 2 reads 0.17, "6/36", "20/120" and "+0.8".
     */
    public static final float[] shortDecimalValues =        {0.05f, 0.1f, 0.17f, 0.25f, 0.33f, 0.5f, 0.67f, 1.0f};
    public static final String[] shortDecimalLabels =       {"0.05", "0.1", "0.17", "0.25", "0.33", "0.5", "0.67", "1.0"};
    public static final String[] shortMetricLabels =        {"6/120", "6/60", "6/36", "6/24", "6/18","6/12", "6/9", "6/6"};
    public static final String[] shortImperialLabels =      {"20/400", "20/200", "20/120", "20/80", "20/60", "20/40", "20/30", "20/20"};
    /**
     * Each label is again about -log10 of the short value: 0.33 gives 0.48, shown as "+0.5", and
     * 0.67 gives 0.17, shown as "+0.2".
     */
    public static final String[] shortSphereLabels =        {"+1.3", "+1.0", "+0.8", "+0.6", "+0.5", "+0.3", "+0.2", "0"};

    /**
     * This is the short scale with one extra row, 0.8, inserted at index 7, making 9 entries.
     * Because 1.0 moves from index 7 to index 8, the same index does not name the same row in the
     * short and extended arrays.
     */
    public static final float[] extendedDecimalValues =         {0.05f, 0.1f, 0.17f, 0.25f, 0.33f, 0.5f, 0.67f, 0.8f, 1.0f};
    public static final String[] extendedDecimalLabels =        {"0.05", "0.1", "0.17", "0.25", "0.33", "0.5", "0.67", "0.8", "1.0"};
    public static final String[] extendedMetricLabels =         {"6/120", "6/60", "6/36", "6/24", "6/18", "6/12", "6/9", "6/7.5", "6/6"};
    public static final String[] extendedImperialLabels =       {"20/400", "20/200", "20/120", "20/80", "20/60", "20/40", "20/30", "20/25", "20/20"};
    public static final String[] extendedSphereLabels =         {"+1.3", "+1.0", "+0.8", "+0.6", "+0.5", "+0.3", "+0.2", "+0.1", "0"};

    /**
     * Eleven contrast levels falling from 1.0 to 0.01. The two label arrays below give the same
     * rows in log form and in percent.
     */
    public static final float[] contrastValues =                {1.0f, 0.89f, 0.79f, 0.56f, 0.32f, 0.18f, 0.1f, 0.06f, 0.03f, 0.02f, 0.01f};
    /**
     * Each label is about -log10 of the contrast value: 0.1 gives "1.0", 0.32 gives 0.49, shown as
     * "0.5", and 0.01 gives "2.0".
     */
    public static final String[] contrastLogLabels =            {"0.0", "0.05", "0.10", "0.25", "0.5", "0.75", "1.0", "1.25", "1.5", "1.75", "2.0"};
    /**
     * Each label is the value times 100 with a percent sign; for example, 0.56 gives "56%".
     */
    public static final String[] contrastPercentLabels =        {"100%", "89%", "79%", "56%", "32%", "18%", "10%", "6%", "3%", "2%", "1%"};

    // Alphabets

    public static final int[] alphabetChartImages =         {R.drawable.chart_alphabet_c, R.drawable.chart_alphabet_d, R.drawable.chart_alphabet_e,
                                                             R.drawable.chart_alphabet_h, R.drawable.chart_alphabet_k, R.drawable.chart_alphabet_n,
                                                             R.drawable.chart_alphabet_o, R.drawable.chart_alphabet_r, R.drawable.chart_alphabet_s,
                                                             R.drawable.chart_alphabet_v, R.drawable.chart_alphabet_z};
    /**
     * Each image array holds one drawable id per entry, and array order sets each image's index:
     * the alphabet array has 11 entries, this one has 10 and the hindi array has 8.
     */
    public static final int[] arabicChartImages =           {R.drawable.chart_arabic_b, R.drawable.chart_arabic_e, R.drawable.chart_arabic_k,
                                                            R.drawable.chart_arabic_l, R.drawable.chart_arabic_n, R.drawable.chart_arabic_t,
                                                            R.drawable.chart_arabic_th, R.drawable.chart_arabic_tt, R.drawable.chart_arabic_w,
                                                            R.drawable.chart_arabic_y};
    /**
     * This list has no chart_hindi_7, so from index 6 onward (chart_hindi_8 sits there) the array
     * index and the number in the drawable name differ.
     */
    public static final int[] hindiChartImages =            {R.drawable.chart_hindi_1, R.drawable.chart_hindi_2, R.drawable.chart_hindi_3, R.drawable.chart_hindi_4,
                                                              R.drawable.chart_hindi_5, R.drawable.chart_hindi_6, R.drawable.chart_hindi_8, R.drawable.chart_hindi_9};

    // Children

    public static final int[] pediatricChartImages =         {R.drawable.chart_pediatric_dog, R.drawable.chart_pediatric_duck, R.drawable.chart_pediatric_fish,
                                                             R.drawable.chart_pediatric_house, R.drawable.chart_pediatric_rose, R.drawable.chart_pediatric_umbrella};

    // Other

    public static final int[] miscChartImages =             {R.drawable.charte_duochrome2, R.drawable.charte_schober, R.drawable.charte_schober2,
                                                            R.drawable.charte_allignmenth, R.drawable.charte_allignmentv, R.drawable.charte_aniseikonia,
                                                            R.drawable.charte_aniseikonia2};

    // Numeral

    public static final int[] numeralChartImages =           {R.drawable.chart_numeral_2, R.drawable.chart_numeral_3, R.drawable.chart_numeral_4,
                                                             R.drawable.chart_numeral_5, R.drawable.chart_numeral_6, R.drawable.chart_numeral_7,
                                                             R.drawable.chart_numeral_8, R.drawable.chart_numeral_9};

    // Illiterate symbols
    public static final int[] illiterateChartImages =        {R.drawable.chart_illiterate_apple, R.drawable.chart_illiterate_house, R.drawable.chart_illiterate_ring,
                                                            R.drawable.chart_illiterate_square, R.drawable.chart_illiterate_star};

    // Landolt chart C
    public static final int[] landoltChartImages =          {R.drawable.chart_landlotc};

    // E chart
    public static final int[] eChartImages =               {R.drawable.chart_e};

    // Ishihara dot plates images
    public static final int[] ishiharaPlates ={
        R.raw.ishihara_01, R.raw.ishihara_02, R.raw.ishihara_03, R.raw.ishihara_04, R.raw.ishihara_05, R.raw.ishihara_06,
        R.raw.ishihara_07, R.raw.ishihara_08, R.raw.ishihara_09, R.raw.ishihara_10, R.raw.ishihara_11, R.raw.ishihara_12,
        R.raw.ishihara_13, R.raw.ishihara_14, R.raw.ishihara_15, R.raw.ishihara_16, R.raw.ishihara_17, R.raw.ishihara_table,
        R.raw.ishihara_18, R.raw.ishihara_19, R.raw.ishihara_20, R.raw.ishihara_21, R.raw.ishihara_22, R.raw.ishihara_23,
        R.raw.ishihara_24, R.raw.ishihara_tracing };

    // Amsler grid tests resources
    public static final int[] amslerGridResources = { R.raw.amslergrid3, R.raw.amslergrid4, R.raw.amslergrid1, R.raw.amslergrid2 };

    /**
     * In ishiharaPlates above, ishihara_table sits at index 17, so every entry from ishihara_18 on
     * has an index equal to its number, and ishihara_tracing closes the 26 entries. These raw-id
     * arrays are read by position, so inserting an entry shifts every later index.
     */
    public static final int[] gifResources = { R.raw.gif_monkey_1, R.raw.gif_monkey_2, R.raw.gif_bear_1,
                                               R.raw.gif_tomjerry_1, R.raw.gif_tomjerry_2, R.raw.gif_colors_1 };

    // Duochrome ready images resources
    public static final int[] duochromeReadyResources = { R.raw.duochromeready, R.raw.duochromeready3, R.raw.duochromeready4, R.raw.duochromeready2 };

   // Command id groups
public static final int[] chartIdsGroupK =     { 11, 12, 13, 14, 15, 16, 17, 18 };

/**
 * Group K holds 11 to 18 in ascending order, while this group keeps its ids out of numeric order
 * (23 before 22, 90 last). Every id in this group and in group M also appears in keyCodeMapFive,
 * as do 11 to 17 from group K.
 */
public static final int[] chartIdsGroupL =     { 21, 23, 22, 29, 24, 26, 25, 90 };

/**
 * These four ids fill keyCodeMapFive at indexes 36 to 39, beside "View: single" (34), "View: row"
 * (32), "View: column" (33) and "View: sheet" (31).
 */
public static final int[] chartIdsGroupM = { 31, 33, 32, 34 };

   // Remote control key codes
   public static final int[] remoteKeyCodes = { 0, 82, 19, 20, 21, 22, 23, 24, 25, 164, 66, 92, 93, 67, 132, 133, 134, 135, 136, 137, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 87, 88, 89, 90, 85};
   /**
    * keyNames and remoteKeyCodes both have 35 entries and pair up by index: 0 goes with "--Not
    * defined--", 82 with "Menu", 164 with "Mute" at index 9, and 7 to 16 with "Num 0" to "Num 9".
    * controlNames below also has 35 entries.
    */
   public static final String[] keyNames =        { "--Not defined--", "Menu", "Up", "Down", "Left", "Right", "Center", "Volume up", "Volume down", "Mute",  "Enter", "Page up", "Page down",
                                                    "Delete", "Extra 1", "Extra 2", "Extra 3", "Extra 4", "Extra 5", "Extra 6", "Num 0", "Num 1", "Num 2", "Num 3", "Num 4", "Num 5", "Num 6",
                                                    "Num 7", "Num 8", "Num 9", "Media: Next", "Media: Previous", "Media: Rewind", "Media: Fast forward", "Media: Play"};

    // Controls
public static final String[] controlNames =    { "--Not defined--", "Menu", "Up", "Down", "Left", "Right", "Center", "0.05", "1.0", "Duochrome filter",  "Enter", "Page up", "Page down",
                                                 "Duochrome ready", "Negative", "Mute", "Single", "Column", "Row", "Sheet", "Unit", "E", "C", "C oblique", "Alphabetic", "Illiterate",
                                                 "Numeral", "Pediatric", "Dot/Target", "Astigmatism clock", "Contrast test", "Worth 4 dot test", "Amsler grid", "color vision test",  "Crowding effect" };

/**
 * This array has 46 labels, and keyCodeMapFive, keyCodeMapOne to keyCodeMapFour and menuIcons each
 * have 46 entries too. Adding a menu option therefore means adding one entry at the same index in
 * all seven arrays.
 */
public static final String[] menuOptionLabels = { "Chart E", "Chart C", "Chart C oblique", "Chart Alphabet", "Chart Numbers", "Chart Pediatric", "Chart LEA figures",
                                                 "Add Douchrome filter", "Add Crowding", "Contrast", "Astigmatism", "Target", "Dot", "Cross Cylinder test",
                                                 "Worth 4 dot test", "Amsler grid", "Color test", "Duochrome test", "Optokinetic drum",
                                                 "Negative", "Refresh", "Menu", "Sleep", "Screens saver", "Sound", "Page Down", "Page Up",
                                                 "Next view", "Next chart", "Change width distribution", "Next unit", "Next special chart", "Three rows up", "Three rows down",
                                                 "Go to top", "Go to bottom", "View: single", "View: row", "View: column", "View: sheet", "Flow: slopping",
                                                 "Flow: wide filling", "Flow: uniform", "Videos: Patient Education", "Videos: Child fixation", "Images gallery"};

    // Command ids and key code maps, parallel to menuOptionLabels
    public static final int[] keyCodeMapFive =  {  11,  12, 13, 14, 15, 16, 17, 61, 79, 90, 21, 22, 23, 29, 24, 25, 26, 27, 28, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 81, 80, 72, 73, 74, 102, 114, 34, 32, 33, 31, 41, 42, 43, 76, 30, 78 };
   /**
    * Every nonzero value in keyCodeMapOne to keyCodeMapFour appears in remoteKeyCodes, and 0 is
    * remoteKeyCodes' first entry, named "--Not defined--", which marks an option with no key. For
    * example, index 0 "Chart E" maps to 8, which keyNames gives as "Num 1".
    */
   public static final int[] keyCodeMapOne =   {   8,   9, 10, 11, 13, 12, 14,164, 85, 87, 16, 15,  0,  0, 88, 89, 90, 67,133,132, 22, 82,  0,  0,  0, 20, 19, 66,   0,  0, 7,  0, 92, 93, 24, 25, 134, 136, 135, 137,  0,  0,  0,  0, 0, 0 };
   /**
    * This map differs from keyCodeMapOne in a few places. For example, "Add Douchrome filter"
    * (index 7) gets 67 ("Delete") instead of 164, and "Videos: Child fixation" (index 44) gets 85
    * ("Media: Play").
    */
   public static final int[] keyCodeMapTwo =   {   8,   9, 10, 11, 13, 12, 14, 67,  0, 87, 16, 15,  0,  0, 88, 89, 90,164,133,132, 22, 82,  0,  0,  0, 20, 19, 66,   0,  0, 7,  0,  0,  0,  0,  0,  92, 24, 25, 93, 0, 0, 0, 0, 85, 0 };
   /**
    * Here "Add Crowding" (index 8) maps to 85 and "Contrast" (index 9) maps to 90. Indexes 14 to
    * 16 hold 89, 88 and 87, the reverse of the other maps' 88, 89 and 90 (87 at index 16 in
    * keyCodeMapOne).
    */
   public static final int[] keyCodeMapThree = {   8,  9, 10, 11, 13, 12, 14, 67, 85, 90, 16, 15,  0,  0, 89, 88, 87,164,  0,132, 22, 82,  0,  0,  0, 20, 19, 66,   0,  0, 7,  0,  0,  0,  0,  0,  92, 24, 25, 93, 0, 0, 0, 0, 0, 0 };
   /**
    * This map leaves "View: row" and "View: column" (indexes 37 and 38) at 0, and keeps 92 ("Page
    * up") for "View: single" and 93 ("Page down") for "View: sheet".
    */
   public static final int[] keyCodeMapFour =  {   8,  9, 10, 11, 13, 12, 14, 67,  0, 87, 16, 15,  0,  0, 88, 89, 90, 85,133,132, 22, 82,  0,  0,  0, 20, 19, 66,   0,  0, 7,  0,  0,  0,  0,  0,  92,  0,  0, 93, 0, 0, 0, 0, 0, 0 };

   /**
    * One icon per menuOptionLabels index. icon_blank fills options without their own icon: indexes
    * 20 "Refresh" and 21 "Menu", and 25 through 35.
    */
   public static final int[] menuIcons = { R.mipmap.icon_charte, R.mipmap.icon_landlotc, R.mipmap.icon_landlotc_o, R.mipmap.icon_alphabetic, R.mipmap.icon_numeral, R.mipmap.icon_pediatric,
                                          R.mipmap.icon_illiterate, R.mipmap.icon_redgreen, R.mipmap.icon_crowding, R.mipmap.icon_contrast, R.mipmap.icon_astigmatism, R.mipmap.icon_target,
                                          R.mipmap.icon_dot, R.mipmap.icon_extra_cctest, R.mipmap.icon_duochrome, R.mipmap.icon_amslergrid, R.mipmap.icon_colortest, R.mipmap.icon_duochromeready,
                                          R.mipmap.icon_extra_okndrum, R.mipmap.icon_negative, R.mipmap.icon_blank, R.mipmap.icon_blank, R.mipmap.icon_sleep, R.mipmap.icon_scrsaver, R.mipmap.icon_soundon,
                                          R.mipmap.icon_blank, R.mipmap.icon_blank, R.mipmap.icon_blank, R.mipmap.icon_blank, R.mipmap.icon_blank, R.mipmap.icon_blank, R.mipmap.icon_blank, R.mipmap.icon_blank,
                                          R.mipmap.icon_blank, R.mipmap.icon_blank, R.mipmap.icon_blank, R.mipmap.icon_single, R.mipmap.icon_row, R.mipmap.icon_column, R.mipmap.icon_sheet, R.mipmap.icon_sloping, R.mipmap.icon_filling ,
                                          R.mipmap.icon_wide, R.mipmap.icon_videos, R.mipmap.icon_child_f, R.mipmap.icon_videos };

}
