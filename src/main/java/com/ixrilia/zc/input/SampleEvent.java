package com.ixrilia.zc.input;

import com.ixrilia.connection.ConnectionManager;

/**
 * Represents the state of an analog trigger on the game controller.
 */
public final class SampleEvent extends Input {
  /**
   * Values are stored exactly as given; nothing here checks that value lies between min and max,
   * and nothing scales it.
   */
  private final int value;
  private final int max;
  private final int scale;
  private final int min;

  /**
   * Instantiates a new trigger state representation.
   * 
   * @param device the underlying device
   * @param value the raw trigger value
   * @param max the maximum raw value
   * @param scale the scale reported by the device
   * @param min the minimum raw value
   */
  public SampleEvent(ConnectionManager device, int value, int max, int scale, int min) {
    super(device);
    this.value = value;
    this.max = max;
    this.scale = scale;
    this.min = min;
  }
}
