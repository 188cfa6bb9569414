// Stand-in for a Bluetooth gamepad's SDK: the listener the app implements.
package com.bda.controller;

public interface ControllerListener
{
  void onKeyEvent(KeyEvent event);
  void onMotionEvent(MotionEvent event);
  void onStateEvent(StateEvent event);
}
