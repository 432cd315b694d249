/*
 * Decodes the first audio track of a content Uri with MediaExtractor and MediaCodec, turning each
 * decoded frame into a float left/right pair pushed into a PcmConverter that writes through a
 * buffered stream to a ".part" file beside the destination. One loop both feeds compressed samples
 * in and drains PCM out, with 10 ms timeouts on each side, until the decoder flags end of stream.
 * Every failure releases codec and extractor and deletes the ".part" file; only a complete decode
 * is renamed onto out.
 */
package br.com.allevel.cartucheira;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodifica a primeira faixa de áudio do arquivo escolhido e grava, pelo
 * {@link PcmConverter}, um arquivo bruto no formato do Mixer — s16le estéreo
 * entrelaçado, sem cabeçalho.
 * <p>
 * É streaming: cada amostra entra no conversor assim que o decodificador a entrega,
 * sem juntar a faixa inteira num buffer. Grava primeiro num ".part" e só renomeia
 * no fim, quando tudo deu certo.
 */
final class AudioImporter {

    static void decode(Context context, Uri uri, File out) throws IOException {
        File tmp = new File(out.getPath() + ".part");
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        boolean ok = false;
        try {
            try (OutputStream sink = new BufferedOutputStream(new FileOutputStream(tmp), 64 * 1024)) {
                extractor.setDataSource(context, uri, null);
                MediaFormat format = null;
                // Tracks are scanned in order and the first MIME starting with "audio/" wins; a
                // file with no such track leaves format null.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat f = extractor.getTrackFormat(i);
                    if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                        extractor.selectTrack(i);
                        format = f;
                        break;
                    }
                }
                if (format == null) throw new IOException("o arquivo não tem áudio");
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();

                PcmConverter converter = new PcmConverter(sink);
                // The container's rate and channel count are used until the decoder reports
                // INFO_OUTPUT_FORMAT_CHANGED, which replaces them.
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                boolean fromFloat = false;
                // Counts frames at the current input rate, not bytes; it drives both the 20-minute
                // cap and the empty-file check.
                long emitted = 0;
                converter.setRate(rate);

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputDone = false;
                boolean outputDone = false;
                long stalls = 0;

                while (!outputDone) {
                    if (!inputDone) {
                        int n = codec.dequeueInputBuffer(10_000);
                        if (n >= 0) {
                            ByteBuffer buf = codec.getInputBuffer(n);
                            int size = extractor.readSampleData(buf, 0);
                            // A negative size means the extractor has no samples left, so an empty
                            // buffer carrying the end-of-stream flag is queued instead.
                            if (size < 0) {
                                codec.queueInputBuffer(n, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(n, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int n = codec.dequeueOutputBuffer(info, 10_000);
                    if (n == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat f = codec.getOutputFormat();
                        rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // float só quando o decodificador declara; senão PCM 16-bit
                        fromFloat = f.containsKey(MediaFormat.KEY_PCM_ENCODING)
                                && f.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                == AudioFormat.ENCODING_PCM_FLOAT;
                        converter.setRate(rate);
                    } else if (n >= 0) {
                        stalls = 0;
                        ByteBuffer buf = codec.getOutputBuffer(n);
                        buf.order(ByteOrder.nativeOrder());
                        buf.position(info.offset);
                        buf.limit(info.offset + info.size);
                        // usa só os dois primeiros canais de cada frame
                        int bps = fromFloat ? 4 : 2;
                        // Each pass consumes one whole frame of bps*channels bytes and then jumps
                        // past it, dropping channels beyond the second; a trailing partial frame
                        // is left unread. Example: 6-channel 16-bit output has 12-byte frames, of
                        // which only the first 4 are read.
                        while (buf.remaining() >= bps * channels) {
                            int start = buf.position();
                            // Dividing by 32768 maps -32768 to -1.0 and 32767 to just under 1.0.
                            float l = fromFloat ? buf.getFloat() : buf.getShort() / 32768f;
                            // Mono é cópia, não metade: a mesma amostra sai no L e no R.
                            float r = channels < 2 ? l
                                    : fromFloat ? buf.getFloat() : buf.getShort() / 32768f;
                            buf.position(start + bps * channels);
                            converter.push(l, r);
                            emitted++;
                        }
                        codec.releaseOutputBuffer(n, false);
                        // limite de 20 minutos na taxa de entrada
                        if (emitted > rate * 60L * 20L) {
                            // Example: at 44100 Hz the cap is 44100 * 60 * 20 = 52,920,000 frames;
                            // the check uses the current rate, so a format change moves the limit.
                            throw new IOException("áudio com mais de 20 minutos");
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
                    } else if (inputDone && ++stalls > 500) {
                        // After input ends, 500 empty polls of about 10 ms each, roughly five
                        // seconds, with no end-of-stream buffer abort the import.
                        throw new IOException("o decodificador parou de responder");
                    }
                }
                converter.finish();
                if (emitted == 0) throw new IOException("o arquivo está vazio");
                ok = true;
            } catch (RuntimeException e) {
                // Runtime errors from extractor or codec become this IOException; the IOExceptions
                // thrown above pass through unchanged.
                throw new IOException("formato de áudio não suportado", e);
            }
        } finally {
            if (codec != null) codec.release();
            extractor.release();
            // ok is set only after a full decode, so every exception path removes the partial
            // file.
            if (!ok) tmp.delete();
        }
        if (!tmp.renameTo(out)) throw new IOException("não consegui gravar o áudio no tablet");
    }

}
