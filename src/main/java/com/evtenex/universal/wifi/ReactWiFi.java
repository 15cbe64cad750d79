package com.evtenex.universal.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;

/**
 * ReactWiFi.java
 * Main class for the ReactWifi module.
 *
 * All methods of this class should be marked with the message ReactMethod annotation
 * If the method is not annotated, it will not be accessible from RN.
 * Every argument passed to these methods must originate from RN.
 */
public class ReactWiFi extends ReactContextBaseJavaModule implements LifecycleEventListener {

  // Name Used for Logging
  private static String TAG = "ReactWiFi";
  // Used as socket ID for error messages that aren't socket specific.
  private static String GLOBAL_EVENT = "WiFi_GLOBAL";

  // WiFi Manager
  private WifiManager wifiManager;

  // List of all launched sockets.
  private ArrayList<WifiSocket> sockets;

  /**
   * These events facilitate the communicate from native to JavaScript.
   * Their commented descriptions capture their basic meaning and command avenue
   * to JS realm.
   */
  public enum WifiEvents {
    // Native WiFi is powered on.
    POWERED_ON,
    // Native WiFi is powered off.
    POWERED_OFF,
    // Init process has completed.
    INIT_DONE,
    //Init process has failed.
    INIT_FAILED,
    SOCKET_FAILED,
    // A packet of data was received from a broadcast or a connection on a socket.
    PACKET,
    // The related socket has been destroyed.
    DESTROY,
    // The related socket has been closed.
    CLOSE,
    // Data was sent successfully to the specified destination.
    SEND_COMPLETE,
    // Data failed to send to the specified destination.
    SEND_FAILED,
    // A response was sent from a broadcast message
    RESPONSE,
    // A socket has been successfully created and configured.
    SOCKET_CREATED,
    SOCKET_NOT_CONNECTED,
    // The designated socket was unable to be located.
    SOCKET_NOT_FOUND,
    SOCKET_TIMEOUT,
    // Socket connected successfully.
    CONNECT_SUCCESS,
    // Socket was unable too connect
    CONNECT_FAILED,
    // Received new messages from a TCP connection
    READ_MESSAGE,
    // Incorrect socket type for the command
    WRONG_SOCKET_TYPE,
    // The socket is busy doing something else at the moment.
    SOCKET_BUSY,
    // The broadcast process has begun on a socket.
    BROADCAST_START,
    // An invalid parameter was supplied to a function.
    INVALID_PARAMETER,
    // In the case when the targetSdk version limits access to WiFi permissions
    // and the location permission hasn't been granted
    ADAPTER_PERMISSION_DENIED
  }

  /**
   * These options modify the behavior of udp broadcast packets.
   * ReuseAddr - Whether or not multiple sockets on the same device can bind to the same
   * local port.
   * BROADCAST - Whether or not the packet should be broadcast or not.
   * NOSIGPIPE - Turn off SIGPIPE.
   */
  public enum UdpBroadcastOptions {
    REUSEADDR,
    BROADCAST,
    NOSIGPIPE
  }

  // ReactContext
  private ReactContext reactContext;

  // Bool Whether or not the module is initialized.
  private Boolean initialized;

  /**
   * ReactWiFi(ReactApplicationContext reactContext)
   *
   * Constructor class for the ReactWifi module
   * @param reactContext The main JS application as passed in by the addPackage method.
   * Required for operating in the react instance and sending messages to the JS App.
   */
  public ReactWiFi(ReactApplicationContext reactContext) {
    super(reactContext);
    this.initialized = false;
    this.reactContext = reactContext;

    // getSystemService can return null when the device has no WiFi service. init() checks for that
    // and sends INIT_FAILED instead of using the manager.
    this.wifiManager = (WifiManager) reactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // Registering here ties the WiFi state receiver to onHostResume and onHostPause, so power
    // change events only arrive while the host is resumed.
    reactContext.addLifecycleEventListener(this);
    // Keep this as the last item in initialization
    this.sockets = new ArrayList<WifiSocket>();
  }

