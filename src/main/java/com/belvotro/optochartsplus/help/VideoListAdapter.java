/*
 * A RecyclerView adapter that shows a list of ChartItem entries in either grid cells or list rows,
 * a choice fixed when the adapter is built. Each bind sets the title and caption, loads a
 * thumbnail through Glide, and wires listeners that pass user actions to the VideoPlayerActivity
 * taken from the constructor's context. A row click plays the item, and the options view opens a
 * popup that leads to edit or delete. Focus on a row or its thumbnail records the position that
 * getFocusedPosition reports, and setVideos swaps the whole list and rebinds.
 */
package com.belvotro.optochartsplus.help;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvotro.OptoCharts.R;
import com.belvotro.OptoCharts.VideoPlayerActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * Because this extends the raw Adapter type, onBindViewHolder has to cast to VideoViewHolder. The
 * cast holds because inflateViewHolder creates only that type.
 */
public class VideoListAdapter extends RecyclerView.Adapter {
    private List<ChartItem> videos;
    private boolean gridLayout = true;
    private Context context;
    /**
     * This stays -1 until a row or thumbnail first gains focus, and afterwards holds the last
     * position reported on focus.
     */
    int focusedPosition = -1;
    PopupMenu[] popupMenus =  null;
    private VideoPlayerActivity playerActivity;

    public VideoListAdapter(List<ChartItem> videos,  Context context, boolean grid) {
        this.videos = videos;
        popupMenus = new PopupMenu[videos.size()];
        gridLayout = grid;
        this.context = context;
        // The cast throws ClassCastException for any other kind of Context, while a null context
        // passes the cast and leaves playerActivity null.
        playerActivity = (VideoPlayerActivity) context;
    }

    public int getFocusedPosition() { return focusedPosition; }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((VideoViewHolder) holder, position);
    }

    /**
     * The click handlers use the position passed in at bind time, whereas the focus handlers ask
     * the holder for its position at the moment focus arrives.
     */
    public void bindItem(final VideoListAdapter.VideoViewHolder holder, final int position) {
        ChartItem video = videos.get(position);
        holder.titleView.setText(video.getName());
        holder.descriptionView.setText(video.getCaption());

        // load thumbnail
        Bitmap bmp = video.getImage();
        // A bitmap already held by the item is shown directly. Otherwise Glide loads from the
        // item's Uri, first showing a version at 10% of full size and the movie icon while
        // loading.
        if(bmp!=null) {
            Glide.with(playerActivity).load(bmp).into(holder.thumbnailView);
        }
        else {
            Glide.with(playerActivity).asBitmap()
                    .load(video.getUri())
                    .thumbnail(0.1f)
                    .apply(RequestOptions.placeholderOf(R.drawable.icon_movie))
                    .into(holder.thumbnailView);
        }

        // Every bind sets a fresh listener, so a recycled holder plays the item it now shows
        // rather than an earlier one.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playerActivity!=null)
                    playerActivity.playItem(position);
            }
        });

        // Focus on either the whole row or its thumbnail stores its adapter position in focusedPosition,
        // which getFocusedPosition returns.
        holder.itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if ( hasFocus ) {
                    // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the holder's
                    // place in the list is not known.
                    focusedPosition = holder.getAdapterPosition();
                }
            }
        });

        holder.thumbnailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if ( hasFocus ) {
                    focusedPosition = holder.getAdapterPosition();
                }
            }
        });

        holder.optionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show 2 options - edit, delete
                PopupMenu popupMenu = new PopupMenu(context, holder.optionsView);
                popupMenu.inflate(R.menu.video_item_menu); // set the options you want to display
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // menu1 opens the edit dialog and menu2 opens delete confirmation, both
                        // for the item at the bound position. Returning false reports the click as
                        // not consumed.
                        switch (menuItem.getItemId()) {
                            case R.id.menu1:
                                // show edit dialog
                                playerActivity.showEditDialog(videos.get(position), position);
                                break;
                            case R.id.menu2:
                                // show delete dialog
                                playerActivity.confirmDelete(videos.get(position), position);
                                break;
                        }
                        return false;
                    }
                });
                // show the menu
                popupMenu.show();

            }
        });

    }



    /**
     * Swaps in the new list and rebinds every row. getItemCount and bindItem then read the new
     * list.
     */
    public void setVideos(List<ChartItem> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public VideoViewHolder inflateViewHolder(ViewGroup parent, int type) {
        // The layout comes only from the grid flag; viewType is ignored. Both layouts must contain
        // the five ids that VideoViewHolder looks up.
        int resId = gridLayout ? R.layout.list_item_grid : R.layout.list_item;
        // The view is not attached here (attachToRoot is false) because RecyclerView attaches it
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new VideoViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return videos.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout itemLayout;
        public TextView titleView;
        public TextView descriptionView;
        public TextView optionsView;
        public ImageView thumbnailView;

        /**
         * Each child view is found once per holder. If a layout lacked one of these ids, that
         * field would be null and bindItem would fail with a NullPointerException.
         */
        public VideoViewHolder(View v) {
            super(v);
            itemLayout = v.findViewById(R.id.listitem);
            titleView = v.findViewById(R.id.textViewHead);
            descriptionView = v.findViewById(R.id.textViewDesc);
            optionsView = v.findViewById(R.id.textViewOptions);
            thumbnailView = v.findViewById(R.id.thumbimg);
        }


    }


}
