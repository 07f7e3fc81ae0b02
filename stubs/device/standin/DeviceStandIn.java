// Stand-in for the device's local TCP server and for the cloud relay (WebSocket, path /ws), used by
// the start command and the tests. It is NOT the real firmware nor the real relay server: both
// servers answer from one in-memory DeviceState.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Runs the local device (TCP, default port 5200) and the relay (WebSocket, default port 5000,
 * path /ws) on one {@link DeviceState}. {@link #start()} returns once both are listening;
 * {@link #stop()} closes both and frees the ports. Can be started again after a stop.
 */
public class DeviceStandIn {

    public static final int DEFAULT_TCP_PORT = 5200;
    public static final int DEFAULT_WS_PORT = 5000;

    public final DeviceState state;
    /** Every text frame the relay received since the last start, in order. */
    public final List<String> relayFrames = new CopyOnWriteArrayList<>();
    /** Relay sessions registered with "a<user>\rapp": connection -> user. */
    private final Map<WebSocket, String> sessions = new ConcurrentHashMap<>();
    private final Set<Socket> tcpClients = ConcurrentHashMap.newKeySet();

    private final int tcpPortWanted;
    private final int wsPortWanted;
    private ServerSocket tcpServer;
    private Thread acceptThread;
    private Relay relay;

    public DeviceStandIn() {
        this(new DeviceState(), DEFAULT_TCP_PORT, DEFAULT_WS_PORT);
    }

    public DeviceStandIn(int tcpPort, int wsPort) {
        this(new DeviceState(), tcpPort, wsPort);
    }

    public DeviceStandIn(DeviceState state, int tcpPort, int wsPort) {
        this.state = state;
        this.tcpPortWanted = tcpPort;
        this.wsPortWanted = wsPort;
    }

    /** Starts both servers; returns once both are listening. */
    public synchronized void start() throws IOException, InterruptedException {
        if (tcpServer != null) {
            return;
        }
        relayFrames.clear();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(tcpPortWanted));
        tcpServer = server;
        acceptThread = new Thread(this::acceptLoop, "standin-device-tcp");
        acceptThread.setDaemon(true);
        acceptThread.start();

        Relay r = new Relay(wsPortWanted);
        r.setReuseAddr(true);
        r.setDaemon(true);
        r.start();
        if (!r.started.await(10, TimeUnit.SECONDS) || r.failure != null) {
            Exception cause = r.failure;
            try {
                r.stop(500);
            } finally {
                stop();
            }
            throw new IOException("relay did not start on port " + wsPortWanted, cause);
        }
        relay = r;
    }

    /** Closes both servers and any open connections; the ports are free when it returns. */
    public synchronized void stop() {
        if (relay != null) {
            try {
                relay.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            relay = null;
        }
        sessions.clear();
        if (tcpServer != null) {
            try {
                tcpServer.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            for (Socket s : tcpClients) {
                closeQuietly(s);
            }
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            tcpServer = null;
            acceptThread = null;
        }
    }

    /** The TCP port actually bound (useful when constructed with 0), or -1 when stopped. */
    public synchronized int tcpPort() {
        return tcpServer == null ? -1 : tcpServer.getLocalPort();
    }

    /** The WebSocket port actually bound, or -1 when stopped. */
    public synchronized int wsPort() {
        return relay == null ? -1 : relay.getPort();
    }

    /** Users with a registered app session at the relay. */
    public Set<String> loggedInUsers() {
        return Set.copyOf(sessions.values());
    }

    // ---- local device: one connection per exchange ("A", then one command) ----

    private void acceptLoop() {
        ServerSocket server = tcpServer;
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                tcpClients.add(s);
                Thread t = new Thread(() -> exchange(s), "standin-device-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    private void exchange(Socket s) {
        try (s) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            // The app sends "A", reads the reply, then sends the command and reads that reply.
            for (int i = 0; i < 2; i++) {
                String line = readLine(in);
                if (line == null) {
                    return;
                }
                String reply = state.answer(DeviceState.MASTER, line);
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (SocketException ignored) {
            // client went away or the server was stopped
        } catch (IOException ignored) {
            // timeout or broken connection: drop it
        } finally {
            tcpClients.remove(s);
        }
    }

    /** Reads up to '\n' only: "\r" is data here (the local "V" command separates fields with it). */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                return buf.toString(StandardCharsets.UTF_8);
            }
            buf.write(b);
        }
        return buf.size() == 0 ? null : buf.toString(StandardCharsets.UTF_8);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- cloud relay ----

    private class Relay extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Relay(int port) {
            super(new InetSocketAddress(port));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            if (path == null || !(path.equals("/ws") || path.startsWith("/ws?") || path.startsWith("/ws/"))) {
                conn.close(CloseFrame.POLICY_VALIDATION, "unknown path " + path);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            sessions.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                // server-level failure (e.g. the port is taken)
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String frame) {
            relayFrames.add(frame);
            String reply = relayAnswer(conn, frame);
            if (reply != null && conn.isOpen()) {
                conn.send(reply);
            }
        }
    }

    /** The relay's reply to one text frame from the app, or null for none. */
    String relayAnswer(WebSocket conn, String frame) {
        if (frame.isEmpty()) {
            return null;
        }
        String body = frame.substring(1);
        switch (frame.charAt(0)) {
            case 'a': {
                // "a<user>\rapp" registers the session; "a \rapp" logs out.
                int cr = body.indexOf('\r');
                String user = (cr < 0 ? body : body.substring(0, cr)).trim();
                if (conn != null) {
                    if (user.isEmpty()) {
                        sessions.remove(conn);
                    } else {
                        sessions.put(conn, user);
                    }
                }
                return null;
            }
            case 'b':
                return state.online ? "OK Maestro" : "NO Maestro";
            case 'c': {
                // "c<user>\r<target>\r<command>"
                String[] p = body.split("\r", 3);
                if (p.length < 3) {
                    return "Error";
                }
                String target = p[1];
                if (target.equals(DeviceState.MASTER) && !state.online) {
                    return "Error";
                }
                return state.answer(target, p[2]);
            }
            case 'd': {
                String ids = state.onlineIds();
                return ids.isEmpty() ? "Error" : ids;
            }
            case 'f':
                return null;
            default:
                return null;
        }
    }

    /** Starts both servers and keeps running: args [tcpPort [wsPort]]. */
    public static void main(String[] args) throws Exception {
        int tcp = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_TCP_PORT;
        int ws = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_WS_PORT;
        DeviceStandIn standIn = new DeviceStandIn(tcp, ws);
        standIn.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("standin device: tcp port " + standIn.tcpPort()
                + ", relay ws://0.0.0.0:" + standIn.wsPort() + "/ws");
        new CountDownLatch(1).await();
    }
}