  /**
   * init()
   *
   * Initializes the module
   */
  @ReactMethod
  private void init() {
    // With no WifiManager, initialized stays false and the only event is INIT_FAILED on the global
    // channel.
    if (wifiManager == null) {
      WritableMap res = Utilities.buildMap("type", WifiEvents.INIT_FAILED.name());
      Utilities.sendEvent(reactContext, GLOBAL_EVENT, res);
    }
    else {
      boolean enabled = wifiManager.isWifiEnabled();

      if (enabled) {
        Log.i(TAG, "WiFi is powered on");
        WritableMap res = Utilities.buildMap("type", WifiEvents.POWERED_ON.name());
        Utilities.sendEvent(reactContext, GLOBAL_EVENT, res);
        // initialized becomes true only when WiFi is on. While it is false, the next
        // WIFI_STATE_ENABLED broadcast calls init() again instead of sending POWERED_ON directly.
        this.initialized = true;
      } else {
        Log.i(TAG, "WiFi is powered off");
        WritableMap res = Utilities.buildMap("type", WifiEvents.POWERED_OFF.name());
        Utilities.sendEvent(reactContext, GLOBAL_EVENT, res);
      }
    }
  }



  /**
   * WifiSocket findRegisteredSocket(String socketId)
   *
   * Attempts to find the WifiSocket object with the matching socketId
   *
   * @param socketId ID of the socket returned from findRegisteredSocket
   * @return Returns the WifiSocket if found, else null is returned.
   */
  private WifiSocket findRegisteredSocket(String socketId) {
    // Linear search that returns the first match. Every stored socket needs a non-null ID because
    // equals is called on it. A null socketId argument matches nothing and yields null.
    WifiSocket foundSocket = null;
    for(WifiSocket sock : this.sockets) {
      if (sock.getSocketId().equals(socketId)) {
        foundSocket = sock;
        break;
      }
    }
    return foundSocket;
  }

  /**
   * Create a new UDP or TCP socket
   *
   * The JS equivalent is
   * WiFi.createSocket({
   *  type: "TCP" | "UDP",
   *  socketId: "some unique string"
   * });
   *
   * @param packet the ReadableMap created from the passed in javascript object
   */
  @ReactMethod
  void createSocket(ReadableMap packet) {
    String socketId;
    // A missing socketId falls back to GLOBAL_EVENT, so the MISSING_PARAMETER error from
    // inputCheck still reaches a channel that JS listens on.
    if (packet.hasKey("socketId")) {
      socketId = packet.getString("socketId");
    } else {
      socketId = GLOBAL_EVENT;
    }
    Log.i(TAG, "[" + socketId + "] createSocket");

    String requiredFields[] = {"socketId", "type"};
    // inputCheck only tests that keys are present. The values are read afterwards with typed
    // getters.
    boolean inputCheck = Utilities.inputCheck(reactContext, packet, requiredFields, socketId);
    if (!inputCheck) {
      return;
    }
    String type = packet.getString("type");
    // The comparison is case sensitive, so "tcp" is rejected with INVALID_PARAMETER.
    if (!type.equals("TCP") && !type.equals("UDP")) {
      // The parameter is not a TCP or UDP string.
      WritableMap errorMap = new WritableNativeMap();
      errorMap.putString("type", WifiEvents.INVALID_PARAMETER.name());
      WritableMap payload = new WritableNativeMap();
      payload.putString("parameter", "type");
      payload.putString("error", "incorrectly specified TCP or UDP");
      errorMap.putMap("payload", payload);

      Utilities.sendEvent(reactContext, socketId, errorMap);
      return;
    }
    WritableMap res = Utilities.buildMap("type", WifiEvents.SOCKET_CREATED.name());
    Utilities.sendEvent(reactContext, socketId, res);
  }

