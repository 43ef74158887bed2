/*
 * Supplies a RecyclerView with 150 strips that alternate white and black, starting white at
 * position 0. Every strip is stripSize pixels across and fills the other axis. The adapter records
 * the last bound position, which getProgress turns into a percentage of the strip.
 */
package com.belvotro.optochartsplus.help;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belvotro.OptoCharts.R;

public class StripAdapter extends RecyclerView.Adapter {
    Context context;
    int stripSize = 100;
    int currentPosition;
    /**
     * True makes strips stripSize wide and full height, for a horizontally arranged strip; false
     * makes them stripSize tall and full width.
     */
    boolean vertical = true;

    public StripAdapter(Context c, int btnSize, boolean vert) {
        this.context = c;
        this.stripSize = btnSize;
        this.vertical = vert;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /** How far along the strip the last bound position lies, in percent. */
    public float getProgress() {
        // Divides by the last index (149): position 149 gives 100 and position 75 gives about
        // 50.3.
        return currentPosition * 100f / (getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return 150;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStripHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        colorStrip((StripHolder) holder, position);
    }

    public void colorStrip(StripHolder holder, int position) {
        // Checks evenness by halving: 4 gives 2.0, which equals its rounding, so the strip is
        // white; 3 gives 1.5, which rounds to 2, so the strip is black.
        float sFloat = position / 2f;
        int sInt = Math.round(sFloat);
        if (sInt == sFloat) {
            holder.stripView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        } else {
            holder.stripView.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        // Records the position of each bind; getCurrentPosition and getProgress report the most
        // recent one.
        currentPosition = position;
    }

    public StripHolder createStripHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(
                                R.layout.okn_strip,
                                parent,
                                false
                        );

        LinearLayout.LayoutParams llp = null;
        if(vertical) {
            llp = new LinearLayout.LayoutParams(stripSize, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        else {
            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, stripSize);
        }
        View stripView = view.findViewById(R.id.strip);
        stripView.setLayoutParams(llp);

        return new StripHolder(view);
    }

    /**
     * Caches the strip view that colorStrip paints, so binding needs no lookup.
     */
    public class StripHolder extends RecyclerView.ViewHolder {
        public LinearLayout stripView;

        public StripHolder(View itemView) {
            super(itemView);
            stripView = itemView.findViewById(R.id.strip);
        }
    }

}
