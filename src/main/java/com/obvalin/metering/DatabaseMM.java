/*
 * Keeps the meter's state in a singleton SQLiteOpenHelper with two tables: a one-row meter table
 * (state and total distance) and current_path, which holds the recorded segments. A caller first
 * inserts segments, sets the flags of those that wait for a route, and adds each route's steps as
 * child rows. getPathToUpload then returns the complete rows not yet sent, and after a successful
 * send markPathUploaded flags exactly those rows. deleteAllCurrentPathItems clears the path but
 * leaves the meter row as it is.
 */
package com.obvalin.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The meter's local store (SQLite): its on/off state and total distance, and the current path as
 * segments. A segment waiting for a directions lookup is stored with section_incomplete and
 * google_path set; the route's steps are then stored under its row (parent_id) and take its place.
 */
public class DatabaseMM extends SQLiteOpenHelper {

    private static final String PATH = "current_path";
    private static DatabaseMM instance;

    private final Context context;

    private DatabaseMM(Context context) {
        super(context, "metering.db", null, 1);
        this.context = context;
    }

    public static synchronized DatabaseMM getInstance(Context context) {
        // The helper is rebuilt when none exists or when it was made for a different application
        // context. Only the application context is stored, so no activity passed in is kept by the
        // singleton.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseMM(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE meter (_id INTEGER PRIMARY KEY, state TEXT, total_distance REAL)");
        // The single meter row starts as "off" with total -1, which getTotalDistance reports as
        // "no total yet". The meter update methods have no WHERE clause, so they rely on this
        // being the only row.
        db.execSQL("INSERT INTO meter VALUES (1, 'off', -1)");
        // A parent_id of -1 marks a top-level segment; any other value is the _id of the segment
        // whose route this row is a step of. The uploaded column starts at 0 and is set to 1 only
        // by markPathUploaded.
        db.execSQL("CREATE TABLE " + PATH + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER,"
                + " source_lat REAL, source_lng REAL, lat REAL, lng REAL, distance REAL,"
                + " section_incomplete INTEGER, google_path INTEGER, time INTEGER, is_mock INTEGER,"
                + " accuracy REAL, gps_on INTEGER, speed REAL, altitude REAL, is_online INTEGER,"
                + " battery INTEGER, uploaded INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteAllCurrentPathItems() {
        getWritableDatabase().delete(PATH, null, null);
    }

    /**
     * "on" or "off".
     */
    public String getMeteringState() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT state FROM meter", null)) {
            // When the meter row is missing, this returns "off".
            return cursor.moveToFirst() ? cursor.getString(0) : "off";
        }
    }

    /**
     * @return the number of rows changed
     */
    public int updateMeteringState(String state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // This normally returns 1, the single meter row, and returns 0 only if that row is
        // missing.
        return getWritableDatabase().update("meter", values, null, null);
    }

    public void updateTotalDistance(double metres) {
        ContentValues values = new ContentValues();
        values.put("total_distance", metres);
        getWritableDatabase().update("meter", values, null, null);
    }

    /**
     * -1 until a total is stored.
     */
    public double getTotalDistance() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT total_distance FROM meter", null)) {
            return cursor.moveToFirst() ? cursor.getDouble(0) : -1;
        }
    }

    /**
     * Stores a segment of the path, or with parentRowId (else -1) a step of that row's route.
     *
     * @return the row id
     */
    public long insertCurrentPathItem(long parentRowId, double srcLat, double srcLng, double dstLat, double dstLng,
                                      double distance, int sectionIncomplete, int googlePath, long timeMillis,
                                      int isMock, float accuracy, int isGpsOn, double speed, double altitude,
                                      int isOnline, int batteryLevel) {
        ContentValues values = new ContentValues();
        // Top-level segments must pass -1 here, because the upload query compares parent_id with
        // -1 to tell segments apart from route steps.
        values.put("parent_id", parentRowId);
        values.put("source_lat", srcLat);
        values.put("source_lng", srcLng);
        values.put("lat", dstLat);
        values.put("lng", dstLng);
        values.put("distance", distance);
        values.put("section_incomplete", sectionIncomplete);
        values.put("google_path", googlePath);
        values.put("time", timeMillis);
        values.put("is_mock", isMock);
        values.put("accuracy", accuracy);
        values.put("gps_on", isGpsOn);
        values.put("speed", speed);
        values.put("altitude", altitude);
        values.put("is_online", isOnline);
        values.put("battery", batteryLevel);
        // The insert returns the new row's id, which callers later use as parentRowId for the
        // route's steps and as the rowId for the update methods. A failed insert returns -1.
        return getWritableDatabase().insert(PATH, null, values);
    }

    public void updateCurrentPathItemSectionIncomplete(long rowId, int sectionIncomplete) {
        ContentValues values = new ContentValues();
        values.put("section_incomplete", sectionIncomplete);
        // The rowId is bound as a selection argument, and an unknown id updates nothing.
        getWritableDatabase().update(PATH, values, "_id = ?", new String[]{"" + rowId});
    }

    public void updateCurrentPathItemSectionIncompleteAndGooglePath(long rowId, int sectionIncomplete, int googlePath) {
        ContentValues values = new ContentValues();
        values.put("section_incomplete", sectionIncomplete);
        values.put("google_path", googlePath);
        getWritableDatabase().update(PATH, values, "_id = ?", new String[]{"" + rowId});
    }

    /**
     * The complete segments not uploaded yet, in path order (a route's steps in the place of their
     * row), each as a JSON object with its row id.
     */
    public JSONArray getPathToUpload() {
        JSONArray path = new JSONArray();
        // The query drops rows that are incomplete or already uploaded, and drops parent segments
        // that have google_path 1, since their child steps replace them. Each row is sorted by its
        // parent's id when it has one, and by its own id otherwise, with _id breaking ties. For
        // example, parent 5 (dropped), its steps 8 and 9, and segment 6 give the sort keys 5, 5
        // and 6, so the order is 8, 9, 6.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT _id AS id, source_lat, source_lng, lat, lng,"
                + " distance, time, is_mock, accuracy, gps_on, speed, altitude, is_online, battery FROM " + PATH
                + " WHERE section_incomplete = 0 AND uploaded = 0 AND NOT (parent_id = -1 AND google_path = 1)"
                + " ORDER BY CASE parent_id WHEN -1 THEN _id ELSE parent_id END, _id", null)) {
            while (cursor.moveToNext()) {
                JSONObject point = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // REAL columns become doubles and every other column becomes a long, so the id
                    // and the flags come out as integers; a NULL value reads as 0.
                    point.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
                            ? cursor.getDouble(i) : cursor.getLong(i));
                }
                path.put(point);
            }
        } catch (JSONException e) {
            // org.json's put throws for NaN or infinite doubles. Such a value in any REAL column
            // ends the whole read with this unchecked exception.
            throw new IllegalStateException(e);
        }
        return path;
    }

    /**
     * Marks the rows of the path given by getPathToUpload as uploaded.
     */
    public void markPathUploaded(JSONArray path) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        // All the marks are committed together or not at all, so a failure partway through leaves
        // none of the rows marked as uploaded.
        db.beginTransaction();
        try {
            for (int i = 0; i < path.length(); i++) {
                // Each entry's "id" is the _id alias that getPathToUpload produced, so the array
                // passed in has to come from that method.
                db.update(PATH, values, "_id = ?", new String[]{"" + path.optJSONObject(i).optLong("id")});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
