/*
 * Lets the user set up numbered custom optotype slots. The selected tab (position plus one) loads
 * that slot's settings from the "savedsettings" preferences, and refreshViews copies them onto a
 * square sample text view placed over a reference image view. Size and position changes from the
 * seek bar, drags or move buttons are written back as a scale relative to the image width and
 * offsets relative to the sample size. A picked font is only previewed until Save, which first
 * deletes or copies the slot's font file in the app files directory and then commits the settings
 * as a JSON array.
 */
package com.belvotro.optochartsplus.tools;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.belvotro.OptoCharts.R;
import com.google.android.material.tabs.TabLayout;
import com.belvotro.optochartsplus.AppUtils;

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
 * The activity is the container's touch listener only on layouts where the isBox resource is
 * false; box layouts use the four move buttons instead.
 */
public class CustomOptotypesEditor extends AppCompatActivity implements View.OnTouchListener {

	SharedPreferences prefs;

	ViewGroup container;
	/**
	 * Square sample whose layout margins place it over tempView; its side is optoSize pixels.
	 */
	AppCompatTextView sampleView;
	/**
	 * Reference image; its width is the unit for the stored scale and its top-left corner the
	 * origin for the stored offsets.
	 */
	ImageView tempView;

	CheckBox boldBox;
	SeekBar sizeBar;

	TabLayout tabs;

	EditText alphabetInput;

	/**
	 * Side of the sample in pixels, kept as 250 plus the size bar progress.
	 */
	int optoSize;

	boolean bold;

	/**
	 * Font file picked in the dialog but not yet copied; null after Reset means the slot's font
	 * file is deleted on Save.
	 */
	File customFont = null;
	/**
	 * True while a font pick or Reset is pending; refreshViews clears it, so switching slots drops
	 * an unsaved font choice.
	 */
	boolean fontChanged = false;

	//current selected slot
	int slot = 1;

