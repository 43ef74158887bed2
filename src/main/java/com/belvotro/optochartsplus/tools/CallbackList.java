/*
 * Keeps listeners in the order they were added and runs a callback on each. forEachItem loops over
 * a snapshot copy, so items added during a pass are seen only by later passes, and an item added
 * twice is called twice.
 */
package com.belvotro.optochartsplus.tools;

import java.util.ArrayList;
import java.util.List;

public class CallbackList<L> {
    public interface Callback<L> {
        void accept(L item);
    }

    private List<L> items = new ArrayList<L>();

    public void forEachItem(Callback<L> callback) {
        List<L> items = new ArrayList<L>(this.items);
        for (L listener : items) {
            callback.accept(listener);
        }
    }

    public void add(L listener) {
        items.add(listener);
    }
}
