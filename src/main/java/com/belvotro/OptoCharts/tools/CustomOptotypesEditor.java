/*
 * Edits custom optotype slots: each slot's letters, font, bold flag, and the size and position of
 * a sample glyph over a reference image, all stored in the "savedsettings" preferences.
 * OptotypeSettings keeps one slot's values as ratios. refreshLayout turns those ratios into pixel
 * sizes and margins for the sample view. The seek bar, drag and move-button handlers turn pixel
 * changes back into ratios. A picked or reset font stays pending in customFontFile and fontChanged
 * until the save button copies it into app storage as customfont_<slot>.ttf or .otf and commits
 * the settings.
 */
package com.belvotro.OptoCharts.tools;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.tabs.TabLayout;
import com.belvotro.OptoCharts.ToastHelper;
import com.belvotro.OptoCharts.R;

import f.h_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements OnTouchListener so the container can drag the sample when the move buttons are not
 * shown.
 */
public class CustomOptotypesEditor extends h_2 implements View.OnTouchListener {

    /**
     * Reference image: its width is the base that sizeRatio scales, and its top-left corner is the
     * origin for the offset ratios.
     */
    public ImageView tempView;
    /**
     * Sample glyph view, laid out as a square of sizePx by sizePx and positioned by RelativeLayout
     * left and top margins.
     */
    public AppCompatTextView textView;
    public EditText alphabetInput;
    public SeekBar sizeBar;
    public CheckBox boldBox;
    public ViewGroup container;

    /**
     * Settings of the slot on screen; the handlers edit them in place, a tab change replaces them,
     * and the save button writes them.
     */
    public OptotypeSettings settings;
    /**
     * Font picked but not yet copied into app storage; null while fontChanged is true means the
     * slot is being reset to the default font.
     */
    public File customFontFile = null;
    /**
     * Set by a font pick or reset; refreshLayout clears it, so a pending font is lost if the
     * layout is refreshed before saving.
     */
    public boolean fontChanged = false;
    /**
     * Slots count from 1; the number forms the preference key "customo_<slot>" and the stored font
     * file name.
     */
    public int slot = 1;

    public boolean bold;
    /**
     * Pixel values derived by refreshLayout: sizePx is sizeRatio times tempView's width, and each
     * offset is its ratio times sizePx.
     */
    public int offsetX, offsetY, sizePx;

