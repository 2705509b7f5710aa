/*
 * Implements four menus of the connection flow, chosen by mode: one for a connected device, the
 * settings menu, the search results and the stored devices. activate builds the option labels from
 * the controller's current state. choose maps the chosen index back to a step by comparing the
 * label text with catalog messages, then transitions to that step. Both device lists share select,
 * which connects to the chosen entry and comes back to this menu if that fails. Flags set in
 * activate gate which labels choose accepts, so activate must run before choose.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.connection.Connector;
import com.ixrilia.resources.StringCatalog;

import java.util.Vector;

/**
 * Lists items for user selection.
 * 
 * @see DeviceController
 */
final class MenuStep extends OptionStep {
  /**
   * Set by the settings menu's activate; choose accepts the reconnect and stored-devices labels
   * only when these are true.
   */
  private boolean canReconnect = false;
  private boolean hasStoredDevices = false;
  // 0 connected-device menu, 1 settings menu, 2 search results, 3 stored devices
  private int mode;

  /**
   * Instantiates a new menu.
   * 
   * @param owner the owning controller
   * @param mode the menu mode
   */
  protected MenuStep(DeviceController owner, int mode) {
    super(owner);
    this.mode = mode;

    // The connected-device and settings menus fall back to the start step; the two device lists
    // fall back to the device menu.
    switch (mode) {
      case 0:
        setFallback(getOwner().getStartStep());
        break;

      case 1:
        setFallback(getOwner().getStartStep());
        break;

      case 2:
        initFallback();
        break;

      case 3:
        initFallback();
        break;

      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Sets the auto-connect flag.
   * 
   * @param flag the new value of the flag
   * @param nextStep the step to take after the status message
   * 
   * @return the status message step
   */
  private Step toggle(boolean flag, Step nextStep) {
    // The flag is stored first, then the status message reports it and leads on to nextStep.
    getOwner().setAutoConnect(flag);
    return getOwner().statusStep(flag, nextStep);
  }

  private Step select(int option) {
    Vector devices = getDevices();

    // The index must lie within the list; e.g. with 3 devices, 0..2 are accepted and 3 throws.
    if (option < 0 || option > devices.size() - 1) {
      throw new IllegalArgumentException();
    }

    Connector dev = (Connector) devices.elementAt(option);

    if (dev == null) {
      throw new IllegalArgumentException();
    } else {
      // This menu is the fallback, so a failed connection shows the error and then returns to the
      // same list.
      return getOwner().transition(this, getOwner().connect(dev, this));
    }
  }

  private void initFallback() {
    setFallback(getOwner().getDeviceMenu());
  }

  private void buildOptions() {
    setText(StringCatalog.getInstance().getMessage(0));

    Vector list = getDevices();
    // Labels follow list order, so an option index is the device's position in the list that
    // select reads again.
    String[] labels = new String[list.size()];

    for (int i = 0; i < labels.length; i++) {
      Connector dev = (Connector) list.elementAt(i);
      labels[i] = dev.getName();
    }

    setOptions(labels);
  }

  private Vector getDevices() {
    Vector list;

    // Search results come from the controller's search manager and stored devices from the session
    // store; other modes have no device list.
    switch (mode) {
      case 2:
        list = getOwner().getManager().getDevices();
        break;

      case 3:
        list = getOwner().getDevices();
        break;

      default:
        throw new IllegalStateException();
    }

    return list;
  }

  /**
   * Advances to the next step based on the selected option.
   * 
   * @param option the index of the selected menu item
   * 
   * @return the next step
   * 
   * @throws IllegalArgumentException if the option is unknown
   */
  @Override
  public final Step choose(int option) {
    Step next;

    switch (mode) {
      case 0:
        String[] options = getOptions();

        // Rejects an index outside the current options, e.g. 2 when only two labels exist.
        if (option < 0 || option > options.length - 1) {
          throw new IllegalArgumentException();
        }

        String selection = getOptions()[option];

        /*
         * Ensure that the selected option is a viable choice.
         */
        Step step;

        // Choices are matched by label text, so these must be the same catalog messages activate
        // put in the options.
        if (selection.equals(StringCatalog.getInstance().getMessage(4))) {
          step = getOwner().getDisconnectStep();
        } else if (selection.equals(StringCatalog.getInstance().getMessage(20))) {
          // Message 20 turns auto-connect off and 19 turns it on; after the status message the
          // flow returns to this menu.
          step = toggle(false, getOwner().getConfirmMenu());
        } else if (selection.equals(StringCatalog.getInstance().getMessage(19))) {
          step = toggle(true, getOwner().getConfirmMenu());
        } else {
          throw new IllegalArgumentException();
        }

        next = getOwner().transition(this, step);
        break;

      case 1:
        options = getOptions();

        if (option < 0 || option > options.length - 1) {
          throw new IllegalArgumentException();
        }

        // Reconnect and stored-device labels are honoured only if the last activate allowed them;
        // the pending retry is checked against the controller's current state.
        selection = getOptions()[option];

        /*
         * Ensure that the selected option is a viable choice.
         */
        if (selection.equals(StringCatalog.getInstance().getMessage(1)) && canReconnect) {
          step = getOwner().createConnectStep();
        } else if (selection.equals(StringCatalog.getInstance().getMessage(24)) &&
          getOwner().hasPendingConnection()) {
            // Retrying the pending device returns to the device menu if the connection fails
            // again.
            step = getOwner().connect(getOwner().getPendingConnection(), getOwner().getDeviceMenu());
        } else if (selection.equals(StringCatalog.getInstance().getMessage(2)) &&
            hasStoredDevices) {
          step = getOwner().getConnectionMenu();
        } else if (selection.equals(StringCatalog.getInstance().getMessage(3))) {
          step = getOwner().getSearchStep();
        } else if (selection.equals(StringCatalog.getInstance().getMessage(20))) {
          step = toggle(false, getOwner().getDeviceMenu());
        } else if (selection.equals(StringCatalog.getInstance().getMessage(19))) {
          step = toggle(true, getOwner().getDeviceMenu());
        } else {
          throw new IllegalArgumentException();
        }

        next = getOwner().transition(this, step);
        break;

      case 2:
        next = select(option);
        break;

      case 3:
        next = select(option);
        break;

      default:
        throw new IllegalStateException();
    }

    return next;
  }

  /**
   * Invoked when this state is activated.
   */
  @Override
  protected final void activate() {
    switch (mode) {
      case 0:
        setText(StringCatalog.getInstance().getMessage(0));

        String[] options = getOptions();

        // An existing options array is reused when its length already fits and is overwritten in
        // place.
        if (options == null || options.length != 2) {
          options = new String[2];
        }

        options[0] = StringCatalog.getInstance().getMessage(4);

        if (getOwner().isAutoConnect()) {
          options[1] = StringCatalog.getInstance().getMessage(20);
        } else {
          options[1] = StringCatalog.getInstance().getMessage(19);
        }

        setOptions(options);
        break;

      case 1:
        setText(StringCatalog.getInstance().getMessage(0));

        int items = 0;
        canReconnect = false;
        hasStoredDevices = false;

        // Counting mirrors the fill below: a pending retry or reconnect gives three entries,
        // otherwise two (search and the toggle); stored devices add one. E.g. a stored connection
        // plus stored devices gives 4.
        if (getOwner().hasPendingConnection()) {
          items++;
          items++;
          items++;
        } else if (getOwner().hasConnection()) {
          // canReconnect and hasStoredDevices are cleared above, so they follow this activation's
          // count.
          canReconnect = true;
          items++;
          items++;
          items++;
        } else {
          items++;
          items++;
        }

        if (getOwner().hasDevices()) {
          items++;
          hasStoredDevices = true;
        }

        options = getOptions();

        if (options == null || options.length != items) {
          options = new String[items];
        }

        // Second pass fills in a fixed order: retry or reconnect, stored devices, search, then the
        // auto-connect toggle.
        items = 0;

        if (getOwner().hasPendingConnection()) {
          options[items++] = StringCatalog.getInstance().getMessage(24);
        } else if (canReconnect) {
          options[items++] = StringCatalog.getInstance().getMessage(1);
        }

        if (hasStoredDevices) {
          options[items++] = StringCatalog.getInstance().getMessage(2);
        }

        options[items++] = StringCatalog.getInstance().getMessage(3);

        if (getOwner().isAutoConnect()) {
          // items is not advanced here, since the toggle fills the last slot.
          options[items] = StringCatalog.getInstance().getMessage(20);
        } else {
          options[items] = StringCatalog.getInstance().getMessage(19);
        }

        setOptions(options);
        break;

      case 2:
        // Device lists rebuild their labels on each activation so they match the current list.
        buildOptions();
        break;

      case 3:
        buildOptions();
        break;

      default:
        throw new IllegalStateException();
    }
  }
  
}
