/*
 * Shows the images stored in the database both as a grid and as an overlaid full-size
 * ScrollGalleryView, and lets the user add and delete them. Images are added through a pick intent
 * (handled in onActivityResult), through a file-picker dialog, or, on custom box builds, by a
 * long-press that imports a whole folder. Every add or delete ends in loadImages, which rebuilds
 * the image list, the grid adapter and the gallery items from scratch so their indices stay
 * aligned. The position field is the shared index kept by grid clicks, page changes, D-pad keys
 * and saved state, and largeViewShown decides how back and key events behave. Setup only runs once
 * READ_EXTERNAL_STORAGE is granted; otherwise the activity requests it and recreates itself after
 * a grant.
 */
package com.belvotro.optochartsplus;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.h.x;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.belvotro.OptoCharts.R;
import com.belvotro.optochartsplus.database.DatabaseHelper;
import com.belvotro.optochartsplus.help.ImageGalleryAdapter;
import com.belvotro.optochartsplus.tools.FilePickerDialog;
import com.belvotro.optochartsplus.tools.ImageUtils;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends android.support.v7.app.c_2 {

    GridView gridView;
    ScrollGalleryView galleryView;
    /**
     * Index into images of the item in the large view; set by grid clicks, page changes and D-pad
     * keys, and restored from the "position" key of the saved state.
     */
    int position = 0;
    /**
     * True while the full-size gallery is visible; back, menu, D-pad and page-down handling all
     * branch on it.
     */
    boolean largeViewShown;
    /**
     * Mirrors the last mode given to setGalleryMode so the gallery's item callback can flip it;
     * the page-scroll callback also forces it to true.
     */
    boolean deleteButtonVisible;
    /**
     * Rebuilt by every loadImages call; index i here is grid cell i and gallery item i.
     */
    private ArrayList<GalleryImage> images;
    private DatabaseHelper imageDb;
    /**
     * Both flags are read from boolean resources in onCreate and select build-specific behaviour
     * in the handlers below.
     */
    private boolean isBox = false;
    private boolean isCustom = false;

    /**
     * Switches between two gallery modes and records the choice in deleteButtonVisible; on box
     * builds the delete button's visibility is left as it is, so only the gallery call and the
     * flag change.
     */
    private void setGalleryMode(boolean mode) {

        if (mode) {
            galleryView.a();
            if (!isBox)
                findViewById(R.id.deleteimage).setVisibility(View.VISIBLE);
        } else {
            galleryView.b();
            if (!isBox)
                findViewById(R.id.deleteimage).setVisibility(View.GONE);
        }
        deleteButtonVisible = mode;
    }

    /**
     * Rebuilds everything from the database: a fresh list, a new grid adapter and a new set of
     * gallery items, in that order, so the grid and the gallery see the same list.
     */
    private void loadImages() {


        images = new ArrayList<>();


        // An empty cursor skips the loop and shows the no_images toast, but the code below still
        // runs with an empty list, leaving both views empty.
        Cursor g = imageDb.getImages();
        if (g.moveToFirst()) {


            for (int i = 0; i < g.getCount(); i++) {
                g.moveToPosition(i);
                // getColumnIndex returns -1 for a missing column, and because the cursor's columns
                // are the same for every row, either every row is added or none is.
                if (g.getColumnIndex("maincategory") >= 0) {
                    // Category and subcategory are passed as empty strings and the date as 0; the
                    // constructor decodes the stored blob at once.
                    GalleryImage templ = new GalleryImage(
                            g.getInt(g.getColumnIndex("id")),
                            g.getInt(g.getColumnIndex("fileid")), "", "",
                            g.getString(g.getColumnIndex("title")),
                            g.getString(g.getColumnIndex("filename")),
                            g.getString(g.getColumnIndex("description")),
                            g.getString(g.getColumnIndex("uri")),
                            g.getBlob(g.getColumnIndex("data")), 0);

                    images.add(templ);
                }

            }


        } else {
            AppUtils.showToast(this, getString(R.string.no_images));
        }

        gridView.setAdapter(new ImageGalleryAdapter(this, images));

        // One gallery item per image, in list order, so a grid position can be used directly as a
        // gallery index.
        List<com.veinhorn.scrollgalleryview.b_2> scrollObjects = new ArrayList<>(images.size());

        for (GalleryImage obj : images)
            scrollObjects.add(com.veinhorn.scrollgalleryview.b_2.a(
                    new com.veinhorn.scrollgalleryview.a.a_2(obj.getBitmap())));

        if (galleryView != null && galleryView.getViewPager() != null)
            galleryView.c();
        // Each callback flips the mode using deleteButtonVisible as the current state, e.g. false
        // becomes setGalleryMode(true), which shows the delete button on builds that are not
        // boxes.
        galleryView.a(new ScrollGalleryView.a_2() {
            @Override
            public void a(int position) {
                setGalleryMode(!deleteButtonVisible);
            }
        });

        galleryView
                .b(100)
                .a(true)
                .a(f())
                .a(scrollObjects)
                .a(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The build flags are read before the permission check, so they are set even if the rest
        // of setup is skipped.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        isBox = getResources().getBoolean(R.bool.isBox);
        isCustom = getResources().getBoolean(R.bool.iscustom);
        // Views, database and listeners are only set up when the permission is already held;
        // without it the request below leads to onRequestPermissionsResult, which recreates the
        // activity after a grant.
        if (android.support.v4.app.a_2.b(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 1 is the case handled in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            } else {
                AppUtils.showToast(this, getString(R.string.permission_error));
            }
        } else {
            imageDb = new DatabaseHelper(this);


            galleryView = (ScrollGalleryView) findViewById(R.id.scroll_gallery);
            gridView = (GridView) findViewById(R.id.gridView1);


            // A grid tap stores the tapped index, makes the large view visible and passes that
            // same index to the gallery, so later deletes and D-pad moves start from it.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    ImageGalleryActivity.this.position = position;
                    galleryView.setVisibility(View.VISIBLE);
                    galleryView.a(ImageGalleryActivity.this.position);
                    largeViewShown = true;
                } // end onItemClick
            });

            // The delete button opens a confirmation dialog; the listener given with the delete
            // string removes the row, and the one given with cancel only dismisses.
            findViewById(R.id.deleteimage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.b_2.a_2 builder =
                            new android.support.v7.app.b_2.a_2(ImageGalleryActivity.this);

                    builder.a(R.string.delete_image);
                    builder.b(R.string.delete_image_message);
                    builder.a(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Deletes the row whose id belongs to images.get(position), so
                            // position must still be an index into the current list.
                            imageDb.deleteImage(images.get(position).getId());
                            setGalleryMode(false);
                            galleryView.setVisibility(View.GONE);
                            largeViewShown = false;
                            // Closing the large view and reloading drops the deleted image from
                            // both views and renumbers every index.
                            loadImages();


                        }
                    });
                    builder.b(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.c();
                }
            });


            FloatingActionButton addfab = (FloatingActionButton) findViewById(R.id.fab_addimage);
            final Button btnadd = (Button) findViewById(R.id.btn_addimage);
            addfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // buildPickIntent may return null, and then the tap does nothing; a result
                    // comes back to onActivityResult.
                    Intent pickIntent = ImageUtils.buildPickIntent(ImageGalleryActivity.this);
                    if (pickIntent != null) {
                        startActivityForResult(pickIntent, 1);
                    }
                }
            });
            btnadd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Picks the start folder: the parent of external storage, or one level higher
                    // when that parent exists but lists no files or cannot be listed; e.g.
                    // /storage/emulated/0 gives /storage/emulated, and if that lists nothing,
                    // /storage.
                    File extstore = Environment.getExternalStorageDirectory();
                    if (extstore != null) {
                        File parent = extstore.getParentFile();

                        if (parent != null && parent.exists() && (parent.listFiles() == null || parent.listFiles().length == 0) && parent.getParentFile() != null) {
                            parent = extstore.getParentFile().getParentFile();

                        }
                        extstore = parent;

                    }

                    // On custom builds without publicVIP the folder found above is replaced by the
                    // result of findUsbStorage.
                    if (isCustom && !getResources().getBoolean(R.bool.publicVIP))
                        extstore = FilePickerDialog.findUsbStorage();


                    FilePickerDialog filePickerDialog = new FilePickerDialog(ImageGalleryActivity.this,
                            extstore, new String[]{"jpg", "png", "jpeg", "img"});

                    // A single chosen file becomes a file URI and a bitmap, and is inserted with
                    // fixed values and its file name; the toast only appears on success, but the
                    // reload always runs.
                    filePickerDialog.addChartListener(new FilePickerDialog.ChartListener() {
                        @Override
                        public void onChartSelected(File file) {

                            Log.i("File selected:", file.getAbsolutePath());
                            Uri mImageUri = Uri.fromFile(file);
                            Bitmap bitmap = ImageUtils.loadBitmap(ImageGalleryActivity.this, mImageUri);

                            boolean inserted = imageDb.insertImage(0, "surical", "", "", file.getName(), "", mImageUri.toString(), bitmap, 0);
                            if (inserted)
                                AppUtils.showToast(ImageGalleryActivity.this, getString(R.string.added));
                            loadImages();
                        }
                    });


                    filePickerDialog.show2();

                }
            });

            // Only custom box builds get a long-press, which after a prompt imports every image in
            // the chosen file's folder instead of just that file.
            if (isCustom && isBox)
                btnadd.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        new android.support.v7.app.b_2.a_2(ImageGalleryActivity.this).a(true).a(R.string.add_images).b(R.string.add_images_message).
                                a(R.string.continue_, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();

                                        File extstore = Environment.getExternalStorageDirectory();
                                        if (extstore != null) {
                                            File parent = extstore.getParentFile();

                                            if (parent != null && parent.exists() && (parent.listFiles() == null || parent.listFiles().length == 0) && parent.getParentFile() != null) {
                                                parent = extstore.getParentFile().getParentFile();

                                            }
                                            extstore = parent;

                                        }

                                        if (isCustom && !getResources().getBoolean(R.bool.publicVIP))
                                            extstore = FilePickerDialog.findUsbStorage();


                                        FilePickerDialog filePickerDialog = new FilePickerDialog(ImageGalleryActivity.this,
                                                extstore, new String[]{"jpg", "png", "jpeg", "img"});

                                        filePickerDialog.addChartListener(new FilePickerDialog.ChartListener() {
                                            @Override
                                            public void onChartSelected(File file) {
                                                // A null selection returns without importing
                                                // anything.
                                                if (file == null)
                                                    return;

                                                // Lists every file beside the chosen one, including
                                                // the chosen file itself.
                                                File[] directory = file.getParentFile().listFiles();
                                                String[] extarr = new String[]{".jpg", ".png", ".jpeg", ".img"};
                                                int added = 0;

                                                for (File file1 : directory) {


                                                    String fname = file1.getName().toLowerCase();
                                                    boolean isimage = false;

                                                    for (String ext : extarr) {
                                                        // The extension must start past index 0 and end the
                                                        // name: "a.png" gives index 1 = 5 - 4, so it
                                                        // matches, while ".png" gives index 0 and is
                                                        // rejected; names are lowercased first, so ".PNG"
                                                        // also matches.
                                                        if (fname.indexOf(ext) > 0 && fname.indexOf(ext) == fname.length() - ext.length())
                                                            isimage = true;
                                                    }

                                                    if (isimage) {
                                                        Uri mImageUri = Uri.fromFile(file1);
                                                        Bitmap bitmap = ImageUtils.loadBitmap(ImageGalleryActivity.this, mImageUri);
                                                        // Only successful inserts are counted, so the toast
                                                        // reports, e.g., "3 " plus the added text when three
                                                        // of five images went in.
                                                        if (imageDb.insertImage(0, "surical", "", "", file1.getName(), "", mImageUri.toString(), bitmap, 0))
                                                            added++;

                                                    }
                                                }

                                                AppUtils.showToast(ImageGalleryActivity.this, String.valueOf(added) + " " + getString(R.string.added));

                                                // Reloads once, after the whole folder is imported.
                                                loadImages();
                                            }
                                        });


                                        filePickerDialog.show2();
                                    }
                                }).c();
                        return true;
                    }
                });
            loadImages();


            // Page-change callbacks: the one with a single index keeps position in step with the
            // swiped page; the scroll callback repeats setGalleryMode(true) except for the delete
            // button's visibility.
            galleryView.a(new x.f_2() {
                @Override
                public void b(int position) {
                    ImageGalleryActivity.this.position = position;
                }

                @Override
                public void a(int state) {
                }

                @Override
                public void a(int position, float positionOffset, int positionOffsetPixels) {
                    galleryView.a();
                    deleteButtonVisible = true;

                }
            });

            // Reads back the keys written in onSaveInstanceState; loadImages has already run with
            // position 0, so the restored index is passed to the gallery afterwards.
            if (savedInstanceState != null) {
                largeViewShown = savedInstanceState.getBoolean("large");
                position = savedInstanceState.getInt("position");
                if (largeViewShown) {
                    galleryView.setVisibility(View.VISIBLE);
                }
                galleryView.a(position);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, and the permission state is read again rather than taken
        // from grantResults.
        switch (requestCode) {
            case 1: {
                if (android.support.v4.app.a_2.b(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showToast(ImageGalleryActivity.this, getString(R.string.permission_error));
                } else {
                    // recreate reruns onCreate, which now passes the permission check and does the
                    // full setup.
                    recreate();
                }
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // These keys are the ones read back in onCreate when the activity is recreated.
        out.putInt("position", position);
        out.putBoolean("large", largeViewShown);
        super.onSaveInstanceState(out);
    }

    /**
     * Handles any request code; on RESULT_OK it stores one image and reloads, and on other results
     * it does nothing.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            // Takes the bitmap from the "data" extra when the result has extras, and otherwise
            // reads it from the picked content.
            if (resultIntent.getExtras() == null) {
                bitmap = ImageUtils.readPickedBitmap(this, resultCode,
                        resultIntent);
            } else
                bitmap = (Bitmap) resultIntent.getExtras().get("data");

            Uri mImageUri = resultIntent.getData();

            File file = new File("");

            // A null result URI is stored as an empty string.
            boolean inserted = imageDb.insertImage(0, "surical", "", "", file.getName(), "", mImageUri != null ? mImageUri.toString() : "", bitmap, 0);
            if (inserted)
                AppUtils.showToast(ImageGalleryActivity.this, getString(R.string.added));
            loadImages();

        } // end if
    }

    @Override
    public void onBackPressed() {
        // Back first closes the large view and only leaves the activity when the grid is already
        // showing.
        if (largeViewShown) {
            galleryView.setVisibility(View.GONE);
            largeViewShown = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //On a box, handle user input

        int keyCode = event.getKeyCode();

        // The menu key acts as back on ACTION_DOWN, and both its down and up events are consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                onBackPressed();
            return true;
        } else if (largeViewShown && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            // Last valid index; with zero or one image it is at most 0, so no move happens but the
            // D-pad event is still consumed.
            int maxCount = images.size() - 1;


            boolean isUp = event.getAction() == KeyEvent.ACTION_DOWN;
            // Right moves on ACTION_DOWN and wraps: with 5 images (maxCount 4) position 2 goes to
            // 3, and position 4 goes to 0.
            if (isUp && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && maxCount > 0) {
                if (position < maxCount)
                    galleryView.a(++position);
                else if (position == maxCount) {
                    galleryView.a(0);
                    position = 0;
                }
            } else if (isUp && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && maxCount > 0) {


                // Left wraps the other way: position 0 goes to maxCount, e.g. 0 to 4 with 5
                // images.
                if (position > 0)
                    galleryView.a(--position);
                else if (position == 0) {
                    galleryView.a(maxCount);
                    position = maxCount;
                }
            }
            return true;


        } else if (largeViewShown && keyCode == KeyEvent.KEYCODE_PAGE_DOWN && isCustom) {
            // Page-down on custom builds opens the same delete confirmation on ACTION_UP; its down
            // event reaches the final return true and is consumed too.
            boolean isUp = (event.getAction() == KeyEvent.ACTION_UP);

            if (isUp) {


                android.support.v7.app.b_2.a_2 builder =
                        new android.support.v7.app.b_2.a_2(ImageGalleryActivity.this);

                builder.a(getString(R.string.delete_image));
                builder.b(getString(R.string.delete_image_message));
                builder.a(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        imageDb.deleteImage(images.get(position).getId());
                        setGalleryMode(false);
                        galleryView.setVisibility(View.GONE);
                        largeViewShown = false;
                        loadImages();


                    }
                });
                builder.b(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.c();

            }
        } else if (!largeViewShown && keyCode == KeyEvent.KEYCODE_VOLUME_UP && isBox && isCustom) {
            // Volume-up on custom box builds, while the grid is showing, opens the file picker on
            // ACTION_UP just as the add button does; other actions are consumed by the final
            // return.
            boolean up = event.getAction() == KeyEvent.ACTION_UP;
            if (up) {

                if (!getResources().getBoolean(R.bool.isBox)) {
                    Intent pickIntent = ImageUtils.buildPickIntent(ImageGalleryActivity.this);
                    if (pickIntent != null) {
                        startActivityForResult(pickIntent, 1);
                        return true;
                    }
                } else {

                    File extstore = Environment.getExternalStorageDirectory();
                    if (extstore != null) {
                        File parent = extstore.getParentFile();

                        if (parent != null && parent.exists() && (parent.listFiles() == null || parent.listFiles().length == 0) && parent.getParentFile() != null) {
                            parent = extstore.getParentFile().getParentFile();

                        }
                        extstore = parent;

                    }

                    if (isCustom && !getResources().getBoolean(R.bool.publicVIP))
                        extstore = FilePickerDialog.findUsbStorage();


                    FilePickerDialog filePickerDialog = new FilePickerDialog(ImageGalleryActivity.this,
                            extstore, new String[]{"jpg", "png", "jpeg", "img"});

                    filePickerDialog.addChartListener(new FilePickerDialog.ChartListener() {
                        @Override
                        public void onChartSelected(File file) {

                            Log.i("File selected:", file.getAbsolutePath());
                            Uri mImageUri = Uri.fromFile(file);
                            Bitmap bitmap = ImageUtils.loadBitmap(ImageGalleryActivity.this, mImageUri);

                            boolean inserted = imageDb.insertImage(0, "surical", "", "", file.getName(), "", mImageUri.toString(), bitmap, 0);
                            if (inserted)
                                AppUtils.showToast(ImageGalleryActivity.this, getString(R.string.added));
                            loadImages();
                        }
                    });


                    filePickerDialog.show2();

                    return true;

                }
            }

        } else {
            // Every other key keeps its default handling.
            return super.dispatchKeyEvent(event);
        }

        return true;
    }

    /**
     * Holds one database row; the bitmap is decoded from the stored bytes when the object is
     * built.
     */
    public class GalleryImage {

        private Bitmap bitmap;
        private byte[] data;
        private int id, fileId;
        private String title, filename, description, uri, category, subcategory;
        private long dateAdded;

        public GalleryImage(int id, int fileid, String category, String subcategory, String templatetitle, String filename, String description, String uri, byte[] data, long dateadded) {
            this.id = id;
            fileId = fileid;

            this.title = templatetitle;
            this.filename = filename;

            this.description = description;
            this.uri = uri;
            this.data = data;
            this.category = category;
            this.subcategory = subcategory;
            this.data = data;
            // Decoded once here; null when the blob is null or empty, or when BitmapFactory cannot
            // decode it.
            bitmap = decodeBitmap(data);
            dateAdded = dateadded;


        }

        /**
         * Returns null for null or empty bytes without calling BitmapFactory.
         */
        public Bitmap decodeBitmap(byte[] bytes) {
            if (bytes != null && bytes.length > 0)
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            return null;
        }

        public int getId() {
            return id;
        }

        /**
         * Falls back to decoding data again on each call, without storing the result.
         */
        public Bitmap getBitmap() {
            if (bitmap != null)
                return bitmap;
            else
                return decodeBitmap(data);
        }


    }
}
