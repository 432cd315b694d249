/*
 * The import job through AudioImporter.decode, with Robolectric's media shadows as the host's
 * extractor and a plain PCM decoder, plus the PcmConverter rules it rests on.
 */
package br.com.allevel.cartucheira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioImporterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File out;

    @Before
    public void setUp() {
        // The ".part" file beside it is checked too, after both success and failure.
        out = new File(context.getFilesDir(), "pad.pcm");
        // The raw-audio decoder copies input to output unchanged, so the decoded samples are
        // exactly the track's bytes.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, o) -> o.put(in)));
    }

    /** Registra uma faixa para o Uri, como o extrator do aparelho a leria. */
    static Uri track(Context context, String name, String mime, int rate, int channels, byte[] data) {
        // The Uri only keys the shadow extractor's data source.
        Uri uri = Uri.parse("content://audio/" + name);
        MediaFormat f = MediaFormat.createAudioFormat(mime, rate, channels);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(
                DataSource.toDataSource(context, uri), f, data);
        return uri;
    }

    /** Tom mono s16 na ordem do aparelho. */
    static byte[] tone(int frames, int rate) {
        // Amplitude 16000 at 440 Hz, so the converted peak can be checked against 16000.
        ByteBuffer b = ByteBuffer.allocate(frames * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 16000));
        }
        return b.array();
    }

    @Test
    public void decodesMonoAt48kToStereoAt44k() throws IOException {
        // 4800 frames at 48 kHz last 0.1 s, which is 4410 frames at 44.1 kHz, 4 bytes each.
        Uri uri = track(context, "tom.wav", MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 1, tone(4800, 48000));

        AudioImporter.decode(context, uri, out);

        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(4410 * 4, pcm.capacity());
        int peak = 0;
        for (int i = 0; i < 4410; i++) {
            short l = pcm.getShort(), r = pcm.getShort();
            // The mono input is written to both channels.
            assertEquals(l, r);
            peak = Math.max(peak, Math.abs(l));
        }
        // The 200 margin allows interpolated samples to fall slightly below the input's peak.
        assertEquals(16000, peak, 200);
        assertFalse(new File(out.getPath() + ".part").exists());
    }

    @Test
    public void failuresLeaveNoFile() {
        // A track with only video, then an empty audio track, must each fail with their own
        // message.
        expectFailure(track(context, "video.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, 48000, 1, new byte[16]),
                "o arquivo não tem áudio");
        expectFailure(track(context, "vazio.wav", MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 1, new byte[0]),
                "o arquivo está vazio");
    }

    private void expectFailure(Uri uri, String message) {
        try {
            AudioImporter.decode(context, uri, out);
            fail("importou " + uri);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
        assertFalse(out.exists());
        assertFalse(new File(out.getPath() + ".part").exists());
    }

    @Test
    public void converterFollowsRateChangesAndClamps() throws IOException {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        PcmConverter c = new PcmConverter(sink);
        // At 22050 Hz the first push writes nothing, since the phase starts at RATE, and each of
        // the other 99 writes two frames: 198.
        c.setRate(22050);
        c.push(0f, 0f);
        for (int i = 1; i < 100; i++) c.push(0.5f, -0.5f);
        assertEquals(198 * 4, sink.size()); // o último par espera o próximo frame
        // At 44100 each push writes one frame: 100 plus the 2f push plus one from finish makes 300
        // frames with the 198 before.
        c.setRate(44100);
        for (int i = 0; i < 100; i++) c.push(0.75f, -0.75f);
        c.push(2f, -2f);
        c.finish();
        byte[] b = sink.toByteArray();
        assertEquals(301, b.length / 4, 1);
        // a 22.050 Hz o frame do meio é interpolado; o fim satura nos limites de 16 bits
        assertArrayEquals(new byte[]{0x00, 0x20, 0x00, (byte) 0xE0}, Arrays.copyOfRange(b, 4, 8));
        // 2 × 32768 clamps to 32767 = 0x7FFF, stored as FF 7F; -2 clamps to -32768 = 0x8000,
        // stored as 00 80.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x7F, 0x00, (byte) 0x80},
                Arrays.copyOfRange(b, b.length - 4, b.length));
    }
}
