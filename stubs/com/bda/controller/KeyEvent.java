// Stand-in for a Bluetooth gamepad's SDK: a button press or release, in Android's key codes.
package com.bda.controller;

public class KeyEvent
{
  private final int action;
  private final int keyCode;

  public KeyEvent(int action,int keyCode) { this.action = action; this.keyCode = keyCode; }

  public int getAction() { return(action); }

  public int getKeyCode() { return(keyCode); }
}
