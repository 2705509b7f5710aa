/*
 * Receives one callback per key press and one per key release.
 */
package com.ixrilia.zc.input;

public interface KeyListener {
  public void onKeyPressed(Key key);

  public void onKeyReleased(Key key);
}
