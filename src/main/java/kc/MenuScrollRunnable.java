/*
 * Advances the shortcut RecyclerView one position per second by reposting itself on the handler.
 * It stops for good once pos reaches the item count, or as soon as menu.isEnabled is cleared,
 * which a touch on the strip does.
 */
package kc;

import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import com.belvotro.OptoCharts.MainMenu;
import com.belvotro.optochartsplus.help.MenuShortcutAdapter;

/** Scrolls through the shortcuts once, one a second, until the user touches the strip. */
public final class MenuScrollRunnable implements Runnable {
    public final MainMenu menu;
    public final MenuShortcutAdapter adapter;
    public final RecyclerView recycler;
    public final Handler handler;
    /**
     * Target of the last scroll; it starts at 0 and goes back to 0 when the loop ends.
     */
    public int pos = 0;

    public MenuScrollRunnable(MainMenu menu, MenuShortcutAdapter adapter, RecyclerView recycler, Handler handler) {
        this.menu = menu;
        this.adapter = adapter;
        this.recycler = recycler;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // With three items, runs scroll to 1, 2 and 3, and the fourth run finds pos equal to the
        // count, resets it and clears isEnabled, so nothing is posted again.
        if (pos == adapter.getItemCount()) {
            pos = 0;
            menu.isEnabled = false;
        }
        if (pos < adapter.getItemCount() && menu.isEnabled) {
            recycler.smoothScrollToPosition(++pos);
            handler.postDelayed(this, 1000);
        }
    }
}
