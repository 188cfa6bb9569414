package com.dalbenor.emulib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

class AudioThread extends Thread {
  // rate is read by run() and zeroed by stopAudio() on another thread
  private volatile int rate;
  private int latencyMs, bufferSize;
  private short buffer[];
  private AudioTrack audioTrack;
	private volatile boolean paused;

  // Constructing audio thread
  public AudioThread(int rate,int latencyMs,int bufferSize)
  {
    // Setting default arguments
    if((rate!=0) && (rate<8000))
      rate = 22050;
    // Latency is clamped to at least 10ms and bufferSize defaults to 256; a rate of 0 is kept and
    // turns audio off.
    if(latencyMs<10)
      latencyMs = 10;
    if(bufferSize<=0)
      bufferSize = 256;

    this.rate       = rate;
    this.latencyMs  = latencyMs;
    this.bufferSize = bufferSize;

    // Allocating audio buffer
    buffer = new short[this.bufferSize];

    // Not paused
    paused = false;

    Log.i("emulib","Creating audio thread for Rate="+this.rate+"Hz, Latency="+this.latencyMs+"ms");

    // Assuming no audio will be played
    audioTrack = null;

    // If rate supplied...
    if(this.rate>0)
    {
	    // Creating audio track object
	    int minSamples = AudioTrack.getMinBufferSize
	      (this.rate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT)/2;
	    // Rounds rate*latency down to a multiple of bufferSize after adding bufferSize-1, so it
	    // rounds up; the mask only works when bufferSize is a power of two. E.g. 22050Hz, 100ms,
	    // 256 gives 2205+255=2460, masked to 2304 samples.
	    int needSamples = (~(this.bufferSize-1))&(this.rate*this.latencyMs/1000+this.bufferSize-1);
	    // Minimum track size in samples, rounded up to a multiple of bufferSize and doubled into
	    // bytes for 16-bit samples.
	    int minBytes = 2*((minSamples+this.bufferSize-1)&~(this.bufferSize-1));
	    int needBytes = 2*needSamples;

	    Log.i("emulib","Audio requires BufSize="+needBytes+", minimal BufSize="+minBytes+" bytes");

      audioTrack = new AudioTrack
      (
        AudioManager.STREAM_MUSIC,
        this.rate,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        (minBytes>needBytes? minBytes:needBytes),
        AudioTrack.MODE_STREAM
      );

	    // If initialized...
	    if((audioTrack!=null) && (audioTrack.getState()==AudioTrack.STATE_INITIALIZED))
	    {
	      // Launching audio thread
	      start();
	    }
	    else
	    {
	     Log.i("emulib","Failed initializing audio");
	     // The track that failed still holds its native resources
	     audioTrack.release();
	    }
    }
    else
	    Log.i("emulib","Audio rate not supplied, audio off");
  }

  // Stopping audio thread
  public void stopAudio()
  {
    // Zeroing audio rate
    rate = 0;
		// If paused, send notify() because run() loop is stuck in wait()
		if(paused)
			synchronized(this)
				{ paused = false; this.notify(); }
  }

  // Pause audio thread
	public void setPaused(boolean isPaused)
	{
		// Does nothing until the track is initialized, so pausing a thread whose track failed
		// leaves paused unchanged.
		if (audioTrack != null && audioTrack.getState()==AudioTrack.STATE_INITIALIZED) {
			int audioState = audioTrack.getPlayState();
			if (isPaused)
			{
				if (audioState==AudioTrack.PLAYSTATE_PLAYING)
					audioTrack.pause();
			} else {
				if (audioState!=AudioTrack.PLAYSTATE_PLAYING)
					audioTrack.play();
			}
			// Notify run() loop that audioTrack has woken from pause
			if (paused != isPaused) {
				// Only the move from paused to running needs notify(); pausing is picked up by
				// run() before its next native call.
				paused = isPaused;
				if (!paused)
					synchronized(this) { this.notify(); }
			}
		}
	}

  // Main function: plays audio
  @Override public void run()
  {
    // If audio track not initialized, return immediately
    if(audioTrack==null) return;

    // Raising audio priority of this thread, the one that plays
    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

    // Begin playback
    audioTrack.play();

    // Main thread loop (play audio)
    // stopAudio() zeroes rate to end this loop, so the track is stopped and released only on
    // this thread.
    while(rate>0)
				{
				  // Waiting while paused; the lock is held only here, so setPaused() and stopAudio()
				  // can always take it to notify
				  synchronized(this)
				  {
				    while(paused && (rate>0))
						  try { this.wait(); } catch(Exception e) { break; }
				  }

	        // The native side fills up to bufferSize samples; the write length is clamped so a
	        // larger return cannot overrun the buffer.
	        int len = jniPlayAudio(buffer,bufferSize);
	        if(len>0)
	          // Generating audio
	          audioTrack.write(buffer,0,len<bufferSize? len:bufferSize);
	        else
	          // Relaxing because nothing to do
	          Thread.yield();
				}

    // Ending playback and releasing resources
    audioTrack.stop();
    // Flush before release drops any queued samples so nothing plays after the thread exits.
    audioTrack.flush();
    audioTrack.release();

    Log.i("emulib","Exiting audio thread");
  }

  // Native methods
  private native int jniPlayAudio(short buffer[],int length);
}
