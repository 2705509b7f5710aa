package com.ixrilia.zc.ui;

import com.ixrilia.connection.Connector;
import com.ixrilia.connection.ConnectionManager;
import com.ixrilia.connection.ConnectorStore;
import com.ixrilia.connection.DeviceFactory;
import com.ixrilia.connection.DeviceSearch;
import com.ixrilia.resources.StringCatalog;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A utility class that informs user interface implementations of their
 * allowable or required steps and provides methods to process user selection
 * and connection events. <br>
 * 
 * <br>
 * The controller generates a flow of steps that guide the user through
 * connection or disconnection of a single device.
 * 
 * @see ConnectorStore
 */
public final class DeviceController {
  /**
   * One controller per device, keyed by the device object.
   */
  private static Hashtable instances = new Hashtable(1);

  private ConnectionManager device;
  private DeviceSearch manager;
  private Connector connection;
  private Connector pendingConnection;
  private Step current;
  private StartStep startStep;
  private DeviceTask connectStep;
  private DeviceTask disconnectStep;
  private MenuStep confirmMenu;
  private MenuStep deviceMenu;
  private MenuStep connectionMenu;
  private DeviceTask searchStep;
  private MenuStep searchMenu;
  private DeviceTask cancelStep;
  private ConnectorStore session;
  private boolean changed;
  private boolean autoConnect = true;
  private boolean ready = true;

  /**
   * Instantiates a new controller.
   * 
   * @param device the underlying device
   * @param session the session store
   */
  private DeviceController(ConnectionManager device, ConnectorStore session) {
    this.device = device;
    this.session = session;
    connection = null;
    changed = false;
    pendingConnection = null;
    // Starts at the start step; transition from null succeeds because current is still null.
    transition(null, getStartStep());
  }

  /**
   * Factory for creating message steps.
   * 
   * @param text the message
   * @param nextStep the next step
   * 
   * @return the message step
   */
  private Step createMessage(String text, Step nextStep) {
    MessageStep step = new MessageStep(this);
    // -1 is the delay used for messages with no timed delay.
    step.setDelay(-1L);
    step.setProgress(0);
    step.setText(StringCatalog.getInstance().getMessage(0));
    step.setMessage(text);
    step.setNext(nextStep);
    return step;
  }

  /**
   * Reads an available controller for the device.
   * 
   * @param device the device
   * @param store the session store (may be <code>null</code>)
   * 
   * @return the controller
   */
  public static DeviceController getInstance(ConnectionManager device, ConnectorStore store) {
    // Not synchronized; two threads asking for a new device at once can each create a controller.
    DeviceController controller = (DeviceController) instances.get(device);

    if (controller == null) {
      controller = new DeviceController(device, store);
      instances.put(device, controller);
    }

    return controller;
  }

  /**
   * Reads the step that attempts a device connection.
   * 
   * @param device the device to connect to
   * @param nextStep a possible next step to use if the connection cannot be
   * completed.
   * 
   * @return the device connection step
   */
  final Step connect(Connector device, Step nextStep) {
    // One connect step is reused; each call replaces its target device and fallback.
    if (connectStep == null) {
      connectStep = new DeviceTask(this, 1);
    }

    connectStep.setFallback(nextStep);
    connectStep.setDevice(device);
    return connectStep;
  }

  /**
   * Activates the new step, which then becomes the current one.
   * 
   * @param oldStep the old step
   * @param newStep the new step
   * 
   * @return the new step
   * 
   * @throws IllegalStateException if the old step is not the current step
   */
  final Step transition(Step oldStep, Step newStep) {
    // Only the current step may leave; a step that has already been left throws instead of moving
    // the flow.
    if (oldStep != current) {
      throw new IllegalStateException();
    } else {
      // Activates before becoming current; if activate throws, the current step does not change.
      newStep.activate();
      current = newStep;
      return newStep;
    }
  }

  /**
   * Reads a step that reports an error and returns to the device menu.
   * 
   * @param t the error that occurred
   * 
   * @return the device error step
   */
  final Step errorStep(Throwable t) {
    MessageStep step = new MessageStep(this);
    step.setDelay(-1L);
    step.setProgress(1);
    step.setText(StringCatalog.getInstance().getMessage(0));
    step.setNext(getDeviceMenu());

    if (t instanceof SecurityException) {
      step.setMessage(StringCatalog.getInstance().getMessage(26));
    } else {
      step.setMessage(StringCatalog.getInstance().getMessage(25));
    }

    return step;
  }

