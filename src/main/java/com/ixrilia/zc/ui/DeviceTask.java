/*
 * Runs one slow device operation of the connection flow on its own thread: cancelling a search,
 * connecting, disconnecting or searching for devices, picked by the mode given at construction.
 * Activation sets the prompt's title, marks it not ready, presets the alternate step to a failure
 * or default outcome and starts a thread that executes run. run does the blocking call, replaces
 * the alternate with a success or specific error step where the result calls for it, and marks the
 * prompt ready in its finally block. So the alternate set last is the one takeAlternate moves to.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.connection.Connector;
import com.ixrilia.connection.ConnectionManager;
import com.ixrilia.connection.ConnectorMarker;
import com.ixrilia.connection.DeviceSearch;
import com.ixrilia.resources.StringCatalog;

import java.io.IOException;
import java.util.Vector;

/**
 * A prompt step that represents a device activity that may take operational
 * time.
 * 
 * @see DeviceController
 */
final class DeviceTask extends Prompt implements ConnectorMarker, Runnable {

  private static final String threadName = DeviceTask.class.getName();
  private Connector device;
  private Step fallback;
  // 0 cancels a search, 1 connects, 2 disconnects, 3 searches for devices
  private int mode;

  /**
   * Instantiates a new device prompt step.
   * 
   * @param owner the owning controller.
   * @param mode the step mode.
   */
  public DeviceTask(DeviceController owner, int mode) {
    super(owner);
    this.mode = mode;

    switch (mode) {
      case 0:
      case 1:
      case 2:
        break;

      case 3:
        // A search's next step is the cancel step, so takeNext during a search moves to cancelling
        // it.
        setNext(getOwner().getCancelStep());
        break;

      default:
        // Modes outside 0..3 are rejected here, so activate and run only get a mode they handle.
        throw new IllegalStateException();
    }
  }

  /**
   * Sets the device to connect.
   * 
   * @param device the device
   */
  final void setDevice(Connector device) {
    this.device = device;
  }

  /**
   * Sets the title for this step.
   * 
   * @param title the title
   */
  @Override
  public final void setTitle(String title) {
    // Widens Prompt's package-private setTitle to public; activate calls super.setTitle directly.
    super.setTitle(title);
  }