    /**
     * Raised while settings are pushed into widgets, so the text, checkbox and seek bar listeners
     * do not write those values back.
     */
    public boolean updating;
    /**
     * Distance from the raw touch point to the sample's margins at ACTION_DOWN, so the grab point
     * stays under the finger while dragging.
     */
    public int touchOffsetX, touchOffsetY;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_optotypes_editor);

        TabLayout tabs = (TabLayout) findViewById(R.id.custom_o_tabs);
        tabs.a(new TabLayout.d_2() {

            @Override
            public void c(TabLayout.g_2 tab) {
                // Loads the saved settings of the new slot, dropping unsaved edits of the previous
                // one; slot has to be set before refreshLayout, which looks up font files by slot
                // number.
                int newSlot = tab.d + 1;
                updating = true;
                settings = OptotypeSettings.loadSettings(newSlot, CustomOptotypesEditor.this);
                slot = newSlot;
                refreshLayout();
                updating = false;
            }

            @Override
            public void a() {
            }

            @Override
            public void b() {
            }
        });
        // Same preferences file that loadSettings reads; the save handler writes into it.
        SharedPreferences settingsPrefs = getSharedPreferences("savedsettings", 0);

        container = (ViewGroup) findViewById(R.id.custom_optotype_container);
        textView = (AppCompatTextView) findViewById(R.id.custom_optotype_sample);
        tempView = (ImageView) findViewById(R.id.custom_optotype_temp);
        alphabetInput = (EditText) findViewById(R.id.custom_alphabet);
        boldBox = (CheckBox) findViewById(R.id.font_bold);
        sizeBar = (SeekBar) findViewById(R.id.custom_optotype_size);

        alphabetInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override public void afterTextChanged(Editable s){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies every edit of the letters into settings, except while refreshLayout sets
                // the text.
                if (!updating) {
                    settings.alphabet = alphabetInput.getText().toString();
                }
            }
        });

        // Deferred with post because refreshLayout sizes the sample from tempView's width, which
        // is zero before the views are laid out.
        container.getRootView().post(new Runnable() {
            @Override
            public void run() {
                int newSlot = slot;
                updating = true;
                settings = OptotypeSettings.loadSettings(newSlot, CustomOptotypesEditor.this);
                slot = newSlot;
                refreshLayout();
                updating = false;
            }
        });

        findViewById(R.id.font_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without READ_EXTERNAL_STORAGE, API 23 and later ask at runtime with request code
                // 2, which onRequestPermissionsResult matches to open the font dialog; older
                // releases only show an error.
                if (b0.a_2.a(CustomOptotypesEditor.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},2);
                    } else {
                        ToastHelper.show(CustomOptotypesEditor.this, "Permission error");
                    }
                } else {
                    showFontDialog();
                }
            }
        });

        boldBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!updating) {
                    bold = isChecked;
                    settings.bold = isChecked;
                    // A pending font is applied again directly, because refreshLayout would load
                    // the stored font and clear fontChanged, which drops the pick.
                    if (fontChanged) {
                        applyFont(CustomOptotypesEditor.this, customFontFile);
                    } else {
                        refreshLayout();
                    }
                }
            }
        });

        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The width check keeps the sizeRatio division from dividing by zero before
                // layout, and updating skips the setProgress call made by refreshLayout.
                if (tempView.getWidth() > 0 && !updating) {
                    int oldSize = sizePx;
                    // The seek bar starts at a minimum size of 250 px
                    sizePx = progress + 250;

                    // Example: growing from 300 to 340 px shifts the left and top margins back by
                    // 20 px each, so the square stays centred on the same point.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizePx, sizePx);

                    // Grow or shrink around the current center
                    layoutParams.setMargins(
                            Math.round(textView.getLeft() - (sizePx - oldSize) / 2f),
                            Math.round(textView.getTop() - (sizePx - oldSize) / 2f),
                            0,0);
                    textView.setLayoutParams(layoutParams);

                    // Example: 340 px over a 400 px wide tempView gives sizeRatio 0.85; offsets
                    // are divided by sizePx, so they scale with the glyph.
                    settings.sizeRatio = (float) sizePx / tempView.getWidth();
                    settings.offsetXRatio = (float) (textView.getLeft() - tempView.getLeft()) / sizePx;
                    settings.offsetYRatio = (float) (textView.getTop() - tempView.getTop()) / sizePx;
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        findViewById(R.id.font_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving with empty letters is refused, and nothing is written.
                if (settings.alphabet.isEmpty()) {
                    ToastHelper.show(CustomOptotypesEditor.this, "Please, write your custom letters for this font before saving");
                    return;
                }
                // Only a successful font change lets the settings be committed below.
                boolean savedFont = true;
                if (fontChanged) {
                    // A null file after fontChanged means Reset: the stored .ttf is deleted, and
                    // the .otf is checked only when no .ttf exists; a missing .otf counts as
                    // deleted.
                    if (customFontFile == null) {
                        File newFont = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + ".ttf");
                        boolean deleted;
                        if (newFont.exists()) {
                            deleted = newFont.delete();
                        } else {
                            File otfFont = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + ".otf");
                            deleted = !otfFont.exists() || otfFont.delete();
                        }
                        if (deleted) {
                            savedFont = true;
                        } else {
                            savedFont = false;
                            ToastHelper.show(CustomOptotypesEditor.this, "Unable to change font!");
                        }
                    } else {
                        // A newly picked font first removes the slot's stored font the same way,
                        // then copies the pick over it.
                        File deleteFont = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + ".ttf");
                        boolean deleted;
                        if (deleteFont.exists()) {
                            deleted = deleteFont.delete();
                        } else {
                            File otfFont = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + ".otf");
                            deleted = !otfFont.exists() || otfFont.delete();
                        }
                        if (deleted) {
                            // The copy gets .ttf when the picked name ends in .ttf in any case,
                            // otherwise .otf; for example "Sloan.TTF" in slot 2 becomes
                            // customfont_2.ttf.
                            File newFont = new File(getFilesDir(), "customfont_" + String.valueOf(slot) +
                                    (customFontFile.getName().toLowerCase().endsWith(".ttf") ? ".ttf" : ".otf"));
                            try (InputStream inputStream = new FileInputStream(customFontFile);
                                 OutputStream outputStream = new FileOutputStream(newFont)) {
                                customFontFile.length();
                                int len;
                                byte[] data = new byte[1024];
                                // Copies in 1024-byte chunks until read returns -1 at end of file.
                                while ((len = inputStream.read(data)) > 0) {
                                    outputStream.write(data,0,len);
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                savedFont = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                savedFont = false;
                            }
                        } else {
                            savedFont = false;
                            ToastHelper.show(CustomOptotypesEditor.this, "Unable to change font!");
                        }
                    }
                }
                if (savedFont) {
                    SharedPreferences.Editor editor = settingsPrefs.edit();
                    settings.save(editor);
                    // commit writes synchronously and returns whether the write succeeded, which
                    // picks the toast.
                    if (editor.commit()) {
                        ToastHelper.show(CustomOptotypesEditor.this, "Saved Successfully");
                    } else {
                        ToastHelper.show(CustomOptotypesEditor.this, "Failed to save");
                    }
                }
            }
        });
        // When the isBox resource is true, step buttons move the sample; otherwise the container
        // takes touch drags.
        if (getResources().getBoolean(R.bool.isBox)) {
            findViewById(R.id.co_move_buttons).setVisibility(View.VISIBLE);

            findViewById(R.id.co_moveright).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press moves by 5% of the glyph size, rounded; for example 15 px when
                    // sizePx is 300.
                    int move = Math.round(sizePx*0.05f);
                    // The left margin is capped 100 px short of the container's right edge, the
                    // same bound that drags use.
                    int maxX = container.getWidth()-100;
                    move = Math.min(maxX, textView.getLeft()+move);
                    ((RelativeLayout.LayoutParams) textView.getLayoutParams()).leftMargin = move;
                    textView.requestLayout();
                    // Stores the new position as a ratio relative to tempView, then recomputes
                    // offsetX in pixels from it.
                    settings.offsetXRatio = (float) (move - tempView.getLeft()) / sizePx;
                    offsetX = Math.round(settings.offsetXRatio*sizePx);
                }
            });
            findViewById(R.id.co_moveleft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int move = Math.round(sizePx*0.05f);
                    // The left margin never goes below 0.
                    move = Math.max(0, textView.getLeft()-move);
                    ((RelativeLayout.LayoutParams) textView.getLayoutParams()).leftMargin = move;
                    textView.requestLayout();
                    settings.offsetXRatio = (float) (move - tempView.getLeft()) / sizePx;
                    offsetX = Math.round(settings.offsetXRatio*sizePx);
                }
            });
            findViewById(R.id.co_movedown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int move = Math.round(sizePx*0.05f);
                    // The top margin is capped 100 px short of the container's bottom.
                    int maxY = container.getHeight()-100;
                    move = Math.min(maxY, textView.getTop()+move);
                    ((RelativeLayout.LayoutParams) textView.getLayoutParams()).topMargin = move;
                    textView.requestLayout();
                    settings.offsetYRatio = (float) (move - tempView.getTop()) / sizePx;
                    offsetY = Math.round(settings.offsetYRatio*sizePx);
                }
            });
            findViewById(R.id.co_moveup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int move = Math.round(sizePx*0.05f);
                    // The top margin never goes below 0.
                    move = Math.max(0, textView.getTop()-move);
                    ((RelativeLayout.LayoutParams) textView.getLayoutParams()).topMargin = move;
                    textView.requestLayout();
                    settings.offsetYRatio = (float) (move - tempView.getTop()) / sizePx;
                    offsetY = Math.round(settings.offsetYRatio*sizePx);
                }
            });

        } else {
            container.setOnTouchListener(this);
        }
    }

    /**
     * Rebuilds the whole screen from settings: derived pixels, widget values, the stored font of
     * the slot, and the sample's size and margins.
     */
    public final void refreshLayout() {
        bold = settings.bold;
        // Example: the default sizeRatio 1.2 with a 500 px tempView gives sizePx 600, so the seek
        // bar progress becomes 350.
        sizePx = Math.round(settings.sizeRatio * tempView.getWidth());
        offsetX = Math.round(settings.offsetXRatio * sizePx);
        offsetY = Math.round(settings.offsetYRatio * sizePx);

        boldBox.setChecked(bold);
        alphabetInput.setText(settings.alphabet);
        sizeBar.setProgress(sizePx - 250);
        // A stored .ttf is used before a stored .otf; when neither exists, the default typeface is
        // shown and the name reads "Default".
        File fontFile = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + ".ttf");
        boolean fontExists = false;
        if (fontFile.exists()) {
            fontExists = true;
        } else {
            fontFile = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + ".otf");
            if (fontFile.exists()) {
                fontExists = true;
            }
        }
        TextView fontNamePreview = (TextView) findViewById(R.id.font_name);
        if (fontExists) {
            Typeface font = Typeface.createFromFile(fontFile);
            alphabetInput.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL);
            textView.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL);
            fontNamePreview.setText(settings.fontName);
        } else {
            alphabetInput.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
            textView.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
            fontNamePreview.setText("Default");
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizePx, sizePx);
        // Margins are tempView's corner plus the offsets, which reverses how the handlers derive
        // the ratios.
        layoutParams.setMargins(tempView.getLeft() + offsetX, tempView.getTop() + offsetY, 0, 0);

        textView.setLayoutParams(layoutParams);
        textView.requestLayout();
        // The display now matches the stored font, so nothing counts as pending.
        fontChanged = false;
    }

    /**
     * Previews a font on the input field and the sample only; a null file shows the default
     * typeface, and no files or settings are written.
     */
    public static void applyFont(CustomOptotypesEditor owner, File font) {
        TextView fontNamePreview = (TextView) owner.findViewById(R.id.font_name);
        if (font != null) {
            Typeface fontType = Typeface.createFromFile(font);
            owner.alphabetInput.setTypeface(fontType, owner.bold ? Typeface.BOLD : Typeface.NORMAL);
            owner.textView.setTypeface(fontType, owner.bold ? Typeface.BOLD : Typeface.NORMAL);
            fontNamePreview.setText(owner.settings.fontName);
        } else {
            owner.alphabetInput.setTypeface(Typeface.DEFAULT, owner.bold ? Typeface.BOLD : Typeface.NORMAL);
            owner.textView.setTypeface(Typeface.DEFAULT, owner.bold ? Typeface.BOLD : Typeface.NORMAL);
            fontNamePreview.setText("Default");
        }
    }

    /**
     * Builds the font dialog: "Select new" opens FontPickListener, Cancel only dismisses, and
     * Reset reverts to the default font.
     */
    public final void showFontDialog() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this);
        AlertController.b_2 params = builder.a;
        params.e = "Change custom font";
        params.g = "Select what to do with the current font of the custom optotypes";
        builder.g("Select new", new FontPickListener(this));
        DismissListener dismissListener = new DismissListener();
        params.l = "Cancel";
        params.m = dismissListener;
        // Reset only marks the change and previews the default font; the stored font file is
        // deleted when the user saves.
        DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                customFontFile = null;
                fontChanged = true;
                settings.fontName = "Default";
                applyFont(CustomOptotypesEditor.this, null);
            }
        };
        params.j = "Reset";
        params.k = resetListener;
        builder.i();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission again instead of reading grantResults, and opens the dialog only
        // for the request made with code 2.
        if (b0.a_2.a(CustomOptotypesEditor.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ToastHelper.show(CustomOptotypesEditor.this, "Permission error");
        } else {
            if (requestCode == 2) {
                showFontDialog();
            }
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();

        // ACTION_MASK removes the pointer index bits, so the cases match the plain action.
        switch (eventAction & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams touchParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                // Example: touching at raw X 500 while the left margin is 200 gives touchOffsetX
                // 300, so moving to 560 sets the margin to 260.
                touchOffsetX = X - touchParams.leftMargin;
                touchOffsetY = Y - touchParams.topMargin;
                break;

            case MotionEvent.ACTION_UP:
                // Offsets are stored as ratios only when the finger lifts, which avoids doing it
                // on each move.
                settings.offsetXRatio = (float) (textView.getLeft() - tempView.getLeft()) / sizePx;
                settings.offsetYRatio = (float) (textView.getTop() - tempView.getTop()) / sizePx;
                break;

            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                // Each margin is clamped between 0 and 100 px short of the container's far edge.
                layoutParams.setMargins(Math.max(0, Math.min(X - touchOffsetX, container.getWidth() - 100)), Math.max(0, Math.min(Y - touchOffsetY, container.getHeight() - 100)), 0, 0);

                textView.setLayoutParams(layoutParams);
                break;
        }
        container.invalidate();
        // Returning true takes the whole gesture, so MOVE and UP events keep arriving after DOWN.
        return true;
    }

    /**
     * One slot's values: sizeRatio is relative to tempView's width, and the offsets are relative
     * to the sample's size.
     */
    public static final class OptotypeSettings {
        public final int index;
        public String primaryLetters, alphabet, secondaryLetters, tertiaryLetters, fontName;
        public boolean bold;
        public float offsetXRatio, offsetYRatio, sizeRatio;

        public OptotypeSettings(int index) {
            this.primaryLetters = "";
            this.alphabet = "";
            this.secondaryLetters = "";
            this.tertiaryLetters = "";
            this.fontName = "Default";
            // Defaults used for a slot that has never been saved: bold, no offset, and 1.2 times
            // the reference width.
            this.bold = true;
            this.offsetXRatio = 0;
            this.offsetYRatio = 0;
            this.sizeRatio = 1.2f;
            this.index = index;
        }

        public OptotypeSettings(String settings) {
            primaryLetters = "";
            alphabet = "";
            secondaryLetters = "";
            tertiaryLetters = "";
            fontName = "Default";
            bold = true;
            offsetXRatio = 0;
            offsetYRatio = 0;
            sizeRatio = 1.2f;
            // Values are positional and follow the order save writes: index, primary, secondary,
            // tertiary letters, alphabet, font name, bold, x offset, y offset, size.
            String[] values = new String[10];
            try {
                JSONArray arr = new JSONArray(settings);
                for (int i = 0;i<arr.length();i++) {
                    values[i] = arr.optString(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.index = Integer.parseInt(values[0]);
            this.primaryLetters = values[1];
            this.secondaryLetters = values[2];
            this.tertiaryLetters = values[3];
            this.alphabet = values[4];
            this.fontName = values[5];
            // parseBoolean yields true only for "true" in any case, so any other text loads as not
            // bold.
            this.bold = Boolean.parseBoolean(values[6]);
            this.offsetXRatio = Float.parseFloat(values[7]);
            this.offsetYRatio = Float.parseFloat(values[8]);
            this.sizeRatio = Float.parseFloat(values[9]);
        }

        void save(SharedPreferences.Editor editor) {
            // Stores the slot as a JSON array of ten strings under "customo_<index>"; floats
            // written with String.valueOf read back through Float.parseFloat.
            editor.putString("customo_".concat(String.valueOf(index)), new JSONArray()
                    .put(String.valueOf(index))
                    .put(primaryLetters)
                    .put(secondaryLetters)
                    .put(tertiaryLetters)
                    .put(alphabet)
                    .put(fontName)
                    .put(String.valueOf(bold))
                    .put(String.valueOf(offsetXRatio))
                    .put(String.valueOf(offsetYRatio))
                    .put(String.valueOf(sizeRatio))
                    .toString());
            // Also sets a "savedcustomfont" flag in the same preferences.
            editor.putBoolean("savedcustomfont", true);
        }

        public static OptotypeSettings loadSettings(int slot, h_2 activity) {
            String key = "customo_".concat(String.valueOf(slot));
            String str = activity.getSharedPreferences("savedsettings", 0).getString(key, null);
            // A slot with no saved entry gets the defaults, using the requested slot number as its
            // index.
            if (str == null) return new OptotypeSettings(slot);
            else {
                return new OptotypeSettings(str);
            }
        }
    }
}
