/*
 * Keeps a WebSocket to the Studio on its own daemon thread: connect to host:port at "/pad/audio",
 * send pin and name as a JSON text frame, read one reply, and on "ok":true pump queued PCM as
 * binary frames. configure bumps a generation counter that makes the running attempt or pump give
 * up so the loop restarts with the new settings. A refusal or empty host waits for the next
 * configure; other failures retry after 3 s.
 */
package br.com.allevel.cartucheira;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Espelha no Studio o audio que toca no tablet.
 * <p>
 * Uma thread propria abre o WebSocket, manda PIN e nome em texto e, aceita a
 * conexao, envia o PCM da mixagem em mensagens binarias. A thread de audio so
 * enfileira: a fila guarda 30 blocos e, cheia, descarta o mais velho. Caiu a
 * conexao, tenta de novo em 3 s.
 */
final class Link {

    private final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(30);
    private volatile boolean connected;
    private volatile WsClient current;
    private volatile String host = "", pin = "", name = "Tablet";
    private volatile int port = 5280;
    private volatile String status = "Toque em CONEXÃO para ligar ao Studio";
    private volatile int generation;
    private final Object wake = new Object();

    Link() {
        Thread thread = new Thread(this::loop, "studio-link");
        thread.setDaemon(true);
        thread.start();
    }

    boolean isConnected() {
        return connected;
    }

    String status() {
        return status;
    }

    void configure(String host, int port, String pin, String name) {
        this.host = host.trim();
        this.port = port;
        this.pin = pin;
        this.name = name;
        // The bump comes before closing the old client, so pump's loop test fails and the old
        // attempt skips its 3 s wait.
        generation++;
        WsClient old = current;
        if (old != null) old.close();
        synchronized (wake) {
            wake.notifyAll();
        }
    }

    void send(byte[] pcm) {
        // Blocks are dropped while disconnected, and the queue is cleared on each new connection,
        // so stale audio is never sent.
        if (!connected) return;
        while (!queue.offer(pcm)) queue.poll();
    }

    private void loop() {
        while (true) {
            int gen = generation;
            // An empty host means nothing to connect to; the loop then waits without timeout until
            // configure wakes it.
            boolean manual = host.isEmpty();
            if (manual) {
                status = "Toque em CONEXÃO para ligar ao Studio";
            } else {
                status = "Conectando em " + host + "…";
                WsClient client = new WsClient();
                current = client;
                try {
                    client.connect(host, port, "/pad/audio", 15000);
                    byte[] hello = ("{\"pin\":" + quote(pin) + ",\"name\":" + quote(name) + "}")
                            .getBytes("UTF-8");
                    client.send(1, hello, hello.length); // texto
                    byte[][] reply = {null};
                    // Kind codes follow WebSocket opcodes: 1 is text, so any other first frame is
                    // an error.
                    if (client.receive(reply) != 1) {
                        throw new IOException("resposta inesperada");
                    }
                    String answer = new String(reply[0], "UTF-8");
                    // The reply is matched as text, not parsed; a refusal shows the Studio's error
                    // and sets manual so the loop waits instead of retrying.
                    if (!answer.contains("\"ok\":true")) {
                        status = errorOf(answer);
                        manual = true;
                    } else if (gen == generation) {
                        queue.clear();
                        connected = true;
                        status = "Conectado ao Studio";
                        pump(client, gen);
                    }
                } catch (IOException e) {
                    status = "Sem conexão com o Studio (" + e.getMessage() + ")";
                } finally {
                    connected = false;
                    client.close();
                }
            }
            synchronized (wake) {
                try {
                    // sem endereco ou recusado: espera nova configuracao; senao insiste a cada 3 s
                    if (gen == generation) wake.wait(manual ? 0 : 3000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void pump(final WsClient client, int gen) throws IOException {
        // The reader echoes each ping payload back as a pong and stops on a close frame or error;
        // either way it closes the client and clears connected, which ends the pump loop.
        Thread reader = new Thread(() -> {
            byte[][] buf = {null};
            try {
                int kind;
                // 8 = close, 9 = ping, 10 = pong
                while ((kind = client.receive(buf)) != 8) {
                    if (kind == 9) client.send(10, buf[0], buf[0].length);
                }
            } catch (IOException ignored) {
            } finally {
                client.close();
                connected = false;
            }
        }, "studio-read");
        reader.setDaemon(true);
        reader.start();
        long lastPing = 0;
        try {
            while (connected && gen == generation) {
                // The 500 ms poll lets the loop re-check connected and generation even when no
                // audio arrives.
                byte[] pcm = queue.poll(500, TimeUnit.MILLISECONDS);
                if (pcm != null) client.send(2, pcm, pcm.length); // binario
                long now = System.nanoTime() / 1_000_000;
                // ping a cada 4 s
                if (now - lastPing > 4000) {
                    client.send(9, new byte[0], 0);
                    lastPing = now;
                }
            }
        } catch (InterruptedException e) {
            // Turned into IOException so loop's catch sets the status and the finally cleans up.
            throw new IOException("interrompido");
        }
        status = "Conexão com o Studio perdida";
    }

    /**
     * Builds a JSON string literal: quotes and backslashes get a backslash, characters below 0x20
     * become spaces. Example: a"b becomes "a\"b".
     */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    b.append('\\').append(c);
                    break;
                default:
                    b.append(c < 0x20 ? ' ' : c);
            }
        }
        return b.append('"').toString();
    }

    static String errorOf(String body) {
        // Scans for the "error" key instead of parsing; without it a generic refusal message is
        // returned.
        int i = body.indexOf("\"error\":\"");
        if (i < 0) return "O Studio recusou a conexão";
        StringBuilder out = new StringBuilder();
        // le o texto de "error" ate a aspa de fechamento, desfazendo os escapes
        for (i += 9; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '"') break;
            if (c == '\\' && i + 1 < body.length()) {
                char e = body.charAt(++i);
                if (e == 'u' && i + 4 < body.length()) {
                    out.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
