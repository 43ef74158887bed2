/*
 * Owns the app's SQLite file, which has one table for videos and one for images. Both tables share
 * the same columns, except that images keep their PNG bytes in data while videos keep thumbnail
 * bytes in thumb. Callers insert rows, read them back as whole-table cursors, update a video's
 * title and description, and delete rows by id or all at once. Every method opens the writable
 * database through the helper, so the file is created or upgraded on first use.
 */
package com.belvotro.optochartsplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.belvotro.optochartsplus.help.ChartItem;

import java.io.ByteArrayOutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "optochartsdatabase.db";
    /**
     * Raising this number runs onUpgrade on existing installs, so onCreate and the upgrade steps
     * must produce the same schema.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String VIDEOSTABLENAME = "videos_table";
    private static final String IMAGESTABLENAME = "images_table";

    private static final String COLUMN_ID = "id";
    public static final String COLUMN_FILEID = "fileid";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_ORIGINALNAME = "originalname";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_THUMB = "thumb";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_DATA = "data";


    private static final String COLUMN_MAINCATEGORY = "maincategory";
    private static final String COLUMN_SUBCATEGORY = "subcategory";


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {


        // Fresh installs get the version-2 schema directly, originalname included, so onUpgrade
        // does not run for them.
        db.execSQL("create table " + VIDEOSTABLENAME +
                " (id INTEGER PRIMARY KEY AUTOINCREMENT,fileid INTEGER,maincategory TEXT,subcategory TEXT,title TEXT,filename TEXT,originalname TEXT,description TEXT,uri TEXT,path TEXT,thumb TEXT,size INTEGER)");

        db.execSQL("create table " + IMAGESTABLENAME +
                " (id INTEGER PRIMARY KEY AUTOINCREMENT,fileid INTEGER,maincategory TEXT,subcategory TEXT,title TEXT,filename TEXT,originalname TEXT,description TEXT,uri TEXT,path TEXT,thumb TEXT,data TEXT,size INTEGER)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Schemas older than 1 are dropped and rebuilt, which loses their rows.
        if (oldVersion < 1) {
            db.execSQL("DROP TABLE IF EXISTS " + VIDEOSTABLENAME);
            db.execSQL("DROP TABLE IF EXISTS " + IMAGESTABLENAME);
            onCreate(db);
        }

        // Version 1 keeps its rows and only gains originalname, which is NULL for existing rows.
        if (oldVersion == 1 ){
            db.execSQL("ALTER TABLE " + VIDEOSTABLENAME + " ADD COLUMN " + COLUMN_ORIGINALNAME + " TEXT");
            db.execSQL("ALTER TABLE " + IMAGESTABLENAME + " ADD COLUMN " + COLUMN_ORIGINALNAME + " TEXT");
        }


    }

    /**
     * Returns a cursor over every video row with all columns. The caller owns the cursor and must
     * close it.
     */
    public Cursor queryVideos() {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + VIDEOSTABLENAME, null);
        return c;

    }

    // Deletes a single video
    public boolean deleteVideo(int videoid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // "ID" matches the id column because SQLite column names are case-insensitive. The result
        // is true only if a row was removed.
        return db.delete(VIDEOSTABLENAME, "ID = ?",
                new String[]{String.valueOf(videoid)}) > 0;
    }


    /**
     * Stores the bitmap as PNG bytes, and a null bitmap is rejected before the database is opened.
     * SQLite keeps byte arrays as BLOBs even in the TEXT data column. Returns false when insert
     * reports -1.
     */
    public boolean insertImage(int  fileid, String category,String subCategory, String title, String  filename, String description,String uri, Bitmap bitmap, long size) {
        if (bitmap == null)
            return false;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FILEID, fileid);
        cv.put(COLUMN_MAINCATEGORY, category);
        cv.put(COLUMN_SUBCATEGORY, subCategory);
        cv.put(COLUMN_TITLE, title);
        cv.put(COLUMN_FILENAME, filename);
        cv.put(COLUMN_DESCRIPTION, description);
        cv.put(COLUMN_URI, uri);
        cv.put(COLUMN_DATA, bitmapToBytes(bitmap));
        cv.put(COLUMN_SIZE, size);
        return db.insert(IMAGESTABLENAME, null , cv) != -1;
    }

    /**
     * Videos always get an empty subcategory, and originalname is lowercased in the default
     * locale, with null turned into an empty string. data goes to the thumb column.
     */
    public boolean insertVideo(int fileid,String category, String originalname, String title, String filename, String description,String uri, byte[] data, long size) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FILEID, fileid);
        cv.put(COLUMN_MAINCATEGORY, category);
        cv.put(COLUMN_SUBCATEGORY, "");
        if (originalname == null)
            originalname = "";
        cv.put(COLUMN_ORIGINALNAME, originalname.toLowerCase());
        cv.put(COLUMN_TITLE, title);
        cv.put(COLUMN_FILENAME, filename);
        cv.put(COLUMN_DESCRIPTION, description);
        cv.put(COLUMN_URI, uri);
        cv.put(COLUMN_THUMB, data);
        cv.put(COLUMN_SIZE, size);
        return db.insert(VIDEOSTABLENAME, null , cv) != -1;
    }

    public boolean updateVideo(ChartItem video) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The id is written with the same value used in the where clause, so only title and
        // description change. Returns false if no row has that index.
        cv.put(COLUMN_ID, video.getIndex());
        cv.put(COLUMN_TITLE, video.getName());
        cv.put(COLUMN_DESCRIPTION, video.getCaption());
        return db.update(VIDEOSTABLENAME, cv, "ID = ?", new String[]{String.valueOf(video.getIndex())}) > 0;
    }

    public byte[] bitmapToBytes(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the stored bytes decode back to the same pixels.
        image.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);


        return stream.toByteArray();

    }

    public Cursor queryImages() {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + IMAGESTABLENAME, null);
        return c;

    }

    // Deletes a single image
    public boolean deleteImage(int videoid) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(IMAGESTABLENAME, "ID = ?",
                new String[]{String.valueOf(videoid)}) > 0;
    }

    public boolean deleteAllVideos() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A where clause of "1" matches every row and makes delete return the row count, so an
        // already empty table yields false.
        return db.delete(VIDEOSTABLENAME, "1", null) > 0;
    }

    public boolean deleteAllImages() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(IMAGESTABLENAME, "1", null) > 0;
    }

}
