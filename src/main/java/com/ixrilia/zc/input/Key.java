package com.ixrilia.zc.input;

import com.ixrilia.connection.ConnectionManager;

/**
 * A key of the controller.
 */
public final class Key extends Input {

  private final int code;
  private final int value;

  /**
   * Instantiates a new key.
   * 
   * @param device the underlying device
   * @param code the key code
   */
  public Key(ConnectionManager device, int code) {
    super(device);
    this.code = code;
    // Mapped once at construction using the device info, so a later change to the mapping does not
    // affect this key.
    value = device.getInfo().mapKeyCode(code);
  }

  /**
   * Gets the key code.
   * 
   * @return the key code
   */
  public final int getCode() {
    return code;
  }
  
}