  /**
   * void localLanBroadcast(ReadableMap packet);
   * Sends a broadcast on the local lan.
   *
   * @param packet the ReadableMap created from the passed in javascript object
   */
  @ReactMethod
  void localLanBroadcast(ReadableMap packet) {
    String socketId;
    if (packet.hasKey("socketId")) {
      socketId = packet.getString("socketId");
    } else {
      socketId = GLOBAL_EVENT;
    }
    Log.i(TAG, "[" + socketId + "] localLanBroadcast");

    String requiredFields[] = {"socketId", "address", "port", "data", "options", "timeout"};
    boolean inputCheck = Utilities.inputCheck(reactContext, packet, requiredFields, socketId);
    if (!inputCheck) {
      return;
    }
    Log.i(TAG, "[" + socketId + "] Inputs were successfully checked.");

    // All the inputs were checked and are present.
    String socketIdStr = packet.getString("socketId");
    String address = packet.getString("address");
    int port = packet.getInt("port");
    ReadableArray data = packet.getArray("data");
    ReadableArray options = packet.getArray("options");
    int timeout = packet.getInt("timeout");

    // find the socket if it has been previously registered.
    WifiSocket socket = findRegisteredSocket(socketIdStr);
    // A UDP socket that is not broadcasting is closed and replaced, so this call's data, address,
    // port, options and timeout are the ones used.
    if (socket instanceof WifiUdpSocket && !((WifiUdpSocket) socket).isBroadcasting()) {
      socket.closeSocket();
      this.sockets.remove(socket);
      socket = null;
    }
    WifiUdpSocket udpSocket;

    // JS numbers arrive as Double. intValue and then the byte cast keep only the low 8 bits, so
    // 255 becomes -1 and 256 becomes 0. An empty data array gives a zero-length payload.
    byte bytes[] = new byte[data.size()];
    for (int i = 0; i < data.size(); i++) {
      bytes[i] = (byte) ((Double) data.toArrayList().get(i)).intValue();
    }

    // built array of strings from the options array passed in.
    if (socket == null) {
      Log.i(TAG, "[" + socketId+ "] Socket found was null. Creating a new one.");

      String opt[] = new String[options.size()];
      for(int i = 0; i < options.size(); i++) {
        // Each option must be a string, or this cast throws ClassCastException.
        opt[i] = (String) options.toArrayList().get(i);
      }
      udpSocket = new WifiUdpSocket(this.reactContext, socketIdStr, address, port, bytes, opt, timeout);
      // The socket is registered before initialization, so if initializeSocket fails below it
      // stays in the list under this ID.
      this.sockets.add(udpSocket);
    }
    else {
      Log.i(TAG, "[" + socketId + "] Previous socket was found.");
      if (socket instanceof WifiUdpSocket) {
        udpSocket = (WifiUdpSocket) socket;
      }
      else {
        // A socket of another type already owns this ID. The broadcast is refused rather than
        // replacing that socket.
        Log.i(TAG, "[" + socketId + "] Socket found was of another type.");
        WritableMap res = Utilities.buildMap("type", WifiEvents.WRONG_SOCKET_TYPE.name());
        Utilities.sendEvent(reactContext, socketId, res);
        return;
      }
    }
    // The busy check applies only to sockets that were already initialized. A socket initialized
    // in this call goes straight to sendBroadcast.
    if (!udpSocket.isInitialized()) {
      boolean initSuccessful = udpSocket.initializeSocket();
      if (!initSuccessful) {
        // We couldn't initialize the socket.
        Log.i(TAG, "[" + socketId + "] Socket initialize failed.");
        // This method sends no event to JS on this path.
        return;
      }
    } else if (udpSocket.isBroadcasting()) {
      WritableMap wrappedEvent = new WritableNativeMap();

      WritableMap evt = new WritableNativeMap();
      evt.putString("error", "Broadcast already in progress on this socket.");
      wrappedEvent.putString("type", WifiEvents.SOCKET_BUSY.name());
      wrappedEvent.putMap("payload", evt);
      Utilities.sendEvent(reactContext, socketId, wrappedEvent);
      return;
    }
    Log.i(TAG, "[" + socketId + "] socket initialized");
    udpSocket.sendBroadcast();
  }

