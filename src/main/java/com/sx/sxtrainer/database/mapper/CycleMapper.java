package com.sx.sxtrainer.database.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import com.sx.sxtrainer.data.TrainingTimings;

public class CycleMapper {

    /**
     * Six values in the cycle table's column order. _idC is left out so AUTOINCREMENT assigns it.
     */
    public static ContentValues toValues(TrainingTimings timings) {
        ContentValues values = new ContentValues();
        values.put("cycle_session", timings.getCycleEnd());
        values.put("type", timings.getStepOne());
        values.put("av_pressure", timings.getStepTwo());
        values.put("efficiency", timings.getStepThree());
        values.put("cycle_number", timings.getStepFour());
        values.put("session_numberC", timings.getStepFive());
        return values;
    }

    /**
     * Reads by position, so the cursor must use the CycleColumns.columns projection. Index 0 is
     * _idC; indexes 1 to 6 follow table order.
     */
    public static TrainingTimings fromCursor(Cursor cursor) {
        TrainingTimings timings = new TrainingTimings();
        timings.setCycleStart(cursor.getInt(0));
        timings.setCycleEnd(cursor.getInt(1));
        timings.setStepOne(cursor.getInt(2));
        timings.setStepTwo(cursor.getInt(3));
        timings.setStepThree(cursor.getInt(4));
        timings.setStepFour(cursor.getInt(5));
        timings.setStepFive(cursor.getInt(6));
        return timings;
    }
}
