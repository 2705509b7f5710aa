package com.ixrilia.zc.input;

import com.ixrilia.connection.ConnectionManager;

/**
 * Represents the state of the controller thumb-stick.
 */
public final class Joystick extends Input {
  /**
   * Set once in the constructor and not read anywhere in this class.
   */
  private final int index;
  private final int xValue;
  private final int yValue;
  private final int xMin;
  private final int xMax;
  private final int yMin;
  private final int yMax;

  /**
   * Instantiates a new joystick state representation.
   * 
   * @param device the underlying device
   * @param index the index
   * @param xValue the raw x position of the thumb stick
   * @param yValue the raw y position of the thumb stick
   * @param xMin the minimum raw x value
   * @param xMax the maximum raw x value
   * @param yMin the minimum raw y value
   * @param yMax the maximum raw y value
   */
  public Joystick(ConnectionManager device, int index, int xValue, int yValue, int xMin, int xMax,
      int yMin, int yMax) {
    super(device);
    this.index = index;
    this.xValue = xValue;
    this.yValue = yValue;
    this.xMin = xMin;
    this.xMax = xMax;
    this.yMin = yMin;
    this.yMax = yMax;
  }

  /**
   * Reads the x position of the thumb stick.
   * 
   * @return the x position of the thumb stick (between &plusmn;40)
   */
  public final int getX() {
    // The raw value is scaled on every call rather than cached; values outside xMin..xMax clamp to
    // the ends.
    return scale(xValue, xMin, xMax);
  }

  /**
   * Reads the y position of the thumb stick.
   * 
   * @return the y position of the thumb stick (between &plusmn;40)
   */
  public final int getY() {
    // Same clamping and mapping as getX, using the y range.
    return scale(yValue, yMin, yMax);
  }
  
}
