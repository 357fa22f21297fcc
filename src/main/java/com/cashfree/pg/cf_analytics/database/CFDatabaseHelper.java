/*
 * Creates and upgrades the local SQLite database "CFPGCore", which holds three tables: payment
 * records, user events and user exceptions. SQLiteOpenHelper calls onCreate on the first open and
 * onUpgrade whenever DB_VERSION exceeds the stored version. The upgrade drops all three tables and
 * recreates them, so every stored row is lost. The column-name constants are public and shared
 * across the tables.
 */
package com.cashfree.pg.cf_analytics.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class CFDatabaseHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "CFPGCore";
    /**
     * Changes to the create statements reach existing installs only if this number is raised,
     * which runs onUpgrade and wipes the data.
     */
    static final int DB_VERSION = 1;

    public static final String COLUMN_CONTEXTS = "contexts";
    public static final String COLUMN_ENVIRONMENT = "environment";
    public static final String COLUMN_RELEASE = "release_version";
    public static final String COLUMN_REQUEST_ID = "request_id";
    public static final String COLUMN_SDK_VERSION = "sdk_version";
    public static final String COLUMN_SOURCE = "source";
    /**
     * The order token is stored in a column named "_id"; it is the primary key of the payment
     * table and a plain non-null column in the other two.
     */
    public static final String COLUMN_ORDER_TOKEN = "_id";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_EXTRA_PARAMS = "extra_params";
    public static final String COLUMN_FREE_RAM = "free_ram";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NETWORK_TYPE = "network_type";
    public static final String COLUMN_LEVEL = "exception_level";
    public static final String COLUMN_CULPRIT = "exception_culprit";
    public static final String COLUMN_EXCEPTION_VALUES = "exception_values";


    public static final String PAYMENT_TABLE_NAME = "PAYMENT_EVENT";
    public static final String EVENT_TABLE_NAME = "USER_EVENT";
    public static final String EXCEPTION_TABLE_NAME = "USER_EXCEPTION";

    /**
     * With the token as primary key, the payment table holds at most one row per token; every
     * other column is required.
     */
    private static final String PAYMENT_TABLE_QUERY = "create table " + PAYMENT_TABLE_NAME
            + "(" + COLUMN_ORDER_TOKEN + " TEXT PRIMARY KEY"
            + ", " + COLUMN_ENVIRONMENT + " TEXT NOT NULL"
            + ", " + COLUMN_SDK_VERSION + " TEXT NOT NULL"
            + ", " + COLUMN_RELEASE + " TEXT NOT NULL"
            + ", " + COLUMN_SOURCE + " TEXT NOT NULL"
            + ", " + COLUMN_REQUEST_ID + " TEXT NOT NULL"
            + ", " + COLUMN_CONTEXTS + " TEXT NOT NULL"
            + ", " + COLUMN_TIMESTAMP + " INTEGER NOT NULL"
            + ");";

    /**
     * Event rows have no key, so one token may have many of them; extra_params is the only
     * nullable column in the schema.
     */
    private static final String EVENT_TABLE_QUERY = "create table " + EVENT_TABLE_NAME
            + "(" + COLUMN_ORDER_TOKEN + " TEXT NOT NULL"
            + ", " + COLUMN_NAME + " TEXT NOT NULL"
            + ", " + COLUMN_NETWORK_TYPE + " TEXT NOT NULL"
            + ", " + COLUMN_FREE_RAM + " TEXT NOT NULL"
            + ", " + COLUMN_EXTRA_PARAMS + " TEXT "
            + ", " + COLUMN_TIMESTAMP + " INTEGER NOT NULL"
            + ");";

    private static final String EXCEPTION_TABLE_QUERY = "create table " + EXCEPTION_TABLE_NAME
            + "(" + COLUMN_ORDER_TOKEN + " TEXT NOT NULL"
            + ", " + COLUMN_LEVEL + " TEXT NOT NULL"
            + ", " + COLUMN_CULPRIT + " TEXT NOT NULL"
            + ", " + COLUMN_EXCEPTION_VALUES + " TEXT NOT NULL"
            + ", " + COLUMN_TIMESTAMP + " INTEGER NOT NULL"
            + ");";

    public CFDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    private String dropTableQuery(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName + ";";
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(PAYMENT_TABLE_QUERY);
        database.execSQL(EVENT_TABLE_QUERY);
        database.execSQL(EXCEPTION_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // All tables are dropped before any is recreated; IF EXISTS keeps a drop from failing when
        // a table is missing.
        database.execSQL(dropTableQuery(PAYMENT_TABLE_NAME));
        database.execSQL(dropTableQuery(EVENT_TABLE_NAME));
        database.execSQL(dropTableQuery(EXCEPTION_TABLE_NAME));

        database.execSQL(PAYMENT_TABLE_QUERY);
        database.execSQL(EVENT_TABLE_QUERY);
        database.execSQL(EXCEPTION_TABLE_QUERY);
    }
}
