/*
 * Dialog button listener that only dismisses the clicked dialog, whichever button it is on.
 */
package com.belvotro.OptoCharts;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {
  public final void onClick(final DialogInterface dialog, final int id) {
    dialog.dismiss();
  }
}
