/*
 * Lists, adds and removes entries in the film list table. Each method opens the database, performs
 * one operation and closes the helper before it returns. Entries travel as TrialResult objects,
 * converted by FilmEntryMapper.
 */
package com.sx.sxtrainer.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sx.sxtrainer.database.TrainerDatabaseHelper;
import com.sx.sxtrainer.database.columns.FilmListColumns;
import com.sx.sxtrainer.database.mapper.FilmEntryMapper;
import com.sx.sxtrainer.data.TrialResult;

import java.util.ArrayList;
import java.util.List;

public class FilmListDao {

    private TrainerDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public FilmListDao(Context context) {
        dbHelper = new TrainerDatabaseHelper(context);
    }

    /**
     * Returns an empty list when the user has no films; the default rows from onCreate exist only
     * for users 1 and 2.
     */
    public List<TrialResult> getFilms(int userId) {
        database = dbHelper.getReadableDatabase();
        List<TrialResult> filmList = new ArrayList<TrialResult>();
        String condition = "fl_user_id = '" + userId + "'";
        Cursor cursor = database.query("film_list", FilmListColumns.columns, condition,
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            filmList.add(FilmEntryMapper.fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        dbHelper.close();
        return filmList;
    }

    public void insertFilm(TrialResult result) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = FilmEntryMapper.toValues(result);
        // The mapper omits _idFl, so SQLite assigns the next autoincrement id.
        database.insert("film_list", null, values);
        dbHelper.close();
    }

    public void deleteFilm(String filmPath) {
        database = dbHelper.getWritableDatabase();
        // Matches on the path alone, so that path is removed for every user who has it.
        String condition = "film_path = ?";
        database.delete("film_list", condition, new String[]{String.valueOf(filmPath)});
        dbHelper.close();
    }
}
