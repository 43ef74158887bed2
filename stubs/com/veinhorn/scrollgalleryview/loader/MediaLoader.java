// Stand-in for ScrollGalleryView's MediaLoader (com.veinhorn.scrollgalleryview:library, not served): puts
// one item's picture into a page or a thumbnail.
package com.veinhorn.scrollgalleryview.loader;

import android.widget.ImageView;

public interface MediaLoader {
    void loadMedia(ImageView imageView);
}
