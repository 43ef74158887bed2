/*
 * Models one message carried as colon-separated text, either built from field values or a bitmap,
 * or parsed from a received string, and turned back into text by encode(). The parsing constructor
 * splits on ':' into prefix, type, payload and an optional '/'-separated cell list; a data payload
 * is 21 ';'-separated fields, a value payload one integer, an image payload Base64 PNG bytes. It
 * reads both the "401" layout and an older "301" layout that has no type token, but encode() only
 * writes "401". Callers check isParsed() to learn whether the input string was recognised.
 */
package com.belvotro.optochartsplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.belvotro.optochartsplus.help.ChartCell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class BtMessage implements Serializable {
    //Bt message format
    public static int TYPE_DATA = 1;
    public static int TYPE_VALUE = 2;
    public static int TYPE_IMAGE = 3;

    /**
     * First token written by encode() and the only prefix parsed as the current layout.
     */
    private String prefix = "401";
    private int version = 6;
    private int type = TYPE_DATA;

    private int value = 0;

    private int slot = 0;
    private int index = 0;
    private int track = 0;
    private int level = 0;
    private int mode = 0;
    private boolean enabled = false;
    private int option = 0;
    private int position = 0;
    private int length = 0;
    private String title = "";
    private String subtitle = "";
    private boolean hidden = false;
    private boolean locked = false;
    private int rating = 0;
    private int scale = 0;

    private boolean muted = false;
    private boolean looping = false;
    private boolean paused = false;
    private boolean active = false;
    private boolean ready = false;
    private boolean shuffled = false;

    private Bitmap bitmap = null;

    private ArrayList<ChartCell> entries;
    private String[] pathParts;

    private boolean parsed = false;

    /**
     * Minimum ';'-field count either data layout needs; fewer leaves parsed false, and any extra
     * fields are ignored.
     */
    private static final int DATA_FIELD_COUNT = 21;

    /**
     * Builds a data message; index, enabled, position, length, title and other fields keep their
     * defaults, and entries stays null, so encode() writes no cell list.
     */
    public BtMessage(int slotIndex, int trackIndex, int itemIndex, int newValue,
                     int newOption, int newRating, int newScale,
                     boolean mute, boolean loop, boolean pause, boolean act, boolean rDy) {
        type = TYPE_DATA;
        slot = slotIndex;
        track = trackIndex;
        level = itemIndex;
        mode = newValue;
        option = newOption;
        rating = newRating;
        scale = newScale;

        muted = mute;
        looping = loop;
        paused = pause;
        active = act;
        ready = rDy;
    }

    /**
     * Builds an image message; encode() scales and Base64-encodes the bitmap.
     */
    public BtMessage(Bitmap image) {
        type = TYPE_IMAGE;
        bitmap = image;
    }

    /**
     * Example: "401:2:42" gives type 2 and value 42. Under two parts or an unknown prefix it
     * returns early with parsed false. A type token other than 1, 2 or 3 (non-numbers become 0)
     * matches no branch, so the message counts as parsed with default fields.
     */
    public BtMessage(String input) {
        String[] parts = input.split(":");
        // true for the current message format, false for the "301" one
        boolean currentFormat;

        if(parts.length < 2) {
            return;
        }

        if(parts[0].equals(prefix)) {
            // Set before the payload checks; each failing check below resets it to false before
            // returning.
            parsed = true;
            type = parseNumber(parts[1]);
            currentFormat = true;
        } else if (parts[0].equals("301")) {

            parsed = true;
            currentFormat = false;
            //code for old version of app
        } else {
            return;
        }

        if(currentFormat && type == TYPE_DATA) {
            if(parts.length < 3) {
                parsed = false;
                return;
            }
            // Same order encode() writes, so encode then parse round-trips; title and subtitle are
            // taken raw, so a ';' or ':' inside them would shift every later field.
            String[] data = parts[2].split(";");
            if(data.length < DATA_FIELD_COUNT) {
                parsed = false;
                return;
            }
            track = parseNumber(data[0]);
            slot = parseNumber(data[1]);
            index = parseNumber(data[2]);
            level = parseNumber(data[3]);
            rating = parseNumber(data[4]);
            scale = parseNumber(data[5]);
            mode = parseNumber(data[6]);
            // Boolean.valueOf yields true only for "true" in any case; anything else reads as
            // false.
            enabled = Boolean.valueOf(data[7]);
            option = parseNumber(data[8]);
            shuffled = Boolean.valueOf(data[9]);
            muted = Boolean.valueOf(data[10]);
            looping = Boolean.valueOf(data[11]);
            paused = Boolean.valueOf(data[12]);
            active = Boolean.valueOf(data[13]);
            ready = Boolean.valueOf(data[14]);
            position = parseNumber(data[15]);
            length = parseNumber(data[16]);
            title = data[17];
            subtitle = data[18];
            hidden = Boolean.valueOf(data[19]);
            locked = Boolean.valueOf(data[20]);

            // The optional fourth part holds the cells, each '/'-piece handed to the ChartCell
            // constructor; with no fourth part entries stays null.
            if(parts.length > 3) {
                pathParts = parts[3].split("/");
                entries = new ArrayList<ChartCell>();
                for (String entry : pathParts) {
                    entries.add(new ChartCell(entry));
                }
            }
        } else if (currentFormat && type == TYPE_VALUE) {

            // A missing value part leaves value at 0.
            if(parts.length >= 3) {
                value = parseNumber(parts[2]);
            }
        } else if (currentFormat && type == TYPE_IMAGE) {
            if(parts.length >= 3) {
                String imgStr = parts[2];

                // "null" is what encode() writes for a missing bitmap, so it reads back as no
                // image.
                if(imgStr == null || imgStr.equals("null") || imgStr.equals("Image:")) {
                    bitmap = null;
                } else {

                    Log.d("OptoRemote_BTMessage", "Decoding image: " + imgStr);
                    InputStream stream =  new ByteArrayInputStream(Base64.decode(
                            imgStr.getBytes(), Base64.NO_WRAP));
                    // BitmapFactory returns null when the bytes are not a decodable image, so
                    // bitmap can be null here too.
                    bitmap = BitmapFactory.decodeStream(stream);
                }
            }
        } else if (!currentFormat) {
            //code for old version of app

            String[] data = parts[1].split(";");
            if(data.length < DATA_FIELD_COUNT) {
                parsed = false;
                return;
            }
            track = parseNumber(data[0]);
            slot = parseNumber(data[1]);
            index = parseNumber(data[2]);
            level = parseNumber(data[3]);
            rating = parseNumber(data[4]);
            scale = parseNumber(data[5]);
            mode = parseNumber(data[6]);
            enabled = Boolean.valueOf(data[7]);
            option = parseNumber(data[8]);
            shuffled = Boolean.valueOf(data[9]);
            muted = Boolean.valueOf(data[10]);
            looping = Boolean.valueOf(data[11]);
            paused = Boolean.valueOf(data[12]);
            active = Boolean.valueOf(data[13]);
            ready = Boolean.valueOf(data[14]);
            position = parseNumber(data[15]);
            length = parseNumber(data[16]);
            title = data[17];
            subtitle = data[18];
            hidden = Boolean.valueOf(data[19]);
            locked = Boolean.valueOf(data[20]);

            if(parts.length > 2) {
                pathParts = parts[2].split("/");
                entries = new ArrayList<ChartCell>();
                for (String entry : pathParts) {
                    entries.add(new ChartCell(entry));
                }
            }
        }
        parsed = true;
    }

    /**
     * Any text that is not a plain int, including empty text, becomes 0 instead of throwing.
     */
    private int parseNumber(String num) {
        int result;
        try {
            result = Integer.parseInt(num);
        } catch (NumberFormatException n) {
            result = 0;
        }

        return result;
    }

    /**
     * Output is "prefix:type:payload", e.g. a value message holding 42 gives "401:2:42".
     */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix + ":" + String.valueOf(type) + ":");

        String result = "";

        if( type == TYPE_VALUE) {
            result = String.valueOf(value);
            sb.append(result);
        } else if ( type == TYPE_IMAGE) {

            if(bitmap != null) {
                // Caps the longer side at 1000 and keeps the aspect ratio: 2000x1000 has ratio 2
                // and becomes 1000x500; 800x1600 has ratio 0.5 and becomes 500x1000.
                int max = 1000;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (width > max || height > max) {
                    float ratio = ((float) width / height);
                    int scaleWidth, scaleHeight;
                    if (ratio > 1) {
                        scaleWidth = max;
                        scaleHeight = (int) (max / ratio);
                    } else {
                        scaleWidth = (int) (max * ratio);
                        scaleHeight = max;
                    }
                    // Replaces the stored bitmap with the scaled copy, so later getBitmap() calls
                    // see the smaller image.
                    bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 does not lower image quality.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                sb.append(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));

                Log.d("OptoRemote_BTMessage", "Image string is: " + sb.toString().replaceAll("\n", "$").replaceAll(System.getProperty("line.separator"), "#"));
                // Image messages return here, skipping the final return; NO_WRAP output already
                // has no line breaks.
                return sb.toString().replaceAll("\n", "").replaceAll(System.getProperty("line.separator"), "");
            } else {
                sb.append("null");
            }
        } else if (type == TYPE_DATA) {
            sb.append(String.valueOf(track));
            sb.append(";");
            sb.append(String.valueOf(slot));
            sb.append(";");
            sb.append(String.valueOf(index));
            sb.append(";");
            sb.append(String.valueOf(level));
            sb.append(";");
            sb.append(String.valueOf(rating));
            sb.append(";");
            sb.append(String.valueOf(scale));
            sb.append(";");
            sb.append(String.valueOf(mode));
            sb.append(";");
            sb.append(String.valueOf(enabled));
            sb.append(";");
            sb.append(String.valueOf(option));
            sb.append(";");
            sb.append(String.valueOf(shuffled));
            sb.append(";");
            sb.append(String.valueOf(muted));
            sb.append(";");
            sb.append(String.valueOf(looping));
            sb.append(";");
            sb.append(String.valueOf(paused));
            sb.append(";");
            sb.append(String.valueOf(active));
            sb.append(";");
            sb.append(String.valueOf(ready));
            sb.append(";");
            sb.append(String.valueOf(position));
            sb.append(";");
            sb.append(String.valueOf(length));
            sb.append(";");
            sb.append(String.valueOf(title));
            sb.append(";");
            sb.append(String.valueOf(subtitle));
            sb.append(";");
            sb.append(String.valueOf(hidden));
            sb.append(";");
            sb.append(String.valueOf(locked));

            // Each cell is written followed by '/', then the last character is removed: normally
            // that trailing '/', but for an empty list it removes the ':' itself, so no cell part
            // is written and a parse leaves entries null.
            if(entries != null )
            {
                sb.append(":");
                for(ChartCell i:entries) {
                    sb.append(i.encode());
                    sb.append("/");
                }

                sb.deleteCharAt(sb.length()-1);
            }
        }
        return sb.toString();
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setEntries(ArrayList<ChartCell> cells) { entries = cells; }
    public void setMuted(boolean mute) {
        muted = mute;
    }
    public ArrayList<ChartCell> getEntries() { return entries; }

    public void setMode(int md) { mode = md; }

    public void setLooping(boolean loops) { looping = loops; }
    public void setPosition(int pos) { position = pos; }
    public void setShuffled(boolean shfl) { shuffled = shfl; }
    public boolean isParsed() { return parsed; }
    public int getSlot() { return slot; }
    public void setEnabled(boolean enabl) { enabled = enabl; }
    public int getTrack() { return track; }
    public int getLevel() { return level; }
    /**
     * Returns mode, which the data constructor fills from its newValue argument.
     */
    public int getValue() { return mode; }
    public int getOption() {  return option;  }
    public int getRating() { return rating; }
    public int getScale() {  return scale; }
    public boolean isMuted() { return muted; }
    public boolean isLooping() { return looping; }
    public boolean isPaused() { return paused;  }
    public boolean isActive() {  return active;  }
    public boolean isReady() {  return ready;  }
    public int getType() { return type; }
    /**
     * Returns value, the integer carried by a TYPE_VALUE message.
     */
    public int getMode() { return value; }
    public boolean isShuffled() {  return shuffled;  }
    public int getIndex() { return index; }
    public boolean isEnabled() {  return enabled; }
    public int getPosition() { return position; }
    public Bitmap getBitmap() { return bitmap; }
}
