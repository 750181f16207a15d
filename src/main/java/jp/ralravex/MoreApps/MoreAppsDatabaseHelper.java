/*
 * Creates or opens the SQLite database of the given name, whose single click table, keyed by
 * package id, is named by MoreAppsActivity.MOREAPPS_DB_TABLE.
 */
package jp.ralravex.MoreApps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MoreAppsDatabaseHelper extends SQLiteOpenHelper {

	static final int DB_VERSION = 1;

	public MoreAppsDatabaseHelper(Context context, String name) {
		// Raising DB_VERSION calls onUpgrade, which does nothing, so an existing table keeps its
		// columns.
		super(context, name, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// カーソルが読む列の順番: 0 id, 1 adid, 2 status, 3 type, 4 timelog, 5 clicklog, 6 token
		db.execSQL("CREATE TABLE " + MoreAppsActivity.MOREAPPS_DB_TABLE + " ("
				+ "id TEXT PRIMARY KEY, adid INTEGER, status INTEGER, type TEXT, "
				+ "timelog TEXT, clicklog TEXT, token TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
