/*
 * The Studio job through Link and WsClient, against a WebSocket server (Java-WebSocket) that the
 * test starts on loopback: hello and acceptance, audio as binary, ping and pong, a refusal that
 * is not retried, and a reconnection after the server drops the tablet.
 */
package br.com.allevel.cartucheira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    /** Um Studio mínimo: responde ao hello com {@code reply} e guarda o que chega. */
    static final class Server extends WebSocketServer {
        /**
         * Holds Strings for text messages and "pong:" entries, and byte arrays for binary
         * messages.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        /**
         * Every connection opened is kept, so a test can count connects and reconnects.
         */
        final List<WebSocket> tablets = new CopyOnWriteArrayList<>();
        final String reply;

        Server(int port, String reply) {
            super(new InetSocketAddress("127.0.0.1", port));
            this.reply = reply;
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            tablets.add(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            received.add(text);
            conn.send(reply);
            // A reply without "ok":true is sent and the connection then closed, acting as a
            // refusal.
            if (!reply.contains("\"ok\":true")) conn.close();
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer data) {
            byte[] b = new byte[data.remaining()];
            data.get(b);
            received.add(b);
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata f) {
            received.add("pong:" + new String(f.getPayloadData().array(), 0, f.getPayloadData().limit()));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    private Server server;
    private final Link link = new Link();

    private Server start(String reply) throws Exception {
        int port;
        // Binding port 0 and closing picks a free port for the server to bind next.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new Server(port, reply);
        // 0 turns off the server's own lost-connection pings, so the only pings are the test's and
        // Link's.
        server.setConnectionLostTimeout(0);
        server.start();
        // Gives the server thread time to bind before Link tries to connect.
        Thread.sleep(300);
        // The quotes in the name test the JSON escaping of the hello checked below.
        link.configure("127.0.0.1", port, "1234", "Mesa \"1\"");
        return server;
    }

    @After
    public void tearDown() throws Exception {
        // Sent before the server stops, so Link does not keep reconnecting after the test.
        link.configure("", 5280, "", "");
        if (server != null) server.stop(1000);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for about 10 s, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectsAndMirrorsAudio() throws Exception {
        Server s = start("{\"ok\":true}");
        assertEquals("{\"pin\":\"1234\",\"name\":\"Mesa \\\"1\\\"\"}", s.received.poll(10, TimeUnit.SECONDS));
        await(link::isConnected);
        assertEquals("Conectado ao Studio", link.status());

        // At 1764 bytes the frame takes the 16-bit length form; the last byte is non-zero so a
        // truncated or zero-filled payload fails the compare.
        byte[] block = new byte[1764];
        block[1763] = 7;
        link.send(block);
        assertArrayEquals(block, (byte[]) s.received.poll(5, TimeUnit.SECONDS));

        PingFrame ping = new PingFrame();
        ping.setPayload(ByteBuffer.wrap("oi".getBytes()));
        s.tablets.get(0).sendFrame(ping);
        Object pong;
        do {
            pong = s.received.poll(5, TimeUnit.SECONDS);
        } while ("pong:".equals(pong)); // o ping de 4 s do próprio Link
        assertEquals("pong:oi", pong);
    }

    @Test
    public void refusalIsShownAndNotRetried() throws Exception {
        Server s = start("{\"ok\":false,\"error\":\"PIN incorreto\"}");
        await(() -> "PIN incorreto".equals(link.status()));
        // A retry within this wait would add a second entry to tablets.
        Thread.sleep(3500);
        assertEquals(1, s.tablets.size());
        assertEquals("PIN incorreto", link.status());
    }

    @Test
    public void reconnectsAfterTheStudioDrops() throws Exception {
        Server s = start("{\"ok\":true}");
        await(link::isConnected);
        Thread.sleep(1000); // passa o primeiro ping do Link, para a queda cair na espera da fila
        // The server drops the tablet; Link should report the loss and then connect a second time.
        s.tablets.get(0).close();
        await(() -> "Conexão com o Studio perdida".equals(link.status()));
        await(() -> s.tablets.size() == 2 && link.isConnected());
        // The newer connection must still be open after the reconnect.
        assertFalse(s.tablets.get(1).isClosed());
    }
}
