/*
 * Creates and versions the SQLite file that holds the trainer's four tables: sessions, training
 * cycles, and per-user film and slideshow lists. Android calls onCreate the first time the file is
 * opened, and onUpgrade when the stored version differs from the one passed to the superclass
 * constructor. Each DAO builds its own instance of this helper and opens the database inside each
 * method call.
 */
package com.sx.sxtrainer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrainerDatabaseHelper extends SQLiteOpenHelper{

	public TrainerDatabaseHelper(Context context) {
		
		// Version 1; raising this number makes Android run onUpgrade, which drops and rebuilds
		// every table.
		super(context, "snor.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names carry a table suffix (_idS, session_numberS, _idC, session_numberC) so
		// CycleDao can select them unqualified across its two-table join without ambiguity.
		String sql = "CREATE TABLE session(_idS INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, "
				+"amplification INTEGER, test_result REAL NOT NULL, curr_film_path TEXT, curr_film_stop_time INTEGER, "
				+"curr_slideshow_folder_path TEXT, curr_slide_order_number INTEGER, film_list_id INTEGER, "
				+"slideshow_list_id INTEGER, session_cycle INTEGER, session_timestamp INTEGER, " +
						"session_numberS INTEGER);";
		db.execSQL(sql);
		
		sql = "CREATE TABLE cycle(_idC INTEGER PRIMARY KEY AUTOINCREMENT, cycle_session INTEGER, type INTEGER, av_pressure INTEGER, " +
				"efficiency INTEGER, cycle_number INTEGER, session_numberC INTEGER);";
		db.execSQL(sql);
		
		sql = "CREATE TABLE film_list(_idFl INTEGER PRIMARY KEY AUTOINCREMENT, fl_user_id INTEGER, " +
				"film_path TEXT, film_name TEXT);";
		db.execSQL(sql);
		
		sql = "CREATE TABLE slideshow_list(_idSl INTEGER PRIMARY KEY AUTOINCREMENT, sl_user_id INTEGER, " +
				"folder_path TEXT);";
		db.execSQL(sql);
		
		// Default film and slideshow entries for users 1 and 2
		ContentValues contentValuesFl1 = new ContentValues();
		// film_name is not set, so these default rows store null for it.
		contentValuesFl1.put("fl_user_id", 1);
		contentValuesFl1.put("film_path", "android.resource://com.sx.sxtrainer/raw/video");
		
		ContentValues contentValuesFl2 = new ContentValues();
		contentValuesFl2.put("fl_user_id", 2);
		contentValuesFl2.put("film_path", "android.resource://com.sx.sxtrainer/raw/video");
		
		ContentValues contentValuesSl1 = new ContentValues();
		contentValuesSl1.put("sl_user_id", 1);
		contentValuesSl1.put("folder_path", "android.resource://com.sx.sxtrainer/raw");
		
		ContentValues contentValuesSl2 = new ContentValues();
		contentValuesSl2.put("sl_user_id", 2);
		contentValuesSl2.put("folder_path", "android.resource://com.sx.sxtrainer/raw");
		
		db.insert("film_list", null, contentValuesFl1);
		db.insert("film_list", null, contentValuesFl2);
		db.insert("slideshow_list", null, contentValuesSl1);
		db.insert("slideshow_list", null, contentValuesSl2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every stored row is lost on a version change; onCreate then puts back only the four
		// default list rows.
		db.execSQL("DROP TABLE IF EXISTS session");
		db.execSQL("DROP TABLE IF EXISTS cycle");
		db.execSQL("DROP TABLE IF EXISTS film_list");
		db.execSQL("DROP TABLE IF EXISTS slideshow_list");
		onCreate(db);
	}
}
