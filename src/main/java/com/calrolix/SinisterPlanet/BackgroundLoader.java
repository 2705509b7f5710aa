package com.calrolix.SinisterPlanet;

import android.content.Context;

/**
 * Replaces the downloaded rows (source 'R') in local_highscores, which the hall of fame reads, with
 * the server's table, leaving out this device's own scores (source 'L') that came back from it,
 * and reloads the hall of fame.
 */
public final class BackgroundLoader {

	public static void load(Context context) {
		// A GET on score_server_url answers one score per line as uuid|name|points|wave|time;
		// (the ';' ends each row, since HttpClient.get drops line breaks).
		DataHolder response = HttpClient.get(context.getString(R.string.score_server_url));
		// An empty body gives one empty row, which the length check skips.
		String[] rows = response.body.split(";");
		ScoreDatabase db = new ScoreDatabase(context);
		db.open();
		try {
			db.execute("DELETE FROM local_highscores WHERE source = ?", "R");
			for (int i = 0; i < rows.length; i++) {
				String[] fields = rows[i].trim().split("\\|");
				if (fields.length < 5) continue;
				// A non-numeric points or wave value throws NumberFormatException. The finally
				// block still closes the database, but HighScoreTable.load is not reached.
				db.addScore(fields[0], fields[1], Long.parseLong(fields[2]), Long.parseLong(fields[3]),
						fields[4], "R", "local_highscores");
			}
			// This must run after the inserts, so that downloaded copies of this device's scores
			// are dropped.
			db.execute("DELETE FROM local_highscores WHERE source = ? AND uuid IN (SELECT uuid FROM local_highscores WHERE source = ?)", "R", "L");
		} finally {
			db.close();
		}
		HighScoreTable.load(context);
	}
}
