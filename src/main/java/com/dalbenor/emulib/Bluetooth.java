package com.dalbenor.emulib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.UUID;

class Bluetooth
{
  private BluetoothServerSocket serverSocket = null;
  private BluetoothSocket       socket       = null;
  private String                address      = null;

  public Bluetooth()
  {
    // This thread is never started, so the constructor opens no connection.
    new Thread(new Runnable()
    { public void run() { connect(address); } });
  }

  /**
   * The receiver stays registered after this returns; unregistering it is up to the caller.
   */
  public static boolean startDiscovery(Context context,BroadcastReceiver receiver)
  {
    // Try...
    try
    {
      BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

      // If already performing discovery, cancel
      if(bt.isDiscovering()) bt.cancelDiscovery();

      // Setting up receieving discovery broadcasts
      context.registerReceiver
        (receiver,new IntentFilter(BluetoothDevice.ACTION_FOUND));
      // Initiating discovery sequence
      bt.startDiscovery();
    }
    catch(Exception e)
    {
      // Reporting an error
      Log.i("emulib","BT Discovery: Failed ("+e.toString()+")");
      // Done
      return(false);
    }

    // Done
    return(true);
  }

  /**
   * A null address makes this side the server and blocks in accept() until a client joins;
   * otherwise it connects as a client to that address.
   */
  public boolean connect(String address)
  {
    // Try...
    try
    {
      BluetoothAdapter bt = null;

      bt = BluetoothAdapter.getDefaultAdapter();

      if(address == null)
      {
        Log.i("emulib","BT Server: Starting...");

        // Server will listen on NetPlay service
        // We use a pre-generated GUID
        UUID uuid = UUID.fromString("65309D78-FE17-10A0-8200-01AE220067C1");
        // Server and client must use the same UUID to find each other.
        serverSocket = BluetoothAdapter.getDefaultAdapter()
                 .listenUsingInsecureRfcommWithServiceRecord("NetPlay", uuid);

        // Waiting for the client...
        socket = serverSocket.accept();
        // Cannot listen any longer
        serverSocket.close(); serverSocket = null;
      }
      else
      {
        Log.i("emulib","BT Client: Connecting to "+address+"...");

        // Creating socket for server address
        UUID uuid = UUID.fromString("65309D78-FE17-10A0-8200-01AE220067C1");
        socket =
          bt.getRemoteDevice(address)
            .createInsecureRfcommSocketToServiceRecord(uuid);
        // Cancelling discovery
        bt.cancelDiscovery();
        // Connecting to server
        socket.connect();
      }

      // Reporting
      Log.i("emulib","BT "+(address!=null? "Client":"Server")+
            ": Connection "+(socket!=null? "succeeded":"failed"));
    }
    catch(Exception e)
    {
      // Reporting an error
      Log.i("emulib","BT "+(address==null? "Server":"Client")+
            ": Connection failed ("+e.toString()+")");

      // On any failure both sockets are closed and dropped, so the return value is false.
      try { if(serverSocket!=null) serverSocket.close(); } catch(Exception f) { }
      try { if(socket!=null) socket.close(); } catch(Exception f) { }
      serverSocket = null;
      socket       = null;
    }

    // Done
    return(socket!=null);
  }
}
