/*
 * The app's only screen. Builds the board in code: a column per group headed by its name, pad i in
 * the column of Board.group(i). A tap plays or fades out a pad through the Engine's Mixer; a long
 * press edits the pad (importing audio through the system picker) or renames the group. CONEXÃO
 * and MONITOR are kept in the board's preferences and applied again at start. A tick on the main
 * thread refreshes progress, time left, level and status five times a second while in front.
 * The class is public because Android instantiates activities by reflection.
 */
package br.com.allevel.cartucheira;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * A tela da cartucheira: os pads em colunas por grupo, PARAR TUDO, CONEXÃO e MONITOR.
 * <p>
 * Toque toca ou para o pad; toque longo edita o pad ou renomeia o grupo.
 */
public final class MainActivity extends Activity {

    /**
     * Fade length handed to the Mixer by every fading stop on this screen: a tap on a playing pad,
     * the stop of the other pads of an exclusive group, and PARAR TUDO; onDestroy passes 0
     * instead.
     */
    static final int FADE_MS = 50;
    /**
     * Request code for the audio picker; onActivityResult drops any result that carries another
     * code.
     */
    private static final int PICK_AUDIO = 1;

    Board board;
    Engine engine;
    /**
     * These per-pad arrays and the per-group headers are filled once in onCreate and indexed by
     * pad or group number in tick and redraw.
     */
    final LinearLayout[] cells = new LinearLayout[Board.PADS];
    final TextView[] labels = new TextView[Board.PADS];
    final ProgressBar[] bars = new ProgressBar[Board.PADS];
    final TextView[] headers = new TextView[Board.GROUPS];
    TextView status;
    ProgressBar level;
    CheckBox monitor;
    /** pad aberto no diálogo de edição e a cópia que o diálogo altera */
    private int editing;
    private Board.Pad copy;
    /**
     * Label of the last built edit dialog; showSource writes it, including after an import ends.
     */
    private TextView source;

    /**
     * Re-posts itself on the status view every 200 ms, so exactly one chain runs between redraw,
     * which starts it, and onPause or the next redraw, which remove it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < Board.PADS; i++) {
                Board.Pad p = board.pads[i];
                // Whole seconds left, shown as minutes and two-digit seconds: 125000 ms gives 125,
                // shown as "2:05".
                long left = engine.mixer.remainingMs(i) / 1000;
                // An empty pad shows no text, a playing pad adds the time left on a second line,
                // and an idle loaded pad shows only its name.
                labels[i].setText(p.isEmpty() ? "" : engine.mixer.isPlaying(i)
                        ? p.name + "\n" + left / 60 + ":" + String.format("%02d", left % 60) : p.name);
                // Scaled by 1000 because the pad bars are created with bar(1000).
                bars[i].setProgress((int) (engine.mixer.progress(i) * 1000));
            }
            // Scaled by 100 to match the level bar, created with bar(100).
            level.setProgress((int) (engine.mixer.peak() * 100));
            status.setText(engine.link.status());
            status.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        board = new Board(this);
        engine = new Engine();
        final SharedPreferences prefs = board.prefs();
        engine.monitor = prefs.getBoolean("monitor", false);
        connect();

        LinearLayout root = vertical();
        LinearLayout top = new LinearLayout(this);
        top.addView(button("CONEXÃO", v -> connection()));
        monitor = new CheckBox(this);
        monitor.setText("MONITOR");
        // The listener is attached only after setChecked, so restoring the saved state does not
        // write the preference back.
        monitor.setChecked(engine.monitor);
        monitor.setOnCheckedChangeListener((b, on) -> {
            engine.monitor = on;
            prefs.edit().putBoolean("monitor", on).apply();
        });
        top.addView(monitor);
        top.addView(button("PARAR TUDO", v -> engine.mixer.stopAll(FADE_MS)));
        level = bar(100);
        // Width 0 with weight 1 lets the level bar take whatever width the buttons and checkbox
        // leave; -2 is WRAP_CONTENT.
        top.addView(level, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(top);
        status = new TextView(this);
        root.addView(status);

        LinearLayout grid = new LinearLayout(this);
        LinearLayout[] columns = new LinearLayout[Board.GROUPS];
        for (int g = 0; g < Board.GROUPS; g++) {
            final int group = g;
            columns[g] = vertical();
            headers[g] = new TextView(this);
            headers[g].setGravity(Gravity.CENTER);
            headers[g].setOnLongClickListener(v -> rename(group));
            columns[g].addView(headers[g]);
            // Zero width and equal weight split the row evenly among the groups, each column
            // filling the height.
            grid.addView(columns[g], new LinearLayout.LayoutParams(0, -1, 1));
        }
        for (int i = 0; i < Board.PADS; i++) {
            final int pad = i;
            cells[i] = vertical();
            cells[i].setPadding(4, 4, 4, 4);
            labels[i] = new TextView(this);
            labels[i].setTextColor(Color.WHITE);
            labels[i].setGravity(Gravity.CENTER);
            bars[i] = bar(1000);
            // Height 0 with weight 1 gives the label all of the cell's height not taken by the
            // progress bar.
            cells[i].addView(labels[i], new LinearLayout.LayoutParams(-1, 0, 1));
            cells[i].addView(bars[i]);
            cells[i].setOnClickListener(v -> tap(pad));
            cells[i].setOnLongClickListener(v -> edit(pad));
            // Each cell gets an equal share of its column's height below the header.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
            lp.setMargins(2, 2, 2, 2);
            // Board.group picks the column; within a column the cells stand in pad-number order.
            columns[Board.group(i)].addView(cells[i], lp);
        }
        // The grid takes all height left under the top row and the status line.
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the tick that onPause removed, and shows any change saved while the screen was
        // away.
        redraw();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh while the screen is not in front; redraw starts it again.
        status.removeCallbacks(tick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a próxima tela cria outra Engine: esta se cala e solta o Studio
        engine.mixer.stopAll(0);
        // The same empty configuration LinkTest.tearDown uses to end a test's link.
        engine.link.configure("", 5280, "", "");
    }

    /** Toque: para o pad que está tocando, ou toca o pad carregado. */
    private void tap(int i) {
        Mixer mixer = engine.mixer;
        Board.Pad p = board.pads[i];
        // Checked before emptiness, so a pad still playing after being cleared can still be
        // stopped.
        if (mixer.isPlaying(i)) {
            mixer.stop(i, FADE_MS);
            return;
        }
        if (p.isEmpty()) return;
        try {
            // The 0 to 100 SeekBar volume becomes a gain: 80 plays at 0.8.
            mixer.play(i, board.file(p), p.volume / 100f, p.loop);
        } catch (IOException e) {
            toast("Não consegui tocar: " + e.getMessage());
            return;
        }
        // Only after a successful play are the other pads of the same group faded out; pads in
        // other groups keep playing.
        if (p.exclusive) {
            for (int j = 0; j < Board.PADS; j++) {
                if (j != i && Board.group(j) == Board.group(i)) mixer.stop(j, FADE_MS);
            }
        }
        engine.wake();
    }

