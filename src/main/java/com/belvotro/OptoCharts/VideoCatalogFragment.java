/*
 * Fills a browse-style screen with two rows of sample content and sets up its title bar.
 * onActivityCreated builds a row of three strings drawn by the inner CardPresenter and a row of
 * ten generated VideoItem cards drawn by VideoCardPresenter. It stores both rows in T, wraps T's
 * presenter selector once, and hands T to Q when the view exists. It then attaches an object found
 * by tag or newly built to the activity's decor view. Last, it sets the title, the brand colour,
 * the search colours and a SearchClickListener.
 */
package com.belvotro.OptoCharts;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleView$a;
import androidx.leanback.widget.b0_2;
import androidx.leanback.widget.c0_2;
import androidx.leanback.widget.f0_2;
import androidx.leanback.widget.k1_2;
import androidx.leanback.widget.m0_2;
import androidx.leanback.widget.n0_2;

import java.util.HashMap;
import java.util.List;

import video.SearchClickListener;
import video.VideoCardPresenter;
import video.VideoItem;

public class VideoCatalogFragment extends androidx.leanback.app.h_2 implements g1.a_2.a_3<HashMap<String, List<VideoItem>>> {
    public androidx.leanback.widget.a_2 rowsAdapter;

    @Override
    public final void a() {
    }

    @Override
    public final void b(HashMap<String, List<VideoItem>> v) {
        HashMap<String, List<VideoItem>> videoCast = v;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        rowsAdapter = new androidx.leanback.widget.a_2(new c0_2());

        androidx.leanback.widget.s_2 itemHeaderCardPresenter = new androidx.leanback.widget.s_2("VideoPresenter", 0);
        m0_2 itemCardPresenter = new CardPresenter();
        androidx.leanback.widget.a_2 itemListRowAdapter = new androidx.leanback.widget.a_2(itemCardPresenter);
        // CardPresenter's binding casts each item to String, so only strings may be added to this
        // row.
        itemListRowAdapter.e("ITEM 1");
        itemListRowAdapter.e("ITEM 2");
        itemListRowAdapter.e("ITEM 3");
        rowsAdapter.e(new b0_2(itemHeaderCardPresenter, itemListRowAdapter));

        androidx.leanback.widget.s_2 cardHeaderCardPresenter = new androidx.leanback.widget.s_2("CardPresenter", 1L);
        VideoCardPresenter cardPresenter = new VideoCardPresenter();
        androidx.leanback.widget.a_2 cardListRowAdapter = new androidx.leanback.widget.a_2(cardPresenter);
        // Ten sample cards, titled title0 to title9 with studios studio0 to studio9.
        for (int i = 0; i < 10; i++) {
            VideoItem card = new VideoItem();
            card.title = "title" + i;
            card.studio = "studio" + i;
            cardListRowAdapter.e(card);
        }
        rowsAdapter.e(new b0_2(cardHeaderCardPresenter, cardListRowAdapter));

        // A null value clears U. Otherwise its presenter selector must exist, or an
        // IllegalArgumentException is thrown.
        this.T = rowsAdapter;
        if (this.T == null) {
            this.U = null;
        } else {
            n0_2 presenterSelector = this.T.b;
            if (presenterSelector == null) {
                throw new IllegalArgumentException("Adapter.getPresenterSelector() is null");
            }
            // Wrapping only when the selector differs from U keeps a repeated pass from adding the
            // extra presenter again.
            if (presenterSelector != this.U) {
                this.U = presenterSelector;
                m0_2[] presenters = this.U.b();
                androidx.leanback.widget.v_2 gridHeaderPresenter = new androidx.leanback.widget.v_2();
                // The new array is the old presenters plus one v_2 at the end, so two presenters
                // become three.
                m0_2[] newPresenters = new m0_2[presenters.length + 1];
                System.arraycopy(presenters, 0, newPresenters, 0, presenters.length);
                newPresenters[newPresenters.length - 1] = gridHeaderPresenter;
                this.T.c(new androidx.leanback.app.i_2(presenterSelector, gridHeaderPresenter, newPresenters));
            }
        }
        // Q is updated only once the fragment has a view; before that, assigning T is all that
        // happens here.
        if (this.getView() != null) {
            y();
            androidx.leanback.app.l_2 mainFragment = this.Q;
            f0_2 adapter = this.T;
            // j() runs only when Q's l actually changes, so handing over the same value twice does
            // no extra work.
            if (mainFragment.l != adapter) {
                mainFragment.l = adapter;
                mainFragment.j();
            }
        }
        // Attach the background manager to the activity window
        Activity activity = this.getActivity();
        int i = androidx.leanback.app.b_2.j;
        androidx.leanback.app.b_2 headersFragment;
        androidx.leanback.app.a_2 headersFragment1 = (androidx.leanback.app.a_2) activity.getFragmentManager().findFragmentByTag("androidx.leanback.app.b");
        // Falls back to a new object when no fragment has that tag or the one found holds nothing
        // in l.
        if (headersFragment1 == null || (headersFragment = headersFragment1.l) == null) {
            headersFragment = new androidx.leanback.app.b_2(activity);
        }
        View decor = this.getActivity().getWindow().getDecorView();
        // An object whose f flag is already set makes this throw IllegalStateException naming the
        // view it holds, so it can be attached only once.
        if (headersFragment.f) {
            throw new IllegalStateException("Already attached to " + headersFragment.c);
        }
        headersFragment.c = decor;
        headersFragment.f = true;
        headersFragment.b();
        // The title is kept in m and also set on the title view directly when that view already
        // exists.
        this.m = "Videos";
        k1_2 titleView = this.o;
        if (titleView != null) {
            ((TitleView$a) titleView).this$0.setTitle("Videos");
        }
        a0 = true;
        this.s(1);
        Resources res = this.getResources();
        // The primary colour is kept in W with X set. It is pushed to Q and Q's header view
        // straight away only when both exist.
        W = res.getColor(R.color.colorPrimary);
        X = true;
        if (Q != null) {
            androidx.leanback.app.l_2 mainFragment = Q;
            int color = W;
            mainFragment.y = true;
            mainFragment.x = color;
            View headerView = mainFragment.m;
            if (headerView != null) {
                headerView.setBackgroundColor(color);
                mainFragment.k(mainFragment.x);
            }
        }
        Resources res1 = this.getResources();
        // The same primary colour fills both search-orb colour slots, with 0 as the third
        // argument.
        SearchOrbView.c_2 searchAffordanceColors = new SearchOrbView.c_2(res1.getColor(R.color.colorPrimary), res1.getColor(R.color.colorPrimary), 0);
        // As with the title, the colours are kept in p with q set and applied to the title view
        // only if it is present.
        p = searchAffordanceColors;
        q = true;
        if (this.o != null) {
            ((TitleView$a) this.o).this$0.setSearchAffordanceColors(p);
        }
        SearchClickListener searchClickListener = new SearchClickListener();
        // The listener is kept in r and set on the title view only when that view exists.
        r = searchClickListener;
        if (this.o != null) {
            ((TitleView$a) this.o).this$0.setOnSearchClickedListener(searchClickListener);
        }
    }

