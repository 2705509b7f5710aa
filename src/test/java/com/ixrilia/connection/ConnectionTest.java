/*
 * Tests the connection package under Robolectric, using Link to pair fake devices and to feed
 * scripted bytes into a connector's socket. The discovery test pairs devices and checks which
 * names the search reports. The connect test runs a connection on its own thread while the main
 * looper is idled, and turns each listener callback into a string on one queue, so the order of
 * events can be checked. The store test writes settings through one store instance and reads them
 * back through another.
 */
package com.ixrilia.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import org.robolectric.RuntimeEnvironment;
import com.ixrilia.zc.input.ButtonInput;
import com.ixrilia.zc.input.Input;
import com.ixrilia.zc.input.InputVisitor;
import com.ixrilia.zc.input.Key;
import com.ixrilia.zc.input.KeyListener;
import com.ixrilia.zc.input.SampleEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
  /**
   * The address in this URI matches the MAC that the connect test pairs.
   */
  private static final String URI = "btspp://A0B1C2D3E4F5:1;authenticate=false;encrypt=false;master=false";

  @Test
  public void searchListsPairedControllersOnly() {
    // The headset is paired too, and the assertion below shows it is left out of the results.
    Link.pair("Ixrilia JS1", "00:11:22:AA:BB:CC", "Headset", "00:11:22:33:44:55",
        "Ixrilia JS1 D", "10:20:30:40:50:60");
    DeviceSearch search = DeviceFactory.createSearch();
    search.discover();
    List<String> names = new ArrayList<>();
    for (Object c : search.getDevices()) {
      names.add(((Connector) c).getName());
    }
    names.sort(null);
    // Each name gains the last three MAC bytes, so 00:11:22:AA:BB:CC gives "(AABBCC)". The " D"
    // name sorts first because a space (0x20) comes before '(' (0x28).
    assertEquals(Arrays.asList("Ixrilia JS1 D(405060)", "Ixrilia JS1(AABBCC)"), names);
  }

  @Test
  public void connectDeliversInputUntilTheLinkBreaks() throws Exception {
    Link.pair("Ixrilia JS1", "A0:B1:C2:D3:E4:F5");
    BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    ConnectionManager manager = new ConnectionManager();
    manager.addSampleListener(j -> heard.add("joystick " + j.getX() + " " + j.getY()));
    manager.addValueListener(new KeyListener() {
      public void onKeyPressed(Key key) { heard.add("press " + key.getCode()); }
      public void onKeyReleased(Key key) { heard.add("release " + key.getCode()); }
    });
    manager.addStatusListener(new InputVisitor() {
      public void visitButton(ButtonInput b) { heard.add("disconnected " + b.isPressed()); }
      public void visitTrigger(SampleEvent e) { heard.add("trigger"); }
      public void visitInput(Input input) { heard.add("connected"); }
    });
    Connector connector = DeviceFactory.createConnector("Ixrilia JS1", URI);
    List<byte[]> packets = new ArrayList<>(Arrays.asList(Link.handshake()));
    // The first byte of each packet counts the bytes after it: 5 for {0xA1, 8, 0, 0x10, 0xF0}.
    packets.addAll(Arrays.asList(new byte[] {5, (byte) 0xA1, 8, 0, 0x10, (byte) 0xF0},
        new byte[] {8, (byte) 0xA1, 7, 3, -2, -2, -2, -2, -2},
        new byte[] {8, (byte) 0xA1, 7, -2, -2, -2, -2, -2, -2},
        // six held, then a higher id with the list ended by 0xFF, then none
        new byte[] {8, (byte) 0xA1, 7, 1, 2, 3, 4, 5, 6},
        new byte[] {8, (byte) 0xA1, 7, 7, -1, -2, -2, -2, -2},
        new byte[] {8, (byte) 0xA1, 7, -2, -2, -2, -2, -2, -2},
        new byte[] {5, (byte) 0xA1, 8})); // the first chunk of a joystick payload
    // The writer thread waits until the connector's sock field is set, then writes the packets in
    // order.
    Link link = new Link(connector, packets.toArray(new byte[0][]));
    // Connecting runs off the test thread because the library waits on the main looper, which
    // idleUntil serves until connect returns.
    Thread connect = new Thread(() -> {
      try {
        manager.connect(connector);
      } catch (Exception e) {
        heard.add(e.toString());
      }
    });
    connect.start();
    Link.idleUntil(() -> !connect.isAlive());
    assertTrue(manager.isConnected());
    // 8 bits per axis: -128..127 maps onto -40..40, so 16 gives 5 and -16 gives -5
    for (String event : new String[] {"connected", "joystick 5 -5", "press 3", "release 3",
        "press 1", "press 2", "press 3", "press 4", "press 5", "press 6", "release 1", "release 2",
        "release 3", "release 4", "release 5", "release 6", "press 7", "release 7"}) {
      assertEquals(event, heard.poll(5, TimeUnit.SECONDS));
    }
    // The sleep lets the reader take the three-byte header before the rest arrives, so the payload
    // is split across two reads.
    Thread.sleep(100); // the reader has taken the first chunk; the rest comes, then the stream ends
    // These three bytes complete the five the header announced, and the null packet closes the
    // stream.
    new Link(connector, new byte[] {0, 0x10, (byte) 0xF0}, null);
    assertEquals("joystick 5 -5", heard.poll(5, TimeUnit.SECONDS));
    // Ending the writer breaks the link, which the status listener reports through visitButton
    // with pressed true.
    link.hold.countDown();
    assertEquals("disconnected true", heard.poll(10, TimeUnit.SECONDS));
    // Confirms that nothing beyond the expected events was delivered.
    assertTrue(heard.isEmpty());
  }

  @Test
  public void storeRemembersControllerAndAutoConnect() {
    Context context = RuntimeEnvironment.getApplication();
    ConnectorStore store = PrefsConnectorStore.getInstance(context);
    // Auto-connect reads true before anything has been stored.
    assertTrue(store.isAutoConnect());
    store.setConnector(1, DeviceFactory.createConnector("Ixrilia JS1|2", URI));
    store.setAutoConnect(false);

    // A second instance over a wrapped context must read the same stored values.
    ConnectorStore later = PrefsConnectorStore.getInstance(new ContextWrapper(context));
    Connector remembered = later.getConnector(1);
    assertEquals("Ixrilia JS1|2", remembered.getName());
    assertEquals(URI, remembered.getUri());
    assertEquals(false, later.isAutoConnect());
  }
}
