/*
 * Declares one callback per input kind: buttons, triggers and generic inputs.
 */
package com.ixrilia.zc.input;

public interface InputVisitor {
  public void visitButton(ButtonInput button);
  public void visitTrigger(SampleEvent trigger);
  public void visitInput(Input input);
}