    /**
     * Draws the string row: each tile is a focusable 300 by 200 text view in the dark primary
     * colour with white centred text. Binding casts the item to String, so items of any other type
     * throw ClassCastException.
     */
    public final class CardPresenter extends m0_2 {
        @Override
        public final m0_2.a_2 d(ViewGroup parent) {
            TextView textView = new TextView(parent.getContext());
            textView.setLayoutParams(new ViewGroup.LayoutParams(300, 200));
            textView.setFocusable(true);
            // Focus in touch mode as well as key mode lets a tile take focus from either input.
            textView.setFocusableInTouchMode(true);
            textView.setBackgroundColor(VideoCatalogFragment.this.getResources().getColor(R.color.colorPrimaryDark));
            // -1 is opaque white (0xFFFFFFFF) and gravity 17 is Gravity.CENTER.
            textView.setTextColor(-1);
            textView.setGravity(17);
            return new m0_2.a_2(textView);
        }

        @Override
        public final void c(m0_2.a_2 viewHolder, Object item) {
            String text = (String) item;
            ((TextView) viewHolder.a).setText(text);
        }

        @Override
        public final void e(m0_2.a_2 viewHolder) {
        }
    }

    /**
     * Returns a single TextView showing R.string.hello_blank_fragment instead of inflating a
     * layout.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.hello_blank_fragment);
        return textView;
    }
}
