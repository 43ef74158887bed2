/*
 * Spinner that passes item selections, by position only, to one ItemSelectionListener held in a
 * public field. setSelectionListener wraps the field in an AdapterView listener that reads it at
 * call time. Later changes to the field therefore take effect without registering again, and a
 * null field silences selections.
 */
package com.belvotro.OptoCharts.help;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {
    public ItemSelectionListener selectionListener;

    public interface ItemSelectionListener {
        void onItemSelected2(int position);
    }

    public interface SpinnerEventsListener {
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any OnItemSelectedListener set on this spinner before; nothing-selected events are
     * dropped.
     */
    public void setSelectionListener(ItemSelectionListener listener) {
        this.selectionListener = listener;
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectionListener != null) {
                    selectionListener.onItemSelected2(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    public void setOnSpinnerEventsListener(SpinnerEventsListener listener) {
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public final boolean performClick() {
        getSelectedItemPosition();
        return super.performClick();
    }
}
