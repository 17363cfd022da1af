/*
 * Keeps one SQLiteOpenHelper per process, with two tables of the same shape: JSON analytics
 * payloads and Airbreak XML notices. PayloadDatabaseThread adds rows, reads the oldest ones
 * together with their id range, and later deletes that range. Because ids only grow, rows added
 * after a read fall outside the range it returned. Failures in add and remove are logged through
 * eToGaOnly and returned as false or -1 rather than thrown.
 */
package com.teltevik.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltevik.Log;
import com.teltevik.analytics.models.BasePayload;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the payloads waiting to be sent: one table for the analytics JSON payloads and
 * one for the Airbreak XML notices, each row with an increasing id.
 */
public class PayloadDatabase extends SQLiteOpenHelper {
    private static final String TAG = "PayloadDatabase";

    private static final String DATABASE_NAME = "teltevik_analytics.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "payloads";
    private static final String AIRBREAK_TABLE = "airbreak_payloads";
    private static final String ID = "id";
    private static final String PAYLOAD = "payload";

    /**
     * Shared by every getInstance caller and created on the first call.
     */
    private static PayloadDatabase sInstance;

    private final JsonPayloadSerializer mSerializer = new JsonPayloadSerializer();

    /**
     * Synchronized so that simultaneous first calls create only one helper. The application
     * context keeps the singleton from holding an activity.
     */
    public static synchronized PayloadDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PayloadDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    private PayloadDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT makes SQLite never reuse an id, which keeps the range deletes away from
        // newer rows.
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PAYLOAD + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + AIRBREAK_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PAYLOAD + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored payload and recreates both tables empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + AIRBREAK_TABLE);
        onCreate(db);
    }

    public long getRowCount() {
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE);
    }

    public long getAirbreakRowCount() {
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), AIRBREAK_TABLE);
    }

    boolean addPayload(String json) {
        return add(TABLE, json);
    }

    boolean addAirbreakPayload(String xml) {
        return add(AIRBREAK_TABLE, xml);
    }

    /**
     * Reads the oldest payloads, at most limit of them, and passes them with their id range. A row
     * that does not parse is skipped.
     */
    void getPayloads(int limit, IPayloadDatabaseLayer.PayloadCallback callback) {
        // Both ends stay -1 when no row parses or the table is empty.
        long minId = -1;
        long maxId = -1;
        List<BasePayload> payloads = new ArrayList<BasePayload>();
        // Reads in ascending id order, so a batch is the oldest rows, at most limit of them.
        Cursor cursor = getWritableDatabase().query(TABLE, new String[]{ID, PAYLOAD}, null, null, null, null, ID + " ASC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                try {
                    payloads.add(mSerializer.deserialize(cursor.getString(1)));
                } catch (Exception e) {
                    // Goes only to Google Analytics, so a parse failure is not reported back into
                    // this database.
                    Log.eToGaOnly(true, TAG, "Skipping a payload that does not parse. Id: " + id, e);
                    continue;
                }
                // The range starts at the first row that parsed. With ids 4, 5 (unparsable) and 6,
                // the range is 4–6 and holds two payloads, so removing it also drops row 5.
                if (minId == -1) {
                    minId = id;
                }
                maxId = id;
            }
        } finally {
            cursor.close();
        }
        callback.onPayload(minId, maxId, payloads);
    }

    /**
     * Passes the oldest Airbreak notice with its id as both ends of the range, or null when none
     * is stored.
     */
    void getAirbreakPayload(IPayloadDatabaseLayer.AirbreakPayloadCallback callback) {
        long id = -1;
        String payload = null;
        // The limit of "1" fetches just the oldest notice.
        Cursor cursor = getWritableDatabase().query(AIRBREAK_TABLE, new String[]{ID, PAYLOAD}, null, null, null, null, ID + " ASC", "1");
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                payload = cursor.getString(1);
            }
        } finally {
            cursor.close();
        }
        // Passes -1 and null when the table has no rows.
        callback.onPayload(id, id, payload);
    }

    int removePayloads(long minId, long maxId) {
        return remove(TABLE, minId, maxId);
    }

    int removeAirbreakPayloads(long minId, long maxId) {
        return remove(AIRBREAK_TABLE, minId, maxId);
    }

    private boolean add(String table, String payload) {
        try {
            ContentValues values = new ContentValues();
            values.put(PAYLOAD, payload);
            // SQLiteDatabase.insert returns -1 on failure, which becomes false here.
            return getWritableDatabase().insert(table, null, values) != -1;
        } catch (Throwable e) {
            Log.eToGaOnly(true, TAG, "Failed to add a payload to " + table, e);
            return false;
        }
    }

    /**
     * Deletes the rows with ids from minId to maxId and returns how many went, or -1 on failure.
     */
    private int remove(String table, long minId, long maxId) {
        try {
            // Both bounds are inclusive, so minId 4 and maxId 6 delete ids 4, 5 and 6.
            return getWritableDatabase().delete(table, ID + " >= ? AND " + ID + " <= ?",
                    new String[]{String.valueOf(minId), String.valueOf(maxId)});
        } catch (Throwable e) {
            Log.eToGaOnly(true, TAG, "Failed to remove payloads from " + table, e);
            // Returning -1 lets callers tell a failure apart from a range that matched 0 rows.
            return -1;
        }
    }
}