  /**
   * void destroySocket(ReadableMap packet)
   *
   * Closes and removes a socket from management and notifies destroySocket has been successfully
   * completed., else is just notifies that it failed
   *
   * @param packet The object sent from JavaScript which should contain the following:
   * {socketId: <socket identifier>}
   */
  @ReactMethod
  private void destroySocket(ReadableMap packet) {
    String socketId;
    if (packet.hasKey("socketId")) {
      socketId = packet.getString("socketId");
    } else {
      socketId = GLOBAL_EVENT;
    }

    String requiredFields[] = {"socketId"};
    boolean inputCheck = Utilities.inputCheck(reactContext, packet, requiredFields, socketId);
    if (!inputCheck) {
      return;
    }

    String socketIdStr = packet.getString("socketId");
    WifiSocket socket = findRegisteredSocket(socketIdStr);
    if (socket != null) {
      // close and remove the socket
      socket.closeSocket();
      this.sockets.remove(socket);
      Log.i(TAG, "[" + socketId + "] socket destroyed");
      WritableMap res = Utilities.buildMap("type", WifiEvents.DESTROY.name());

      // We notify on the socket's channel instead of the socketId
      Utilities.sendEvent(reactContext, socket.getSocketChannel(), res);
    }
    else {
      // socket doesn't exist.
      WritableMap res = Utilities.buildMap("type", WifiEvents.SOCKET_NOT_FOUND.name());
      Utilities.sendEvent(reactContext, socketIdStr, res);
    }
  }

  /**
   * void closeSocket(ReadableMap packet)
   *
   * Closes a Socket if it exists in memory
   *
   * @param packet The object that specifies the details about the socket to be closed.
   * {socketId: <socket identifier>
   */
  @ReactMethod
  private void closeSocket(ReadableMap packet) {
    String socketId;
    if (packet.hasKey("socketId")) {
      socketId = packet.getString("socketId");
    } else {
      socketId = GLOBAL_EVENT;
    }

    String requiredFields[] = {"socketId"};
    boolean inputCheck = Utilities.inputCheck(reactContext, packet, requiredFields, socketId);
    if (!inputCheck) {
      return;
    }

    String socketIdStr = packet.getString("socketId");
    WifiSocket socket = findRegisteredSocket(socketIdStr);
    if (socket != null) {
      // A false result is reported as SOCKET_NOT_CONNECTED. The socket stays registered either
      // way.
      boolean res = socket.closeSocket();
      if (res) {
        // We notify on the socket's channel instead of the socketId
        WritableMap ret = Utilities.buildMap("type", WifiEvents.CLOSE.name());
        Utilities.sendEvent(reactContext, socket.getSocketChannel(), ret);
      }
      else {
        // can't close, not connected.
        WritableMap ret = Utilities.buildMap("type", WifiEvents.SOCKET_NOT_CONNECTED.name());
        Utilities.sendEvent(reactContext, socket.getSocketChannel(), ret);
      }
    }
    else {
      // socket doesn't exist, events are sent on the socket channel, but this socket
      // was never used, so the socketId is just sent instead.
      WritableMap res = Utilities.buildMap("type", WifiEvents.SOCKET_NOT_FOUND.name());
      Utilities.sendEvent(reactContext, socketIdStr, res);
    }
  }

