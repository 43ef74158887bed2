/*
 * Runs a colour-vision plate test. nextPlate moves to the next plate and returns its raw resource,
 * getPlateOptions supplies four number choices plus "--" for that plate, and recordAnswer scores
 * the chosen option. The full test walks plates 1 to 17 in order and keeps every answer for
 * getResultText. The short test shows six plates, one drawn at random from each of six fixed
 * groups, and only counts the correct ones. Each round calls nextPlate first, so that plateIndex
 * points at the plate being answered; recordAnswer returning false or nextPlate returning -1 ends
 * the run.
 */
package com.belvotro.optochartsplus.tools;

import android.content.Context;
import android.content.res.Resources;

import com.belvotro.OptoCharts.R;

import java.util.Random;

public class IshiharaTest {
    // Plate shown at each plateIndex (0 is never shown: the tests start at 1).
    static final int[] plateOrder = {
            R.raw.ishihara_01, R.raw.ishihara_01, R.raw.ishihara_02, R.raw.ishihara_03, R.raw.ishihara_04, R.raw.ishihara_05,
            R.raw.ishihara_06, R.raw.ishihara_07, R.raw.ishihara_08, R.raw.ishihara_09, R.raw.ishihara_10, R.raw.ishihara_11,
            R.raw.ishihara_12, R.raw.ishihara_13, R.raw.ishihara_14, R.raw.ishihara_15, R.raw.ishihara_16, R.raw.ishihara_17};


    // The number normal colour vision reads on that plate; 0 where it reads none ("--").
    static final int[] correctAnswers = {12, 12, 8, 29, 5, 3, 15, 74, 6, 45, 5, 7, 16, 73, 0, 0, 26, 42};

    /**
     * Index into plateOrder and correctAnswers for the plate on screen; it is 0 until the first
     * nextPlate.
     */
    int plateIndex = 0;
    /**
     * Counts the plates shown so far. In the full test it always equals plateIndex; in the short
     * test it runs from 1 to 6 while plateIndex jumps.
     */
    int stage = 0;
    /**
     * One answer per stage. It has 18 slots so that stage 17 fits, and only the full test writes
     * to it.
     */
    int[] answers = new int[18];
    /**
     * Counts correct answers among stages 1 to 15. The plates at stages 16 and 17 are recorded but
     * not scored, so the full test tops out at 15.
     */
    int correctCount = 0;
    boolean shortTest = false;
    /**
     * Set by answering 5 at stage 14 or 45 at stage 15. The short test never passes stage 6, so
     * this can only be set in the full test.
     */
    boolean hasAbnormal = false;

    public IshiharaTest() {}

    private IshiharaTest(boolean useShort) {
        shortTest = useShort;
        if (useShort) {
            answers = new int[7];
        }
    }

    public static IshiharaTest createShortTest() {
        return new IshiharaTest(true);
    }

    public String getResultText(Context ctx) {
        if (shortTest) {
            // All six short-test plates must be correct; five out of six already reports
            // defective.
            if (correctCount < 6) {
                return ctx.getResources().getString(R.string.ishihara_defective_autofast);
            } else {
                return ctx.getResources().getString(R.string.ishihara_normal_autofast);
            }
        }

        // Answering 6 on plate 16 and 2 on plate 17 sets hasProtan, and 2 then 4 sets hasDeutan.
        // Any other pair, including the expected 26 and 42, sets neither.
        boolean hasProtan = (answers[16] == 6 && answers[17] == 2);
        boolean hasDeutan = (answers[16] == 2 && answers[17] == 4);
        StringBuilder sb = new StringBuilder();

        // The bands are: a wrong first plate or 0 correct gives abnormal, 1 gives blind, 2 to 9
        // gives defective, 10 to 12 gives abnormal, and 13 to 15 gives normal unless hasAbnormal
        // is set. Example: 11 correct with 6 and 2 on the last two plates gives the abnormal text
        // followed by the prot text.
        if (correctCount == 0 || answers[1] != 12) {
            sb.append(ctx.getResources().getString(R.string.ishihara_abnormal));
        } else if (correctCount == 1) {
            sb.append(ctx.getResources().getString(R.string.ishihara_blind));
        } else if (correctCount < 13) {
            if (correctCount > 9) {
                sb.append(ctx.getResources().getString(R.string.ishihara_abnormal));
                if (hasProtan) {
                    sb.append(" ");
                    sb.append(ctx.getResources().getString(R.string.ishihara_prot));
                }
                if (hasDeutan) {
                    sb.append(" ");
                    sb.append(ctx.getResources().getString(R.string.ishihara_deut));
                }
            } else {
                sb.append(ctx.getResources().getString(R.string.ishihara_defective));
                if (hasProtan) {
                    sb.append(" ");
                    sb.append(ctx.getResources().getString(R.string.ishihara_prot));
                }
                if (hasDeutan) {
                    sb.append(" ");
                    sb.append(ctx.getResources().getString(R.string.ishihara_deut));
                }
            }
        } else {
            if (hasAbnormal) {
                sb.append(ctx.getResources().getString(R.string.ishihara_abnormal));
            } else {
                sb.append(ctx.getResources().getString(R.string.ishihara_normal));
            }
        }

        return sb.toString();
    }

