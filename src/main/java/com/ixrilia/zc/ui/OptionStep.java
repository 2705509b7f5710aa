package com.ixrilia.zc.ui;

/**
 * An option step contains a list of choices that determine additional
 * processing. When an item is selected from the option, a new step is generated
 * based on the selected option and the current step.
 * 
 * @see DeviceController
 */
public abstract class OptionStep extends Step {
  /**
   * May be null until the subclass's activate fills it.
   */
  private String[] options;
  private Step fallback;

  /**
   * Instantiates a new option step.
   * 
   * @param owner the owning controller.
   */
  OptionStep(DeviceController owner) {
    // Type 1 marks a step offering choices.
    super(1, owner);
  }

  /**
   * Sets the fallback step for this option.
   * 
   * @param fallback the fallback step
   */
  final void setFallback(Step fallback) {
    this.fallback = fallback;
  }

  /**
   * Sets the text choices for this step.
   * 
   * @param options the choices
   */
  final void setOptions(String[] options) {
    this.options = options;
  }

  /**
   * Reads the text choices for this step.
   * 
   * @return the options
   */
  public final String[] getOptions() {
    return options;
  }

  /**
   * Advances to the fallback step without a user choice.
   * 
   * @return the next step
   */
  public final Step proceed() {
    // Transition fails if this step is not the controller's current step.
    return getOwner().transition(this, fallback);
  }

  /**
   * Starts the next step based on the current step and user selection from this
   * step.
   * 
   * @param option the selected option
   * 
   * @return the next step
   * 
   * @throws IllegalArgumentException if the option is unknown for this step
   */
  public abstract Step choose(int option);
  
}
