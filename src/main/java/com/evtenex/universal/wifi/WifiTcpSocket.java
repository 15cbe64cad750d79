/*
 * Manages one TCP client connection for a React Native bridge and reports everything that happens
 * on it to JavaScript as events. connect() opens the socket on a background thread. On success it
 * sends a connect-success event and starts a reader thread that polls the input stream and
 * forwards each chunk after Utilities.convertBytesToHexString. write() sends each message on a new
 * thread and reports completion or failure. closeSocket() flushes output, closes the input stream,
 * stops both threads and closes the socket. The socket and stream fields are shared between the
 * caller and these background threads.
 */
package com.evtenex.universal.wifi;

import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class WifiTcpSocket extends WifiSocket {

  private static String TAG = "WifiTcpSocket";
  private Socket socket;
  private InputStream inputStream;
  private BufferedOutputStream outputStream;
  private ReactContext context;
  private String address;
  private int port;
  /**
   * True from the start of a connect() attempt until its background thread has handled success or
   * a caught failure.
   */
  private boolean isConnecting;
  private InetAddress inetAddress;

  /**
   * At most 512 bytes are taken per read, so a larger burst reaches JavaScript as several
   * READ_MESSAGE events.
   */
  private static int READ_BUFFER_SIZE = 512;

  private Thread readThread;
  private Thread writeThread;
  /**
   * Set by write() and cleared by the write thread once it has sent SEND_COMPLETE or SEND_FAILED;
   * isWriting() reports it.
   */
  private boolean sendInProgress;

  Boolean isConnected() {
    return socket != null && !socket.isClosed();
  }

  Boolean isConnecting() {
    return isConnecting;
  }

  Boolean isWriting() {
    return sendInProgress;
  }

  WifiTcpSocket(ReactContext reactContext, String id, String address, int port) {
    this.context = reactContext;
    setSocketId(id);
    this.address = address;
    this.port = port;
  }

  /**
   * Attempt to connect to the socket
   */
  boolean connect() {
    Log.i(TAG, "connect");
    // A new attempt starts only when there is no socket or the previous one is closed. Otherwise
    // it returns false with no event. A true result means an attempt began; whether it succeeded
    // arrives later as an event.
    if (socket == null || socket.isClosed()) {
      isConnecting = true;
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            /* Connect to the host */
            inetAddress = InetAddress.getByName(address);
            // The Socket constructor blocks until the connection succeeds or fails, which is why
            // this runs off the caller's thread.
            socket = new Socket(inetAddress, port);

            inputStream = socket.getInputStream();
            outputStream = new BufferedOutputStream(socket.getOutputStream());

            /* Send success event */
            Log.i(TAG, "Socket connected");
            Utilities.sendEvent(context, getSocketChannel(),
                    Utilities.buildMap("type", ReactWiFi.WifiEvents.CONNECT_SUCCESS.name()));
            // The reader starts only after both streams are assigned, so its polling sees a usable
            // inputStream.
            beginReadThread();
          } catch (UnknownHostException e1) {
            Log.i(TAG, "Connect failed. UnknownHostException");
            WritableMap params = new WritableNativeMap();
            params.putString("type", ReactWiFi.WifiEvents.CONNECT_FAILED.name());

            WritableMap payload = new WritableNativeMap();
            payload.putString("error", "Host not found");
            params.putMap("payload", payload);

            Utilities.sendEvent(context, getSocketId(), params);
          } catch (IOException e2) {
            Log.i(TAG, "Connect failed. IOException");
            WritableMap params = new WritableNativeMap();
            params.putString("type", ReactWiFi.WifiEvents.CONNECT_FAILED.name());
            WritableMap payload = new WritableNativeMap();
            payload.putString("error", "IOException: " + e2.toString());
            params.putMap("payload", payload);

            Utilities.sendEvent(context, getSocketId(), params);
          }
          isConnecting = false;
        }
      }).start();
      return true;
    }
    return false;
  }

  /**
   * Attempt to write to the connected socket
   * @param message Message to be written to the socket
   */
  void write(String message) {
    Log.i(TAG, "Write message: " + message);
    sendInProgress = true;
    writeThread = new Thread() {
      public void run() {
        try {
          if (outputStream != null) {
            // Converts the string to bytes with the platform default charset; the bytes are sent
            // without any framing or terminator.
            outputStream.write(message.getBytes(), 0, message.getBytes().length);
            outputStream.flush();
          } else {
            sendInProgress = false;
            Utilities.sendEvent(context, getSocketChannel(),
              Utilities.buildMap("type", ReactWiFi.WifiEvents.SEND_FAILED.name()));
          }
        } catch (IOException e) {
          Log.i(TAG, e.toString());
          sendInProgress = false;
          Utilities.sendEvent(context, getSocketChannel(),
            Utilities.buildMap("type", ReactWiFi.WifiEvents.SEND_FAILED.name()));
        } finally {
          // This is still true only when the write and flush succeeded, because both failure
          // branches clear it first. So each call yields either SEND_COMPLETE or SEND_FAILED,
          // never both.
          if (sendInProgress) {
            sendInProgress = false;
            Utilities.sendEvent(context, getSocketChannel(),
              Utilities.buildMap("type", ReactWiFi.WifiEvents.SEND_COMPLETE.name()));
          }
        }
      }
    };
    writeThread.start();
  }

  /**
   * Infinitely check if the input stream has data to be read; if it does, create an event to pass
   * the data back to React
   */
  private void beginReadThread() {
    Log.i(TAG, "Begin reading");
    // Interrupts any earlier reader before the field is replaced, so a reconnect leaves only the
    // new thread polling.
    if (readThread != null && !readThread.isInterrupted()) {
      readThread.interrupt();
    }

    readThread = new Thread() {
      public void run() {
        // Thread.interrupted() clears the flag while testing it. The interrupt set below, for a
        // closed socket or any exception, ends the loop at the next check.
        while (!Thread.interrupted()) {
          if (socket != null && socket.isClosed()) {
            Thread.currentThread().interrupt();
          }

          /* Check if the input stream has data */
          try {
            // The available() check keeps read() from blocking, so the loop keeps returning to its
            // interrupt check.
            if (inputStream != null && inputStream.available() > 0) {
              byte[] buffer = new byte[READ_BUFFER_SIZE];
              int readBytes = 0;
              if (inputStream != null) {
                readBytes = inputStream.read(buffer);
              }

              if (readBytes > 0) {
                // Cuts the buffer to the bytes actually read; for example, 3 bytes in the 512-byte
                // buffer become a 3-byte array before hex conversion.
                buffer = Utilities.trimByteArray(buffer, readBytes);

                String data = Utilities.convertBytesToHexString(buffer);
                Log.i(TAG, "data: " + data);
                WritableMap params = new WritableNativeMap();
                WritableMap payload = new WritableNativeMap();
                payload.putString("data", data);
                params.putString("type", ReactWiFi.WifiEvents.READ_MESSAGE.name());
                params.putMap("payload", payload);
                Utilities.sendEvent(context, getSocketId(), params);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
          }
        }
      }
    };
    readThread.start();
  }


  @Override
  Boolean closeSocket() {
    Log.i(TAG, "closeSocket");
    // Closing the input stream closes the socket too, so whether it was open is read first.
    boolean wasConnected = isConnected();
    /* Flush pending output and stop the write thread, while the socket is still open */
    if (writeThread != null) {
      // Pending buffered output is flushed only when a write has ever been started.
      if (outputStream != null) {
        try {
          outputStream.flush();
        } catch (Exception e) {
          e.printStackTrace();
        }
        writeThread.interrupt();
      }
    }

    /* Close the input stream */
    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (readThread != null) {
      readThread.interrupt();
    }

    /* Close the socket */
    try {
      // The result depends on the state captured before the input stream was closed: true only
      // when the socket was open on entry, so a second call returns false.
      if (wasConnected) {
        socket.close();
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Always try to close the socket if it hasn't been closed yet
   */
  @Override
  public void finalize() {
    closeSocket();
  }
}
