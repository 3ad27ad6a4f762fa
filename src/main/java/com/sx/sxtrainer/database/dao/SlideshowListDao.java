/*
 * Lists, adds and removes slideshow folder entries per user, converting rows to and from
 * SampleRecord with SlideshowEntryMapper. Each method opens the database, performs one query or
 * statement and closes the helper before returning, so calls never share an open connection.
 */
package com.sx.sxtrainer.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sx.sxtrainer.database.TrainerDatabaseHelper;
import com.sx.sxtrainer.database.columns.SlideshowListColumns;
import com.sx.sxtrainer.database.mapper.SlideshowEntryMapper;
import com.sx.sxtrainer.data.SampleRecord;

import java.util.ArrayList;
import java.util.List;

public class SlideshowListDao {

    private TrainerDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public SlideshowListDao(Context context) {
        dbHelper = new TrainerDatabaseHelper(context);
    }

    public List<SampleRecord> getSlideshows(int userId) {
        database = dbHelper.getReadableDatabase();
        List<SampleRecord> slideshowList = new ArrayList<SampleRecord>();
        // Users other than 1 and 2 start with no rows, which gives an empty list.
        String condition = "sl_user_id = '" + userId + "'";
        Cursor cursor = database.query("slideshow_list", SlideshowListColumns.columns, condition,
                null, null, null, null);
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
        // runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            slideshowList.add(SlideshowEntryMapper.fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        dbHelper.close();
        return slideshowList;
    }

    public void insertSlideshow(SampleRecord record) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = SlideshowEntryMapper.toValues(record);
        // _idSl is not supplied, so SQLite assigns it.
        database.insert("slideshow_list", null, values);
        dbHelper.close();
    }

    public void deleteSlideshow(String folderPath) {
        database = dbHelper.getWritableDatabase();
        // The path is bound as a selection argument; every row with this folder path is deleted,
        // whatever its user.
        String condition = "folder_path = ?";
        database.delete("slideshow_list", condition, new String[]{String.valueOf(folderPath)});
        dbHelper.close();
    }
}
