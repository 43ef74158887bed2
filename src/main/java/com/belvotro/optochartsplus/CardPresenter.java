/*
 * Creates and fills cards for Movie items. createCardViewHolder builds a focusable card with the
 * dark primary colour and wraps it in CardViewHolder; the bind override copies a Movie's title and
 * description onto the card and passes it the fixed width and height. The static appContext is
 * written on every holder creation and read in the CardViewHolder constructor, so holders must
 * come through createCardViewHolder.
 */
package com.belvotro.optochartsplus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.ap;
import android.support.v17.leanback.widget.t;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.belvotro.OptoCharts.R;

import java.net.URI;

public class CardPresenter extends ap {

    /**
     * Static and shared by every instance; stays null until the first createCardViewHolder call,
     * which the CardViewHolder constructor relies on.
     */
    static private Context appContext;
    private static int cardWidth = 313;
    private static int cardHeight = 176;
    private static final String logTag = "b";

    public static class CardViewWrapper {
        private t cardView;

        public CardViewWrapper(t v) {
            cardView = v;
        }
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent) {
        Log.d(logTag, "onCreateViewHolder");

        appContext = parent.getContext();
        t cardView = new t(appContext);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(appContext.getResources().getColor(R.color.colorPrimaryDark));

        return new CardViewHolder(cardView);
    }

    static class CardViewHolder extends a_2 {
        private t cardView;
        private CardViewWrapper wrapper;
        private Drawable icon;
        private Movie video;

        public CardViewHolder(View view) {
            super(view);
            cardView = (t) view;
            wrapper = new CardViewWrapper((t)cardView);
            // Reads the static context, so it fails if no card has been created yet.
            icon = appContext.getResources().getDrawable(R.drawable.icon_movie);
        }

        public void setVideo(Movie v) {
            video = v;
        }

        protected void handleUri(URI uri) {
        }
    }

    @Override
    public a_2 a(ViewGroup parent) {

        return createCardViewHolder(parent);
    }

    /**
     * The item must be a Movie and the holder a CardViewHolder, otherwise the casts throw
     * ClassCastException.
     */
    @Override
    public void a(a_2 viewHolder, Object item) {
        Movie mv = (Movie) item;
        CardViewHolder cvh = (CardViewHolder) viewHolder;
        cvh.setVideo(mv);
        Log.d(logTag, "onBindViewHolder");

        cvh.cardView.setTitleText(mv.getTitle());
        cvh.cardView.setContentText(mv.getDescription());
        cvh.cardView.a(cardWidth, cardHeight);
        cvh.handleUri(mv.getUri());
    }

    @Override
    public void a(a_2 viewHolder) {
        Log.d(logTag, "onUnbindViewHolder");
    }

    @Override
    public void b(a_2 viewHolder) {

    }

}
