package com.calrolix.SinisterPlanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import host.ScoreServer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Online scores through the stand-in score server, started on the score_server_url setting. */
@RunWith(RobolectricTestRunner.class)
public class OnlineScoresTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final String url = context.getString(R.string.score_server_url);
	private ScoreServer server;
	private Host h;

	@After
	public void end() throws Exception {
		if (h != null) h.stop();
		if (server != null) server.stop();
	}

	private ScoreServer startServer() throws Exception {
		URI u = URI.create(url);
		// The server listens on the port and path of the URL the game posts to.
		return server = ScoreServer.start(u.getPort(), u.getPath());
	}

	private void addScore(String uuid, String name, long points, String source) {
		ScoreDatabase db = new ScoreDatabase(context).open();
		// Every score here is wave 2 with the same date; source L marks this device's scores, R
		// downloaded ones.
		db.addScore(uuid, name, points, 2, "2026-01-01 10:00", source, "local_highscores");
		db.close();
	}

	private String source(String uuid) {
		ScoreDatabase db = new ScoreDatabase(context).open();
		Cursor c = db.runRawQuery("SELECT source FROM local_highscores WHERE uuid = ?", new String[] {uuid});
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return s;
	}

	/** Queues a task behind those queued so far (they run one after another) that ends once go is counted down. */
	private static AsyncTask<Object, Object, Object> queue(CountDownLatch go) {
		return new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... a) {
				try {
					// An interrupt is ignored and the task simply ends, freeing the queue.
					go.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
	}

	private static List<String> hallOfFame() {
		List<String> rows = new ArrayList<>();
		// Only the first ten entries are shown; a score of 0 marks an empty row.
		for (int i = 0; i < 10; i++) {
			HighScoreTable e = HighScoreTable.entries[i];
			if (e.score > 0) rows.add(e.name + " " + e.score);
		}
		return rows;
	}

	@Test
	public void scoreEnteredAtNameEntryIsSentToServer() throws Exception {
		startServer();
		h = new Host().title();
		GameState.score = 4321;
		GameState.wave = 3;
		GameState.speedFactor = 0.75f;
		h.touch(MotionEvent.ACTION_UP, 0, 0); // the finger that played has left the screen
		h.view.gameState = 4; // where game over leads in normal mode
		// keyX[28] is the # key, the last one in KEYS, so a positive value means the keyboard is
		// laid out.
		h.waitUntil("name entry keys", 30000, () -> ((int[]) Host.get(h.view, "keyX"))[28] > 0);
		h.type("ZO#");
		// Records are pipe-separated as uuid|name|points|wave|date.
		h.waitUntil("score on the server", 20000, () -> server.records().stream().anyMatch(r -> r.contains("|ZO|4321|3|")));
		String[] record = server.records().get(0).split("\\|");
		// The score this device sent keeps source L in its own table.
		assertEquals("L", source(record[0]));
	}

	@Test
	public void downloadShowsServerScoresBesideLocalOnesOnce() throws Exception {
		startServer();
		h = new Host().title(); // loading's download has ended: only the menu's can bring the scores posted below
		addScore("own-1", "ME", 500, "L");
		HighScoreTable.uploadScores(context); // this device's score goes up ...
		HttpClient.post(url, "other-1|ANN|9000|7|2026-01-02 11:00;\n"); // ... and another device's
		assertEquals(2, server.records().size());

		CountDownLatch network = new CountDownLatch(1); // a slow network: the title is redrawn first
		// Blocks the serial queue, so the download waits behind this task.
		queue(network);
		downloadFromMenu();
		// The title pages are set up again while the download still waits.
		h.waitUntil("title back", 20000, () -> h.view.pendingScreen == 45);
		network.countDown();
		h.waitUntil("banner gone", 20000, () -> !GameState.downloadingScores);
		// The downloaded score appears once beside the local one, highest first.
		assertEquals(Arrays.asList("ANN 9000", "ME 500"), hallOfFame());
		assertEquals("R", source("other-1"));
		assertEquals("L", source("own-1"));
	}

	@Test
	public void downloadWithServerDownEndsQuietlyKeepingEarlierScores() throws Exception {
		// No server is started, so the download cannot connect.
		h = new Host().title();
		addScore("other-2", "BOB", 700, "R"); // downloaded earlier
		downloadFromMenu();
		h.waitUntil("banner gone, title back", 20000, () -> !GameState.downloadingScores && h.view.pendingScreen == 45);
		assertEquals(Arrays.asList("BOB 700"), hallOfFame());
		assertEquals(1, h.view.gameState);
	}

	@Test
	public void uploadSendsOnlyOwnScores() throws Exception {
		startServer();
		addScore("own-a", "AL", 100, "L");
		addScore("other-b", "BO", 200, "R");
		HighScoreTable.uploadScores(context);
		assertEquals(Arrays.asList("own-a|AL|100|2|2026-01-01 10:00"), server.records());
	}

	/** MENU on the title, then a tap on "Download scores"; answers once the banner is up. */
	private void downloadFromMenu() {
		h.key(KeyEvent.KEYCODE_MENU);
		// The main looper is not served until the banner is seen, so the task cannot end before.
		h.tapItem(context.getString(R.string.menu_download_scores));
		assertTrue("no banner", GameState.downloadingScores);
	}
}
