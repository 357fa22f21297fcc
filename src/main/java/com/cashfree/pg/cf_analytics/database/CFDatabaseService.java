/*
 * Stores and reads analytics rows in the SQLite database of a CFDatabaseHelper, sending most work
 * through a shared ExecutorService. The add methods and the two callback-based reads queue their
 * work and return at once, handing results back through IAction or Runnable callbacks on an
 * executor thread. The batch read pulls up to 20 of the oldest payment events and attaches their
 * user events and exceptions by token. deletePaymentEvent instead runs on the caller's thread,
 * removes a payment with its child rows, and closes the helper.
 */
package com.cashfree.pg.cf_analytics.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cashfree.pg.base.IAction;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class CFDatabaseService {

    /**
     * Shared instance set by initialize; getInstance returns null until initialize has run, and a
     * later initialize replaces it.
     */
    public static CFDatabaseService INSTANCE;

    public final CFDatabaseHelper cfDatabaseHelper;

    /**
     * Runs every queued write plus the batch and count reads; getAllEvents, getAllExceptions,
     * ifExists and deletePaymentEvent do not submit to it themselves.
     */
    public final ExecutorService executor;

    public CFDatabaseService(CFDatabaseHelper cfDatabaseHelper, ExecutorService executor) {
        this.cfDatabaseHelper = cfDatabaseHelper;
        this.executor = executor;
    }

    public static CFDatabaseService getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized against concurrent calls; each call builds a new service, so the most recent
     * helper and executor take effect.
     */
    public static synchronized void initialize(CFDatabaseHelper cfDatabaseHelper, ExecutorService executor) {
        INSTANCE = new CFDatabaseService(cfDatabaseHelper, executor);
    }

    /**
     * Queues the insert and runs sqLiteCallback, if given, on the executor thread after it.
     * SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so the callback
     * also runs when no row was stored.
     */
    public void addException(CFLoggedException cfLoggedException, Runnable sqLiteCallback) {
        executor.execute(() -> {

            SQLiteDatabase db = cfDatabaseHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The exception's token goes into the shared _id column, which is how getAllExceptions
            // later finds it for its payment.
            values.put("_id", cfLoggedException.getToken());
            values.put("exception_level", cfLoggedException.getLevel());
            values.put("exception_culprit", cfLoggedException.getCulprit());
            values.put("timestamp", cfLoggedException.getTimestamp());
            values.put("exception_values", cfLoggedException.getCfLoggedExceptionValues());

            db.insert("USER_EXCEPTION", null, values);

            if (sqLiteCallback != null)
                sqLiteCallback.run();
        });
    }

    /**
     * No callback here, so callers cannot tell when or whether the row was written.
     */
    public void addEvent(CFDbEvent cfDbEvent) {
        executor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("_id", cfDbEvent.getToken());
            values.put("name", cfDbEvent.getName());
            values.put("network_type", cfDbEvent.getNetworkType());
            values.put("free_ram", cfDbEvent.getMemoryAvailable());
            values.put("extra_params", cfDbEvent.getExtraParameters());
            values.put("timestamp", cfDbEvent.getTimestamp());

            cfDatabaseHelper.getWritableDatabase().insert("USER_EVENT", null, values);
        });
    }

    public void addPaymentEvent(PaymentEvent paymentEvent) {
        executor.execute(() -> {
            SQLiteDatabase db = cfDatabaseHelper.getWritableDatabase();

            // The existence check and the insert run inside the same queued task, so adding a
            // payment whose token is already stored does nothing rather than failing on the
            // primary key.
            if (!ifExists(db, paymentEvent.getToken())) {
                ContentValues values = new ContentValues();
                values.put("_id", paymentEvent.getToken());
                values.put("environment", paymentEvent.getEnvironment());
                values.put("sdk_version", paymentEvent.getSdkVersion());
                values.put("release_version", paymentEvent.getRelease());
                values.put("source", paymentEvent.getSource());
                values.put("request_id", paymentEvent.getRequestId());
                values.put("contexts", paymentEvent.getContexts());
                values.put("timestamp", paymentEvent.getTimestamp());

                db.insert("PAYMENT_EVENT", null, values);
            }
        });
    }

    /**
     * Delivers true to action on the executor thread when PAYMENT_EVENT has at least one row, e.g.
     * 0 rows gives false and 3 gives true; user events and exceptions are not counted.
     */
    public void checkIfPaymentsPresent(IAction<Boolean> action) {
        executor.execute(() -> action.onAction(DatabaseUtils.queryNumEntries(cfDatabaseHelper.getReadableDatabase(), "PAYMENT_EVENT") > 0));
    }

    public void close() {
        cfDatabaseHelper.close();
    }

    /**
     * Runs synchronously on the caller's thread, not the executor. The token removes the payment
     * row and every USER_EVENT and USER_EXCEPTION row sharing it, e.g. a payment with 4 events and
     * 1 exception clears 6 rows.
     */
    public void deletePaymentEvent(PaymentEvent paymentEvent) {
        SQLiteDatabase db = cfDatabaseHelper.getWritableDatabase();
        String[] whereArgs = {paymentEvent.getToken()};

        db.delete("PAYMENT_EVENT", "_id = ?", whereArgs);
        db.delete("USER_EVENT", "_id = ?", whereArgs);
        db.delete("USER_EXCEPTION", "_id = ?", whereArgs);

        // Closes the helper's database after the deletes; later getWritableDatabase or
        // getReadableDatabase calls open it again.
        close();
    }

    /**
     * Runs on whatever thread calls it, which is the executor thread when called from
     * getBatchPaymentEvents; returns an empty list when no row has the token.
     */
    public final List<CFDbEvent> getAllEvents(String token) {
        // Ascending timestamp order returns events oldest first, e.g. stored timestamps 30, 10, 20
        // come back as 10, 20, 30.
        Cursor eventCursor = cfDatabaseHelper.getReadableDatabase().query("USER_EVENT", null, "_id = ?", new String[]{token}, null, null, "timestamp ASC");

        ArrayList<CFDbEvent> cfDbEvents = new ArrayList<>();
        while (eventCursor.moveToNext()) {

            CFDbEvent cfDbEvent = new CFDbEvent(
                    eventCursor.getString(eventCursor.getColumnIndex("_id")),
                    eventCursor.getString(eventCursor.getColumnIndex("name")),
                    eventCursor.getString(eventCursor.getColumnIndex("network_type")),
                    eventCursor.getString(eventCursor.getColumnIndex("free_ram")),
                    eventCursor.getString(eventCursor.getColumnIndex("extra_params")),
                    eventCursor.getLong(eventCursor.getColumnIndex("timestamp"))
            );
            cfDbEvents.add(cfDbEvent);
        }

        // The list holds values read out of the cursor, so it stays usable after the cursor is
        // closed.
        eventCursor.close();
        return cfDbEvents;
    }

    public final ArrayList<CFLoggedException> getAllExceptions(String token) {
        Cursor exceptionCursor = cfDatabaseHelper.getReadableDatabase().query("USER_EXCEPTION", null, "_id = ?", new String[]{token}, null, null, "timestamp ASC");

        ArrayList<CFLoggedException> cfLoggedExceptions = new ArrayList<>();
        while (exceptionCursor.moveToNext()) {
            // Columns are read by name, so the argument order here follows the CFLoggedException
            // constructor rather than the table's column order.
            CFLoggedException cfLoggedException = new CFLoggedException(
                    exceptionCursor.getString(exceptionCursor.getColumnIndex("_id")),
                    exceptionCursor.getString(exceptionCursor.getColumnIndex("exception_values")),
                    exceptionCursor.getString(exceptionCursor.getColumnIndex("exception_level")),
                    exceptionCursor.getString(exceptionCursor.getColumnIndex("exception_culprit")),
                    exceptionCursor.getLong(exceptionCursor.getColumnIndex("timestamp"))
            );
            cfLoggedExceptions.add(cfLoggedException);
        }
        exceptionCursor.close();
        return cfLoggedExceptions;
    }

    /**
     * Hands the callback a list on the executor thread; the list is empty when no payment is
     * stored.
     */
    public void getBatchPaymentEvents(IAction<List<PaymentEvent>> paymentEventsIAction) {
        executor.execute(() -> {
            SQLiteDatabase dbRead = cfDatabaseHelper.getReadableDatabase();

            // Ascending timestamp with limit 20 takes the oldest twenty payments; with 25 stored,
            // the 20 earliest come back and the other 5 wait until earlier ones are deleted.
            Cursor paymentCursor = dbRead.query("PAYMENT_EVENT", null, null, null, null, null, "timestamp ASC", " 20");

            ArrayList<PaymentEvent> paymentEvents = new ArrayList<>();
            while (paymentCursor.moveToNext()) {

                PaymentEvent paymentEvent = new PaymentEvent(
                        paymentCursor.getString(paymentCursor.getColumnIndex("_id")),
                        paymentCursor.getString(paymentCursor.getColumnIndex("environment")),
                        paymentCursor.getString(paymentCursor.getColumnIndex("sdk_version")),
                        paymentCursor.getString(paymentCursor.getColumnIndex("source")),
                        paymentCursor.getString(paymentCursor.getColumnIndex("request_id")),
                        paymentCursor.getString(paymentCursor.getColumnIndex("release_version")),
                        paymentCursor.getString(paymentCursor.getColumnIndex("contexts")),
                        paymentCursor.getLong(paymentCursor.getColumnIndex("timestamp")),
                        null
                );

                // Child rows are joined by token with two extra queries per payment, so a full
                // batch of 20 runs 40 more queries on this thread.
                paymentEvent.setCfDbEventList(getAllEvents(paymentEvent.getToken()));
                paymentEvent.setCfLoggedExceptions(getAllExceptions(paymentEvent.getToken()));

                paymentEvents.add(paymentEvent);
            }

            paymentCursor.close();

            paymentEventsIAction.onAction(paymentEvents);
        });
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Uses the database handle given by the caller, so the check shares the connection of the
     * surrounding insert; only _id is fetched because just the row count matters.
     */
    public final boolean ifExists(SQLiteDatabase dbRead, String id) {
        String[] columns = {"_id"};
        String selection = "_id = ?";
        String[] selectionArgs = {id};

        Cursor cursor = dbRead.query("PAYMENT_EVENT", columns, selection, selectionArgs, null, null, null);
        boolean status = cursor.getCount() > 0;
        cursor.close();
        return status;
    }
}
