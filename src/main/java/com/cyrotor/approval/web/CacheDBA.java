/*
 * Stores each GroupData row as one table record per field, keyed by row and field index, and
 * rebuilds the rows in index order. Both methods are synchronized on the helper, so a save and a
 * load never interleave. Only the labels and values of the fields are stored. Field names, other
 * field attributes and the group's own attributes are not.
 */
package com.cyrotor.approval.web;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite cache of the company (city) list, so the login screen can offer it when the server
 * cannot be reached.
 */
public class CacheDBA extends SQLiteOpenHelper {
    private static final String DB_NAME = "approval_cache.db";
    private static final String TABLE_CITY = "city_list";

    public CacheDBA(Context context) {
        // Schema version 1. onUpgrade is empty, so raising this number would leave the old table
        // as it is.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CITY
                + " (row_index INTEGER, field_index INTEGER, label TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces what is kept with the rows of data.
     */
    public synchronized void saveCityList(GroupData data) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and all the inserts commit together, so a failure partway through keeps the
        // old list.
        db.beginTransaction();
        try {
            // Clearing first makes the save a full replacement rather than a merge.
            db.delete(TABLE_CITY, null, null);
            for (int i = 0; i < data.getRowSize(); i++) {
                Fields row = data.getRows().get(i);
                for (int j = 0; j < row.getFieldsCount(); j++) {
                    Field field = row.getFields().get(j);
                    ContentValues values = new ContentValues();
                    // The indexes keep the order: the second field of the third row is stored as
                    // row 2, field 1.
                    values.put("row_index", i);
                    values.put("field_index", j);
                    values.put("label", field.getLabel());
                    values.put("value", field.getValue());
                    db.insert(TABLE_CITY, null, values);
                }
            }
            // Without this call, endTransaction rolls back the delete and the inserts.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The kept list, empty (never null) when nothing is kept.
     */
    public synchronized GroupData getCityList() {
        GroupData data = new GroupData();
        // field_index is used only in the ORDER BY; it is not read back.
        Cursor cursor = getReadableDatabase().query(TABLE_CITY, new String[] {"row_index", "label", "value"},
                null, null, null, null, "row_index, field_index");
        try {
            int lastRow = -1;
            Fields row = null;
            while (cursor.moveToNext()) {
                // A new row starts at the first record and whenever row_index changes. Records
                // (0,0), (0,1), (1,0) give one row of two fields and one of a single field. A
                // saved row with no fields has no records, so it does not come back.
                if (row == null || cursor.getInt(0) != lastRow) {
                    lastRow = cursor.getInt(0);
                    row = new Fields();
                    data.addRow(row);
                }
                Field field = new Field();
                field.setLabel(cursor.getString(1));
                field.setValue(cursor.getString(2));
                row.addField(field);
            }
        } finally {
            cursor.close();
        }
        return data;
    }
}
