package com.calrolix.SinisterPlanet;

import android.content.Context;

/**
 * Replaces remote_highscores with the server's table.
 */
public final class BackgroundLoader {

	public static void load(Context context) {
		// A GET on score_server_url answers one score per line as uuid|name|points|wave|time; (the ';' ends each row, since HttpClient.get drops line breaks).
		DataHolder response = HttpClient.get(context.getString(R.string.score_server_url));
		String[] rows = response.name.split(";");
		ScoreDatabase db = new ScoreDatabase(context);
		db.open();
		try {
			db.execute("DELETE FROM remote_highscores");
			for (int i = 0; i < rows.length; i++) {
				String[] fields = rows[i].trim().split("\\|");
				if (fields.length < 5) continue;
				db.addScore(fields[0], fields[1], Long.parseLong(fields[2]), Long.parseLong(fields[3]),
						fields[4], "R", "remote_highscores");
			}
		} finally {
			db.close();
		}
	}
}
