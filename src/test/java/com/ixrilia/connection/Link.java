package com.ixrilia.connection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Test side of the Bluetooth link: paired devices and a controller writing into the socket; a null
 * packet ends the stream.
 */
public final class Link extends Thread {
  private final Connector connector;
  private final byte[][] packets;
  /** Counted down to end the writing thread, which breaks the link. */
  public final CountDownLatch hold = new CountDownLatch(1);

  public Link(Connector connector, byte[]... packets) {
    this.connector = connector;
    this.packets = packets;
    // Daemon, so a link still waiting on hold cannot keep the JVM running.
    setDaemon(true);
    // Starts at once; the thread writes nothing until the connector has opened its socket.
    start();
  }

  /** Enables the library's adapter and pairs devices given as name, MAC, name, MAC... */
  public static void pair(String... nameMac) {
    BluetoothAdapter adapter = p.getAdapter();
    adapter.enable();
    // the library keeps the first adapter it got; the framework's socket call checks today's default
    BluetoothAdapter.getDefaultAdapter().enable();
    Set<BluetoothDevice> bonded = new HashSet<>();
    for (int i = 0; i < nameMac.length; i += 2) {
      BluetoothDevice device = adapter.getRemoteDevice(nameMac[i + 1]);
      shadowOf(device).setName(nameMac[i]);
      shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
      bonded.add(device);
    }
    shadowOf(adapter).setBondedDevices(bonded);
  }

  /** Idles the main looper (which the library waits on from its threads) until done. */
  public static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // Up to 1000 rounds of 10 ms, about ten seconds, before the assertion fails.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  @Override
  public void run() {
    try {
      Field field = connector.getClass().getDeclaredField("sock");
      field.setAccessible(true);
      BluetoothSocket socket;
      // sock is private and stays null until connect has opened it, so it is polled through
      // reflection.
      while ((socket = (BluetoothSocket) field.get(connector)) == null) {
        Thread.sleep(5);
      }
      for (byte[] packet : packets) {
        if (packet == null) {
          // Closing the feeder makes the reader see the end of the stream.
          shadowOf(socket).getInputStreamFeeder().close();
        } else {
          shadowOf(socket).getInputStreamFeeder().write(packet);
        }
      }
      hold.await();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Packets the controller sends to connect: the length of its symbol table, then per button its
   * index, code and name in a 37-byte payload; 8 bits per axis, then end.
   */
  public static byte[][] handshake() {
    String names = "ABXYCDEF";
    // One packet for the table length, one per button, one for the axis bits and one to end; 8
    // names give 11 packets.
    byte[][] packets = new byte[names.length() + 3][];
    packets[0] = new byte[] {7, (byte) 0xA1, 5, 1, 0, 0, 0, (byte) names.length()};
    for (int i = 0; i < names.length(); i++) {
      // 38 bytes, the length byte 37 and its payload; only the first seven bytes are set and the
      // rest stay zero.
      packets[i + 1] = new byte[38];
      // Button codes run from 0x10, so A gets 0x10 and F 0x17.
      System.arraycopy(new byte[] {37, (byte) 0xA1, 4, (byte) i, (byte) (0x10 + i), 1,
          (byte) names.charAt(i)}, 0, packets[i + 1], 0, 7);
    }
    packets[names.length() + 1] = new byte[] {7, (byte) 0xA1, 5, 3, 0, 0, 0, 8};
    packets[names.length() + 2] = new byte[] {7, (byte) 0xA1, 5, (byte) 0xFF, 0, 0, 0, 0};
    return packets;
  }
}
