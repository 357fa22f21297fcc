/*
 * Creates and versions the local SQLite database that buffers analytics. It holds one
 * PAYMENT_EVENT row per payment, keyed by its token, plus USER_EVENT and USER_EXCEPTION rows that
 * repeat that token in a non-unique _id column, so many rows can belong to one payment. An upgrade
 * discards every stored row and rebuilds the same three tables.
 */
package com.cashfree.pg.analytics.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class CFDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
     * devices whose stored database has a lower version.
     */
    private static final int VERSION = 1;

    public CFDatabaseHelper(Context context) {
        super(context, "CFPGCore", null, VERSION);
    }

    /**
     * Builds the statement by plain concatenation, e.g. "USER_EVENT" gives "DROP TABLE IF EXISTS
     * USER_EVENT;"; IF EXISTS keeps the drop from failing when the table was never created.
     */
    public final String dropTableQuery(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName + ";";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // extra_params is the only nullable column across the three tables, so a user event may be
        // stored without extra parameters.
        db.execSQL("create table PAYMENT_EVENT(_id TEXT PRIMARY KEY, environment TEXT NOT NULL, app_id TEXT NOT NULL, sdk_version TEXT NOT NULL, release_version TEXT NOT NULL, source TEXT NOT NULL, request_id TEXT NOT NULL, contexts TEXT NOT NULL, timestamp INTEGER NOT NULL);");
        db.execSQL("create table USER_EVENT(_id TEXT NOT NULL, name TEXT NOT NULL, network_type TEXT NOT NULL, free_ram TEXT NOT NULL, extra_params TEXT , timestamp INTEGER NOT NULL);");
        db.execSQL("create table USER_EXCEPTION(_id TEXT NOT NULL, exception_level TEXT NOT NULL, exception_culprit TEXT NOT NULL, exception_values TEXT NOT NULL, timestamp INTEGER NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(dropTableQuery("PAYMENT_EVENT"));
        db.execSQL(dropTableQuery("USER_EVENT"));
        db.execSQL(dropTableQuery("USER_EXCEPTION"));

        // Recreates the tables with the same statements as onCreate; both copies must be edited
        // together or fresh and upgraded installs end up with different schemas.
        db.execSQL("create table PAYMENT_EVENT(_id TEXT PRIMARY KEY, environment TEXT NOT NULL, app_id TEXT NOT NULL, sdk_version TEXT NOT NULL, release_version TEXT NOT NULL, source TEXT NOT NULL, request_id TEXT NOT NULL, contexts TEXT NOT NULL, timestamp INTEGER NOT NULL);");
        db.execSQL("create table USER_EVENT(_id TEXT NOT NULL, name TEXT NOT NULL, network_type TEXT NOT NULL, free_ram TEXT NOT NULL, extra_params TEXT , timestamp INTEGER NOT NULL);");
        db.execSQL("create table USER_EXCEPTION(_id TEXT NOT NULL, exception_level TEXT NOT NULL, exception_culprit TEXT NOT NULL, exception_values TEXT NOT NULL, timestamp INTEGER NOT NULL);");
    }
}
