/*
 * Holds one chart entry: its text fields, a source URI kept as a string, and the encoded image
 * bytes. The constructor decodes those bytes into a Bitmap once, so later getImage calls reuse the
 * same object. getUri parses the stored string again on every call.
 */
package com.belvotro.optochartsplus.help;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class ChartItem {
    private int index;
    private int count;
    private String name;
    private String description;
    private String title;
    private String label;
    private String caption;
    private String uri;
    private byte[] imageData;
    private Bitmap image;
    private long timestamp;


    /**
     * Decoding happens only when the bytes are non-null and non-empty; otherwise image stays null.
     * The raw bytes are kept alongside the decoded Bitmap.
     */
    public ChartItem(int i, int m, String newTitle, String newLabel, String newName, String newDescription, String newCaption, String newUri, byte[] newImageData, long ts) {
        index = i;
        count = m;
        name = newName;
        description = newDescription;
        caption = newCaption;
        uri = newUri;
        imageData = newImageData;
        title = newTitle;
        label = newLabel;
        if(newImageData != null && newImageData.length > 0) {
            image = decodeBitmap(newImageData);
        }
        timestamp = ts;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Decodes the whole array with BitmapFactory and returns null for null input. BitmapFactory
     * itself returns null when the bytes are not a decodable image.
     */
    public Bitmap decodeBitmap(byte[] data) {
        if(data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        else {
            return null;
        }
    }

    public void setName(String newName) {
        name = newName;
    }

    public String getName() {
        return name;
    }

    public void setCaption(String newCaption) {
        caption = newCaption;
    }

    public String getDescription() {
        return description;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * A null or empty string yields null instead of an empty Uri, so callers need only a null
     * check.
     */
    public Uri getUri() {
        if(uri != null && !uri.isEmpty()) {
            return Uri.parse(uri);
        }
        return null;
    }

    public String getUriString() {
        return uri;
    }

    /**
     * Checks the raw bytes rather than the Bitmap, so an item built with no bytes always returns
     * null here.
     */
    public Bitmap getImage() {
        if(imageData != null && imageData.length > 0) {
            return image;
        }
        return null;
    }

    public String getTitle() {
        return title;
    }
}
