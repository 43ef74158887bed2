/*
 * Backs a grid view of images, one cell per entry of the given list. Each cell is inflated from
 * the gallery item layout and filled with that entry's bitmap by Glide.
 */
package com.belvotro.optochartsplus.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belvotro.OptoCharts.ImageGalleryActivity;
import com.belvotro.OptoCharts.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ImageGalleryAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ImageGalleryActivity.ImageItem> items;

    public ImageGalleryAdapter(Context _c,ArrayList<ImageGalleryActivity.ImageItem> _items){
        context=_c;
        items=_items;
    }

    // Get the size of the ArrayList
    @Override
    public int getCount() {
        // A null list shows an empty grid instead of failing.
        if(items!=null)
            return items.size();
        return 0;
    }

    //This function is usually used if
    //we have an arraylist of objects to be displayed in gridview
    @Override
    public Object getItem(int position){
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ImageView imageView;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        // Only a missing view is inflated; a recycled cell keeps its layout and just gets a new
        // image.
        if (view == null){
            // If it's not recycled, inflate the layout
            view = new View(context);
            view = layoutInflater.inflate(R.layout.gallery_gridview_item, null);
        }

        //Initialise ImageView
        imageView = view.findViewById(R.id.grid_item_image);
        //Load the Image from the list, also into recycled views
        Glide.with(context).load(items.get(position).bitmap).into(imageView);
        // The image load above also runs for recycled cells, so a reused cell is given the image
        // for its new position.
        return view;
    }
}
