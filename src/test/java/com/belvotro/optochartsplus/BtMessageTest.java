/*
 * Round-trip checks for BtMessage. A message is built from chart state or a bitmap, encoded,
 * decoded by the string constructor and compared field by field. isParsed reports whether decoding
 * accepted the text, so each test checks it before reading any field. A message with no entries
 * set decodes to null entries, not to an empty list.
 */
package com.belvotro.optochartsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belvotro.optochartsplus.help.ChartCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BtMessageTest {

    @Test
    public void chartStateWithItsCellsSurvivesTheWire() {
        // Only the arguments read back below are checked: slot 14, track 3, level 5, value 31 and
        // scale 6, plus three of the flags.
        BtMessage sent = new BtMessage(14, 3, 5, 31, 2, 1, 6, true, false, true, false, true);
        ArrayList<ChartCell> cells = new ArrayList<>();
        cells.add(new ChartCell(1, 1, 5, 90, 3));
        cells.add(new ChartCell(1, 2, 5, 270, 0));
        cells.add(new ChartCell(2, 1, 6, 0, 7));
        // The cells travel in the same encoded string and keep their order, so index 2 is the last
        // cell added.
        sent.setEntries(cells);

        BtMessage got = new BtMessage(sent.encode());

        assertTrue(got.isParsed());
        assertEquals(BtMessage.TYPE_DATA, got.getType());
        assertEquals(3, got.getTrack());
        assertEquals(14, got.getSlot());
        assertEquals(5, got.getLevel());
        assertEquals(31, got.getValue());
        assertEquals(6, got.getScale());
        assertTrue(got.isMuted());
        assertTrue(got.isPaused());
        assertFalse(got.isLooping());
        assertEquals(3, got.getEntries().size());
        ChartCell last = got.getEntries().get(2);
        assertEquals(2, last.row);
        assertEquals(1, last.column);
        assertEquals(6, last.level);
        assertEquals(7, last.imageIndex);
        assertEquals(270, got.getEntries().get(1).rotation);
    }

    @Test
    public void pictureSurvivesTheWire() {
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // A solid colour lets one sampled pixel stand for the whole picture after the round trip.
        picture.eraseColor(Color.RED);

        BtMessage got = new BtMessage(new BtMessage(picture).encode());

        assertTrue(got.isParsed());
        assertEquals(BtMessage.TYPE_IMAGE, got.getType());
        assertEquals(8, got.getBitmap().getWidth());
        assertEquals(Color.RED, got.getBitmap().getPixel(3, 3));
    }

    @Test
    public void foreignOrShortMessagesAreNotParsed() {
        // As the test name says, one string has a foreign header and one is too short. The test
        // only requires that neither is marked parsed.
        assertFalse(new BtMessage("999:1:1;2;3").isParsed());
        assertFalse(new BtMessage("401:1:1;2;3").isParsed());
        // The same state without setEntries keeps entries null across the round trip.
        assertNull(new BtMessage(new BtMessage(14, 3, 5, 31, 2, 1, 6, false, false, false, false, false).encode()).getEntries());
    }
}