  /**
   * Invoked when this state is activated.
   */
  @Override
  protected final void activate() {
    switch (mode) {
      case 0:
        // The controller's ready flag picks where a cancelled search returns: the start step if
        // set, the device menu otherwise.
        if (getOwner().isReady()) {
          setAlternate(getOwner().getStartStep());
        } else {
          setAlternate(getOwner().getDeviceMenu());
        }
        setText(StringCatalog.getInstance().getMessage(0));
        super.setTitle(StringCatalog.getInstance().getMessage(8));
        // The prompt stays not ready until run's finally block, so takeAlternate throws until the
        // work ends.
        setReady(false);
        new Thread(this, threadName).start();
        break;

      case 1:
        setReady(false);
        setText(StringCatalog.getInstance().getMessage(0));
        super.setTitle(StringCatalog.getInstance().formatMessage(10,
            new String [] { device.getName() }));
        // Preset to the generic connection error; run replaces it with a specific error or the
        // connected message.
        setAlternate(getOwner().errorStepWithFallback(null, fallback));
        new Thread(this, threadName).start();
        break;

      case 2:
        setReady(false);
        setText(StringCatalog.getInstance().getMessage(0));
        // A connection must already be stored, since its name fills the title.
        Connector connection = getOwner().getConnection();
        super.setTitle(StringCatalog.getInstance().formatMessage(13,
            new String [] { connection.getName() }));
        setAlternate(getOwner().createDisconnectErrorMessage());
        new Thread(this, threadName).start();
        break;

      case 3:
        setReady(false);
        setText(StringCatalog.getInstance().getMessage(0));
        super.setTitle(StringCatalog.getInstance().getMessage(5));
        // Unless run finds at least one device, the prompt ends at the search error message.
        setAlternate(getOwner().createSearchErrorMessage());
        new Thread(this, threadName).start();
        break;

      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Sets the fallback step for this prompt.
   * 
   * @param fallback the fallback step
   */
  final void setFallback(Step fallback) {
    this.fallback = fallback;
  }

  /**
   * Performs the task as a new thread, then continues to the next appropriate
   * step.
   */
  @Override
  public final void run() {
    switch (mode) {
      case 0:
        try {
          DeviceSearch manager = getOwner().getManager();
          // cancelDiscovery may return before the search stops, so the loop polls every 250 ms
          // until isDiscovering is false; interrupts are ignored and polling goes on.
          manager.cancelDiscovery();

          while (manager.isDiscovering()) {
            try {
              Thread.sleep(250);
            } catch (InterruptedException e) {
              // Do nothing
            }
          }
        } catch (Throwable t) {
          // Failures are only logged; the alternate chosen in activate stays.
          System.err.println("Caught " + t.getClass().getName() + " while canceling device search :"
              + t.getMessage());
          t.printStackTrace();
        } finally {
          setReady(true);
        }
        break;

      case 1:
        try {
          ConnectionManager pair = getOwner().getDevice();

          try {
            // The target is recorded as pending first, so the device menu can offer a retry for it
            // if the attempt fails.
            getOwner().setPendingConnection(device);
            pair.connect(device);
          } catch (SecurityException se) {
            // Each exception type picks its own error text; either way the isConnected check below
            // still runs.
            setAlternate(getOwner().errorStepWithFallback(se, fallback));
          } catch (IOException ioe) {
            setAlternate(getOwner().errorStepWithFallback(ioe, fallback));
          }

          // Success is judged by the connection state, not by the absence of an exception, and
          // overrides any error alternate set above.
          if (pair.isConnected()) {
            // Stores the device and may turn auto-connect back on, which createConnectedMessage
            // then reports with an extra message.
            getOwner().setConnection(device);
            setAlternate(getOwner().createConnectedMessage());
          }
        } catch (Throwable t) {
          System.err.println("Caught " + t.getClass().getName() + " while connecting :" + t.getMessage());
          t.printStackTrace();
          // Passing null selects the generic connection error text.
          setAlternate(getOwner().errorStepWithFallback(null, fallback));
        } finally {
          setReady(true);
        }
        break;

      case 2:
        try {
          ConnectionManager pair = getOwner().getDevice();

          pair.disconnect();

          // If still connected, the alternate stays as the disconnect error message set in
          // activate.
          if (!pair.isConnected()) {
            setAlternate(getOwner().createDisconnectedMessage());
          }
        } catch (Throwable t) {
          // Exceptions are logged only; the alternate stays the disconnect error message.
          System.err.println("Caught " + t.getClass().getName() + " while disconnecting :" + t.getMessage());
          t.printStackTrace();
        } finally {
          setReady(true);
        }
        break;

      case 3:
        try {
          DeviceSearch search = getOwner().getManager();

          try {
            search.discover();

            Vector devices = search.getDevices();

            // A null or empty result list leaves the search error message as the alternate.
            if (devices != null && devices.size() > 0) {
              setAlternate(getOwner().getSearchMenu());
            }
          } catch (SecurityException se) {
            // errorStep picks its text from the exception type and leads back to the device menu.
            setAlternate(getOwner().errorStep(se));
          }
        } catch (Throwable t) {
          System.err.println("Caught " + t.getClass().getName() + " while searching for devices :"
              + t.getMessage());
          t.printStackTrace();
          setAlternate(getOwner().errorStep(t));
        } finally {
          // Ready is set only after the alternate is final, so onReady fires once the outcome is
          // known.
          setReady(true);
        }
        break;

      default:
        throw new IllegalStateException();
    }
  }
  
}