  /**
   * Reads a step that responds to an error during a device connection.
   * 
   * @param t the error that occurred
   * @param nextStep the step that follows the error message
   * 
   * @return the device error step
   */
  final Step errorStepWithFallback(Throwable t, Step nextStep) {
    MessageStep step = new MessageStep(this);
    step.setDelay(-1L);
    step.setProgress(1);
    step.setText(StringCatalog.getInstance().getMessage(0));

    if (t instanceof SecurityException) {
      step.setMessage(StringCatalog.getInstance().getMessage(27));
    } else {
      step.setMessage(StringCatalog.getInstance().getMessage(12));
    }

    step.setNext(nextStep);
    return step;
  }

  /**
   * Reads a step that responds to the auto-connect flag toggle event.
   * 
   * @param connect the value of the auto-connect flag
   * @param nextStep the next step
   * 
   * @return the status step
   */
  final Step statusStep(boolean connect, Step nextStep) {
    if (connect) {
      return createMessage(StringCatalog.getInstance().getMessage(21), nextStep);
    } else {
      return createMessage(
          StringCatalog.getInstance().getMessage(22), nextStep);
    }
  }

  /**
   * Sets the connection that is being attempted.
   * 
   * @param connector the device
   */
  final void setPendingConnection(Connector connector) {
    pendingConnection = connector;
  }

  /**
   * Sets a flag indicating if the auto-connect process is active.
   * 
   * @param autoConnect the flag to toggle (if needed)
   */
  public final void setAutoConnect(boolean autoConnect) {
    // With a session, the flag lives in the store and the local field is ignored.
    if (session != null) {
      session.setAutoConnect(autoConnect);
    } else {
      this.autoConnect = autoConnect;
    }
  }

  /**
   * Reads the ready flag of the controller.
   * 
   * @return {@code true} if the controller is ready; {@code false} otherwise
   */
  final boolean isReady() {
    return ready;
  }

  /**
   * Resets the controller for a new event sequence.
   */
  final void reset() {
    ready = true;
    pendingConnection = null;
  }

  /**
   * Marks the given connection device as active.
   * 
   * @param activeConnection the device
   */
  final void setConnection(Connector activeConnection) {
    Connector oldConnection;

    if (session != null) {
      // The previous connector is read before being overwritten, so the two can be compared.
      oldConnection = session.getConnector(device.getMode());
      session.setConnector(device.getMode(), activeConnection);
    } else {
      oldConnection = connection;
      connection = activeConnection;
    }

    changed = false;

    // With auto-connect off, connecting to a different device (by URI, case-insensitive) turns it
    // on and sets changed, which adds a notice after the connect message.
    if (!isAutoConnect()) {
      if (oldConnection == null
          || !oldConnection.getUri().equalsIgnoreCase(activeConnection.getUri())) {
        setAutoConnect(true);
        changed = true;
      }
    }
  }

  /**
   * Determines if a pending connection to a device exists.
   * 
   * @return {@code true} if a pending connection exists; {@code false} otherwise
   */
  final boolean hasPendingConnection() {
    return pendingConnection != null;
  }

  /**
   * Reads the pending connection.
   * 
   * @return the device
   */
  final Connector getPendingConnection() {
    return pendingConnection;
  }

  /**
   * Gets the device.
   * 
   * @return the device
   */
  final ConnectionManager getDevice() {
    return device;
  }

  /**
   * Reads the current active device search manager.
   * 
   * @return the manager
   */
  final DeviceSearch getManager() {
    // Created on first use and kept for later searches.
    if (manager == null) {
      manager = DeviceFactory.createSearch();
    }

    return manager;
  }

  /**
   * Returns the current step of this controller.
   * 
   * @return the current step
   */
  public final Step getCurrent() {
    return current;
  }

  /**
   * Determines if auto-connect is enabled.
   * 
   * @return {@code true} if auto-connect is enabled; {@code false} otherwise
   */
  public final boolean isAutoConnect() {
    return session != null ? session.isAutoConnect() : autoConnect;
  }

  /**
   * Reads the connection to be used for future device connect/disconnect
   * processes.
   * 
   * @return the connection
   */
  final Connector getConnection() {
    return session != null ? session.getConnector(device.getMode()) : connection;
  }

  /**
   * Determines if a device has been used with this controller.
   * 
   * @return {@code true} if a device has been used with this controller;
   * {@code false} otherwise
   */
  final boolean hasConnection() {
    return getConnection() != null;
  }

  /**
   * Reads a list of stored devices.
   * 
   * @return the connections
   */
  final Vector getDevices() {
    // Without a session there is no stored list; callers must handle null.
    return session != null ? session.listConnectors() : null;
  }

  /**
   * Determines if a previously-used device list exists.
   * 
   * @return {@code true} if the devices exist; {@code false} otherwise
   */
  final boolean hasDevices() {
    Vector list = getDevices();
    return list != null && list.size() > 0;
  }

