/*
 * Base for controller inputs: keeps the device an input came from and a shared helper that turns a
 * raw reading into a signed level.
 */
package com.ixrilia.zc.input;

import com.ixrilia.connection.ConnectionManager;

public class Input {
  private ConnectionManager device;
  
  public Input(ConnectionManager device) {
    this.device = device;
  }

  /**
   * Clamps the value to the given range and maps it linearly onto -40..40.
   */
  static int scale(int value, int minimum, int maximum) {
    if (value < minimum) {
      value = minimum;
    } else if (value > maximum) {
      value = maximum;
    }
    
    // Adding 0.5 before flooring rounds to the nearest step; e.g. value 128 in 0..255 gives
    // 128/255*80 = 40.16, rounded to 40, minus 40 = 0.
    int scaled = (int) Math.floor((float) (value - minimum) / 
        (float) (maximum - minimum) * 80f + 0.5) - 40;

    if (scaled < -40) {
      scaled = -40;
    } else if (scaled > 40) {
      scaled = 40;
    }
    return scaled;
  }

  public final ConnectionManager getDevice() {
    return device;
  }
}
