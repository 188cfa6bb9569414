// Stand-in for a Bluetooth gamepad's SDK (a device's, served by no registry): only the members the
// app calls. No controller ever connects here, so the listener is kept but never called.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller
{
  private ControllerListener listener;

  private Controller() {}

  public static Controller getInstance(Context context) { return(new Controller()); }

  public boolean init() { return(true); }

  /**
   * The handler is ignored and the listener never called, unlike the SDK, which sends events
   * through it.
   */
  public void setListener(ControllerListener listener,Handler handler) { this.listener = listener; }

  public void onPause() {}

  public void onResume() {}

  public void exit() { listener = null; }
}
