package com.belvotro.OptoCharts;

public final class EmptyCompletionListener implements w6.d_2<Void> {
    @Override
    public final void a(w6.i_2<Void> task) {

        // nothing
    }
}
