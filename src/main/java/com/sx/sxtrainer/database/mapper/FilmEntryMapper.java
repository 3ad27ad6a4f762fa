/*
 * Converts between TrialResult and film list rows: it writes user, path and name, and reads the
 * columns back by their position in FilmListColumns.
 */
package com.sx.sxtrainer.database.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import com.sx.sxtrainer.data.TrialResult;

public class FilmEntryMapper {

    public static ContentValues toValues(TrialResult result) {
        ContentValues values = new ContentValues();
        values.put("fl_user_id", result.getUserId());
        values.put("film_path", result.getFilmPath());
        values.put("film_name", result.getFilmName());
        return values;
    }

    public static TrialResult fromCursor(Cursor cursor) {
        TrialResult result = new TrialResult();
        result.setId(cursor.getInt(0));
        result.setUserId(cursor.getInt(1));
        result.setFilmPath(cursor.getString(2));
        // film_name may be null, as in the default rows, and getString then yields null.
        result.setFilmName(cursor.getString(3));
        return result;
    }
}