    public boolean recordAnswer(String input) {
        int answer = 0;
        // "--" scores as 0, which is the correct value for plates 14 and 15. Any other input must
        // parse as an integer, or parseInt throws NumberFormatException.
        if(!"--".equals(input)) {
            answer = Integer.parseInt(input);
        }
        // Stages 16 and 17 are excluded, so their plates never change correctCount.
        if (stage <= 15 && answer == correctAnswers[plateIndex]) {
            correctCount++;
        }
        if ((stage == 14 && answer == 5) || (stage == 15 && answer == 45)) {
            hasAbnormal = true;
        }
        if (!shortTest) {
            // The index used is stage, which equals plateIndex in the full test.
            if (answers.length > plateIndex) {
                answers[stage] = answer;
            }
            // Returns false only after the answer to plate 17, so the caller stops asking.
            return plateIndex < 17;
        } else {
            return stage < 6;
        }
    }

    public int getPlateIndex() {
        return plateIndex;
    }

    /**
     * In the full test, stage and plateIndex advance together from 1 to 17, and -1 follows once
     * plate 17 has been shown.
     */
    public int nextPlate() {
        if (!shortTest) {
            if (plateIndex < 17) {
                stage++;
                plateIndex++;
                return plateOrder[plateIndex];
            } else {
                return -1;
            }
        }

        // Each short-test stage draws from its own group, with nextInt(n) returning 0 to n-1; for
        // example, stage 2 picks plate 4 to 7 with nextInt(4) + 4. The groups 1, 2-3, 4-7, 8-9,
        // 10-13 and 14-15 never overlap, so no plate repeats.
        Random random = new Random();

        if (stage == 0) {
            stage = 1;
            plateIndex = 1;
            return plateOrder[plateIndex];
        } else if (stage == 1) {
            stage++;
            plateIndex = random.nextInt(2) + 2;
            return plateOrder[plateIndex];
        } else if (stage == 2) {
            stage++;
            plateIndex = random.nextInt(4) + 4;
            return plateOrder[plateIndex];
        } else if (stage == 3) {
            stage++;
            plateIndex = random.nextInt(2) + 8;
            return plateOrder[plateIndex];
        } else if (stage == 4) {
            stage++;
            plateIndex = random.nextInt(4) + 10;
            return plateOrder[plateIndex];
        } else if (stage == 5) {
            stage++;
            plateIndex = random.nextInt(2) + 14;
            return plateOrder[plateIndex];
        } else {
            // Once six plates have been shown, this returns -1 and leaves the state unchanged.
            return -1;
        }
    }

    /**
     * Builds a fresh local array that shadows the answers field. Each set holds the plate's
     * correctAnswers value, or, for plates 14 and 15, whose value is 0, the "--" slot added at the
     * end. Index 0 or any index past 17 gives null.
     */
    public String[] getPlateOptions() {
        String[] answers = new String[5];
        switch (plateIndex) {
            case 1:
                answers[0] = "7";
                answers[1] = "9";
                answers[2] = "12";
                answers[3] = "20";
                break;

            case 2:
                answers[0] = "3";
                answers[1] = "8";
                answers[2] = "7";
                answers[3] = "5";
                break;

            case 3:
                answers[0] = "29";
                answers[1] = "18";
                answers[2] = "70";
                answers[3] = "45";
                break;

            case 4:
                answers[0] = "3";
                answers[1] = "6";
                answers[2] = "2";
                answers[3] = "5";
                break;

            case 5:
                answers[0] = "3";
                answers[1] = "5";
                answers[2] = "8";
                answers[3] = "27";
                break;

            case 6:
                answers[0] = "15";
                answers[1] = "2";
                answers[2] = "8";
                answers[3] = "17";
                break;

            case 7:
                answers[0] = "56";
                answers[1] = "21";
                answers[2] = "28";
                answers[3] = "74";
                break;

            case 8:
                answers[0] = "6";
                answers[1] = "12";
                answers[2] = "3";
                answers[3] = "50";
                break;

            case 9:
                answers[0] = "9";
                answers[1] = "45";
                answers[2] = "22";
                answers[3] = "8";
                break;

            case 10:
                answers[0] = "3";
                answers[1] = "4";
                answers[2] = "5";
                answers[3] = "6";
                break;

            case 11:
                answers[0] = "4";
                answers[1] = "5";
                answers[2] = "6";
                answers[3] = "7";
                break;

            case 12:
                answers[0] = "26";
                answers[1] = "16";
                answers[2] = "70";
                answers[3] = "46";
                break;

            case 13:
                answers[0] = "73";
                answers[1] = "15";
                answers[2] = "8";
                answers[3] = "3";
                break;

            // Option 5 here and option 45 on plate 15 are the answers that set hasAbnormal.
            case 14:
                answers[0] = "5";
                answers[1] = "19";
                answers[2] = "88";
                answers[3] = "33";
                break;

            case 15:
                answers[0] = "54";
                answers[1] = "5";
                answers[2] = "4";
                answers[3] = "45";
                break;

            // Offering 6 and 2 here, and 2 and 4 on plate 17, makes the protan and deutan pairs
            // selectable.
            case 16:
                answers[0] = "2";
                answers[1] = "26";
                answers[2] = "6";
                answers[3] = "62";
                break;

            case 17:
                answers[0] = "24";
                answers[1] = "2";
                answers[2] = "42";
                answers[3] = "4";
                break;

            default:
                return null;
        }

        answers[4] = "--";

        return answers;
    }
}
