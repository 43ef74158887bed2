package com.belvotro.OptoCharts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void theStartCommandReachesAnActivity() throws Exception {
        Activity activity = StartApp.start("com.belvotro.OptoCharts.MainLauncher");

        assertTrue(activity instanceof MainLauncher);
        assertTrue(StartApp.visibleTexts(activity.getWindow().getDecorView()).contains("Reset"));
        assertTrue(StartApp.screenshot(activity, "StartAppTest").length() > 0);
    }
}
