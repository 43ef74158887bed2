// Stand-in for ScrollGalleryView's DefaultImageLoader (com.veinhorn.scrollgalleryview:library, not served):
// shows a bitmap already in memory.
package com.veinhorn.scrollgalleryview.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class DefaultImageLoader implements MediaLoader {

    private final Bitmap bitmap;

    public DefaultImageLoader(Bitmap bitmap) {
        // Only a Bitmap is taken here; the library's DefaultImageLoader can also be built from a
        // drawable resource id.
        this.bitmap = bitmap;
    }

    @Override
    public void loadMedia(ImageView imageView) {
        imageView.setImageBitmap(bitmap);
    }
}
