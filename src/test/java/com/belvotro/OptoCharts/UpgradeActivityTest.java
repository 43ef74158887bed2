/*
 * Opens UpgradeActivity with an order extra of 1 and checks that, with no purchases on the device,
 * it reports zero found and its close button finishes it without the upgraded result.
 */
package com.belvotro.OptoCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @Test
    public void showsThatNothingIsPaidAndEndsWithoutTheUpgradedResult() {
        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, new Intent().putExtra("order", 1)).setup().get();
        // Lets posted work finish before the status text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchases found on this device: 0", ((TextView) screen.findViewById(R.id.upgrade_status)).getText().toString());

        screen.findViewById(R.id.upgrade_close).performClick();

        assertTrue(screen.isFinishing());
        // RESULT_CANCELED is also what an activity returns when it never calls setResult, so this
        // shows that no other result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
