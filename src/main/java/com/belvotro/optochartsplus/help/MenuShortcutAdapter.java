/*
 * Shows main-menu shortcuts as buttons in a RecyclerView, each labelled with its item's label.
 * Tapping a button opens ChartActivity with the item's code under the "shortcut" extra.
 * RecyclerView calls onCreateViewHolder and onBindViewHolder, which only delegate to the public
 * inflateViewHolder and bindShortcut.
 */
package com.belvotro.optochartsplus.help;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.ChartActivity;
import com.belvotro.OptoCharts.MainMenu;

import java.util.List;

public class MenuShortcutAdapter extends RecyclerView.Adapter<MenuShortcutAdapter.ShortcutViewHolder> {

    private Context context;
    private List<MainMenu.ShortcutItem> menuItems;

    /**
     * The list must not be null, since getItemCount reads its size directly.
     */
    public MenuShortcutAdapter(Context context, List<MainMenu.ShortcutItem> menuItems) {
        this.menuItems = menuItems;
        this.context = context;
    }

    @Override
    public ShortcutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(ShortcutViewHolder shortcutViewHolder, int position) {
        bindShortcut(shortcutViewHolder,position);
    }

    public void bindShortcut(ShortcutViewHolder shortcutViewHolder, int i) {
        // item is final so the click listener uses the shortcut bound at this position; rebinding
        // a recycled holder sets a new listener in place of the old one.
        final MainMenu.ShortcutItem item = menuItems.get(i);
        shortcutViewHolder.button.setText(item.label);

        shortcutViewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToChart = new Intent(context, ChartActivity.class);
                goToChart.putExtra("shortcut",item.code);
                context.startActivity(goToChart);
            }
        });

    }


    public ShortcutViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the parent supplies layout params while RecyclerView attaches
        // the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_shortcut_item, parent, false);
        return new ShortcutViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return menuItems.size();
    }

    public class ShortcutViewHolder extends RecyclerView.ViewHolder {

        public Button button;
        public ShortcutViewHolder(View v) {
            super(v);
            button = v.findViewById(R.id.btn_shortcut);
        }
    }

}
