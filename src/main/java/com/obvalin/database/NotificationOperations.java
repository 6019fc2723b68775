/*
 * Keeps task notifications in a local SQLite table, each one serialized by Gson into a single text
 * column. The auto-incremented id records arrival order. getAllNotifications reads rows back in
 * that order and turns each JSON string into an AppNotification. deleteAllNotifications empties
 * the table. The table is created on the first database open.
 */
package com.obvalin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.obvalin.model.AppNotification;

import java.util.ArrayList;

/**
 * The task notifications kept on the device, in the order they arrived.
 */
public class NotificationOperations extends SQLiteOpenHelper {

    private static final String TABLE = "notifications";

    public NotificationOperations(Context context) {
        super(context, "notifications.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses ids, even after deleteAllNotifications, so ordering by id
        // stays arrival order.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, notification TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertNotification(AppNotification notification) {
        ContentValues values = new ContentValues();
        values.put("notification", new Gson().toJson(notification));
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Oldest first.
     */
    public ArrayList<AppNotification> getAllNotifications() {
        ArrayList<AppNotification> notifications = new ArrayList<>();
        // Ordering by id gives insertion order. The cursor is closed by try-with-resources, and an
        // empty table yields an empty list.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"notification"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                notifications.add(new Gson().fromJson(cursor.getString(0), AppNotification.class));
            }
        }
        return notifications;
    }

    public void deleteAllNotifications() {
        // A null where clause deletes every row.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
