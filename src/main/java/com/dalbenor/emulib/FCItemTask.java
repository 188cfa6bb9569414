package com.dalbenor.emulib;

import android.os.Handler;
import android.os.Message;

/**
 * Takes BoxArtManager's one reply to an item's box art request (obj is the ".box" path, or null
 * when none came): the item is done (state 2, so it is not queued again), its flags are reset on
 * success so the thumbnail shows, and the callback runs.
 */
class FCItemTask extends Handler implements BoxArtTask
{
  private FCFactory.FCItem item;
  private Runnable callback;

  public FCItemTask(FCFactory.FCItem item, Runnable callback)
  {
    this.item = item;
    this.callback = callback;
  }

  @Override
  public void handleMessage(Message msg)
  {
    item.state = 2;
    if (msg.obj != null) item.resetFlags();
    callback.run();
  }
}