    /** Nomes, cores e textos de todos os pads e grupos. */
    private void redraw() {
        for (int g = 0; g < Board.GROUPS; g++) headers[g].setText(board.groups[g]);
        for (int i = 0; i < Board.PADS; i++) {
            cells[i].setBackgroundColor(board.pads[i].color);
            // Empty pads are dimmed to 40% opacity.
            cells[i].setAlpha(board.pads[i].isEmpty() ? 0.4f : 1);
        }
        // Removing first keeps a single tick chain; without it each redraw would add another 200
        // ms loop.
        status.removeCallbacks(tick);
        tick.run();
    }

    /**
     * Works on a copy of the pad, so Cancel leaves the board unchanged; returns true so the long
     * press is consumed and no tap follows it.
     */
    private boolean edit(final int i) {
        editing = i;
        copy = board.pads[i].copy();
        LinearLayout form = vertical();
        final EditText name = field(form, "Nome", copy.name);
        LinearLayout colors = new LinearLayout(this);
        for (final int c : Board.COLORS) {
            View swatch = new View(this);
            swatch.setBackgroundColor(c);
            // A swatch only changes the copy and previews the colour in the source label; it
            // reaches the board at OK or when an import ends.
            swatch.setOnClickListener(v -> {
                copy.color = c;
                showSource();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 64, 1);
            lp.setMargins(4, 4, 4, 4);
            colors.addView(swatch, lp);
        }
        form.addView(colors);
        final SeekBar volume = new SeekBar(this);
        volume.setMax(100);
        volume.setProgress(copy.volume);
        form.addView(volume);
        final CheckBox loop = check(form, "Repetir", copy.loop);
        final CheckBox exclusive = check(form, "Exclusivo no grupo", copy.exclusive);
        source = new TextView(this);
        source.setTextColor(Color.WHITE);
        source.setPadding(8, 8, 8, 8);
        form.addView(source);
        showSource();
        // The picker's answer arrives in onActivityResult under PICK_AUDIO.
        form.addView(button("Escolher áudio", v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), PICK_AUDIO)));
        // Clears only the copy; the board keeps the old audio until OK is pressed.
        form.addView(button("Limpar pad", v -> {
            copy.file = "";
            copy.source = "";
            name.setText("");
            showSource();
        }));
        new AlertDialog.Builder(this).setTitle("Pad " + (i + 1)).setView(form)
                .setPositiveButton("OK", (d, w) -> {
                    copy.name = name.getText().toString();
                    copy.volume = volume.getProgress();
                    copy.loop = loop.isChecked();
                    copy.exclusive = exclusive.isChecked();
                    board.save(i, copy);
                    redraw();
                })
                .setNegativeButton("Cancelar", null).show();
        return true;
    }

    private void showSource() {
        source.setText(copy.isEmpty() ? "sem áudio" : copy.source);
        source.setBackgroundColor(copy.color);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker or a result without a Uri changes nothing.
        if (request != PICK_AUDIO || result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Captured now, so the import writes into this pad and this copy even if another dialog
        // opens before decoding ends.
        final int i = editing;
        final Board.Pad p = copy;
        final Uri uri = data.getData();
        final String name = displayName(uri);
        // A random name in the audio directory keeps an import from overwriting any existing pad's
        // file.
        final File out = new File(board.audioDir, UUID.randomUUID() + ".pcm");
        toast("Importando " + name + "…");
        // Decodes off the main thread; the results go back through runOnUiThread because views and
        // the board are used there.
        new Thread(() -> {
            try {
                AudioImporter.decode(this, uri, out);
                runOnUiThread(() -> {
                    p.file = out.getName();
                    p.source = name;
                    // Saved at once, so the imported audio is kept even if the dialog is then
                    // cancelled; any colour already picked is saved with it, while name, volume
                    // and the checkboxes are read only at OK.
                    board.save(i, p.copy());
                    showSource();
                    redraw();
                });
            } catch (IOException e) {
                runOnUiThread(() -> toast(e.getMessage()));
            }
        }, "import").start();
    }

    /**
     * Falls back to the Uri's last path segment when the query returns no cursor, no row or throws
     * a RuntimeException.
     */
    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (RuntimeException ignored) {
        }
        return uri.getLastPathSegment();
    }

    private boolean rename(final int g) {
        final EditText name = new EditText(this);
        name.setText(board.groups[g]);
        new AlertDialog.Builder(this).setTitle("Nome do grupo").setView(name)
                .setPositiveButton("OK", (d, w) -> {
                    board.renameGroup(g, name.getText().toString());
                    redraw();
                })
                .setNegativeButton("Cancelar", null).show();
        // true consumes the long press on the header.
        return true;
    }

    private void connection() {
        final SharedPreferences prefs = board.prefs();
        LinearLayout form = vertical();
        final EditText host = field(form, "Endereço do Studio", prefs.getString("host", ""));
        // The same defaults as connect: port 5280 and name "Tablet".
        final EditText port = field(form, "Porta", String.valueOf(prefs.getInt("port", 5280)));
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText pin = field(form, "PIN", prefs.getString("pin", ""));
        final EditText name = field(form, "Nome do tablet", prefs.getString("name", "Tablet"));
        new AlertDialog.Builder(this).setTitle("CONEXÃO").setView(form)
                .setPositiveButton("Conectar", (d, w) -> {
                    // The port goes through port(), so text that is not a valid port is stored as
                    // 5280.
                    prefs.edit().putString("host", host.getText().toString())
                            .putInt("port", port(port.getText().toString()))
                            .putString("pin", pin.getText().toString())
                            .putString("name", name.getText().toString()).apply();
                    // apply updates the in-memory preferences at once, so connect reads the values
                    // just written.
                    connect();
                })
                .setNegativeButton("Cancelar", null).show();
    }

    /** Liga o Link com o que está salvo em CONEXÃO. */
    private void connect() {
        SharedPreferences prefs = board.prefs();
        engine.link.configure(prefs.getString("host", ""), prefs.getInt("port", 5280),
                prefs.getString("pin", ""), prefs.getString("name", "Tablet"));
    }

    /** Porta digitada, ou a padrão quando não é uma porta válida. */
    static int port(String text) {
        try {
            int p = Integer.parseInt(text.trim());
            if (p > 0 && p < 65536) return p;
        } catch (NumberFormatException ignored) {
        }
        return 5280;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private LinearLayout vertical() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private Button button(String text, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(click);
        return b;
    }

    private ProgressBar bar(int max) {
        // The horizontal style shows setProgress as a filled bar; the plain ProgressBar would be
        // an indeterminate spinner.
        ProgressBar b = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        b.setMax(max);
        return b;
    }

    private EditText field(LinearLayout form, String hint, String text) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(text);
        form.addView(e);
        return e;
    }

    private CheckBox check(LinearLayout form, String text, boolean on) {
        CheckBox c = new CheckBox(this);
        c.setText(text);
        c.setChecked(on);
        form.addView(c);
        return c;
    }
}
