package com.ixrilia.zc.ui;

/**
 * The starting point for the user interface.
 */
public final class StartStep extends Step {
  /**
   * Instantiates a new <code>StartStep</code>.
   * 
   * @param owner the owning controller.
   */
  StartStep(DeviceController owner) {
    // Type 0 marks the start step.
    super(0, owner);
  }

  /**
   * Start the process of connecting to device(s), or disconnecting from the
   * active device, if it is already connected.
   * 
   * @return the next step
   */
  public final Step nextStep() {
    // Clears ready and the pending connection before choosing a route, so an earlier failed
    // attempt is forgotten.
    getOwner().reset();

    DeviceController controller = getOwner();
    Step step;

    // Order matters: connected goes to the confirm menu first; with auto-connect off the flow
    // stays at start; then stored devices, then the last connection, and a new search last.
    if (controller.getDevice().isConnected()) {
      step = controller.getConfirmMenu();
    } else if (!getOwner().isAutoConnect()) {
      step = controller.getStartStep();
    } else if (controller.hasDevices()) {
      step = controller.getConnectionMenu();
    } else if (controller.hasConnection()) {
      step = controller.createConnectStep();
    } else {
      step = controller.getSearchStep();
    }

    return getOwner().transition(this, step);
  }
  
}
