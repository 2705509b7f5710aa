package com.ixrilia.zc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrilia.connection.ConnectionManager;
import com.ixrilia.connection.Connector;
import com.ixrilia.connection.DeviceFactory;
import com.ixrilia.connection.Link;
import com.ixrilia.connection.PrefsConnectorStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {

  private static Step whenReady(Step step) throws InterruptedException {
    AtomicBoolean ready = new AtomicBoolean();
    ((Prompt) step).setListener(new UiListener() {
      public void onReady() { ready.set(true); }
      public void onMessage(String message) { }
    });
    Link.idleUntil(ready::get);
    return ((Prompt) step).takeAlternate();
  }

  @Test
  public void searchesOffersAndConnectsToTheChosenController() throws Exception {
    Link.pair("Ixrilia JS1", "0A:0B:0C:01:02:03", "Ixrilia JS1 D", "0A:0B:0C:04:05:06");
    ConnectionManager manager = new ConnectionManager();
    DeviceController controller = DeviceController.getInstance(manager,
        PrefsConnectorStore.getInstance(RuntimeEnvironment.getApplication()));

    Step search = ((StartStep) controller.getCurrent()).nextStep();
    assertEquals("Searching for controllers...", ((Prompt) search).getTitle());
    OptionStep menu = (OptionStep) whenReady(search);
    List<String> options = Arrays.asList(menu.getOptions());
    options.sort(null);
    assertEquals(Arrays.asList("Ixrilia JS1 D(040506)", "Ixrilia JS1(010203)"), options);

    int chosen = Arrays.asList(menu.getOptions()).indexOf("Ixrilia JS1 D(040506)");
    Connector device = (Connector) DeviceFactory.createSearch().getDevices().elementAt(chosen);
    Link link = new Link(device, Link.handshake());
    try {
      Step connect = menu.choose(chosen);
      assertEquals("Connecting to Ixrilia JS1 D(040506)...", ((Prompt) connect).getTitle());
      MessageStep done = (MessageStep) whenReady(connect);
      assertEquals("Connected to Ixrilia JS1 D(040506).", done.getMessage());
      assertTrue(manager.isConnected());
    } finally {
      link.hold.countDown();
    }
  }
}
