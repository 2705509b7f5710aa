/*
 * Wraps the SQLite database from HighscoreDbHelper for score tables and per-name game stats. open
 * must be called before any other method, since it sets the db handle they all use; close releases
 * it through the helper. Score queries return open Cursors that the caller must close, while the
 * stat helpers handle their own errors.
 */
package com.calrolix.SinisterPlanet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class ScoreDatabase {
	private final Context context;
	private HighscoreDbHelper helper;
	private SQLiteDatabase db;

	public ScoreDatabase(Context c) {
		context = c;
		helper = new HighscoreDbHelper(context);
	}

	public final long addScore(final String uuid, final String name, final long points, 
			final long wave, final String time, final String source,  final String table) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("uuid", uuid);
		contentValues.put("name", name);
		contentValues.put("source", source);
		contentValues.put("wave", wave);
		contentValues.put("points", points);
		contentValues.put("time", time);
		// Returns the new row id, or -1 if the insert fails.
		return db.insert(table, null, contentValues);
	}
	
	public final Cursor getHighscores(final int mode) {
		// Mode 0 returns all local scores; any other mode keeps only rows whose time falls within
		// the last 7 days by SQLite's datetime, highest points first.
		if (mode == 0) {
			return db.query("local_highscores", new String[] {"_id",
					"uuid", "name", "source", "wave", "points" }, null, null, null, null, "points DESC");
		} else {
			return db.query("local_highscores", new String[] {"_id",
					"uuid", "name", "source", "wave", "points" }, "time >= datetime('now', '-7 days')", null, null, null, "points DESC");
		}
	}
	
	public final Cursor runRawQuery(String sql, final String[] args) {
		return db.rawQuery(sql, args);
	}

	public final ScoreDatabase open() {
		db = helper.getWritableDatabase();
		db.setLockingEnabled(true);
		return this;
	}

	public final void execute(String sql, Object... args) {
		try{
			// Errors are logged and swallowed, so a caller cannot tell whether the statement ran.
			db.execSQL(sql, args);
		} catch (Exception e) {
			Log.d("Database Exception", e.getMessage());
		}
	}

	public final synchronized void saveGameStat(String preferenceName, int value) {
		int maxRetries = 2;
		// Save the game stat in the database
		boolean saveSuccessful = false;
		int tries = 0;
		// Delete then insert replaces the stat; on an exception it sleeps 200 ms and retries,
		// making at most two attempts.
		while (saveSuccessful == false && tries < maxRetries) {
			try {
				db.execSQL("DELETE FROM gamestats where _id = ?", new Object[] { String.valueOf(preferenceName) });
				db.execSQL("INSERT INTO gamestats(_id, phoneid, data ) values (?, '0', ?)",
						new Object[] { String.valueOf(preferenceName), String.valueOf(value) });
				saveSuccessful = true;
			}catch (Exception e) {
				Log.e("Database exception", e.toString());
				// If there was a problem, wait for a bit and then retry
				try {Thread.sleep(200);} catch (InterruptedException ie) {}
			}
			tries++;
		}
	}

	public final int getGameStat(String preferenceName) {
		Cursor stats = null;
		try {
			stats = db.query("gamestats", new String[] { "data" },
					"_id = ? and phoneid = 0", new String[] { String.valueOf(preferenceName) }, null, null, null);
			// If no row matches, getInt on the empty cursor throws, so the method logs the error
			// and returns 0.
			stats.moveToFirst();
			return stats.getInt(0);
		} catch (Exception e) {
			Log.d("Database Exception", e.getMessage()); 
		} finally {
			if (stats != null) { stats.close(); }
		}
		return 0;
	}

	public final void close() {
		helper.close();
	}

	/**
	 * Only rows with source 'L' are returned, and unlike getHighscores this query includes the
	 * time column.
	 */
	public final Cursor getLocalHighscores() {
		return db.query("local_highscores",
				new String[] {"_id", "uuid", "name", "time", "source",
						"wave", "points"}, "source = 'L'", null, null, null, "points DESC");
	}
	
}
