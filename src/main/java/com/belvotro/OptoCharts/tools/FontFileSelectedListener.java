/*
 * Takes the file chosen in the FileBrowser and stores it on the editor as a pending font: it sets
 * fontChanged, names the font after the file, and previews it. Nothing is copied until the editor
 * saves.
 */
package com.belvotro.OptoCharts.tools;

import java.io.File;

public final class FontFileSelectedListener implements FileBrowser.FileSelectedListener {
    public final FontPickListener picker;
    public FontFileSelectedListener(FontPickListener picker) { this.picker = picker; }

    @Override
    public void onFileSelected(File file) {
        CustomOptotypesEditor owner = picker.owner;
        owner.customFontFile = file;
        owner.fontChanged = true;
        owner.settings.fontName = file.getName();
        CustomOptotypesEditor.applyFont(picker.owner, file);
    }
}
