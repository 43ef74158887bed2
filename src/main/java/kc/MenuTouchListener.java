/*
 * Any touch on the strip clears menu.isEnabled, so the next run of the scroll loop does not repost
 * itself.
 */
package kc;

import android.view.MotionEvent;
import android.view.View;

import com.belvotro.OptoCharts.MainMenu;

/** A touch on the shortcut strip stops its auto-scroll. */
public final class MenuTouchListener implements View.OnTouchListener {
    public final MainMenu menu;

    public MenuTouchListener(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        menu.isEnabled = false;
        // Returning false leaves the event unconsumed, so the view still handles the touch itself.
        return false;
    }
}
