package com.ixrilia.zc.ui;

/**
 * A notification that is shown for the given delay time.
 * 
 * @see DeviceController
 */
public final class MessageStep extends Step {
  /**
   * Milliseconds; the controller's message steps use -1 for messages with no timed delay.
   */
  private long delay;
  /**
   * Controller steps use 0 for normal and 1 for error messages.
   */
  private int progress;
  private String message;
  private Step next;

  /**
   * Instantiates a new message step.
   * 
   * @param owner the owning controller.
   */
  MessageStep(DeviceController owner) {
    super(3, owner);
    // 2000 ms unless overridden by setDelay.
    delay = 2000L;
  }

  /**
   * Sets the progress for this message.
   * 
   * @param progress the progress indicator
   */
  final void setProgress(int progress) {
    this.progress = progress;
  }

  /**
   * Sets the delay time before proceeding to the next step.
   * 
   * @param delay the delay time in milliseconds
   */
  final void setDelay(long delay) {
    this.delay = delay;
  }

  /**
   * Sets the next step after this message.
   * 
   * @param step the next step
   */
  final void setNext(Step step) {
    next = step;
  }

  /**
   * Sets the user message.
   * 
   * @param message the message
   */
  final void setMessage(String message) {
    this.message = message;
  }

  /**
   * Reads the displayable user message.
   * 
   * @return the message
   */
  public final String getMessage() {
    return message;
  }

  /**
   * Proceeds immediately to the next step.
   * 
   * @return the next step
   */
  public final Step advance() {
    // next may be null only if setNext was never called.
    return getOwner().transition(this, next);
  }

  /**
   * Reads the amount of time this message will be displayed, in ms.
   * 
   * @return the delay
   */
  public final long getDelay() {
    return delay;
  }
  
}
