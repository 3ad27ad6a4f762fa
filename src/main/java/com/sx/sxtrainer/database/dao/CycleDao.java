/*
 * Reads and writes training cycles through a helper this object owns. Each method opens the
 * database at its start and closes the helper at its end, so no connection stays open between
 * calls. Queries join each cycle to the session rows whose session_cycle equals its cycle_session,
 * then filter by user, session number and type. CycleMapper turns each matching row into a
 * TrainingTimings.
 */
package com.sx.sxtrainer.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sx.sxtrainer.database.TrainerDatabaseHelper;
import com.sx.sxtrainer.database.columns.CycleColumns;
import com.sx.sxtrainer.database.mapper.CycleMapper;
import com.sx.sxtrainer.data.TrainingTimings;

import java.util.ArrayList;
import java.util.List;

public class CycleDao {

    private TrainerDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public CycleDao(Context context) {
        dbHelper = new TrainerDatabaseHelper(context);
    }

    public int getMaxCycleNumber(int userId, int sessionNumber, int type) {
        // Stays 0 when no cycle matches, so an empty result yields 0.
        int maxCycle = 0;
        database = dbHelper.getWritableDatabase();
        // Cycles joined to their session row
        String condition = "session_cycle = cycle_session AND session_numberC = '" + sessionNumber +
                "' AND user_id = '" + userId + "' AND type = '" + type + "'";
        Cursor cursor = database.query("cycle, session", CycleColumns.columns, condition,
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TrainingTimings timings = CycleMapper.fromCursor(cursor);
            // Example: rows with cycle numbers 1, 3 and 2 leave maxCycle at 3.
            if (timings.getCycleNumber() > maxCycle) {
                maxCycle = timings.getCycleNumber();
            }
            cursor.moveToNext();
        }
        cursor.close();
        dbHelper.close();
        return maxCycle;
    }

    public void insertCycle(TrainingTimings timings) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = CycleMapper.toValues(timings);
        database.insert("cycle", null, values);
        dbHelper.close();
    }

    /**
     * No ORDER BY is given, so rows come back in whatever order SQLite yields the join; a cycle
     * matched by two session rows appears twice.
     */
    public List<TrainingTimings> getCycles(int userId, int sessionNumber, int type) {
        database = dbHelper.getWritableDatabase();
        List<TrainingTimings> cycleList = new ArrayList<TrainingTimings>();
        String condition = "session_cycle = cycle_session AND session_numberC = '" + sessionNumber +
                "' AND user_id = '" + userId + "' AND type = '" + type + "'";
        Cursor cursor = database.query("cycle, session", CycleColumns.columns, condition,
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            cycleList.add(CycleMapper.fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        dbHelper.close();
        return cycleList;
    }
}