  /**
   * Connects to a Socket, a TCP socket can be created to specifically work with a
   * UDP socket, but a UDP socket can't connect to a different UDP socket.
   *
   * @param packet The object passed to Javascript which should include all the required
   *               parameters
   */
  @ReactMethod
  private void connectSocket(ReadableMap packet) {
    Log.i(TAG, "connectSocket");
    String socketIdStr;
    if (packet.hasKey("socketId")) {
      socketIdStr = packet.getString("socketId");
    } else {
      socketIdStr = GLOBAL_EVENT;
    }
    // id address port
    String requiredFields[] = {"socketId", "address", "port"};
    boolean inputCheck = Utilities.inputCheck(reactContext, packet, requiredFields, socketIdStr);
    if (!inputCheck) {
      return;
    }

    String socketId = packet.getString("socketId");
    String address = packet.getString("address");
    int port = packet.getInt("port");

    // address and port are used only when a new TCP socket is created here.
    WifiSocket targetSocket = findRegisteredSocket(socketId);
    WifiTcpSocket socket;
    if (targetSocket == null) {
      // No socket found. Create and register a new socket
      socket = new WifiTcpSocket(reactContext, socketId, address, port);
      // The socket is registered before connect(), so a failed attempt leaves it under this ID and
      // a later call reuses it.
      this.sockets.add(socket);
    }
    else {
      // We can have many different types of sockets.
      if (targetSocket instanceof WifiTcpSocket) {
        Log.i(TAG, "found the correct socket.");
        socket = (WifiTcpSocket) targetSocket;
      }
      else{
        //Improper socket type
        Log.i(TAG, "improper socket type specified.");
        WritableMap res = Utilities.buildMap("type", WifiEvents.WRONG_SOCKET_TYPE.name());
        Utilities.sendEvent(reactContext, socketIdStr, res);
        return;
      }
    }
    Log.i(TAG, "connectSocket connecting to socket.");
    // Order matters. A connect already in progress is reported as SOCKET_BUSY before isConnected
    // is checked. An already connected socket gets CONNECT_SUCCESS again without reconnecting.
    if (socket.isConnecting()) {
      WritableMap event = new WritableNativeMap();

      WritableMap payload = new WritableNativeMap();
      payload.putString("error", "Connection in progress");
      event.putString("type", WifiEvents.SOCKET_BUSY.name());
      event.putMap("payload", payload);
      Utilities.sendEvent(reactContext, socket.getSocketChannel(), event);
      return;
    }
    else if (socket.isConnected()) {
      WritableMap event = new WritableNativeMap();
      event.putString("type", WifiEvents.CONNECT_SUCCESS.name());
      Utilities.sendEvent(reactContext, socket.getSocketChannel(), event);
      return;
    }
    if (!socket.connect()) {
      WritableMap event = new WritableNativeMap();
      event.putString("type", WifiEvents.CONNECT_FAILED.name());
      // In this event "error" sits at the top level, not under "payload" as in the SOCKET_BUSY
      // events.
      event.putString("error", "Something went wrong.");
      Utilities.sendEvent(reactContext, socket.getSocketChannel(), event);
    }
  }

