/*
 * Shows the images stored in images_table as a grid and, after a tap, as a full-screen zoomable
 * gallery with a thumbnail strip. loadImages rebuilds the image list, grid adapter and gallery
 * pages from the table, and every insert or delete calls it again. currentPosition and isLargeView
 * are shared by grid taps, page selection, arrow keys, delete dialogs, back handling and saved
 * state. Images arrive from a pick intent through onActivityResult or from the chain of
 * showDirectoryChooser, StorageChoiceListener and FileSelectionHandler.
 */
package com.belvotro.OptoCharts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.belvotro.OptoCharts.help.CameraIntentHelper;
import com.belvotro.optochartsplus.AppUtils;
import com.belvotro.optochartsplus.database.DatabaseHelper;
import com.belvotro.optochartsplus.help.ImageGalleryAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veinhorn.scrollgalleryview.MediaInfo;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;
import com.veinhorn.scrollgalleryview.loader.DefaultImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ImageGalleryActivity extends AppCompatActivity {
    /**
     * Used for every images_table read, delete and insert; stays null when onCreate returns early
     * for a missing permission.
     */
    public DatabaseHelper database;
    public ScrollGalleryView galleryView;
    public GridView gridView;
    /**
     * Rebuilt on each loadImages; index i is grid position i and gallery page i, and
     * currentPosition indexes it.
     */
    public ArrayList<ImageItem> images;
    /**
     * Whether the thumbnail strip is shown; an image tap flips it through setControlsVisible, and
     * page scrolling sets it true.
     */
    public boolean controlsVisible;
    /**
     * True while the full-screen gallery covers the grid; it chooses the key branches in
     * dispatchKeyEvent and what back does, and is kept across recreation in the saved state.
     */
    public boolean isLargeView;
    /**
     * Index of the selected image, set by grid taps, page selection and arrow keys, and reapplied
     * to the gallery after each reload.
     */
    public int currentPosition = DEFAULT_VALUE;
    public static final int DEFAULT_VALUE = 0;

    /**
     * From R.bool.isBox; on box layouts setControlsVisible leaves the delete button alone.
     */
    public boolean isBoxLayout = false;
    /**
     * From R.bool.iscustom; enables the long-press add dialog, the delete-key shortcut and
     * volume-up adding.
     */
    public boolean isCustom = false;

    public ImageGalleryActivity() {
        super();
    }

    /**
     * Shows or hides the thumbnail strip together with the delete button, except on box layouts, where
     * the button is left untouched. It stores the new state so the tap handler in loadImages can
     * toggle from it.
     */
    public static void setControlsVisible(ImageGalleryActivity activity, final boolean controlsVisible) {
        if (controlsVisible) {
            activity.galleryView.showThumbnails();
            if (!activity.isBoxLayout) {
                activity.findViewById(R.id.deleteimage).setVisibility(View.VISIBLE);
            }
        } else {
            activity.galleryView.hideThumbnails();
            if (!activity.isBoxLayout) {
                activity.findViewById(R.id.deleteimage).setVisibility(View.GONE);
            }
        }
        activity.controlsVisible = controlsVisible;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        isBoxLayout = getResources().getBoolean(R.bool.isBox);
        isCustom = getResources().getBoolean(R.bool.iscustom);

        // Without read permission the rest of setup is skipped: on API 23 and later the permission
        // is requested with code 1, handled in onRequestPermissionsResult; earlier versions only
        // show an error toast.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            else AppUtils.showToast(this, getString(R.string.permission_error));
            return;
        }

        database = new DatabaseHelper(this);
        galleryView = findViewById(R.id.scroll_gallery);
        gridView = findViewById(R.id.gridView1);
        // The grid adapter and the gallery pages are built from the same list, so the tapped
        // position opens the matching page.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            currentPosition = position;
            galleryView.setVisibility(View.VISIBLE);
            galleryView.setCurrentItem(currentPosition);
            isLargeView = true;
        });

        // Delete button.
        findViewById(R.id.deleteimage).setOnClickListener(new DeleteClickListener(this));

        // Add image button.
        FloatingActionButton addImageBtn = findViewById(R.id.fab_addimage);

        Button addbtn = findViewById(R.id.btn_addimage);

        // The intent uses request code 1; onActivityResult stores any RESULT_OK result with data.
        addImageBtn.setOnClickListener(view -> {
            Intent intent = CameraIntentHelper.getPickImageIntent(ImageGalleryActivity.this);
            if (intent != null)
                startActivityForResult(intent, 1);
        });

        addbtn.setOnClickListener(view -> showDirectoryChooser());
        
        // Only custom box builds get the long press, which confirms first and then shows the same
        // two storage items handled by StorageChoiceClickListener; returning true keeps the press
        // from also counting as a click.
        if (isCustom && isBoxLayout) {
            addbtn.setOnLongClickListener(view -> {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ImageGalleryActivity.this);
                builder.setCancelable(true);
                builder.setTitle(R.string.add_images);
                builder.setMessage(R.string.add_images_message);
                builder.setPositiveButton(R.string.continue_, (dialog, which) -> {
                    dialog.dismiss();
                    AlertDialog.Builder chooserBuilder = new AlertDialog.Builder(ImageGalleryActivity.this);
                    chooserBuilder.setTitle(R.string.select_directory);
                    chooserBuilder.setItems(new String[]{getString(R.string.default_storage), getString(R.string.external_storage)},
                            new StorageChoiceClickListener(ImageGalleryActivity.this));
                    chooserBuilder.setOnKeyListener(new BackDismissKeyListenerForDialog());
                    chooserBuilder.create().show();
                });
                builder.show();
                return true;
            });
        }

        // Needs galleryView and gridView assigned first, since it sets the grid adapter and
        // gallery media.
        loadImages();

        // onPageSelected records the selected page so arrow keys and delete act on it.
        // onPageScrolled shows the controls whenever the pager scrolls.
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Scroll state changes are not used.
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Unlike setControlsVisible, this does not show the delete button.
                galleryView.showThumbnails();
                controlsVisible = true;
            }
        };

        galleryView.addOnPageChangeListener(onPageChangeListener);

        // The first load left the gallery on page 0, as currentPosition starts at DEFAULT_VALUE;
        // this moves it to the saved page and reopens the large view only if it was open.
        if (savedInstanceState != null) {
            isLargeView = savedInstanceState.getBoolean("large");
            currentPosition = savedInstanceState.getInt("position");
            if (isLargeView) {
                galleryView.setVisibility(View.VISIBLE);
            }
            galleryView.setCurrentItem(currentPosition);
        }
    }

    /**
     * One images_table row: the row id used for deletes, the raw blob, and its decoded bitmap,
     * which is null when the blob is null or empty or BitmapFactory cannot decode it.
     */
    public final class ImageItem {
        public byte[] data;
        public final Bitmap bitmap;
        public final int imageId;

        public ImageItem(final int imageId, final byte[] data) {
            this.data = data;
            this.imageId = imageId;
            if (this.data != null && this.data.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(this.data, 0, this.data.length);
            } else {
                bitmap = null;
            }
        }
    }

    /**
     * Reads all rows of images_table in cursor order into a fresh list, then hands that list to a
     * new grid adapter and, one MediaInfo per item, to the gallery after its old pages are
     * cleared.
     */
    public final void loadImages() {
        images = new ArrayList<>();

        final SQLiteDatabase db = database.getWritableDatabase();
        final Cursor cursor = db.rawQuery("select * from images_table", null);

        // An empty table shows the no-images toast, and the grid and gallery are still rebuilt
        // empty.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                // This tests whether the column exists, not the row value, so the answer is the
                // same for every row: without that column images stays empty and no toast appears.
                if (cursor.getColumnIndex("maincategory") >= 0) {
                    // SQLite matches column names regardless of case, so this is the column the
                    // deletes filter on as ID.
                    final int id = cursor.getInt(cursor.getColumnIndex("id"));

                    // These columns are read but not used.
                    cursor.getInt(cursor.getColumnIndex("fileid"));
                    cursor.getString(cursor.getColumnIndex("title"));
                    cursor.getString(cursor.getColumnIndex("filename"));
                    cursor.getString(cursor.getColumnIndex("description"));
                    cursor.getString(cursor.getColumnIndex("uri"));

                    final byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));

                    ImageItem item = new ImageItem(id, data);
                    images.add(item);
                }
            }
        } else {
            AppUtils.showToast(this, getString(R.string.no_images));
        }

        gridView.setAdapter(new ImageGalleryAdapter(this, images));

        ArrayList<MediaInfo> galleryItems = new ArrayList<>(images.size());
        for (ImageItem item : images) {
            Bitmap bitmap = item.bitmap;
            // Undecodable items still get a MediaInfo, so pager pages stay aligned with images
            // and grid positions.
            if (bitmap == null && item.data != null && item.data.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(item.data, 0, item.data.length);
            }
            galleryItems.add(MediaInfo.mediaLoader(new DefaultImageLoader(bitmap)));
        }

        // Drop the previous gallery contents.
        if (galleryView != null && galleryView.getViewPager() != null) {
            galleryView.clearGallery();
        }

        // Each tap toggles from controlsVisible, so alternate taps hide and show the thumbnails
        // and, on non-box layouts, the delete button.
        galleryView.addOnImageClickListener(new ScrollGalleryView.OnImageClickListener() {
            @Override
            public void onClick(int position) {
                ImageGalleryActivity.setControlsVisible(ImageGalleryActivity.this, !controlsVisible);
            }
        });

        // Set up the gallery view and fill it with the loaded images.
        galleryView.setThumbnailSize(100);
        galleryView.setZoom(true);
        galleryView.setFragmentManager(getSupportFragmentManager());
        // The items are added before setCurrentItem is called, so the jump targets an existing
        // page. Reloads keep the previous position.
        galleryView.addMedia(galleryItems);
        galleryView.setCurrentItem(currentPosition);
    }

    /**
     * Handles keys before the views see them; each handled branch returns true for both the down
     * and up events, so one event acts and the other is swallowed. Other keys, such as arrows
     * while the grid is shown, go to normal dispatch.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // The menu key acts as back.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (action == KeyEvent.ACTION_DOWN) {
                onBackPressed();
            }
            return true;
        } else if (isLargeView && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            // itemCount holds the last index: with 3 images it is 2, so right from 2 wraps to 0
            // and left from 0 wraps to 2; with fewer than two images the arrows are swallowed
            // without moving.
            int itemCount = images.size() - 1;
            boolean directionKeys = false;
            if (action == KeyEvent.ACTION_DOWN) {
                directionKeys = true;
            }
            // Changing the selected page of the ScrollGallery view.
            if (directionKeys && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && itemCount > 0) {
                if (currentPosition < itemCount) {
                    currentPosition += 1;
                    galleryView.setCurrentItem(currentPosition);
                } else if (currentPosition == itemCount) {
                    galleryView.setCurrentItem(0);
                    currentPosition = 0;
                }
            } else if (directionKeys && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && itemCount > 0) {
                if (currentPosition > 0) {
                    currentPosition -= 1;
                    galleryView.setCurrentItem(currentPosition);
                } else if (currentPosition == 0) {
                    galleryView.setCurrentItem(itemCount);
                    currentPosition = itemCount;
                }
            }
        } else if (isLargeView && (keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_0) && isCustom) {
            boolean fnKeyPressed = false;
            if (action == KeyEvent.ACTION_UP) {
                fnKeyPressed = true;
            }
            if (fnKeyPressed) {
                // Show a dialog for deleting a single image.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ImageGalleryActivity.this);
                builder.setTitle(getString(R.string.delete_image));
                builder.setMessage(getString(R.string.delete_image_message));
                builder.setPositiveButton(R.string.delete, (dialog, which) -> {
                    final DatabaseHelper db = database;
                    // Deletes by the id of the item at currentPosition, which onPageSelected keeps
                    // in step with the pager.
                    final int imageId = images.get(currentPosition).imageId;
                    db.getWritableDatabase().delete("images_table",
                            "ID = ?",
                            new String[]{String.valueOf(imageId)});
                    // Same exit as ConfirmDeleteListener: hide controls and gallery, leave the
                    // large view, reload from the table.
                    setControlsVisible(ImageGalleryActivity.this, false);
                    galleryView.setVisibility(View.GONE);
                    isLargeView = false;
                    loadImages();
                });
                builder.setNegativeButton(R.string.cancel, new DismissClickListener());
                builder.show();
            }
        }
        else if (!isLargeView && keyCode == KeyEvent.KEYCODE_VOLUME_UP && isBoxLayout && isCustom) {
            boolean volkeyPressed = false;
            if (action == KeyEvent.ACTION_UP) {
                volkeyPressed = true;
            }
            if (volkeyPressed) {
                // Devices that are not boxes take a picture; boxes pick an image file.
                if (!getResources().getBoolean(R.bool.isBox)) {
                    Intent intent = CameraIntentHelper.getPickImageIntent(ImageGalleryActivity.this);
                    if (intent != null)
                        startActivityForResult(intent, 1);
                } else {
                    showDirectoryChooser();
                }
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Code 1 comes from onCreate; the permission is checked again rather than read from
     * grantResults, and when held, recreate reruns onCreate so setup completes.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showToast(this, getString(R.string.permission_error));
                    return;
                }
                // Recreate the activity to make changes.
                recreate();
                break;
        }
    }

    /**
     * Also reached from the menu key. In the full-screen gallery it only returns to the grid,
     * keeping controls and position; otherwise default back handling runs.
     */
    @Override
    public final void onBackPressed() {
        if (isLargeView) {
            galleryView.setVisibility(View.GONE);
            isLargeView = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("position", currentPosition);
        outState.putBoolean("large", isLargeView);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the result of any pick intent: without extras CameraIntentHelper decodes the result,
     * otherwise the Bitmap under the data extra is used, and a null data Uri is stored as an empty
     * uri string.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null) {
            Bitmap bmp;
            File file = new File("");

            if (data.getExtras() == null) {
                bmp = CameraIntentHelper.getImageFromResult(this, resultCode, data);
            } else {
                bmp = (Bitmap) data.getExtras().get("data");
            }

            Uri uri = data.getData();

            if (database.insertImage(0, "surical", "", "", file.getName(), "", uri == null ? "" : uri.toString(), bmp, 0)) {
                AppUtils.showToast(this, getString(R.string.added));
            }

            loadImages();
        }
    }

    /**
     * Shows the two-item storage chooser used by the add button and volume up;
     * StorageChoiceListener handles the pick, and the menu key dismisses it.
     */
    public final void showDirectoryChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ImageGalleryActivity.this);
        builder.setTitle(R.string.select_directory)
                .setItems(new String[]{getString(R.string.default_storage), getString(R.string.external_storage)},
                        new StorageChoiceListener(ImageGalleryActivity.this));
        builder.setOnKeyListener(new BackDismissKeyListenerForDialog());
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
