/*
 * Every user job through the real MainActivity in Robolectric: the board, taps, exclusive groups,
 * PARAR TUDO, the live display, the edit dialog with import and clearing, group names, CONEXÃO
 * against a loopback Studio, MONITOR, and the board and settings back after a restart.
 */
package br.com.allevel.cartucheira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Um pad carregado com um tom de um segundo, salvo como a tela salva. */
    private File load(int i, String name, boolean loop, boolean exclusive) throws IOException {
        File f = new File(a.board.audioDir, "tom" + i + ".pcm");
        byte[] pcm = new byte[Mixer.RATE * 4];
        for (int k = 0; k < pcm.length; k += 2) pcm[k + 1] = (byte) (k % 400 < 200 ? 0x40 : 0xC0);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(pcm);
        }
        Board.Pad p = a.board.pads[i].copy();
        p.name = name;
        p.file = f.getName();
        p.loop = loop;
        p.exclusive = exclusive;
        a.board.save(i, p);
        return f;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ViewGroup form() {
        return (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void restart() {
        controller.recreate();
        a = controller.get();
    }

    @Test
    public void boardHasGroupColumnsWithNamedColouredPads() throws IOException {
        load(9, "Vinheta", false, false);
        for (int i = 0; i < Board.PADS; i++) {
            ViewGroup column = (ViewGroup) a.cells[i].getParent();
            assertEquals(a.headers[Board.group(i)], column.getChildAt(0));
            assertEquals(1 + i / Board.GROUPS, column.indexOfChild(a.cells[i]));
        }
        assertEquals("Player B", a.headers[1].getText().toString());
        restart();
        assertEquals("Vinheta", a.labels[9].getText().toString());
        assertEquals("", a.labels[1].getText().toString());
        assertEquals(Board.COLORS[1], ((ColorDrawable) a.cells[9].getBackground()).getColor());
    }

    @Test
    public void tapPlaysStopsAndExclusiveStopsOnlyItsGroup() throws IOException {
        load(0, "A", true, false);
        load(8, "B", true, true);
        load(1, "C", true, false);
        Mixer mixer = a.engine.mixer;
        a.cells[0].performClick();
        a.cells[1].performClick();
        assertTrue(mixer.isPlaying(0) && mixer.isPlaying(1));
        a.cells[8].performClick();
        assertTrue(mixer.isPlaying(8));
        assertFalse(mixer.isPlaying(0));
        assertTrue(mixer.isPlaying(1));
        a.cells[8].performClick();
        assertFalse(mixer.isPlaying(8));
        a.cells[0].performClick();
        clickText("PARAR TUDO");
        assertFalse(mixer.isPlaying(0) || mixer.isPlaying(1));

        new File(a.board.audioDir, "tom1.pcm").delete();
        a.cells[1].performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não consegui tocar: "));
    }

    private void clickText(String text) {
        ArrayList<android.view.View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void playingPadShowsProgressTimeLeftLevelAndStatus() throws Exception {
        load(5, "Trilha", true, false);
        a.cells[5].performClick();
        await(() -> a.bars[5].getProgress() > 0 && a.level.getProgress() > 0);
        assertTrue(a.labels[5].getText().toString().matches("Trilha\n0:0[01]"));
        assertEquals("Toque em CONEXÃO para ligar ao Studio", a.status.getText().toString());
    }

    @Test
    public void editDialogSavesThePadAndKeepsItAfterRestart() {
        a.cells[2].performLongClick();
        ViewGroup form = form();
        ((EditText) form.getChildAt(0)).setText("Vinheta");
        ((ViewGroup) form.getChildAt(1)).getChildAt(5).performClick();
        ((SeekBar) form.getChildAt(2)).setProgress(40);
        ((CheckBox) form.getChildAt(3)).setChecked(true);
        ((CheckBox) form.getChildAt(4)).setChecked(true);
        assertEquals("sem áudio", ((TextView) form.getChildAt(5)).getText().toString());
        assertEquals(Board.COLORS[2], a.board.pads[2].color); // nada muda antes do OK
        ok();
        restart();
        Board.Pad p = a.board.pads[2];
        assertEquals("Vinheta", p.name);
        assertEquals(Board.COLORS[5], p.color);
        assertEquals(40, p.volume);
        assertTrue(p.loop && p.exclusive);
        assertEquals(Board.COLORS[5], ((ColorDrawable) a.cells[2].getBackground()).getColor());
    }

    @Test
    public void importFromThePickerLoadsThePadAndFailureLeavesIt() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, o) -> o.put(in)));
        Uri tone = AudioImporterTest.track(a, "abertura.wav", MediaFormat.MIMETYPE_AUDIO_RAW, 22050, 1,
                AudioImporterTest.tone(22050, 22050));
        Uri video = AudioImporterTest.track(a, "clipe.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, 22050, 1,
                new byte[16]);
        a.cells[3].performLongClick();
        ((ViewGroup) form()).getChildAt(6).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());

        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tone));
        await(() -> !a.board.pads[3].isEmpty());
        Board.Pad p = a.board.pads[3];
        assertEquals("abertura.wav", p.source);
        assertEquals(Mixer.RATE * 4, a.board.file(p).length());
        assertEquals("abertura.wav", ((TextView) form().getChildAt(5)).getText().toString());

        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
        await(() -> "o arquivo não tem áudio".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(p, a.board.pads[3]);
        assertEquals(1, a.board.audioDir.list().length);
    }

    @Test
    public void clearingAPadDeletesItsAudio() throws IOException {
        File f = load(4, "Spot", false, false);
        a.cells[4].performLongClick();
        ((ViewGroup) form()).getChildAt(7).performClick();
        ok();
        assertTrue(a.board.pads[4].isEmpty());
        assertFalse(f.exists());
        assertEquals("", a.labels[4].getText().toString());
    }

    @Test
    public void longPressOnAHeaderRenamesTheGroup() {
        a.headers[6].performLongClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Vinhetas");
        ok();
        assertEquals("Vinhetas", a.headers[6].getText().toString());
        restart();
        assertEquals("Vinhetas", a.headers[6].getText().toString());
    }

    @Test
    public void connectionAndMonitorAreSavedAndAppliedAgainAtStart() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        LinkTest.Server studio = new LinkTest.Server(port, "{\"ok\":true}");
        studio.start();
        try {
            clickText("CONEXÃO");
            ViewGroup form = form();
            assertEquals("5280", ((EditText) form.getChildAt(1)).getText().toString());
            assertEquals("Tablet", ((EditText) form.getChildAt(3)).getText().toString());
            ((EditText) form.getChildAt(0)).setText("127.0.0.1");
            ((EditText) form.getChildAt(1)).setText(String.valueOf(port));
            ((EditText) form.getChildAt(2)).setText("1234");
            ok();
            await(() -> "Conectado ao Studio".equals(a.status.getText().toString()));
            assertEquals("{\"pin\":\"1234\",\"name\":\"Tablet\"}", studio.received.poll());
            a.monitor.performClick();
            assertTrue(a.engine.monitor);

            restart();
            assertTrue(a.monitor.isChecked() && a.engine.monitor);
            await(() -> a.engine.link.isConnected() && studio.tablets.size() == 2);
        } finally {
            studio.stop(1000);
        }
    }
}
