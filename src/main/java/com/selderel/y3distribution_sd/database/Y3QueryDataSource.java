/*
 * Keeps consumer rows in a local SQLite table whose columns are the keys of Consumer.toMap().
 * open() must run before updateConsumerData, because that method writes through the database that
 * open() obtains; close() closes the helper. The helper creates the table once, at schema version
 * 1.
 */
package com.selderel.y3distribution_sd.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.selderel.y3distribution_sd.entities.consumer.Consumer;

import java.util.Map;

/**
 * The app's local database: consumer changes made while offline are kept here.
 */
public class Y3QueryDataSource {

    public static final String DATABASE_NAME = "y3distribution.db";
    public static final String TABLE_CONSUMER = "consumer";

    private final Y3SQLiteHelper helper;
    private SQLiteDatabase database;

    public Y3QueryDataSource(Context context) {
        helper = new Y3SQLiteHelper(context);
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /** Stores the consumer's row under the given id, replacing an earlier one. */
    public void updateConsumerData(Consumer consumer, String id) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> field : consumer.toMap().entrySet()) {
            // Every value is stored as text, so the boolean view_details becomes "true" or
            // "false".
            values.put(field.getKey(), String.valueOf(field.getValue()));
        }
        // Put after the loop, so the id argument overrides the consumer's own id.
        values.put("id", id);
        // replace acts as insert-or-replace on the id key: saving id 42 twice leaves one row that
        // holds the later values.
        database.replace(TABLE_CONSUMER, null, values);
    }

    static class Y3SQLiteHelper extends SQLiteOpenHelper {

        Y3SQLiteHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A column for each of the consumer's fields, keyed by id.
            db.execSQL("CREATE TABLE " + TABLE_CONSUMER + " (" + TextUtils.join(" TEXT, ", new Consumer().toMap().keySet())
                    + " TEXT, PRIMARY KEY (id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
