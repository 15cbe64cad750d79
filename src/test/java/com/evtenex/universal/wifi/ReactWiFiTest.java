/*
 * Exercises the WiFi native module against real loopback sockets and checks the events it emits
 * per socket id and on the "WiFi_GLOBAL" channel. Power state comes from the shadowed WifiManager
 * and its state-changed broadcast. The TCP tests connect to a local ServerSocket, accept the
 * module's connection, and exchange data both ways, while the UDP test answers a broadcast from a
 * responder thread. Sockets opened by a test are kept in fields so tearDown can close them even
 * when an assertion fails.
 */
package com.evtenex.universal.wifi;

import static com.evtenex.universal.ReactTestApp.map;
import static com.evtenex.universal.ReactTestApp.payload;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.evtenex.universal.ReactTestApp;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReactWiFiTest {
  private static final String MODULE = "ReactWiFi";
  private ReactTestApp app;
  private ServerSocket server;
  private DatagramSocket responder;

  @Before
  public void setUp() {
    app = ReactTestApp.start();
  }

  @After
  public void tearDown() throws Exception {
    // Both fields stay null in tests that do not open them.
    if (server != null) server.close();
    if (responder != null) responder.close();
  }

  private void wifiEnabled(boolean enabled) {
    WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    // Sets the shadowed WiFi state that init then reports.
    wifi.setWifiEnabled(enabled);
  }

  @Test
  public void initAndWifiStateBroadcasts() {
    wifiEnabled(false);
    app.call(MODULE, "init");
    assertEquals("POWERED_OFF", app.lastType("WiFi_GLOBAL"));
    wifiEnabled(true);
    app.call(MODULE, "init");
    // init reports the current state again on each call.
    assertEquals("POWERED_ON", app.lastType("WiFi_GLOBAL"));
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
    app.idle();
    // The state-changed broadcast is picked up by the receiver once the looper idles, with no new
    // init.
    assertEquals("POWERED_OFF", app.lastType("WiFi_GLOBAL"));
  }

  @Test
  public void createSocketChecksItsType() {
    app.call(MODULE, "createSocket", map("socketId", "s1", "type", "TCP"));
    assertEquals("SOCKET_CREATED", app.lastType("s1"));
    app.call(MODULE, "createSocket", map("socketId", "s2", "type", "UDP"));
    assertEquals("SOCKET_CREATED", app.lastType("s2"));
    app.call(MODULE, "createSocket", map("socketId", "s3", "type", "SCTP"));
    // Only TCP and UDP are accepted; any other type is INVALID_PARAMETER.
    assertEquals("INVALID_PARAMETER", app.lastType("s3"));
    app.call(MODULE, "createSocket", map("socketId", "s4"));
    // A missing type is reported separately from a wrong one.
    assertEquals("MISSING_PARAMETER", app.lastType("s4"));
  }

  @Test
  public void tcpConnectSendReadCloseAndDestroy() throws Exception {
    // Port 0 picks a free port; backlog 1 suffices for the single connection; loopback keeps
    // traffic on this host.
    server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
    app.call(MODULE, "sendMessage", map("socketId", "tcp", "message", "hi"));
    // Sending on an id that was never connected or created is SOCKET_NOT_FOUND.
    assertEquals("SOCKET_NOT_FOUND", app.lastType("tcp"));

    app.call(MODULE, "connectSocket", map("socketId", "tcp", "address", "127.0.0.1", "port", server.getLocalPort()));
    // accept blocks until the module's connection arrives, so it comes before waiting for
    // CONNECT_SUCCESS.
    Socket peer = server.accept();
    app.awaitEvent("tcp", "CONNECT_SUCCESS");

    app.call(MODULE, "sendMessage", map("socketId", "tcp", "message", "hello"));
    app.awaitEvent("tcp", "SEND_COMPLETE");
    InputStream in = peer.getInputStream();
    byte[] received = new byte[5];
    // read may return fewer bytes than asked, so the loop below keeps reading until all five have
    // arrived.
    int read = 0;
    while (read < 5) read += in.read(received, read, 5 - read);
    assertEquals("hello", new String(received, StandardCharsets.UTF_8));

    OutputStream out = peer.getOutputStream();
    out.write(new byte[] {0x01, (byte) 0xab});
    out.flush();
    // Data from the peer is reported as lower-case hex: 0x01, 0xab becomes "01ab".
    assertEquals("01ab", payload(app.awaitEvent("tcp", "READ_MESSAGE")).get("data"));

    app.call(MODULE, "localLanBroadcast", map("socketId", "tcp", "address", "127.0.0.1", "port", 9,
        "data", List.of(1), "options", List.of(), "timeout", 100));
    // A broadcast on a socket id that holds a TCP socket is refused with WRONG_SOCKET_TYPE.
    assertEquals("WRONG_SOCKET_TYPE", app.lastType("tcp"));

    app.call(MODULE, "closeSocket", map("socketId", "tcp"));
    assertEquals("CLOSE", app.lastType("tcp"));
    app.call(MODULE, "sendMessage", map("socketId", "tcp", "message", "again"));
    // After closeSocket the id still exists, so sending reports SOCKET_NOT_CONNECTED rather than
    // SOCKET_NOT_FOUND.
    assertEquals("SOCKET_NOT_CONNECTED", app.lastType("tcp"));
    app.call(MODULE, "destroySocket", map("socketId", "tcp"));
    assertEquals("DESTROY", app.lastType("tcp"));
    app.call(MODULE, "destroySocket", map("socketId", "tcp"));
    // destroySocket removes the id, so a second destroy finds nothing.
    assertEquals("SOCKET_NOT_FOUND", app.lastType("tcp"));
    peer.close();
  }

  @Test
  public void destroyingAConnectedSocketClosesIt() throws Exception {
    server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
    app.call(MODULE, "connectSocket", map("socketId", "tcp", "address", "127.0.0.1", "port", server.getLocalPort()));
    Socket peer = server.accept();
    app.awaitEvent("tcp", "CONNECT_SUCCESS");
    app.call(MODULE, "destroySocket", map("socketId", "tcp"));
    assertEquals("DESTROY", app.lastType("tcp"));
    peer.setSoTimeout(2000);
    // A read of -1 means end of stream, so destroying the socket must close the connection; the
    // 2-second timeout makes the test fail instead of hanging if it does not.
    assertEquals(-1, peer.getInputStream().read());
    peer.close();
  }

  @Test
  public void tcpConnectToAClosedPortFails() throws Exception {
    ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
    int port = closed.getLocalPort();
    // The port was free a moment ago and nothing listens on it now, so the connect is refused.
    closed.close();
    app.call(MODULE, "connectSocket", map("socketId", "tcp", "address", "127.0.0.1", "port", port));
    app.awaitEvent("tcp", "CONNECT_FAILED");
  }

  @Test
  public void udpBroadcastReportsEachReplyThenTimesOut() throws Exception {
    responder = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress());
    Thread answer = new Thread(() -> {
      try {
        DatagramPacket query = new DatagramPacket(new byte[64], 64);
        responder.receive(query);
        // Two replies of 3 bytes and 1 byte, each sent back to the address the query came from.
        for (byte[] reply : new byte[][] {{0x0a, 0x0b, 0x0c}, {0x01}}) {
          responder.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
        }
      } catch (Exception ignored) {
        // the test fails on the missing events
      }
    });
    answer.start();

    app.call(MODULE, "localLanBroadcast", map("socketId", "udp", "address", "127.0.0.1", "port", responder.getLocalPort(),
        "data", List.of(1, 2, 3), "options", List.of("REUSEADDR"), "timeout", 1000));
    app.awaitEvent("udp", "SOCKET_TIMEOUT");
    List<CatalystInstance.Event> packets = app.events("udp");
    assertEquals("BROADCAST_START", ((Map<?, ?>) packets.get(0).data).get("type"));
    // Start, the two replies and the timeout: exactly four events.
    assertEquals(4, packets.size());
    assertEquals("0a0b0c", payload(packets.get(1)).get("data"));
    assertEquals("01", payload(packets.get(2)).get("data"));
    answer.join();

    // Advancing by the 1000 ms timeout lets the broadcast's timer end it.
    app.advance(1000); // the broadcast's timer ends it
    app.call(MODULE, "localLanBroadcast", map("socketId", "udp", "address", "127.0.0.1", "port", responder.getLocalPort(),
        "data", List.of(9), "options", List.of(), "timeout", 100));
    DatagramPacket second = new DatagramPacket(new byte[64], 64);
    responder.setSoTimeout(2000);
    responder.receive(second);
    assertEquals(1, second.getLength());
    // The data list is sent as raw bytes, so List.of(9) arrives as a single byte of value 9.
    assertEquals(9, second.getData()[0]);
  }
}
