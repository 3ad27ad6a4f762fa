package com.sx.sxtrainer.database.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import com.sx.sxtrainer.data.PlaybackConfig;

public class SessionMapper {

    /**
     * Writes every column except _idS. user_id and test_result are NOT NULL, so if either value is
     * null, insert adds no row and returns -1.
     */
    public static ContentValues toValues(PlaybackConfig config) {
        ContentValues values = new ContentValues();
        values.put("user_id", config.getEndFrame());
        values.put("amplification", config.getFrameRate());
        values.put("test_result", config.getSpeed());
        values.put("curr_film_path", config.getVideoUri());
        values.put("curr_film_stop_time", config.getStartOffset());
        values.put("curr_slideshow_folder_path", config.getRawUri());
        values.put("curr_slide_order_number", config.getTrackIndex());
        values.put("film_list_id", config.getRepeatCount());
        values.put("slideshow_list_id", config.getDelayFrames());
        values.put("session_cycle", config.getSeedId());
        values.put("session_timestamp", config.getTimeStampA());
        values.put("session_numberS", config.getTimeStampB());
        return values;
    }

    /**
     * Indexes follow SessionColumns.columns, with 0 being _idS. Reordering that array shifts every
     * field read here.
     */
    public static PlaybackConfig fromCursor(Cursor cursor) {
        PlaybackConfig config = new PlaybackConfig();
        config.setStartFrame(cursor.getInt(0));
        config.setEndFrame(cursor.getInt(1));
        config.setFrameRate(cursor.getInt(2));
        config.setSpeed(cursor.getDouble(3));
        config.setVideoUri(cursor.getString(4));
        config.setStartOffset(cursor.getLong(5));
        config.setRawUri(cursor.getString(6));
        config.setTrackIndex(cursor.getInt(7));
        config.setRepeatCount(cursor.getInt(8));
        config.setDelayFrames(cursor.getInt(9));
        config.setSeedId(cursor.getInt(10));
        config.setTimeStampA(cursor.getLong(11));
        // Read as an int and then widened to long, so only values within int range come back
        // unchanged.
        config.setTimeStampB((long) cursor.getInt(12));
        return config;
    }
}
