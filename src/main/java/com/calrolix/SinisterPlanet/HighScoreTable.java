package com.calrolix.SinisterPlanet;

import android.content.Context;
import android.database.Cursor;

/**
 * Hall-of-fame rows: entries 0-9 are the ten best local scores of all time, 10-19 the ten best of
 * the last 7 days; count is the number of scores found for the entry's page.
 */
public final class HighScoreTable {

	static HighScoreTable[] entries = new HighScoreTable[20];

	long score;
	int wave;
	String name = "";
	int count;

	static {
		// Every slot is filled when the class loads, so the rows can be read before load runs;
		// each then has an empty name and zeros.
		for (int i = 0; i < entries.length; i++) entries[i] = new HighScoreTable();
	}

	public static void load(Context context) {
		ScoreDatabase db = new ScoreDatabase(context);
		db.open();
		for (int mode = 0; mode < 2; mode++) {
			Cursor c = db.getHighscores(mode);
			// This is the cursor's full row count, which can be above ten, and it is copied onto
			// all ten entries of the page.
			int count = c.getCount();
			for (int i = 0; i < 10; i++) {
				HighScoreTable entry = new HighScoreTable();
				// A position past the last row leaves a blank entry, so each page always has
				// exactly ten rows.
				if (c.moveToPosition(i)) {
					entry.score = c.getLong(c.getColumnIndex("points"));
					entry.wave = c.getInt(c.getColumnIndex("wave"));
					entry.name = c.getString(c.getColumnIndex("name"));
				}
				entry.count = count;
				entries[mode * 10 + i] = entry;
			}
			c.close();
		}
		db.close();
	}

	/**
	 * Uploads every local ('L') score: a POST to score_server_url whose body holds one score per
	 * line as uuid|name|points|wave|time; (the server keeps one row per uuid).
	 */
	public static void uploadScores(Context context) {
		ScoreDatabase db = new ScoreDatabase(context);
		db.open();
		Cursor c = db.getLocalHighscores();
		StringBuilder body = new StringBuilder();
		while (c.moveToNext()) {
			body.append(c.getString(c.getColumnIndex("uuid"))).append('|')
					.append(c.getString(c.getColumnIndex("name"))).append('|')
					.append(c.getLong(c.getColumnIndex("points"))).append('|')
					.append(c.getInt(c.getColumnIndex("wave"))).append('|')
					.append(c.getString(c.getColumnIndex("time"))).append(";\n");
		}
		c.close();
		db.close();
		// The database is closed before the post; with no local scores an empty body is still
		// sent.
		HttpClient.post(context.getString(R.string.score_server_url), body.toString());
	}
}
