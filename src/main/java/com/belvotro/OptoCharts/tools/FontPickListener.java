/*
 * Handles the font dialog's "Select new" button: it chooses a start directory, then opens a
 * FileBrowser given the ttf and otf extensions, whose selection goes to FontFileSelectedListener.
 */
package com.belvotro.OptoCharts.tools;

import android.content.DialogInterface;
import android.os.Environment;

import com.belvotro.OptoCharts.R;

import java.io.File;

public final class FontPickListener implements DialogInterface.OnClickListener {
    public final CustomOptotypesEditor owner;
    public FontPickListener(CustomOptotypesEditor owner) { this.owner = owner; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Starts at the parent of the external storage directory, or at its grandparent when the
        // parent lists no files; a missing parent becomes the start as it is.
        File startDir = Environment.getExternalStorageDirectory();
        if (startDir != null) {
            File parentDir = startDir.getParentFile();
            if (parentDir != null && parentDir.exists()) {
                File[] files = parentDir.listFiles();
                // An empty or unlistable parent: start one level higher
                if ((files == null || files.length == 0) && parentDir.getParentFile() != null) {
                    startDir = startDir.getParentFile().getParentFile();
                } else {
                    startDir = parentDir;
                }
            } else {
                startDir = parentDir;
            }
        }
        // When iscustom is true and publicVIP is false, these resource flags replace that start
        // with FileBrowser's default directory.
        if (owner.getResources().getBoolean(R.bool.iscustom) && !owner.getResources().getBoolean(R.bool.publicVIP)) {
            startDir = FileBrowser.getDefaultDirectory();
        }
        FileBrowser fileBrowser = new FileBrowser(owner, startDir, new String[]{"ttf", "otf"});
        FontFileSelectedListener selectedListener = new FontFileSelectedListener(this);
        fileBrowser.fileSelectedEvent.listeners.add(selectedListener);
        fileBrowser.showDialog();
    }
}
