package com.evtenex.universal.wifi;

/**
 * Wifi Socket Base Class
 *
 * This class represents the base functionality for all types of WifiSockets.
 * It provides shared responsibility for getting and setting the socket ID
 * to its children.
 *
 * This class is also an abstract class so it can't be instantiated, only inherited
 * by other concrete classes.
 */
abstract class WifiSocket {

  /**
   * Constructor that does nothing.
   */
  WifiSocket(){}

  // The identifier for the socket, provided by JavaScript.
  private String socketId;

  /**
   * This is null until setSocketId is called, and findRegisteredSocket calls equals on it.
   */
  String getSocketId() {
    return this.socketId;
  }

  /**
   * The channel is the same as the ID here. ReactWiFi sends socket events on this channel.
   */
  String getSocketChannel() {
    return getSocketId();
  }

  void setSocketId(String socketId) {
    this.socketId = socketId;
  }

  /**
   * ReactWiFi reports a false result to JS as SOCKET_NOT_CONNECTED.
   */
  abstract Boolean closeSocket();
}
