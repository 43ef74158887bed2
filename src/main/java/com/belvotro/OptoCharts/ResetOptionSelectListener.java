/*
 * Applies one of three preset remote-button layouts picked from ResetOptionsListener's list. Each
 * case clones a ChartData key-code map and serialises its first 46 entries as a comma-terminated
 * string. It commits that string under remotebuttons with a mode label under remotebuttonsmode.
 * Only when the commit succeeds does it replace the activity's codes, redraw the list and show a
 * toast. Indices 0 and 1 are saved with mode TVBox and index 2 with AndroidTV.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.belvotro.optochartsplus.AppUtils;
import com.belvotro.optochartsplus.help.ChartData;

public final class ResetOptionSelectListener implements DialogInterface.OnClickListener {
    public final ResetOptionsListener parent;

    public ResetOptionSelectListener(ResetOptionsListener options) {
        this.parent = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        StringBuilder codesString;
        SharedPreferences.Editor editor;
        int codesInt[];
        // which is the row index, in the order ResetOptionsListener adds its labels; any other
        // value returns without saving anything.
        switch (which) {
            case 0:
                codesString = new StringBuilder();
                codesInt = ChartData.keyCodeMapTwo.clone();
                // Every entry, the last included, gets a trailing comma, so a map starting {4, 19}
                // is written as "4,19,...". The map must hold at least 46 entries or this loop
                // throws.
                for (int i = 0; i < 46; i++) {
                    codesString.append(codesInt[i]);
                    codesString.append(",");
                }
                editor = this.parent.parent.settingsActivity.preferences.edit();
                editor.putString("remotebuttons", codesString.toString());
                editor.putString("remotebuttonsmode", "TVBox");
                // The same cloned array that was serialised becomes the activity's live codes, so
                // storage and memory hold identical values.
                if (editor.commit()) {
                    this.parent.parent.settingsActivity.remoteButtonCodes = codesInt;
                    this.parent.parent.settingsActivity.populateRemoteButtons(false);
                    AppUtils.showToastById(this.parent.parent.settingsActivity, R.string.saved_successfully);
                    return;
                }
                // On a failed commit nothing in memory or on screen changes and no message is
                // shown.
                return;
            case 1:
                codesString = new StringBuilder();
                codesInt = ChartData.keyCodeMapThree.clone();
                // Same steps as case 0, reading keyCodeMapThree instead.
                for (int i = 0; i < 46; i++) {
                    codesString.append(codesInt[i]);
                    codesString.append(",");
                }
                editor = this.parent.parent.settingsActivity.preferences.edit();
                editor.putString("remotebuttons", codesString.toString());
                // Both TV Box presets share the TVBox mode label; only their key codes differ.
                editor.putString("remotebuttonsmode", "TVBox");
                if (editor.commit()) {
                    this.parent.parent.settingsActivity.remoteButtonCodes = codesInt;
                    this.parent.parent.settingsActivity.populateRemoteButtons(false);
                    AppUtils.showToastById(this.parent.parent.settingsActivity, R.string.saved_successfully);
                    return;
                }
                return;
            case 2:
                codesString = new StringBuilder();
                codesInt = ChartData.keyCodeMapFour.clone();
                // Same steps again with keyCodeMapFour, differing from the other cases only in the
                // mode label written below.
                for (int i = 0; i < 46; i++) {
                    codesString.append(codesInt[i]);
                    codesString.append(",");
                }
                editor = this.parent.parent.settingsActivity.preferences.edit();
                editor.putString("remotebuttons", codesString.toString());
                // This is the only preset that records AndroidTV as its mode.
                editor.putString("remotebuttonsmode", "AndroidTV");
                if (editor.commit()) {
                    this.parent.parent.settingsActivity.remoteButtonCodes = codesInt;
                    this.parent.parent.settingsActivity.populateRemoteButtons(false);
                    AppUtils.showToastById(this.parent.parent.settingsActivity, R.string.saved_successfully);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
