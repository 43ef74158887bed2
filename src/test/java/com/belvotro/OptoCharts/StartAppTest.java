/*
 * Runs the real launcher start through StartApp and checks that the app opens on MainMenu
 * unactivated. The welcome and sign-in texts and every menu entry must be visible, BackService
 * must be the first started service, the stored purchase status must be 0, and a screenshot must
 * be written.
 */
package com.belvotro.OptoCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.belvotro.optochartsplus.help.BackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void theLauncherStartsTheMainMenuUnactivated() throws Exception {
        Activity activity = StartApp.start(null);

        assertTrue(activity instanceof MainMenu);
        List<String> texts = StartApp.visibleTexts(activity.getWindow().getDecorView());
        for (int id : new int[]{R.string.welcome_to_optocharts, R.string.sign_in_to_activate, R.string.menu_open_chart,
                R.string.menu_remote, R.string.menu_settings, R.string.sign_in, R.string.menu_about}) {
            assertTrue(texts.contains(activity.getString(id)));
        }
        // getNextStartedService returns the oldest recorded start, so BackService must be started
        // before any other service.
        assertEquals(BackService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The -1 default tells an unwritten key apart from a stored 0.
        assertEquals(0, activity.getSharedPreferences("purchasestatus", Context.MODE_PRIVATE).getInt("status", -1));
        assertTrue(StartApp.screenshot(activity, "StartAppTest").length() > 0);
    }
}
