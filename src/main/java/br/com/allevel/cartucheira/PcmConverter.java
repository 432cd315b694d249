/*
 * Resamples float stereo frames to the Mixer's format (44.1 kHz s16le interleaved, no header) by
 * linear interpolation between neighbouring input frames. The phase is kept as an integer in
 * 1/RATE of an input frame, so a rate of r yields exactly ceil(n * RATE / r) output frames and
 * 44.1 kHz input passes through sample for sample.
 */
package br.com.allevel.cartucheira;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converte as amostras decodificadas para o formato do {@link Mixer}.
 */
final class PcmConverter {

    private final OutputStream sink;
    private final byte[] frame = new byte[4];
    /** passo da saída, em 1/RATE de frame de entrada: a taxa de entrada. */
    private int step = Mixer.RATE;
    /** posição do próximo frame de saída depois do frame anterior; RATE = ainda sem frame. */
    private long pos = Mixer.RATE;
    private float lastL, lastR;

    PcmConverter(OutputStream sink) {
        this.sink = sink;
    }

    void setRate(int rate) {
        step = rate;
    }

    /** Um frame de entrada, amostras de -1 a 1. */
    void push(float l, float r) throws IOException {
        for (; pos < Mixer.RATE; pos += step) {
            float t = (float) pos / Mixer.RATE;
            write(lastL + (l - lastL) * t, lastR + (r - lastR) * t);
        }
        pos -= Mixer.RATE;
        lastL = l;
        lastR = r;
    }

    /** Fim da entrada: grava o que falta depois do último frame. */
    void finish() throws IOException {
        for (; pos < Mixer.RATE; pos += step) write(lastL, lastR);
    }

    private void write(float l, float r) throws IOException {
        int a = sample(l), b = sample(r);
        frame[0] = (byte) a;
        frame[1] = (byte) (a >> 8);
        frame[2] = (byte) b;
        frame[3] = (byte) (b >> 8);
        sink.write(frame);
    }

    private static int sample(float x) {
        return Math.max(-32768, Math.min(32767, Math.round(x * 32768)));
    }
}
