/*
 * Dismisses the dialog and then sets the image view given at construction to GONE, which hides it
 * and frees its layout space.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

public final class DismissAndHideListener implements DialogInterface.OnClickListener {

    public final ImageView imageView;

    public DismissAndHideListener(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        imageView.setVisibility(View.GONE);
    }
}