  /**
   * Reads the starting step.
   * 
   * @return the start step
   */
  final Step getStartStep() {
    if (startStep == null) {
      startStep = new StartStep(this);
    }

    return startStep;
  }

  /**
   * Reads the settings menu of connection operations.
   * 
   * @return the device menu
   */
  final Step getDeviceMenu() {
    if (deviceMenu == null) {
      deviceMenu = new MenuStep(this, 1);
    }

    return deviceMenu;
  }

  /**
   * Reads the menu shown while a device is connected.
   * 
   * @return the confirmation menu
   */
  final Step getConfirmMenu() {
    if (confirmMenu == null) {
      confirmMenu = new MenuStep(this, 0);
    }

    return confirmMenu;
  }

  /**
   * Reads the menu that lists the stored devices.
   * 
   * @return the connection menu
   */
  final Step getConnectionMenu() {
    if (connectionMenu == null) {
      connectionMenu = new MenuStep(this, 3);
    }

    return connectionMenu;
  }

  /**
   * Reads the device search starting step.
   * 
   * @return the search step
   */
  final Step getSearchStep() {
    if (searchStep == null) {
      searchStep = new DeviceTask(this, 3);
    }

    return searchStep;
  }

  /**
   * Reads the step that cancels a search progress.
   * 
   * @return the cancel step
   */
  final Step getCancelStep() {
    if (cancelStep == null) {
      cancelStep = new DeviceTask(this, 0);
    }

    return cancelStep;
  }

  /**
   * Reads the menu for detected devices.
   * 
   * @return the scan menu step
   */
  final Step getSearchMenu() {
    if (searchMenu == null) {
      searchMenu = new MenuStep(this, 2);
    }

    return searchMenu;
  }

  /**
   * Reads the disconnect operation step.
   * 
   * @return the disconnect step
   */
  final Step getDisconnectStep() {
    if (disconnectStep == null) {
      disconnectStep = new DeviceTask(this, 2);
    }

    return disconnectStep;
  }

  /**
   * Reads a step that connects to the current connection device.
   * 
   * @return the connect step
   */
  final Step createConnectStep() {
    // Requires a stored connection; StartStep calls this only when one exists.
    return connect(getConnection(), getDeviceMenu());
  }

  /**
   * Reads the step that responds after a successful connection.
   * 
   * @return the connected message step
   */
  final Step createConnectedMessage() {
    MessageStep nextStep;

    MessageStep step = new MessageStep(this);
    step.setDelay(2000L);
    step.setProgress(0);
    step.setText(StringCatalog.getInstance().getMessage(0));

    Connector connection = getConnection();
    step.setMessage(StringCatalog.getInstance().formatMessage(11,
        new String [] { connection.getName() }));

    // When auto-connect was just switched on, an extra notice appears before returning to start.
    if (changed) {
      nextStep = new MessageStep(this);
      nextStep.setDelay(-1L);
      nextStep.setProgress(0);
      nextStep.setText(StringCatalog.getInstance().getMessage(0));
      nextStep.setMessage(StringCatalog.getInstance().getMessage(21));
      nextStep.setNext(getStartStep());
      step.setNext(nextStep);
    } else {
      step.setNext(getStartStep());
    }

    return step;
  }

  /**
   * Reads the device disconnected notification step.
   * 
   * @return the disconnected message step
   */
  final Step createDisconnectedMessage() {
    MessageStep step = new MessageStep(this);
    step.setDelay(2000L);
    step.setProgress(0);
    step.setText(StringCatalog.getInstance().getMessage(0));
    Connector connection = getConnection();
    // Needs the connection to still be recorded after disconnecting.
    step.setMessage(StringCatalog.getInstance().formatMessage(14,
        new String [] { connection.getName() }));
    step.setNext(getDeviceMenu());
    return step;
  }

  /**
   * Reads the step that reports a failed disconnect.
   * 
   * @return the disconnect error message step
   */
  final Step createDisconnectErrorMessage() {
    MessageStep step = new MessageStep(this);
    step.setDelay(-1L);
    step.setProgress(1);
    step.setText(StringCatalog.getInstance().getMessage(0));
    step.setMessage(StringCatalog.getInstance().getMessage(15));
    // After a failed disconnect this returns to the connected menu.
    step.setNext(getConfirmMenu());
    return step;
  }

  /**
   * Generates a step that notifies that a searching error has occurred.
   * 
   * @return the device error step
   */
  final Step createSearchErrorMessage() {
    MessageStep step = new MessageStep(this);
    step.setDelay(-1L);
    step.setProgress(1);
    step.setText(StringCatalog.getInstance().getMessage(0));
    step.setMessage(StringCatalog.getInstance().getMessage(9));
    step.setNext(getDeviceMenu());
    return step;
  }
  
}
