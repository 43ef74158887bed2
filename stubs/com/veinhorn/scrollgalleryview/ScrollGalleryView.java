// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview:library, not served): a ViewPager of pictures
// over a strip of thumbnails, with only the members the gallery screen calls.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class ScrollGalleryView extends LinearLayout {

    public interface OnImageClickListener {
        void onClick(int position);
    }

    private final List<MediaInfo> media = new ArrayList<>();
    private final ViewPager viewPager;
    private final HorizontalScrollView thumbnailStrip;
    private final LinearLayout thumbnails;
    private int thumbnailSize = 100;
    private boolean zoom;
    private OnImageClickListener imageClickListener;

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return media.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(getContext());
                media.get(position).getLoader().loadMedia(image);
                image.setOnClickListener(v -> {
                    if (imageClickListener != null) imageClickListener.onClick(position);
                });
                ScaleGestureDetector pinch = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = Math.max(1f, Math.min(4f, image.getScaleX() * detector.getScaleFactor()));
                        image.setScaleX(scale);
                        image.setScaleY(scale);
                        return true;
                    }
                });
                image.setOnTouchListener((v, event) -> zoom && pinch.onTouchEvent(event) && pinch.isInProgress());
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position < thumbnails.getChildCount())
                    thumbnailStrip.smoothScrollTo(thumbnails.getChildAt(position).getLeft(), 0);
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        thumbnails = new LinearLayout(context);
        thumbnailStrip = new HorizontalScrollView(context);
        thumbnailStrip.addView(thumbnails);
        addView(thumbnailStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Width and height of each thumbnail, in pixels. */
    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    /** Lets a pinch enlarge a picture (up to four times). */
    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    /** The pages here are plain views, so no fragment manager is needed. */
    public void setFragmentManager(FragmentManager fragmentManager) {
    }

    public void addMedia(List<MediaInfo> infos) {
        for (MediaInfo info : infos) {
            final int position = media.size();
            media.add(info);
            ImageView thumbnail = new ImageView(getContext());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            info.getLoader().loadMedia(thumbnail);
            thumbnail.setOnClickListener(v -> viewPager.setCurrentItem(position));
            thumbnails.addView(thumbnail, new LayoutParams(thumbnailSize, thumbnailSize));
        }
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public void clearGallery() {
        media.clear();
        thumbnails.removeAllViews();
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    public void showThumbnails() {
        thumbnailStrip.setVisibility(VISIBLE);
    }

    public void hideThumbnails() {
        thumbnailStrip.setVisibility(GONE);
    }

    /** The gallery holds one listener; a later one replaces it. */
    public void addOnImageClickListener(OnImageClickListener listener) {
        imageClickListener = listener;
    }
}
