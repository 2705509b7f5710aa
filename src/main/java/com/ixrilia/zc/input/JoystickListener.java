package com.ixrilia.zc.input;

/**
 * The listener interface for receiving joystick events.
 */
public interface JoystickListener {

  /**
   * Invoked when a joystick event occurs.
   * 
   * @param action the description of the motion sensed by the joystick
   */
  public void onJoystick(Joystick action);
}