  /**
   * void sendMessage(ReadableMap packet)
   * Sends a string to a related socket
   *
   * @param packet The packet data
   *
   */
  @ReactMethod
  private void sendMessage(ReadableMap packet) {
    Log.i(TAG, "sendMessage");
    String socketId;
    if (packet.hasKey("socketId")) {
      socketId = packet.getString("socketId");
    } else {
      socketId = GLOBAL_EVENT;
    }
    String requiredFields[] = { "socketId", "message" };
    boolean inputCheck = Utilities.inputCheck(reactContext, packet, requiredFields, socketId);
    if (!inputCheck) {
      return;
    }
    String id = packet.getString("socketId");
    String message = packet.getString("message");

    WifiSocket socket = findRegisteredSocket(id);
    if (socket == null) {
      Log.i(TAG, "failed to find socket.");
      WritableMap res = Utilities.buildMap("type", WifiEvents.SOCKET_NOT_FOUND.name());
      Utilities.sendEvent(reactContext, id, res);
      return;
    }
    else if (socket instanceof WifiTcpSocket){
      WifiTcpSocket tcpSock = (WifiTcpSocket) socket;

      // Only a connected TCP socket that is not already writing accepts a message. Each refusal
      // sends exactly one event and writes nothing.
      if (!tcpSock.isConnected()) {
        Log.i(TAG, "socket is not connected.");
        WritableMap res = Utilities.buildMap("type", WifiEvents.SOCKET_NOT_CONNECTED.name());
        // We notify on the socket's channel instead of the socketId
        Utilities.sendEvent(reactContext, tcpSock.getSocketChannel(), res);
        return;
      }
      if (tcpSock.isWriting()) {
        WritableMap event = new WritableNativeMap();
        WritableMap payload = new WritableNativeMap();
        payload.putString("error", "Send message in progress.");

        event.putString("type", WifiEvents.SOCKET_BUSY.name());
        event.putMap("payload", payload);
        Utilities.sendEvent(reactContext, tcpSock.getSocketChannel(), event);
        return;
      }
      Log.i(TAG, "sendMessage write message.");
      tcpSock.write(message);
    }
    else {
      // We can't do anything with a UDP socket.
      Log.i(TAG, "socket wrong type.");
      WritableMap res = Utilities.buildMap("type", WifiEvents.WRONG_SOCKET_TYPE.name());
      // This event goes to the socket ID rather than the socket's channel, like the other
      // WRONG_SOCKET_TYPE events.
      Utilities.sendEvent(reactContext, socketId, res);
    }
  }

  /**
   * onHostResume()
   *
   * When the app resumes registration for Wifi Adapter State changes.
   */
  @Override
  public void onHostResume() {
    // The receiver is registered on the application context. onHostPause must unregister this same
    // instance from that same context.
    IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
    reactContext.getApplicationContext().registerReceiver(wifiAdapterStateReceiver, filter);
  }

  /**
   * onHostPause()
   *
   * When the app pauses the WiFi Adapter State change handler is unregistered:
   */
  @Override
  public void onHostPause() {
    reactContext.getApplicationContext().unregisterReceiver(wifiAdapterStateReceiver);
  }

  /**
   * onHostDestroy
   *
   * When the app is destroyed the WiFi Adapter State LifeCycle event is removed.
   */
  @Override
  public void onHostDestroy() {
    // This stops further resume and pause callbacks. The receiver itself is unregistered only in
    // onHostPause.
    getReactApplicationContext().removeLifecycleEventListener(this);
  }

  /**
   * Event emitter hook; does nothing.
   * @param eventName The name of the event
   */
  @ReactMethod
  public void addListener(String eventName) {
  }

  /**
   * The name of the ReactWiFi module
   *
   * @return (String) The name of the module
   */
  @Override
  public String getName() {
    // JS looks up this native module under this name, so it must match the name used on the JS
    // side.
    return "ReactWiFi";
  }

  /**
   * Event emitter hook; does nothing.
   * @param count The number of listeners removed
   */
  @ReactMethod
  public void removeListeners(Integer count) {
  }

  // ---------------------------------------------------------------
  // Callbacks
  // ---------------------------------------------------------------

  // Function to handle WiFi power toggle
  private BroadcastReceiver wifiAdapterStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
        // -1 is the default when the extra is absent. It falls through the switch with no event,
        // as do the enabling, disabling and unknown states.
        final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,-1);
        WritableMap data;
        switch (state) {
          case WifiManager.WIFI_STATE_ENABLED:
            if (!initialized) {
              init();
            } else {
              data = Utilities.buildMap("type", WifiEvents.POWERED_ON.name());
              Utilities.sendEvent(reactContext, GLOBAL_EVENT, data);
            }
            break;
          case WifiManager.WIFI_STATE_DISABLED:
            data = Utilities.buildMap("type", WifiEvents.POWERED_OFF.name());
            Utilities.sendEvent(reactContext, GLOBAL_EVENT, data);
            // Cleared so that the next WIFI_STATE_ENABLED runs init() again.
            initialized = false;
            break;
        }
      }
    }
  };
}
