/*
 * Converts between TrainingTimings and the cycle table: toValues builds an insert row without the
 * id, and fromCursor reads a row by column position as laid out in CycleColumns.
 */
package com.sx.sxtrainer.database.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import com.sx.sxtrainer.data.TrainingTimings;

public class CycleMapper {

    public static ContentValues toValues(TrainingTimings timings) {
        ContentValues values = new ContentValues();
        // Session rows reference this cycle key through session_cycle, which is how CycleDao's
        // join links cycles to sessions.
        values.put("cycle_session", timings.getCycleKey());
        values.put("type", timings.getType());
        values.put("av_pressure", timings.getAveragePressure());
        values.put("efficiency", timings.getEfficiency());
        values.put("cycle_number", timings.getCycleNumber());
        values.put("session_numberC", timings.getSessionNumber());
        return values;
    }

    public static TrainingTimings fromCursor(Cursor cursor) {
        TrainingTimings timings = new TrainingTimings();
        // Indices 0 to 6 assume the cursor was built from CycleColumns.columns in that order.
        timings.setId(cursor.getInt(0));
        timings.setCycleKey(cursor.getInt(1));
        timings.setType(cursor.getInt(2));
        timings.setAveragePressure(cursor.getInt(3));
        timings.setEfficiency(cursor.getInt(4));
        timings.setCycleNumber(cursor.getInt(5));
        timings.setSessionNumber(cursor.getInt(6));
        return timings;
    }
}
