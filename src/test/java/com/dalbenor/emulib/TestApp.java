package com.dalbenor.emulib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Starts the app's library the way its screens do, in a sandbox that each test gets anew. */
public class TestApp
{
  /**
   * EMULib and FileInfo fill their static state once a process, while each test gets a new storage
   * folder: the state is cleared so that the first EMULib of the test fills it again.
   */
  public static EMULib start(Activity activity)
  {
    ReflectionHelpers.setStaticField(EMULib.class,"needsInit",true);
    ReflectionHelpers.setStaticField(FileInfo.class,"nameCache",null);
    return(new EMULib(activity));
  }

  public static Activity activity()
  {
    // setup() takes the activity through create, start and resume.
    return(Robolectric.buildActivity(Activity.class).setup().get());
  }

  /** An iNES image: 2 PRG banks, 1 CHR bank, mapper 1 with battery, NTSC. */
  public static byte[] nes()
  {
    byte[] rom = new byte[512];
    // The loop starts at 16 so the header bytes not set below stay zero, as NTSC needs.
    for(int i=16;i<rom.length;i++) rom[i] = (byte)(i*7);
    rom[0] = 'N'; rom[1] = 'E'; rom[2] = 'S'; rom[3] = 26;
    // Byte 4 counts 16 KB PRG banks and byte 5 8 KB CHR banks. In 0x12, 0x02 is the battery bit
    // and 0x10 puts 1 in the mapper's low nibble.
    rom[4] = 2; rom[5] = 1; rom[6] = 0x12;
    return(rom);
  }

  /** Writes a zip of name and text pairs. */
  public static File zip(File file,String... entries) throws Exception
  {
    file.getParentFile().mkdirs();
    try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
    {
      // Entries come in name and text pairs, and an odd count throws. A name ending in '/' with
      // empty text makes a folder.
      for(int i=0;i<entries.length;i+=2)
      {
        out.putNextEntry(new ZipEntry(entries[i]));
        out.write(entries[i+1].getBytes("UTF-8"));
        out.closeEntry();
      }
    }
    return(file);
  }

  /** A reply handler that puts each message in replies, on the sending thread, and then waits for go. */
  public static Handler replies(final BlockingQueue<Message> replies,final CountDownLatch go)
  {
    // Every send and post on a Handler goes through sendMessageAtTime, so messages are caught here
    // and never reach the main looper.
    return(new Handler(Looper.getMainLooper())
    {
      @Override public boolean sendMessageAtTime(Message msg,long when)
      {
        // A copy, since the sender may recycle its message after sending.
        replies.add(Message.obtain(msg));
        // An interrupt still pending from cancelAll does not open go early; it is kept for the worker
        boolean interrupted = false;
        // await is retried after each interrupt; after 60 s it gives up and the send returns
        // anyway.
        for(;;) try { go.await(60,TimeUnit.SECONDS); break; } catch(InterruptedException e) { interrupted = true; }
        if(interrupted) Thread.currentThread().interrupt();
        return(true);
      }
    });
  }

  /** Holds worker's lock, opens go, and runs job once worker is blocked on that lock. */
  public static void whenBlocked(Thread worker,CountDownLatch go,Runnable job) throws Exception
  {
    synchronized(worker)
    {
      go.countDown();
      // The worker, released from its reply, blocks trying to enter its own monitor, which is held
      // here.
      awaitOwnLock(worker,Thread.State.BLOCKED);
      // The job runs while the worker is stuck; leaving the synchronized block lets the worker in.
      job.run();
    }
  }

  /** Waits until worker waits for, or is blocked on, its own monitor. */
  public static void awaitOwnLock(Thread worker,Thread.State state) throws Exception
  {
    long end = System.currentTimeMillis()+60000;
    // The lock is matched by identity hash so that a block on any other monitor does not count;
    // after 60 s this fails.
    for(ThreadInfo info ; ((info = ManagementFactory.getThreadMXBean().getThreadInfo(worker.getId())).getThreadState() != state)
        || (info.getLockInfo() == null) || (info.getLockInfo().getIdentityHashCode() != System.identityHashCode(worker)) ; Thread.sleep(10))
      if(System.currentTimeMillis() > end) throw new AssertionError("worker not "+state);
  }
}
