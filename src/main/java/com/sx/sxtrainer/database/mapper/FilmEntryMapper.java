package com.sx.sxtrainer.database.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import com.sx.sxtrainer.data.TrialResult;

public class FilmEntryMapper {

    /**
     * _idFl is left out so AUTOINCREMENT assigns it.
     */
    public static ContentValues toValues(TrialResult result) {
        ContentValues values = new ContentValues();
        values.put("fl_user_id", result.getScore());
        values.put("film_path", result.getLabel());
        values.put("film_name", result.getNote());
        return values;
    }

    /**
     * Positions follow FilmListColumns.columns: 0 _idFl, 1 fl_user_id, 2 film_path, 3 film_name.
     */
    public static TrialResult fromCursor(Cursor cursor) {
        TrialResult result = new TrialResult();
        result.setTrialIndex(cursor.getInt(0));
        result.setScore(cursor.getInt(1));
        result.setLabel(cursor.getString(2));
        result.setNote(cursor.getString(3));
        return result;
    }
}
