package com.ixrilia.zc.ui;

/**
 * The listener interface for user interface events from the device.
 */
public interface UiListener {
  /**
   * Invoked when the process is ready to advance. <br>
   * 
   * <br>
   * This method is called only for <code>Prompt</code> steps.
   */
  public void onReady();

  /**
   * Invoked to display or update messages to the user.
   * 
   * @param message the message
   */
  public void onMessage(String message);
}
