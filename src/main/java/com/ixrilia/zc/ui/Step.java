package com.ixrilia.zc.ui;

/**
 * The base class for all user interface steps or states of the device. A
 * <code>DeviceController</code> is used to define and transition between
 * different steps in the process of looking for, connecting to, and
 * disconnecting from devices.
 * 
 * @see DeviceController
 */
public abstract class Step {
  /**
   * Type codes used by the subclasses: 0 start, 1 option, 2 prompt, 3 message.
   */
  private int type;
  /**
   * Transitions go through this owner, which rejects any step that is not its current one.
   */
  private DeviceController owner;

  /**
   * Stays null until setText is called.
   */
  private String text = null;

  /**
   * Instantiates a new step.
   * 
   * @param type the step type.
   * @param owner the owning controller.
   */
  Step(int type, DeviceController owner) {
    // Package-private, so only steps inside this package can be created.
    this.type = type;
    this.owner = owner;
  }

  /**
   * Gets the step type for this step.
   * 
   * @return the type
   */
  public final int getType() {
    return type;
  }

  /**
   * Sets the help text for this step.
   * 
   * @param text the text
   */
  final void setText(String text) {
    this.text = text;
  }

  /**
   * Invoked when this step is activated. <br>
   * 
   * <br>
   * Subclasses should override this method to perform any necessary processing
   * when a step is activated.
   */
  void activate() {
    // Do nothing
  }

  /**
   * Gets the controller that owns this step.
   * 
   * @return the owning controller
   */
  final DeviceController getOwner() {
    return owner;
  }

  /**
   * Reads the displayable help line for this step.
   * 
   * @return help text
   */
  public final String getText() {
    return text;
  }
}
