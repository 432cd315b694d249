/*
 * Runs a daemon audio thread that renders 441-frame stereo blocks from the Mixer, sends each as
 * little-endian bytes over the Link while connected, and writes it to an AudioTrack when
 * playsLocally is true. Blocking writes pace the loop during local playback; otherwise it sleeps
 * against System.nanoTime so blocks still leave every 10 ms. With the mixer idle it stops the
 * track and waits.
 */
package br.com.allevel.cartucheira;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * O audio do tablet: mistura local e espelho para o Studio.
 * <p>
 * Uma thread renderiza blocos de 10 ms do Mixer; com o Studio conectado manda cada
 * bloco pelo Link, e toca no AudioTrack quando o monitor local esta ligado ou nao ha
 * Studio. Sem som local, o ritmo dos blocos vem do relogio. Depois da ultima voz
 * ainda roda TAIL_BLOCKS blocos antes de parar.
 */
final class Engine {

    final Mixer mixer = new Mixer();
    final Link link = new Link();

    /** Toca tambem no tablet mesmo com o Studio conectado. */
    volatile boolean monitor;

    /**
     * Example: 441 frames * 1,000,000,000 ns / 44,100 Hz = 10,000,000 ns, the step added to
     * nextTick.
     */
    private static final int FRAMES = 441; // 10 ms a 44.1 kHz
    private static final int TAIL_BLOCKS = 30; // ~300 ms de cauda

    Engine() {
        Thread thread = new Thread(this::loop, "audio");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * monitor matters only while connected; without the Studio the tablet always plays.
     */
    boolean playsLocally() {
        return monitor || !link.isConnected();
    }

    synchronized void wake() {
        notifyAll(); // acorda a thread de audio parada
    }

    private void loop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int bufBytes = AudioTrack.getMinBufferSize(Mixer.RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // Buffer holds at least four blocks: 441 frames * 4 bytes * 4 = 7056 bytes, or the
        // platform minimum if larger.
        AudioTrack track = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                new AudioFormat.Builder()
                        .setSampleRate(Mixer.RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build(),
                Math.max(bufBytes, FRAMES * 4 * 4), AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
        // um bloco estereo entrelaçado
        short[] buf = new short[FRAMES * 2];
        int tail = 0;
        long nextTick = 0;
        boolean playing = false;
        while (true) {
            // Any active voice re-arms the tail, so 30 more blocks render after the last voice
            // leaves.
            if (mixer.isActive()) tail = TAIL_BLOCKS;
            if (tail == 0) {
                if (playing) {
                    track.stop();
                    playing = false;
                }
                nextTick = 0;
                // parado: espera wake() ou no maximo 100 ms
                synchronized (this) {
                    // Re-checking inside the lock skips the wait when a voice arrived meanwhile;
                    // the 100 ms timeout bounds a wake that slips in just before.
                    if (!mixer.isActive()) {
                        try {
                            wait(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                continue;
            }
            tail--;
            mixer.render(buf);
            if (link.isConnected()) {
                // Each short becomes low byte then high byte (s16le); example -2, 0xFFFE, becomes
                // 0xFE, 0xFF.
                byte[] out = new byte[buf.length * 2];
                for (int i = 0; i < buf.length; i++) {
                    out[i * 2] = (byte) buf[i];
                    out[i * 2 + 1] = (byte) (buf[i] >> 8);
                }
                link.send(out);
            }
            if (playsLocally()) {
                if (!playing) {
                    track.play();
                    playing = true;
                }
                track.write(buf, 0, buf.length); // bloqueia aqui no backpressure
                nextTick = 0;
                continue;
            }
            if (playing) {
                track.pause();
                // flush drops queued audio so it won't play late when local output resumes.
                track.flush(); // descarta o que estava na fila
                playing = false;
            }
            long now = System.nanoTime();
            // A zero or more than 200 ms stale nextTick resets to now, so a long stall doesn't
            // cause a burst of catch-up blocks.
            if (nextTick == 0 || now - nextTick > 200_000_000) nextTick = now;
            nextTick += FRAMES * 1_000_000_000L / Mixer.RATE;
            long wait = (nextTick - now) / 1_000_000;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
