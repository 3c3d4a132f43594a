/*
 * Keeps received notification ids in a local SQLite database so they can be listed and removed
 * later. addNotificationID inserts one id, getAllNotification returns every stored id as a string,
 * and deleteNotification removes the rows matching an id. The schema is version 1; on upgrade,
 * both tables are dropped and recreated, which discards the stored ids.
 */
package com.lorvilia.mobikul.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHandler extends SQLiteOpenHelper {


    private static final String DATABASE_NAME = "notification_database";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NOTIFICATION_DATA = "NOTIFICATION";
    private static final String KEY_NOTIFICATION_ID = "id";


    private static final String TABLE_SHARED_DATA = "SHARED";
    private static final String KEY_STORE_ID = "id";


    public DataBaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the INTEGER PRIMARY KEY, so each id is stored once. Ids passed as numeric strings
        // are stored as integers through SQLite column affinity.
        String CREATE_NOTIFICATION_DATA_TABLE = "CREATE TABLE " + TABLE_NOTIFICATION_DATA + "("
                + KEY_NOTIFICATION_ID + " INTEGER PRIMARY KEY"
                + ")";
        db.execSQL(CREATE_NOTIFICATION_DATA_TABLE);


        String CREATE_SHARED_DATA_TABLE = "CREATE TABLE " + TABLE_SHARED_DATA + "("
                + KEY_STORE_ID + " INTEGER"
                + ")";
        db.execSQL(CREATE_SHARED_DATA_TABLE);

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION_DATA);
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHARED_DATA);

        // Create tables again
        onCreate(db);
    }

    public void addNotificationID(String notificatioId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Inserting an id that is already present violates the primary key. SQLiteDatabase.insert
        // then returns -1 instead of throwing, and that result is not checked here.
        values.put(KEY_NOTIFICATION_ID, notificatioId);

        db.insert(TABLE_NOTIFICATION_DATA, null, values);
        db.close();
    }

    public List<String> getAllNotification() {
        List<String> notificationList = new ArrayList<String>();
        String selectQuery = "SELECT  * FROM " + TABLE_NOTIFICATION_DATA;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // Column 0 is id, and getString gives its text form, so a stored 42 comes back as
                // "42".
                notificationList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return notificationList;
    }

    public void deleteNotification(String notificationID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a parameter. If no row matches, nothing is deleted and no error is
        // raised.
        db.delete(TABLE_NOTIFICATION_DATA, KEY_NOTIFICATION_ID + " = ?",
                new String[]{notificationID});
        db.close();
    }


}
