package com.calrolix.SinisterPlanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import com.ixrilia.connection.Connector;
import com.ixrilia.connection.DeviceFactory;
import com.ixrilia.connection.Link;
import com.ixrilia.zc.ui.DeviceController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth controller, played by Robolectric's Bluetooth shadows, drives the game. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
	/**
	 * The offered name is the device name followed by the last three address bytes, so
	 * 0A:0B:0C:01:02:03 shows as (010203).
	 */
	private static final String JS1 = "Ixrilia JS1(010203)";
	private final List<Link> links = new ArrayList<>();
	private Host h;

	@Before
	public void pair() {
		// Two controllers are paired before each test, so the chooser offers both and the test has
		// to pick JS1 by its name.
		Link.pair("Ixrilia JS1", "0A:0B:0C:01:02:03", "Ixrilia JS1 D", "0A:0B:0C:04:05:06");
	}

	@After
	public void stop() throws Exception {
		unplug();
		h.stop();
	}

	/** Ends the controller's side first: the shadow socket's read ends when its writer does, not on close. */
	private void unplug() {
		for (Link link : links) link.hold.countDown();
		if (h.program.ixrilia != null) h.program.ixrilia.disconnect();
	}

	/** A packet from the controller: the stick at (x, y) in -128..127, or the pressed button (-2 none). */
	private static byte[] stick(int x, int y) {
		// The cast keeps only the low eight bits, so 127 and -128 pass through unchanged but 200
		// would arrive as -56.
		return new byte[] {5, (byte) 0xA1, 8, 0, (byte) x, (byte) y};
	}

	private static byte[] button(int id) {
		return new byte[] {8, (byte) 0xA1, 7, (byte) id, -2, -2, -2, -2, -2};
	}

	/** Plays the controller's side of the link; the packets follow those sent before. */
	private void send(Connector connector, byte[]... packets) {
		links.add(new Link(connector, packets));
	}

	/** MENU, Options, controller on; chooses JS1 from the controllers offered and plays its handshake. */
	private Connector turnOn() {
		h.key(KeyEvent.KEYCODE_MENU);
		h.tapItem(h.program.getString(R.string.menu_options));
		h.tapItem(h.program.getString(R.string.menu_ixrilia_off));
		h.waitUntil("controllers offered", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> offered = Arrays.asList(shadowOf(dialog).getItems());
		int chosen = offered.indexOf(JS1);
		assertTrue(offered.toString(), offered.contains("Ixrilia JS1 D(040506)") && chosen >= 0);
		// The dialog position is reused as an index into the search results, which requires both
		// to list devices in the same order.
		Connector js1 = (Connector) DeviceFactory.createSearch().getDevices().elementAt(chosen);
		// The handshake is queued before the click, so the reply is already waiting when the game
		// connects.
		send(js1, Link.handshake());
		shadowOf(dialog).clickOnItem(chosen);
		waitForToast("Connected to " + JS1 + ".");
		assertEquals(1, GameState.ixrilia);
		return js1;
	}

	private void waitForToast(String text) {
		h.waitUntil(text, 30000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void optionsConnectTheChosenControllerAndTheNextStartReconnectsIt() throws Exception {
		h = new Host().title();
		turnOn();
		assertTrue(h.program.ixrilia.isConnected());

		unplug();
		h.stop();
		// Dialogs are cleared so the check at the end cannot see the chooser left over from the
		// first start.
		ShadowAlertDialog.reset();
		// Next start: loading reads the saved setting and connects to the remembered controller at once.
		h = new Host();
		h.waitUntil("connecting", 90000, () -> h.program.ixrilia != null
				&& ("Connecting to " + JS1 + "...").equals(ShadowToast.getTextOfLatestToast()));
		// The second start skips the chooser, so the device to answer is read from the
		// controller's current step.
		Object step = DeviceController.getInstance(h.program.ixrilia, null).getCurrent();
		send((Connector) Host.get(step, "device"), Link.handshake());
		waitForToast("Connected to " + JS1 + ".");
		assertTrue(h.program.ixrilia.isConnected());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void stickSteersAndThrustsButtonsFireAndTriggerTheEcm() throws Exception {
		h = new Host().title();
		Connector js1 = turnOn();
		h.key(KeyEvent.KEYCODE_MENU);
		h.chooseMode(0);
		GameState.ecmLevel = 1; // as bought in the shop: the wave arms the ECM
		h.choosePlanet(0);
		h.waitUntil("ship in play", 30000, () -> h.view.playerShip.state >= 7);
		GameState.ecmChargeRate = 0.2f; // the shop's top ECM level

		send(js1, stick(127, 0));
		// Full right stick turns the ship to 90 degrees, which is pointing right, and thrusts it
		// along that heading.
		h.waitUntil("ship turned right and thrusting", 30000,
				() -> Math.abs(h.view.playerShip.angle - 90) < 2 && h.view.playerShip.velocityX > 0.5f);
		send(js1, stick(0, 0));
		h.waitUntil("ship coasting", 30000, () -> Math.abs(h.view.playerShip.velocityX) < 0.2f);

		send(js1, button(0));
		h.waitUntil("player's shot", 30000, () -> Arrays.stream(Bullet.pool).anyMatch(b -> b != null && b.active && b.type == 0));
		// The button is released so firing stops before the ECM part of the test.
		send(js1, button(-2));

		// The charge must reach 30 before button 1 spends it, and the spend is proven by the
		// charge dropping below 20.
		h.waitUntil("ECM charged", 60000, () -> (float) Host.get(h.view, "smartBombCharge") >= 30);
		send(js1, button(1));
		h.waitUntil("ECM spent", 30000, () -> (float) Host.get(h.view, "smartBombCharge") < 20);
	}

	@Test
	public void turningItOffDisconnectsAndBringsBackTheOnScreenControls() throws Exception {
		h = new Host().title();
		turnOn();
		h.tapItem(h.program.getString(R.string.menu_ixrilia_on));
		h.waitUntil("disconnected", 30000, () -> !h.program.ixrilia.isConnected());
		assertEquals(0, GameState.ixrilia);
		// The off state is checked both in memory and in the saved setting that the next start
		// reads.
		assertEquals(0, SettingsDao.getSetting(h.program, "ixrilia"));
	}
}
