package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DropBoxTest
{
  private DropBox dropBox;

  @After
  public void stop()
  {
    if(dropBox != null) dropBox.stop();
  }

  @Test
  public void listingWithoutATokenStartsTheSignInWhichFailsHere()
  {
    Activity activity = TestApp.activity();
    TestApp.start(activity);
    dropBox = new DropBox(activity);

    dropBox.queueListing("/",null);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed DropBox login"));

    // Still logged out: the next request starts the sign-in again
    dropBox.queueUpload("/none.sta",false,null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2,ShadowToast.shownToastCount());
  }

  @Test
  public void listingWithAStoredTokenRepliesThatItFailed() throws Exception
  {
    Activity activity = TestApp.activity();
    TestApp.start(activity);
    EMULib.getPrefs(activity).edit().putString("ACCESS_TOKEN","token").commit();
    dropBox = new DropBox(activity);
    HandlerThread thread = new HandlerThread("replies");
    thread.start();
    final BlockingQueue<Message> replies = new ArrayBlockingQueue<>(1);
    Handler handler = new Handler(thread.getLooper())
    {
      @Override public void handleMessage(Message msg) { replies.add(Message.obtain(msg)); }
    };

    dropBox.queueListing("/",handler);
    Message reply = replies.poll(60,TimeUnit.SECONDS);
    thread.quit();

    assertNotNull(reply);
    assertEquals(1,reply.what);
    assertEquals(0,reply.arg1);
    assertNull(reply.obj);
  }

  @Test
  public void requestsAfterCancelAllOrJustBeforeTheWorkerWaitsAreServed() throws Exception
  {
    Activity activity = TestApp.activity();
    TestApp.start(activity);
    EMULib.getPrefs(activity).edit().putString("ACCESS_TOKEN","token").commit();
    dropBox = new DropBox(activity);
    Thread worker = ReflectionHelpers.getField(dropBox,"worker");
    BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    CountDownLatch go = new CountDownLatch(1);
    final Handler handler = TestApp.replies(replies,go);

    // Cancelled while idle, the worker still takes later requests
    TestApp.awaitOwnLock(worker,Thread.State.WAITING);
    dropBox.cancelAll();
    dropBox.queueListing("/",handler);
    assertNotNull(replies.poll(60,TimeUnit.SECONDS));

    // A request queued after the worker found the queues empty but before it waits
    TestApp.whenBlocked(worker,go,new Runnable() { public void run() { dropBox.queueListing("/",handler); } });
    assertNotNull(replies.poll(60,TimeUnit.SECONDS));
  }
}
