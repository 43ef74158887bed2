/*
 * Fragment that fills a catalog screen with two entries in rowsAdapter: one holding three fixed
 * strings drawn by the inner ItemPresenter, one holding ten placeholder Movie objects drawn by
 * CardPresenter. onActivityCreated runs setupRows, setupBackgroundManager, setupUi and
 * setupClickListener in that order. It also implements loader callbacks typed on HashMap<String,
 * List<Movie>>, whose create callback returns null and whose other two callbacks have empty
 * bodies.
 */
package com.belvotro.optochartsplus;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v17.leanback.app.f_2;
import android.support.v17.leanback.widget.ab;
import android.support.v17.leanback.widget.ac;
import android.support.v17.leanback.widget.ap;
import android.support.v17.leanback.widget.r;
import android.support.v4.app.v;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvotro.OptoCharts.R;

import java.util.HashMap;
import java.util.List;

public class VideoCatalogFragment extends f_2 implements
        v.a_2<HashMap<String, List<Movie>>> {

    /**
     * Ids paired with a name in the two r objects built in setupRows.
     */
    private static final long GRID_ITEM = 0;
    private static final long LIST_ITEM=1;
    private android.support.v17.leanback.widget.a_2 rowsAdapter;
    android.support.v17.leanback.app.b_2 backgroundManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupRows();

        setupBackgroundManager();
        setupUi();
        setupClickListener();
    }

    private void setupBackgroundManager() {

        backgroundManager = android.support.v17.leanback.app.b_2.a(getActivity());
        backgroundManager.a(getActivity().getWindow());
    }

    private void setupClickListener() {
        a(new View.OnClickListener(){
            @Override
            public void onClick(View view){

            }
        });
    }

    private void setupRows() {
        rowsAdapter = new android.support.v17.leanback.widget.a_2(new ac());

        r gridItem = new r(GRID_ITEM, "VideoPresenter");
        ItemPresenter gridPresenter = new VideoCatalogFragment.ItemPresenter();
        android.support.v17.leanback.widget.a_2 gridPresenterAdapter = new android.support.v17.leanback.widget.a_2(
                gridPresenter);
        // ItemPresenter casts each item to String when binding, so this adapter must hold Strings
        // only.
        gridPresenterAdapter.a("ITEM 1");
        gridPresenterAdapter.a("ITEM 2");
        gridPresenterAdapter.a("ITEM 3");
        rowsAdapter.a(new ab(gridItem, gridPresenterAdapter));


        r listItem = new r(LIST_ITEM, "CardPresenter");
        CardPresenter cardPresenter = new CardPresenter();

        android.support.v17.leanback.widget.a_2 listRowAdapter = new android.support.v17.leanback.widget.a_2(cardPresenter);

        // Ten movies titled title0 to title9 with studios studio0 to studio9; CardPresenter casts
        // every item to Movie, so this adapter must hold Movies only.
        for(int i=0;i<10;i++) {
            Movie movie = new Movie();
            movie.setTitle("title"+i);
            movie.setStudio("studio"+i);
            listRowAdapter.a(movie);
        }
        rowsAdapter.a(new ab(listItem, listRowAdapter));


        a(rowsAdapter);
    }

    private void setupUi() {
        // Passes the title "Videos" and the primary colour twice; the other calls take fixed
        // arguments.
        a("Videos");
        d(true);
        g(1);
        c(getResources().getColor(R.color.colorPrimary));
        b(getResources().getColor(R.color.colorPrimary));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.hello_blank_fragment);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public android.support.v4.a.d_2<HashMap<String, List<Movie>>> a(int id, Bundle args) {
        return null;

    }

    @Override
    public void a(android.support.v4.a.d_2<HashMap<String, List<Movie>>> loader, HashMap<String, List<Movie>> data) {

    }

    @Override
    public void a(android.support.v4.a.d_2<HashMap<String, List<Movie>>> loader) {

    }

    /**
     * Inner non-static class because it calls the enclosing fragment's getResources() for the
     * background colour.
     */
    public class ItemPresenter extends ap {

        @Override
        public ap.a_2 a(ViewGroup parent) {
            TextView textView = new TextView(parent.getContext());
            // Each item view is a fixed 300 by 200 pixel TextView with centred white text on the
            // dark primary colour, focusable so it can be selected.
            textView.setLayoutParams(new ViewGroup.LayoutParams(300, 200));
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            return new ap.a_2(textView);
        }

        /**
         * Writes the item, cast to String, as the TextView's text; any other item type throws
         * ClassCastException.
         */
        @Override
        public void a(ap.a_2 viewHolder, Object item) {
            ((TextView) viewHolder.i).setText((String)item);

        }

        @Override
        public void a(ap.a_2 viewHolder) {

        }
    }
}
