package com.ixrilia.zc.ui;

/**
 * A step that takes more than one user choice or step from other controls to
 * complete, such as confirmations, searches, and connection attempts.
 */
public abstract class Prompt extends Step {
  private volatile String title;
  private Step next;
  private Step alternate;
  private volatile boolean ready;
  private volatile UiListener listener;
  private final Object lock = new Object();

  /**
   * Instantiates a new prompt.
   * 
   * @param owner the owning controller.
   */
  Prompt(DeviceController owner) {
    // Type 2 marks a prompt; onReady is delivered only to prompts.
    super(2, owner);
  }

  /**
   * Sets the listener for user messages from this step.
   * 
   * @param listener the listener
   */
  public final void setListener(UiListener listener) {
    // Attaching a listener replays the current title, and onReady if already set, so a late
    // listener sees the same state as an early one.
    synchronized (lock) {
      this.listener = listener;

      if (listener != null) {
        listener.onMessage(title);

        if (ready) {
          listener.onReady();
        }
      }
    }
  }

  /**
   * Sets the step taken by {@link #takeNext()}.
   * 
   * @param step the step
   */
  final void setNext(Step step) {
    next = step;
  }

  /**
   * Sets a flag indicating if the step is ready to process user input.
   * 
   * @param ready the flag
   */
  final void setReady(boolean ready) {
    // Only a change to true notifies; clearing ready is silent.
    synchronized (lock) {
      this.ready = ready;

      if (listener != null && ready) {
        listener.onReady();
      }
    }
  }

  /**
   * Sets the step taken by {@link #takeAlternate()}.
   * 
   * @param step the step
   */
  final void setAlternate(Step step) {
    alternate = step;
  }

  /**
   * Sets the title of this prompt step.
   * 
   * @param title the title
   */
  void setTitle(String title) {
    // Holds the lock so the title and its notification cannot interleave with setListener or
    // setReady.
    synchronized (lock) {
      this.title = title;

      if (listener != null) {
        listener.onMessage(title);
      }
    }
  }

  /**
   * Reads the title of this prompt.
   * 
   * @return the title
   */
  public final String getTitle() {
    return title;
  }

  /**
   * Determines if there is a next step to process.
   * 
   * @return <code>true</code> if there is a next step to process;
   * <code>false</code> otherwise.
   */
  public final boolean hasNext() {
    return next != null;
  }

  /**
   * Removes the listener and advances to the next step.
   * 
   * @return the next step
   * 
   * @throws IllegalStateException if no next step is available
   */
  public final Step takeNext() {
    // Checks and transition run under the lock so a concurrent setReady cannot notify a listener
    // that is being removed.
    synchronized (lock) {
      if (!hasNext()) {
        throw new IllegalStateException();
      }

      // The listener is cleared before the transition, so this prompt sends no further callbacks
      // once it is left.
      setListener(null);
      return getOwner().transition(this, next);
    }
  }

  /**
   * Removes the listener and advances to the alternate step.
   * 
   * @return the step
   * 
   * @throws IllegalStateException if the prompt is not ready
   */
  public final Step takeAlternate() {
    synchronized (lock) {
      // takeAlternate requires ready, while takeNext only requires a next step; this lets a search
      // be cancelled while it is still running.
      if (!ready) {
        throw new IllegalStateException();
      }

      setListener(null);
      return getOwner().transition(this, alternate);
    }
  }
}
