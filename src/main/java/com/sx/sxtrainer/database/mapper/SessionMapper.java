/*
 * Maps PlaybackConfig to and from session rows. toValues writes every column except _idS.
 * fromCursor reads the thirteen columns by position, so its indices must follow
 * SessionColumns.columns.
 */
package com.sx.sxtrainer.database.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import com.sx.sxtrainer.data.PlaybackConfig;

public class SessionMapper {

    public static ContentValues toValues(PlaybackConfig config) {
        ContentValues values = new ContentValues();
        values.put("user_id", config.getUserId());
        values.put("amplification", config.getAmplification());
        // test_result and user_id are the NOT NULL columns of the session table.
        values.put("test_result", config.getTestResult());
        values.put("curr_film_path", config.getVideoUri());
        // The start offset is stored in curr_film_stop_time and read back from index 5 as a long.
        values.put("curr_film_stop_time", config.getStartOffset());
        values.put("curr_slideshow_folder_path", config.getSlideshowPath());
        values.put("curr_slide_order_number", config.getSlideIndex());
        values.put("film_list_id", config.getFilmListId());
        values.put("slideshow_list_id", config.getSlideshowListId());
        values.put("session_cycle", config.getCycleKey());
        values.put("session_timestamp", config.getTimestamp());
        values.put("session_numberS", config.getSessionNumber());
        return values;
    }

    public static PlaybackConfig fromCursor(Cursor cursor) {
        PlaybackConfig config = new PlaybackConfig();
        config.setId(cursor.getInt(0));
        config.setUserId(cursor.getInt(1));
        config.setAmplification(cursor.getInt(2));
        // test_result is a REAL column, hence getDouble.
        config.setTestResult(cursor.getDouble(3));
        config.setVideoUri(cursor.getString(4));
        config.setStartOffset(cursor.getLong(5));
        config.setSlideshowPath(cursor.getString(6));
        config.setSlideIndex(cursor.getInt(7));
        config.setFilmListId(cursor.getInt(8));
        config.setSlideshowListId(cursor.getInt(9));
        config.setCycleKey(cursor.getInt(10));
        // Timestamp and stop time are read with getLong, so values beyond the int range survive.
        config.setTimestamp(cursor.getLong(11));
        config.setSessionNumber(cursor.getInt(12));
        return config;
    }
}
