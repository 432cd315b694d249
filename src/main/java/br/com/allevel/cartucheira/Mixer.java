/*
 * Holds the voices now playing, at most one per pad, each streaming raw 4-byte stereo frames from
 * its file. play, stop and the queries come from other threads while render runs on the audio
 * thread, so every method touching voices is synchronized on the mixer. render sums every voice
 * with its gain and fade into an int buffer, clamps to 16 bits, records the peak, and drops voices
 * that ended, failed or faded out.
 */
package br.com.allevel.cartucheira;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A mesa: todo pad tocando vive aqui como uma voz lida direto do arquivo.
 * <p>
 * Os arquivos são PCM cru s16le estéreo 44.1k, sem cabeçalho: 4 bytes por frame.
 */
final class Mixer {

    static final int RATE = 44100;

    private static final class Voice {
        final int pad;
        final File file;
        final float gain;
        final boolean loop;
        /**
         * Example: a 1,764,000-byte file holds 441,000 frames, ten seconds at RATE.
         */
        final long total; // frames
        InputStream in;
        long played;
        /**
         * fadeLength is the starting fadeLeft, so gain falls linearly from full to zero.
         */
        int fadeLeft = -1; // frames de fade restantes; <0 = sem fade
        int fadeLength;

        Voice(int pad, File file, float gain, boolean loop) throws IOException {
            this.pad = pad;
            this.file = file;
            this.gain = gain;
            this.loop = loop;
            this.total = file.length() / 4; // s16 estéreo = 4 bytes/frame
            open();
        }

        /**
         * Reopening resets played, which is how a looping voice starts over.
         */
        void open() throws IOException {
            in = new BufferedInputStream(new FileInputStream(file), 64 * 1024);
            played = 0;
        }

        void close() {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final List<Voice> voices = new ArrayList<>();
    /**
     * raw and sum only grow, so render allocates only when asked for a larger block.
     */
    private byte[] raw = new byte[0];
    private int[] sum = new int[0];
    /**
     * Written by render and read by peak() without the lock.
     */
    private volatile float peak;

    /** Começa a tocar; a voz que o pad já tinha é trocada pela nova. */
    synchronized void play(int pad, File file, float gain, boolean loop) throws IOException {
        Voice v = new Voice(pad, file, gain, loop); // IOException aqui antes de mexer em nada
        // só sai a voz anterior deste pad; outros pads com o mesmo arquivo seguem tocando
        for (int i = voices.size() - 1; i >= 0; i--) {
            // Removing by index from the end keeps the indices still to visit valid.
            if (voices.get(i).pad == pad) voices.remove(i).close();
        }
        voices.add(v);
    }

    synchronized void stop(int pad, int fadeMs) {
        for (Voice v : voices) {
            if (v.pad == pad) fade(v, fadeMs);
        }
    }

    synchronized void stopAll(int fadeMs) {
        for (Voice v : voices) fade(v, fadeMs);
    }

    private static void fade(Voice v, int fadeMs) {
        // Example: 50 ms gives 44100 * 50 / 1000 = 2205 frames; 0 ms still gives one frame.
        int n = Math.max(1, RATE * fadeMs / 1000);
        // A fade is only started or shortened, so a later stop with a longer time keeps the
        // running fade.
        if (v.fadeLeft < 0 || v.fadeLeft > n) {
            v.fadeLeft = n;
            v.fadeLength = n;
        }
    }

    synchronized boolean isPlaying(int pad) {
        for (Voice v : voices) {
            // A fading voice counts as stopped here, while isActive still counts it until render
            // removes it.
            if (v.pad == pad && v.fadeLeft < 0) return true;
        }
        return false;
    }

    synchronized boolean isActive() {
        return !voices.isEmpty();
    }

    /** Progresso da voz do pad: 0 a 1, 0 se não está tocando. */
    synchronized float progress(int pad) {
        for (Voice v : voices) {
            if (v.pad == pad) return v.total == 0 ? 0 : (float) v.played / v.total;
        }
        return 0;
    }

    /** Milissegundos que faltam para o pad acabar; 0 se não está tocando. */
    synchronized long remainingMs(int pad) {
        for (Voice v : voices) {
            // Example: total 441,000 and played 220,500 give 5000 ms.
            if (v.pad == pad) return (v.total - v.played) * 1000L / RATE;
        }
        return 0;
    }

    /** Pico (0–1) do último bloco mixado. */
    float peak() {
        return peak;
    }

    /**
     * Mixa o próximo bloco em {@code out} (estéreo entrelaçado), saturando cada amostra
     * em 16 bits. Voz que acaba, termina o fade ou falha na leitura sai da mesa.
     */
    synchronized void render(short[] out) {
        int frames = out.length / 2;
        if (raw.length < frames * 4) raw = new byte[frames * 4];
        if (sum.length < out.length) sum = new int[out.length];
        Arrays.fill(sum, 0, out.length, 0);

        for (int i = voices.size() - 1; i >= 0; i--) {
            Voice v = voices.get(i);
            boolean end = false;
            try {
                for (int f = 0; f < frames && !end; ) {
                    int n = readFrames(v.in, frames - f);
                    for (int k = 0; k < n; k++) {
                        float gain = v.gain;
                        if (v.fadeLeft >= 0) {
                            // Once fadeLeft reaches 0 it stays there, so the rest of the chunk
                            // adds silence.
                            gain *= (float) v.fadeLeft / v.fadeLength;
                            if (v.fadeLeft > 0) v.fadeLeft--;
                        }
                        // Low byte masked, high byte shifted with its sign; example bytes 0x34,
                        // 0x12 give 0x1234.
                        int l = (short) ((raw[k * 4] & 0xFF) | (raw[k * 4 + 1] << 8));
                        int r = (short) ((raw[k * 4 + 2] & 0xFF) | (raw[k * 4 + 3] << 8));
                        sum[(f + k) * 2] += (int) (l * gain);
                        sum[(f + k) * 2 + 1] += (int) (r * gain);
                    }
                    f += n;
                    v.played += n;
                    if (v.fadeLeft == 0) {
                        end = true;
                    } else if (f < frames) {
                        if (v.loop && v.total > 0 && v.fadeLeft < 0) {
                            v.close();
                            v.open(); // volta ao começo do arquivo
                        } else end = true; // acabou o arquivo
                    }
                }
            } catch (IOException e) {
                end = true;
            }
            // A non-looping voice that reached its length leaves now rather than on the next empty
            // read.
            if (end || (!v.loop && v.played >= v.total)) {
                voices.remove(i).close();
            }
        }

        int pk = 0;
        for (int i = 0; i < out.length; i++) {
            // Clamping after summing lets voices exceed 16 bits in the int buffer without
            // wrapping.
            int s = Math.max(-32768, Math.min(32767, sum[i]));
            out[i] = (short) s;
            pk = Math.max(pk, Math.abs(s));
        }
        peak = pk / 32768f;
    }

    /** Lê até {@code frames} frames; devolve quantos vieram de fato (menos = fim do arquivo). */
    private int readFrames(InputStream in, int frames) throws IOException {
        int want = frames * 4, got = 0;
        while (got < want) {
            int n = in.read(raw, got, want - got);
            if (n < 0) break;
            got += n;
        }
        // A trailing partial frame at the end of the file is dropped.
        return got / 4;
    }
}