	//Current OptotypeSettings object
	OptotypeSettings settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_optotypes_editor);

		tabs = findViewById(R.id.custom_o_tabs);
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Tab positions start at zero while slot numbers start at one, so the first tab
				// edits slot 1.
				selectSlot(tab.getPosition() + 1);
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		prefs = getSharedPreferences("savedsettings", Context.MODE_PRIVATE);

		container = findViewById(R.id.custom_optotype_container);
		sampleView = findViewById(R.id.custom_optotype_sample);
		tempView = findViewById(R.id.custom_optotype_temp);
		alphabetInput = findViewById(R.id.custom_alphabet);

		boldBox = findViewById(R.id.font_bold);
		sizeBar = findViewById(R.id.custom_optotype_size);

		alphabetInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// The setText in refreshViews also fires this callback; the loading flag keeps
				// that from being written back as an edit.
				if (!loading)
					settings.setAlphabet(alphabetInput.getText().toString());
			}
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		//Run initializer after the container is ready to have it's dimentions
		container.getRootView().post(new Runnable() {
			@Override
			public void run() {
				// Posted so it runs after the first layout pass; before that tempView.getWidth()
				// is zero and refreshViews would compute a sample size of zero.
				selectSlot(slot);
			}
		});

		//Open file selector dialog
		((Button) findViewById(R.id.font_edit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without read access to external storage the picker cannot list font files; on
				// API 23 and later the permission is requested with code 2 and
				// onRequestPermissionsResult opens the dialog, while older versions only show an
				// error toast.
				if (ContextCompat.checkSelfPermission(CustomOptotypesEditor.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
					} else {
						AppUtils.showToast(CustomOptotypesEditor.this, "Permission error");
					}
				}
				else
					showFontDialog();
			}
		});

		boldBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
				if (loading) return;
				bold = selected;
				settings.setBold(selected);
				// With a pending font, refreshViews would reload the slot's installed font from
				// disk and clear fontChanged, so the picked file is re-applied directly to keep
				// both the preview and the pending choice.
				if (fontChanged)
					applyFont(customFont);
				else
					refreshViews();
			}
		});

		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				// Before layout the width is zero and the scale below would divide by it; while
				// loading, the progress set by refreshViews must not be written back.
				if (tempView.getWidth() <= 0 || loading) return;

				int previousSize = optoSize;
				// Example: progress 50 gives a 300 px sample; with a previous size of 250 both
				// margins move back by (300 - 250) / 2 = 25 px, so the sample grows around its
				// centre.
				optoSize = 250 + i;

				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(optoSize, optoSize);
				rlp.setMargins(
						Math.round(sampleView.getLeft() - (optoSize - previousSize) / 2.0f),
						Math.round(sampleView.getTop() - (optoSize - previousSize) / 2.0f)
						,0, 0
				);

				sampleView.setLayoutParams(rlp);

				// With tempView 600 px wide, a 300 px sample stores scale 0.5; offsets are divided
				// by the sample size, so a sample 30 px right of the image stores offsetX 0.1.
				settings.setScale((float) optoSize / tempView.getWidth());
				settings.setOffsetX((float)(sampleView.getLeft() - tempView.getLeft()) / optoSize);
				settings.setOffsetY((float)(sampleView.getTop() - tempView.getTop()) / optoSize);
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		findViewById(R.id.font_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The alphabet is checked before anything is written, so no font file is touched
				// for a slot without letters.
				if (settings.getAlphabet().isEmpty()) {
					AppUtils.showToast(CustomOptotypesEditor.this, "Please, write your custom letters for this font before saving");
					return;
				}

				//If the font was changed
				if (fontChanged) {
					//If the font was reset
					if (customFont == null) {
						//Delete the current font
						if (!deleteCustomFont()) return;
					//Else (the font was changed)
					} else {
						//install the new font to "slot"
						if (!installFont(customFont))
							return;
					}
				}

				// Font file changes run before this commit; if one of them fails the handler
				// returns early and the preferences keep the previous settings.
				if (settings.save(CustomOptotypesEditor.this))
					AppUtils.showToast(CustomOptotypesEditor.this, "Saved Successfully");
				else AppUtils.showToast(CustomOptotypesEditor.this, "Failed to save");
			}
		});

		//on box layouts the user moves the optotype with buttons
		if (getResources().getBoolean(R.bool.isBox)) {

			findViewById(R.id.co_move_buttons).setVisibility(View.VISIBLE);

			findViewById(R.id.co_moveright).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each press moves the sample by 5% of its size, e.g. 15 px for a 300 px
					// sample, and stops 100 px before the container's right edge; the down button
					// applies the same rule to the height.
					int to = Math.min(container.getWidth() - 100, sampleView.getLeft() + Math.round(optoSize * 0.05f));
					((RelativeLayout.LayoutParams) sampleView.getLayoutParams()).leftMargin = to;
					sampleView.requestLayout();
					// The new position is stored as a fraction of the sample size, and offsetX
					// keeps the matching pixel value.
					settings.setOffsetX((float)(to - tempView.getLeft()) / optoSize);
					offsetX = Math.round(settings.getOffsetX() * optoSize);
				}
			});

			findViewById(R.id.co_movedown).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int to = Math.min(container.getHeight() - 100, sampleView.getTop() + Math.round(optoSize * 0.05f));
					((RelativeLayout.LayoutParams) sampleView.getLayoutParams()).topMargin = to;
					sampleView.requestLayout();
					settings.setOffsetY((float)(to - tempView.getTop()) / optoSize);
					offsetY = Math.round(settings.getOffsetY() * optoSize);
				}
			});

			findViewById(R.id.co_moveleft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moving left or up is clamped at zero so the sample cannot pass the
					// container's top-left corner.
					int to = Math.max(0, sampleView.getLeft() - Math.round(optoSize * 0.05f));
					((RelativeLayout.LayoutParams) sampleView.getLayoutParams()).leftMargin = to;
					sampleView.requestLayout();
					settings.setOffsetX((float)(to - tempView.getLeft()) / optoSize);
					offsetX = Math.round(settings.getOffsetX() * optoSize);
				}
			});

			findViewById(R.id.co_moveup).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int to = Math.max(0, sampleView.getTop() - Math.round(optoSize * 0.05f));
					((RelativeLayout.LayoutParams) sampleView.getLayoutParams()).topMargin = to;
					sampleView.requestLayout();
					settings.setOffsetY((float)(to - tempView.getTop()) / optoSize);
					offsetY = Math.round(settings.getOffsetY() * optoSize);
				}
			});
		}
		//otherwise the user drags the optotype using touch events
		else
			container.setOnTouchListener(this);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The current permission state is checked rather than grantResults, so any denial ends
		// here with a toast.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			AppUtils.showToast(this, "Permission error");
			return;
		}

		// Code 2 is the one used by the font button's permission request.
		if (requestCode == 2) {
			showFontDialog();
		}
	}

	/**
	 * Previews a font without touching disk; null means the system default. Unlike refreshViews it
	 * reads the given file rather than the slot's installed font, and the shown name comes from
	 * settings, which the dialog handlers set before calling.
	 */
	private void applyFont(File f) {
		TextView fontName = findViewById(R.id.font_name);
		String displayName;
		if (f != null) {
			Typeface font = Typeface.createFromFile(f);
			alphabetInput.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL);
			sampleView.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL);
			displayName = settings.getFontName();
		}
		else {
			alphabetInput.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
			sampleView.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
			displayName = "Default";
		}
		fontName.setText(displayName);
	}

	private void showFontDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Change custom font")
				.setMessage("Select what to do with the current font of the custom optotypes")
				.setPositiveButton("Select new", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Picking starts from the parent of the external storage directory; if
						// that folder lists no files, its own parent is used instead.
						dialog.dismiss();
						File sdCard = Environment.getExternalStorageDirectory();
						if (sdCard != null) {
							sdCard = sdCard.getParentFile();
							if (sdCard != null && sdCard.exists()) {
								File[] files = sdCard.listFiles();
								if (files == null || files.length == 0) {
									if (sdCard.getParentFile() != null)
										sdCard = Environment.getExternalStorageDirectory().getParentFile().getParentFile();
								}
							}
						}
						File storage;
						// On builds where iscustom is true and publicVIP is false, the picker
						// opens at the storage returned by FilePickerDialog.findUsbStorage()
						// instead.
						if (getResources().getBoolean(R.bool.iscustom) && !getResources().getBoolean(R.bool.publicVIP)) {
							storage = FilePickerDialog.findUsbStorage();
						} else {
							storage = sdCard;
						}

						// Only files with ttf or otf extensions are offered.
						FilePickerDialog loader = new FilePickerDialog(CustomOptotypesEditor.this, storage, new String[]{"ttf", "otf"});
						loader.addChartListener(new FilePickerDialog.ChartListener() {
							@Override
							public void onChartSelected(File chart) {
								// The pick is kept in memory only; installFont copies it into the
								// slot when Save is pressed.
								customFont = chart;
								fontChanged = true;
								settings.setFontName(chart.getName());
								applyFont(chart);
							}
						});
						loader.show2();
					}
				}).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.setNegativeButton("Reset", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Reset is deferred as well: on Save, a null customFont with fontChanged
						// set deletes the slot's font file.
						customFont = null;
						fontChanged = true;
						settings.setFontName("Default");
						applyFont(null);
					}
		});
		builder.show();
	}

	/**
	 * Pixel offsets of the sample from tempView's corner, equal to the stored offsets times
	 * optoSize; set by refreshViews and the move buttons.
	 */
	int offsetX, offsetY;

	/**
	 * Removes the slot's current font, then copies source into the files directory as
	 * customfont_<slot> with a .ttf extension when the source name ends in .ttf in any letter
	 * case, otherwise .otf. Returns false if the delete or the copy fails.
	 */
	private boolean installFont(File source){
		//erase current font
		if (!deleteCustomFont()) return false;

		//target font file for this slot
		File font = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + (source.getName().toLowerCase().endsWith(".ttf") ? ".ttf" : ".otf"));

		//copy font
		try (InputStream in = new FileInputStream(source);
			 OutputStream out = new FileOutputStream(font)) {
			byte[] buf = new byte[1024];
			int read;
			long total = source.length();
			// read returns -1 at end of stream, which ends the copy; each chunk is at most 1024
			// bytes.
			while ((read = in.read(buf)) > 0) {
				out.write(buf, 0, read);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Deletes the .ttf file if present, otherwise the .otf file, and succeeds without doing
	 * anything when neither exists. It shows its own toast on failure, so callers only need to
	 * stop.
	 */
	private boolean deleteCustomFont() {
		boolean success;
		File font = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + ".ttf");
		if (font.exists())
			success = font.delete();
		else {
			font = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + ".otf");
			// A missing .otf counts as success.
			success = !font.exists() || font.delete();
		}

		if (!success) {
			AppUtils.showToast(CustomOptotypesEditor.this, "Unable to change font!");
			return false;
		} else
			return true;
	}

	//Handling moving the optotype on top of the image
	private int dragOffsetX;
	private int dragOffsetY;

	/**
	 * Returns true for every event so the container keeps receiving the MOVE and UP events of a
	 * drag.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Raw screen coordinates stay stable while the sample moves, unlike coordinates relative
		// to the touched view.
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) sampleView.getLayoutParams();
				// Distance from the finger to the sample's top-left margin, kept for the whole
				// drag so the sample does not jump under the finger.
				dragOffsetX = X - lParams.leftMargin;
				dragOffsetY = Y - lParams.topMargin;
				break;
			case MotionEvent.ACTION_UP:
				// Offsets are written only on release, from the sample's laid-out position
				// relative to tempView.
				settings.setOffsetX((float)(sampleView.getLeft() - tempView.getLeft()) / optoSize);
				settings.setOffsetY((float)(sampleView.getTop() - tempView.getTop()) / optoSize);
				break;
			case MotionEvent.ACTION_MOVE:
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sampleView.getLayoutParams();
				// Each margin is clamped between 0 and the container size minus 100 px.
				layoutParams.setMargins(Math.max(0, Math.min(X - dragOffsetX, container.getWidth() - 100)), Math.max(0, Math.min(Y - dragOffsetY, container.getHeight() - 100)), 0, 0);
				sampleView.setLayoutParams(layoutParams);
				break;
			default:
				break;
		}
		container.invalidate();
		return true;
	}

	//set while a slot is loaded so the listeners ignore the view changes
	boolean loading;

	/**
	 * Get ready to edit a slot.
	 * Simple call to {@link #refreshViews()} plus setting up the settings object.
 	 */
	void selectSlot(int slot) {
		// Set before loading and cleared after refreshViews, so the checkbox, text and seek bar
		// callbacks that refreshViews triggers are ignored.
		loading = true;
		// A slot with no stored entry gets the default settings.
		settings = OptotypeSettings.load(this, slot);
		this.slot = slot;
		refreshViews();
		loading = false;
	}

	/**
	 * Put the selected slot's data to views.
	 */
	void refreshViews() {

		bold = settings.isBold();
		// Pixel sizes are rebuilt from the relative values: with the default scale 1.2 and
		// tempView 500 px wide, optoSize is 600 and the size bar progress becomes 350.
		optoSize = Math.round(settings.getScale() * tempView.getWidth());
		offsetX = Math.round(settings.getOffsetX() * optoSize);
		offsetY = Math.round(settings.getOffsetY() * optoSize);

		boldBox.setChecked(bold);
		alphabetInput.setText(settings.getAlphabet());

		sizeBar.setProgress(optoSize - 250);

		// The installed font is looked up as .ttf first, then .otf; the saved font name is shown
		// only when one of the files exists.
		File font = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + ".ttf");
		if (!font.exists()) {
			font = new File(getFilesDir(), "customfont_" + String.valueOf(slot) + ".otf");
		}
		boolean fontCreated = font.exists();

		String fontName;

		TextView fontNameWidget = findViewById(R.id.font_name);
		if (fontCreated) {
			Typeface font_ = Typeface.createFromFile(font);
			alphabetInput.setTypeface(font_, bold ? Typeface.BOLD : Typeface.NORMAL);
			sampleView.setTypeface(font_, bold ? Typeface.BOLD : Typeface.NORMAL);
			fontName = settings.getFontName();
		}
		else {
			alphabetInput.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
			sampleView.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
			fontName = "Default";
		}

		fontNameWidget.setText(fontName);

		// Margins are taken from tempView's current position, so the sample is placed correctly
		// only after layout.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(optoSize, optoSize);
		rlp.setMargins(tempView.getLeft() + offsetX, tempView.getTop() + offsetY, 0, 0);
		sampleView.setLayoutParams(rlp);
		sampleView.requestLayout();

		// Any pending font pick or reset is discarded because the views now show the installed
		// font.
		fontChanged = false;
	}

	/**
	 * Store OptotypeSettings, save, and deserialize for each slot.
	 */
	public static class OptotypeSettings {

		int slot;
		String description = "";
		String alphabet = "";
		String tag = "";
		String note = "";
		/**
		 * Defaults used for a slot with nothing saved.
		 */
		String fontName = "Default";
		boolean bold = true;
		float offsetX = 0;
		float offsetY = 0;
		/**
		 * The default scale makes the sample 1.2 times the reference image width.
		 */
		float scale = 1.2f;
		String marker = "#";
		public static String separator = ".";

		/**
		 * Put all these currently editing settings into the shared preference
		 */
		public boolean save(Context context) {
			// Uses the same preferences file and key scheme as load, one key customo_<slot> per
			// slot.
			SharedPreferences prefs = context.getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("customo_" + String.valueOf(slot), this.serialize());
			// Also sets the savedcustomfont flag in the same commit.
			prefsEditor.putBoolean("savedcustomfont", true);
			// commit writes synchronously and returns whether it succeeded, which the Save button
			// reports.
			return prefsEditor.commit();
		}

		/**
		 * Order matters: the string constructor reads the entries back by index in this same
		 * order, and every value is stored as a string.
		 */
		private String serialize() {
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(String.valueOf(slot));
			jsonArray.put(description);
			jsonArray.put(tag);
			jsonArray.put(note);
			jsonArray.put(alphabet);
			jsonArray.put(fontName);
			jsonArray.put(String.valueOf(bold));
			jsonArray.put(String.valueOf(offsetX));
			jsonArray.put(String.valueOf(offsetY));
			jsonArray.put(String.valueOf(scale));
			return jsonArray.toString();
		}

		public static OptotypeSettings load(Context context, int slot) {
			SharedPreferences prefs = context.getSharedPreferences("savedsettings", Context.MODE_PRIVATE);
			String serialized = prefs.getString("customo_" + String.valueOf(slot), null);
			if (serialized == null)
				return new OptotypeSettings(slot);
			else
				return new OptotypeSettings(serialized);
		}

		public OptotypeSettings(int slot) {
			this.slot = slot;
		}

		/**
		 * Reads the array written by serialize by position; slot, bold and the three floats are
		 * parsed from their text, so all ten entries are expected.
		 */
		public OptotypeSettings(String serialized) {

			// A null string leaves every field at its default, including slot 0.
			if (serialized == null) return;

			String[] items = new String[10];

			try {
				JSONArray jsonArray = new JSONArray(serialized);
				for (int i = 0; i < jsonArray.length(); i++) {
					items[i] = jsonArray.optString(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			this.slot = Integer.parseInt(items[0]);
			this.description = items[1];
			this.tag = items[2];
			this.note = items[3];
			this.alphabet = items[4];
			this.fontName = items[5];
			// Boolean.parseBoolean returns true only for "true" in any letter case, so any other
			// text reads as not bold.
			this.bold = Boolean.parseBoolean(items[6]);
			this.offsetX = Float.parseFloat(items[7]);
			this.offsetY = Float.parseFloat(items[8]);
			this.scale = Float.parseFloat(items[9]);
		}

		public String getAlphabet() {
			return alphabet;
		}

		public void setOffsetX(float offsetX) {
			this.offsetX = offsetX;
		}

		public void setAlphabet(String alphabet) {
			this.alphabet = alphabet;
		}

		public void setBold(boolean bold) {
			this.bold = bold;
		}

		//
		// GETTERS / SETTERS
		//

		public String getFontName() {
			return fontName;
		}

		public void setOffsetY(float offsetY) {
			this.offsetY = offsetY;
		}

		public void setFontName(String fontName) {
			this.fontName = fontName;
		}

		public float getOffsetX() {
			return offsetX;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		public float getOffsetY() {
			return offsetY;
		}

		public float getScale() {
			return scale;
		}

		public boolean isBold() {
			return bold;
		}
	}

}
