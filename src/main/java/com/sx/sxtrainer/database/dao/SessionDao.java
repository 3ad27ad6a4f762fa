/*
 * Stores one row per user session holding playback state, read and written as PlaybackConfig
 * through SessionMapper. Rows are found by user and session number for lookup, by _idS for update,
 * and by user for bulk deletion. Each method opens the database, runs one statement and closes the
 * helper before returning.
 */
package com.sx.sxtrainer.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sx.sxtrainer.database.TrainerDatabaseHelper;
import com.sx.sxtrainer.database.columns.SessionColumns;
import com.sx.sxtrainer.database.mapper.SessionMapper;
import com.sx.sxtrainer.data.PlaybackConfig;

public class SessionDao {

    private TrainerDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public SessionDao(Context context) {
        dbHelper = new TrainerDatabaseHelper(context);
    }

    public PlaybackConfig getSession(int userId, int sessionNumber) {
        database = dbHelper.getWritableDatabase();
        // Stays null when no row matches the user and session number.
        PlaybackConfig config = null;
        String condition = "user_id = '" + userId + "' AND session_numberS = '" + sessionNumber + "'";
        Cursor cursor = database.query("session", SessionColumns.columns, condition,
                null, null, null, null);
        cursor.moveToFirst();
        // If several rows match, each one overwrites config, and the last row the cursor yields is
        // returned.
        while (!cursor.isAfterLast()) {
            config = SessionMapper.fromCursor(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        dbHelper.close();
        return config;
    }

    public void deleteSessionsByUser(int userId) {
        database = dbHelper.getWritableDatabase();
        String condition = "user_id = '" + userId + "'";
        // Removes every session row for the user; cycle rows that point at those sessions stay in
        // place.
        database.delete("session", condition, null);
        dbHelper.close();
    }

    public void updateSession(long sessionId, PlaybackConfig config) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the playback state columns are updated; user, test result, cycle and
        // session number stay as inserted.
        values.put("amplification", config.getAmplification());
        values.put("curr_film_path", config.getVideoUri());
        // The start offset is written into curr_film_stop_time, the same column SessionMapper
        // reads back into the start offset.
        values.put("curr_film_stop_time", config.getStartOffset());
        values.put("curr_slideshow_folder_path", config.getSlideshowPath());
        values.put("curr_slide_order_number", config.getSlideIndex());
        values.put("film_list_id", config.getFilmListId());
        values.put("slideshow_list_id", config.getSlideshowListId());
        values.put("session_timestamp", config.getTimestamp());
        // No row changes when none has this _idS.
        database.update("session", values, "_idS=?", new String[]{String.valueOf(sessionId)});
        dbHelper.close();
    }

    public void insertSession(PlaybackConfig config) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = SessionMapper.toValues(config);
        database.insert("session", null, values);
        dbHelper.close();
    }
}
