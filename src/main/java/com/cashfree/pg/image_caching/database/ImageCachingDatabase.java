/*
 * Caches image bytes by URL in a SQLite table and keeps that table bounded. Each public operation
 * except getExecutorService is submitted to the shared executor, where it opens the database,
 * works on it and closes it; reads then pass their result to a callback on that executor thread.
 * Rows carry a created time, used to expire entries after 30 days, and an accessed time, refreshed
 * on reads and used to keep only the 50 most recently used rows. performCleanup applies both
 * limits, while the other methods insert, read and touch rows.
 */
package com.cashfree.pg.image_caching.database;

import static com.cashfree.pg.image_caching.database.ImageCachingDatabaseHelper.COLUMN_ACCESSED_TIMESTAMP;
import static com.cashfree.pg.image_caching.database.ImageCachingDatabaseHelper.COLUMN_CREATED_TIMESTAMP;
import static com.cashfree.pg.image_caching.database.ImageCachingDatabaseHelper.COLUMN_ID;
import static com.cashfree.pg.image_caching.database.ImageCachingDatabaseHelper.COLUMN_IMAGE;
import static com.cashfree.pg.image_caching.database.ImageCachingDatabaseHelper.COLUMN_URL;
import static com.cashfree.pg.image_caching.database.ImageCachingDatabaseHelper.IMAGES_TABLE_NAME;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cashfree.pg.base.IAction;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class ImageCachingDatabase {

    private final ImageCachingDatabaseHelper icDatabaseHelper;
    private final ExecutorService executorService;
    /**
     * Upper bound on rows kept by the LRU pass, and cleanup only runs that pass when the count
     * exceeds it.
     */
    private final int MAX_DATABASE_ROWS = 50;

    public ImageCachingDatabase(Context context, ExecutorService executorService) {
        this.icDatabaseHelper = new ImageCachingDatabaseHelper(context);
        this.executorService = executorService;
    }

    /**
     * Always inserts a new row, so adding a url that is already cached leaves two rows for it;
     * both timestamps start at the given value.
     */
    public void addImage(String url, byte[] image, long timeStamp) {
        executorService.execute(() -> {
            SQLiteDatabase db = icDatabaseHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(ImageCachingDatabaseHelper.COLUMN_URL, url);
            contentValues.put(ImageCachingDatabaseHelper.COLUMN_IMAGE, image);
            contentValues.put(ImageCachingDatabaseHelper.COLUMN_CREATED_TIMESTAMP, timeStamp);
            contentValues.put(ImageCachingDatabaseHelper.COLUMN_ACCESSED_TIMESTAMP, timeStamp);
            db.insert(ImageCachingDatabaseHelper.IMAGES_TABLE_NAME, null, contentValues);
            db.close();
        });
    }

    void deleteBasedOnLRU(SQLiteDatabase db) {
        if (db.isOpen()) {
            // Keeps the rows with the 50 newest access times and deletes every other row.
            db.execSQL("DELETE FROM " + IMAGES_TABLE_NAME + " WHERE " + COLUMN_ID + " NOT IN ( " +
                    "SELECT " + COLUMN_ID + " FROM " + IMAGES_TABLE_NAME + " ORDER BY " + COLUMN_ACCESSED_TIMESTAMP + " DESC LIMIT " + MAX_DATABASE_ROWS +
                    ")");
        }
    }

    void deleteExpiredEntries(SQLiteDatabase db) {
        if (db.isOpen()) {
            // Delete the keys which has expired on comparing with current time
            String expirySQLQuery = "DELETE FROM " +
                    IMAGES_TABLE_NAME +
                    " WHERE " +
                    COLUMN_CREATED_TIMESTAMP +
                    " <= " +
                    ((System.currentTimeMillis() / 1000) - (30 * 24 * 60 * 60)); // deleting images which are older than 30 days
            // The cutoff is now minus 2,592,000 seconds: with now at 3,000,000, any row created at
            // or before 408,000 is deleted. Expiry uses the created time, so frequent reads do not
            // extend a row's life.
            try {
                db.execSQL(expirySQLQuery);
            } catch (Exception e) {
                // A failed delete is printed and ignored, and cleanup goes on to the row count.
                e.printStackTrace();
            }
        }

    }

    /**
     * Exposed so network requests run on the same executor as database work.
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void getImageFromUrl(String url, IAction<byte[]> action) {
        executorService.execute(() -> {
            SQLiteDatabase db = icDatabaseHelper.getWritableDatabase();
            Cursor cursor = db.query(IMAGES_TABLE_NAME, null, COLUMN_URL + " = ?", new String[]{url}, null, null, null);
            byte[] imageBytes = null;
            // When a url has duplicate rows, the loop keeps the blob of the last row returned.
            while (cursor.moveToNext()) {
                imageBytes = cursor.getBlob(cursor.getColumnIndex(COLUMN_IMAGE));
            }
            cursor.close();

            // Only a hit refreshes the access time, which shields the row from the LRU pass.
            if (imageBytes != null) {
                long timeStamp = System.currentTimeMillis() / 1000;
                updateAccessedTimeStamp(url, timeStamp, db);
            }

            db.close();
            // Called on the executor thread, with null when the url is not cached.
            action.onAction(imageBytes);
        });
    }

    public void getImageListNotPresent(List<String> imageUrls, IAction<List<String>> action) {
        executorService.execute(() -> {
            SQLiteDatabase db = icDatabaseHelper.getWritableDatabase();
            // One placeholder per url builds a bound IN clause, so three urls give "url IN
            // (?,?,?)".
            String[] questionMarks = new String[imageUrls.size()];
            Arrays.fill(questionMarks, "?");

            String selection = COLUMN_URL + " IN (" + TextUtils.join(",", questionMarks) + ")";
            String[] selectionArgs = imageUrls.toArray(new String[0]);
            String[] projection = new String[]{COLUMN_URL};

            Cursor cursor = db.query(IMAGES_TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            List<String> savedEntries = new ArrayList<>();
            while (cursor.moveToNext()) {
                savedEntries.add(cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
            }
            cursor.close();

            long timeStamp = System.currentTimeMillis() / 1000;
            // Cached urls count as used, so a prefetch refreshes them for the LRU pass.
            updateAccessedTimeStampBulk(savedEntries, timeStamp, db);
            db.close();

            // removeAll drops every occurrence, so a url repeated in the input is left out
            // entirely when cached and kept twice when not.
            List<String> totalEntries = new ArrayList<>(imageUrls);
            totalEntries.removeAll(savedEntries);

            action.onAction(totalEntries);
        });
    }

    public void performCleanup() {
        executorService.execute(() -> {
            try {
                SQLiteDatabase db = icDatabaseHelper.getWritableDatabase();
                // Expired rows go first so the count below reflects only what survived, and the
                // LRU delete runs only above 50 rows.
                deleteExpiredEntries(db);
                if (DatabaseUtils.queryNumEntries(icDatabaseHelper.getReadableDatabase(), IMAGES_TABLE_NAME) > MAX_DATABASE_ROWS) {
                    deleteBasedOnLRU(db);
                }
                db.close();
            } catch (Exception e) {
                // Failures are logged and the rest of the cleanup is skipped, with nothing
                // reported to the caller.
                CFLoggerService.getInstance().e("ImageCachingDatabase", e.getMessage());
            }
        });
    }

    /**
     * Closes the database it is given, so callers must not use db afterwards.
     */
    void updateAccessedTimeStamp(String url, long timeStamp, SQLiteDatabase db) {
        String selection = COLUMN_URL + " = ?";
        String[] selectionArgs = {url};

        ContentValues contentValues = new ContentValues();
        contentValues.put(ImageCachingDatabaseHelper.COLUMN_ACCESSED_TIMESTAMP, timeStamp);

        db.update(ImageCachingDatabaseHelper.IMAGES_TABLE_NAME, contentValues, selection, selectionArgs);
        db.close();
    }

    void updateAccessedTimeStampBulk(List<String> savedEntries, long timeStamp, SQLiteDatabase db) {
        // Uses the same placeholder scheme as getImageListNotPresent, one ? per saved url.
        String[] questionMarks = new String[savedEntries.size()];
        Arrays.fill(questionMarks, "?");

        String selection = ImageCachingDatabaseHelper.COLUMN_URL + " IN (" + TextUtils.join(",", questionMarks) + ")";
        String[] selectionArgs = savedEntries.toArray(new String[0]);

        ContentValues contentValues = new ContentValues();
        contentValues.put(ImageCachingDatabaseHelper.COLUMN_ACCESSED_TIMESTAMP, timeStamp);

        db.update(ImageCachingDatabaseHelper.IMAGES_TABLE_NAME, contentValues, selection, selectionArgs);

        db.close();
    }
}
