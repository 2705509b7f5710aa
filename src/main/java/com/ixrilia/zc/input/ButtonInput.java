package com.ixrilia.zc.input;

import com.ixrilia.connection.ConnectionManager;

/**
 * Represents the state of a button on the game controller.
 */
public final class ButtonInput extends Input {

  /**
   * Fixed when the event is built, so one instance is a single snapshot and never changes with
   * later presses.
   */
  private final boolean pressed;

  /**
   * Instantiates a new button input.
   * 
   * @param device the underlying device
   * @param pressed {@code true} if the button is pressed; {@code false}
   * otherwise
   */
  public ButtonInput(ConnectionManager device, boolean pressed) {
    super(device);
    this.pressed = pressed;
  }

  /**
   * Determines if the button is being pressed.
   * 
   * @return {@code true} if the button is pressed; {@code false} otherwise
   */
  public final boolean isPressed() {
    return pressed;
  }
}
