/*
 * Sends one UDP datagram, optionally as a broadcast, and collects replies for a limited time,
 * reporting each one to JavaScript as an event. initializeSocket() must succeed first: it resolves
 * the address, builds the send packet and opens the socket. sendBroadcast() then applies the
 * options, sends, and starts a low-priority thread that receives replies. That thread stops on a
 * receive timeout, on an error, or when a Handler callback interrupts it after the same timeout.
 * closeSocket() interrupts that thread and closes the socket.
 */
package com.evtenex.universal.wifi;

import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class WifiUdpSocket extends WifiSocket {

  private static String TAG = "WifiUdpSocket";
  private Handler discoveryThreadHandler;
  private Thread discoveryThread;
  private DatagramSocket socket;
  private ReactContext context;
  private boolean initialized;
  /**
   * Volatile because the Handler callback writes it while other threads read it through
   * isBroadcasting().
   */
  private volatile boolean isDiscovering;
  private DatagramPacket sendPacket, receivePacket;
  private String address;
  private int port;
  private InetAddress inetAddress;
  private byte[] data;
  /**
   * Entries are matched exactly, case-sensitive, against ReactWiFi.UdpBroadcastOptions constant
   * names.
   */
  private String[] options;
  /**
   * Milliseconds, used both as the per-receive socket timeout and as the delay before discovery is
   * forced to stop.
   */
  private int timeout;

  private static int RECEIVE_BUFFER_SIZE = 512;

  Boolean isBroadcasting() { return isDiscovering; }
  Boolean isInitialized() { return initialized; }

  WifiUdpSocket(ReactContext reactContext, String id, String address, int port, byte[] data, String[] options, int timeout) {
    this.context = reactContext;
    this.socket = null;
    this.sendPacket = null;
    this.receivePacket = null;
    setSocketId(id);

    /* Socket configuration values */
    this.address = address;
    this.port = port;
    this.inetAddress = null;
    this.data = data;
    this.options = options;
    this.timeout = timeout;
    // A no-argument Handler binds to the constructing thread's Looper, so construction must happen
    // on a thread that has one.
    this.discoveryThreadHandler = new Handler();
  }

  /**
   * Check if the broadcast options contain an option
   * @param option Option to be checked for
   * @return True if it exists in the broadcast options; False otherwise
   */
  private Boolean hasOption(String option) {
    // A linear scan that returns true on the first exact match.
    for (String opt : options) {
      if (opt.equals(option)) return true;
    }
    return false;
  }

  /**
   * Attempt to initialize the socket and allocate necessary resources (e.g. packet data)
   * @return True if the socket was initialized; False otherwise
   */
  Boolean initializeSocket() {
    try {
      inetAddress = InetAddress.getByName(address);
      // The packet wraps the data array as given, with its full length as the payload.
      sendPacket = new DatagramPacket(data, data.length);
      sendPacket.setAddress(inetAddress);
      sendPacket.setPort(port);
      // A DatagramSocket created without arguments binds to an ephemeral local port, and replies
      // must come back to that port.
      socket = new DatagramSocket();
    } catch (UnknownHostException e1) {
      Log.i(TAG, "UNKNOWN HOST EXCEPTION: " + e1.toString());
      WritableMap params = new WritableNativeMap();
      params.putString("type", ReactWiFi.WifiEvents.SOCKET_FAILED.name());
      WritableMap payload = new WritableNativeMap();
      payload.putString("error", "Host not found");
      params.putMap("payload", payload);

      Utilities.sendEvent(context, getSocketId(), params);
      return false;
    } catch (SocketException e2) {
      Log.i(TAG, "SOCKET EXCEPTION: " + e2.toString());
      WritableMap params = new WritableNativeMap();
      params.putString("type", ReactWiFi.WifiEvents.SOCKET_FAILED.name());
      WritableMap payload = new WritableNativeMap();
      payload.putString("error", "Socket Exception: " + e2.toString());
      params.putMap("payload", payload);

      Utilities.sendEvent(context, getSocketId(), params);
      return false;
    }
    // Set only when every step above succeeded.
    initialized = true;
    return true;
  }

  /**
   * Begin a broadcast on the initialized socket
   */
  void sendBroadcast() {
    Log.i(TAG, "[" + getSocketId() + "] started discovery");

    // Covers initializeSocket() never having run or having failed; SOCKET_FAILED is sent here with
    // no payload.
    if (socket == null) {
      WritableMap params = new WritableNativeMap();
      params.putString("type", ReactWiFi.WifiEvents.SOCKET_FAILED.name());

      Utilities.sendEvent(context, getSocketId(), params);
      return;
    }

    try {
      // Broadcast permission is enabled before the send, so a broadcast destination address can be
      // used.
      if (hasOption(ReactWiFi.UdpBroadcastOptions.BROADCAST.name()))
        socket.setBroadcast(true);
      socket.send(sendPacket);
      // Each later receive() waits at most this long; for example, with 3000, a 3-second silence
      // ends discovery with SOCKET_TIMEOUT. A value of zero means receive() waits without limit.
      socket.setSoTimeout(timeout);
      if (hasOption(ReactWiFi.UdpBroadcastOptions.REUSEADDR.name()))
        socket.setReuseAddress(true);
      socket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
    }
    catch (IOException e) {
      WritableMap params = new WritableNativeMap();
      params.putString("type", ReactWiFi.WifiEvents.SOCKET_FAILED.name());
      WritableMap payload = new WritableNativeMap();
      payload.putString("error", "Socket Exception: " + e.toString());
      params.putMap("payload", payload);
      Utilities.sendEvent(context, getSocketId(), params);
      return;
    }

    Utilities.sendEvent(context, getSocketId(),
    Utilities.buildMap("type", ReactWiFi.WifiEvents.BROADCAST_START.name()));

    /* Run a thread to receive packets until a timeout occurs */
    isDiscovering = true;
    // Ends discovery after the full timeout even while replies keep arriving and restarting the
    // per-receive wait. The receive loop sees the interrupt at its next check.
    discoveryThreadHandler.postDelayed(() -> {
        discoveryThread.interrupt();
        isDiscovering = false;
    }, timeout);
    discoveryThread = new Thread(discoveryRunnable);
    discoveryThread.setPriority(Thread.MIN_PRIORITY);
    discoveryThread.start();
  }

  /**
   * Thread to handle the receiving of UDP broadcast responses
   */
  private final Runnable discoveryRunnable = new Runnable()
  {
    @Override
    public void run()
    {

      byte[] message = new byte[RECEIVE_BUFFER_SIZE];
      // A single packet is reused; each receive() sets its length to the incoming datagram's size.
      receivePacket = new DatagramPacket(message, RECEIVE_BUFFER_SIZE);

      while (!Thread.currentThread().isInterrupted()) {
        try {
          socket.receive(receivePacket);
          Log.i(TAG, "[" + getSocketId() + "] PACKET RECEIVED!");
          Log.i(TAG, receivePacket.toString());
          WritableMap payload = new WritableNativeMap();
          // Only getLength() bytes are kept; for example, a 4-byte reply in the 512-byte buffer
          // becomes 4 bytes before hex conversion.
          payload.putString("data", Utilities.convertBytesToHexString(Utilities.trimByteArray(receivePacket.getData(), receivePacket.getLength())));

          WritableMap params = new WritableNativeMap();
          params.putString("type", ReactWiFi.WifiEvents.PACKET.name());
          params.putMap("payload", payload);
          Utilities.sendEvent(context, getSocketId(), params);
        } catch (SocketTimeoutException e) {
          Log.i(TAG, "Socket timed out; " + e.getMessage());
          Utilities.sendEvent(context, getSocketId(),
                  Utilities.buildMap("type", ReactWiFi.WifiEvents.SOCKET_TIMEOUT.name()));
          // The first gap longer than the timeout ends the thread.
          break;
        } catch (Exception e) {
            Log.i(TAG, "Unexpected exception!", e);
            // Any other error, including the exception receive() throws once closeSocket() closes
            // the socket, is also reported as SOCKET_TIMEOUT.
            Utilities.sendEvent(context, getSocketId(),
                    Utilities.buildMap("type", ReactWiFi.WifiEvents.SOCKET_TIMEOUT.name()));

            break;
        }
      }

      Log.i(TAG, "Thread finished!!");
    }
  };

  /**
   * Close the thread and socket if necessary
   */
  @Override
  Boolean closeSocket() {
    Log.i(TAG, "[" + getSocketId() + " Closing");
    if (discoveryThread != null)
      discoveryThread.interrupt();
    // Returns true only when this call closed a socket that was still open.
    if (socket != null && !socket.isClosed()) {
      socket.close();
      return true;
    }

    return false;
  }

  /**
   * Always try to close the socket if it hasn't been closed yet
   */
  @Override
  protected void finalize() {
    closeSocket();
  }
}
