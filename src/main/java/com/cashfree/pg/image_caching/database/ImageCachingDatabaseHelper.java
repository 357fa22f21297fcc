/*
 * Defines and opens the SQLite database behind the image cache: a single table holding each url
 * with its image blob and two timestamps in seconds. Upgrading to a higher version drops the table
 * and recreates it, so every cached image is discarded.
 */
package com.cashfree.pg.image_caching.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ImageCachingDatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "CF_IMAGES";
    static final int DB_VERSION = 1;

    public static final String IMAGES_TABLE_NAME = "IMAGES";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_CREATED_TIMESTAMP = "created_timestamp";
    public static final String COLUMN_ACCESSED_TIMESTAMP = "accessed_timestamp";
    public static final String COLUMN_IMAGE = "image";

    /**
     * _id autoincrements and is the key the LRU delete keeps or removes. url has no unique
     * constraint, so repeated urls are allowed.
     */
    private static final String IMAGES_TABLE_QUERY =
            "create table " + IMAGES_TABLE_NAME + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_URL + " TEXT NOT NULL, "
                    + COLUMN_CREATED_TIMESTAMP + " INTEGER NOT NULL, "
                    + COLUMN_ACCESSED_TIMESTAMP + " INTEGER NOT NULL, "
                    + COLUMN_IMAGE + " BLOB );";

    private String dropTableQuery(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName + ";";
    }

    public ImageCachingDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(IMAGES_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(dropTableQuery(IMAGES_TABLE_NAME));
        db.execSQL(IMAGES_TABLE_QUERY);
    }
}
