package com.belvotro.optochartsplus.help;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.ChartActivity;
import com.belvotro.optochartsplus.MainMenu;

import java.util.ArrayList;

public class MenuShortcutAdapter extends RecyclerView.Adapter<MenuShortcutAdapter.ShortcutViewHolder> {

    private Context context;
    private ArrayList<MainMenu.ChartItem> menuItems;

    public MenuShortcutAdapter(ArrayList<MainMenu.ChartItem> menuItems, Context context) {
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
        final MainMenu.ChartItem item = menuItems.get(i);
        shortcutViewHolder.button.setText(item.getName());

        shortcutViewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToChart = new Intent(context, ChartActivity.class);
                goToChart.putExtra("shortcut",item.getCode());
                context.startActivity(goToChart);
            }
        });

    }


    public ShortcutViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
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
            button = (Button)v.findViewById(R.id.btn_shortcut);
        }
    }

}
