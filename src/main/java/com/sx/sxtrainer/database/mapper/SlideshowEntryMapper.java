/*
 * Converts between SampleRecord and slideshow list rows: the user id and folder path are written,
 * and the id, user id and path are read back by position.
 */
package com.sx.sxtrainer.database.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import com.sx.sxtrainer.data.SampleRecord;

public class SlideshowEntryMapper {

    public static ContentValues toValues(SampleRecord record) {
        ContentValues values = new ContentValues();
        values.put("sl_user_id", record.getUserId());
        values.put("folder_path", record.getFolderPath());
        return values;
    }

    public static SampleRecord fromCursor(Cursor cursor) {
        SampleRecord record = new SampleRecord();
        // Indices follow SlideshowListColumns.columns.
        record.setId(cursor.getInt(0));
        record.setUserId(cursor.getInt(1));
        record.setFolderPath(cursor.getString(2));
        return record;
    }
}
