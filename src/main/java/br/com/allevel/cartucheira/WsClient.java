/*
 * A minimal RFC 6455 WebSocket client over java.net.Socket: an HTTP/1.1 Upgrade handshake checked
 * against Sec-WebSocket-Accept, masked final frames on send (synchronized, as two threads send),
 * and receive that joins continuation frames and returns control frames as they come.
 */
package br.com.allevel.cartucheira;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * O WebSocket do app até o Studio.
 */
final class WsClient {

    /**
     * Source of the handshake nonce and of each frame's mask.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Collects the payloads of data frames until one with FIN; messageOpcode keeps the first
     * frame's opcode, since continuation frames carry 0.
     */
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private int messageOpcode;
    /**
     * Volatile and assigned before connecting, so close() on another thread can abort a connect
     * still in progress.
     */
    private volatile Socket socket;
    private DataInputStream in;
    private OutputStream out;

    void connect(String host, int port, String path, int timeoutMs) throws IOException {
        Socket s = new Socket();
        socket = s;
        s.connect(new InetSocketAddress(host, port), timeoutMs);
        // The same timeout then bounds every read: handshake lines and receive.
        s.setSoTimeout(timeoutMs);
        in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        out = s.getOutputStream();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
        out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port
                + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
                + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes("UTF-8"));
        out.flush();
        String status = line();
        // Only a status line that starts exactly with "HTTP/1.1 101" is accepted.
        if (!status.startsWith("HTTP/1.1 101")) throw new IOException("recusado: " + status);
        String accept = null;
        // Reads header lines up to the blank line, matching the header name without regard to
        // case.
        for (String h; !(h = line()).isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = h.substring(c + 1).trim();
            }
        }
        try {
            // The expected value is Base64 of SHA-1 over the key and the fixed RFC 6455 GUID; with
            // no such header accept stays null and the check fails.
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(
                    (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8"));
            if (!Base64.encodeToString(sha, Base64.NO_WRAP).equals(accept)) {
                throw new IOException("aceite do WebSocket não confere");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads one byte at a time, drops CR and ends at LF; each byte becomes a char as is, and EOF
     * before LF throws.
     */
    private String line() throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException("o Studio fechou a conexão");
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    /** Manda um frame final com o opcode dado, mascarado como cliente. */
    synchronized void send(int opcode, byte[] data, int len) throws IOException {
        // Header size: 2 bytes below 126, 4 with a 16-bit length below 65536, else 10 with a
        // 64-bit length; a 1764-byte block gives 4 + 4 mask bytes + 1764.
        int head = len < 126 ? 2 : len < 65536 ? 4 : 10;
        byte[] f = new byte[head + 4 + len];
        f[0] = (byte) (0x80 | opcode);
        if (len < 126) {
            f[1] = (byte) (0x80 | len);
        } else if (len < 65536) {
            f[1] = (byte) (0x80 | 126);
            f[2] = (byte) (len >> 8);
            f[3] = (byte) len;
        } else {
            f[1] = (byte) (0x80 | 127);
            for (int i = 0; i < 8; i++) f[2 + i] = (byte) ((long) len >> (56 - 8 * i));
        }
        int mask = random.nextInt();
        // The mask bytes are stored low byte first and XORed over the payload, cycling every 4
        // bytes.
        for (int i = 0; i < 4; i++) f[head + i] = (byte) (mask >> (8 * i));
        for (int i = 0; i < len; i++) f[head + 4 + i] = (byte) (data[i] ^ f[head + (i & 3)]);
        out.write(f);
        out.flush();
    }

    /** Lê a próxima mensagem para {@code out[0]} e devolve seu opcode. */
    int receive(byte[][] out) throws IOException {
        while (true) {
            int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
            long len = b1 & 0x7F;
            if (len == 126) len = in.readUnsignedShort();
            else if (len == 127) len = in.readLong();
            byte[] mask = new byte[4];
            // An unmasked frame leaves the mask all zero, so the XOR below keeps the payload as it
            // is.
            if ((b1 & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) len];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            int opcode = b0 & 0x0F;
            // Control frames are returned at once and leave any half-built message in place for
            // the next call.
            if (opcode >= 8) {
                out[0] = payload;
                return opcode;
            }
            if (opcode != 0) messageOpcode = opcode;
            message.write(payload);
            // FIN set: the joined message is returned and the buffer is emptied for the next one.
            if ((b0 & 0x80) != 0) {
                out[0] = message.toByteArray();
                message.reset();
                return messageOpcode;
            }
        }
    }

    /**
     * Reads the volatile field once; errors on close are ignored.
     */
    void close() {
        Socket s = socket;
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
