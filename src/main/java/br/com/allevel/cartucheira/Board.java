/*
 * Loads and persists the pad board: 32 pads, each stored as one JSON string in SharedPreferences
 * under "pad" plus its index, and eight group names under "group" plus index. Audio files live in
 * filesDir/audios and pads hold only the file name. Saving a pad rewrites its JSON, then deletes
 * every file in that folder that no pad names.
 */
package br.com.allevel.cartucheira;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * O estado inteiro da cartucheira: que som está em que pad e o nome de cada grupo.
 * <p>
 * Os ajustes ficam em SharedPreferences (JSON por pad) e os arquivos de áudio na
 * pasta "audios" do app ({@code filesDir}).
 */
final class Board {

    /**
     * Group of pad i is i % GROUPS, so pads 0, 8, 16 and 24 share group 0 and its default color.
     */
    static final int PADS = 32;
    static final int ROWS = 4;
    static final int GROUPS = 8;

    private static final String[] NAMES = {
            "Player A", "Player B", "Cartuchos", "Trilhas",
            "Comercial", "Programas", "Auxiliar", "Master"
    };
    // cor padrão de cada grupo
    static final int[] COLORS = {
            0xFF1E88E5, 0xFF00897B, 0xFF43A047, 0xFFF9A825,
            0xFFEF6C00, 0xFFE53935, 0xFF8E24AA, 0xFF546E7A
    };

    final Pad[] pads = new Pad[PADS];
    final String[] groups = new String[GROUPS];
    final File audioDir;
    private final SharedPreferences prefs;

    Board(Context context) {
        prefs = context.getSharedPreferences("cartucheira", Context.MODE_PRIVATE);
        audioDir = new File(context.getFilesDir(), "audios");
        audioDir.mkdirs();
        for (int g = 0; g < GROUPS; g++) {
            groups[g] = prefs.getString("group" + g, NAMES[g]);
        }
        for (int i = 0; i < PADS; i++) {
            Pad p = new Pad();
            p.color = COLORS[i % GROUPS];
            try {
                // A missing key parses as "{}", so optString yields "" and the other fields keep
                // their defaults; a string that fails to parse leaves every field at its default.
                JSONObject o = new JSONObject(prefs.getString("pad" + i, "{}"));
                p.name = o.optString("name");
                p.file = o.optString("file");
                p.source = o.optString("source");
                p.color = o.optInt("color", p.color);
                p.volume = o.optInt("volume", 100);
                p.loop = o.optBoolean("loop");
                p.exclusive = o.optBoolean("exclusive");
            } catch (JSONException ignored) {
            }
            // arquivo sumiu do armazenamento → pad vazio, não som fantasma
            if (!p.file.isEmpty() && !file(p).exists()) p.file = "";
            pads[i] = p;
        }
    }

    /** grupo do pad: os grupos se repetem a cada GROUPS pads. */
    static int group(int index) {
        return index % GROUPS;
    }

    File file(Pad p) {
        // Only the name is stored, so the path is rebuilt against audioDir each time.
        return new File(audioDir, p.file);
    }

    void save(int index, Pad p) {
        // The pad goes into pads before cleanup, so removeUnusedAudio sees the new file and
        // deletes the replaced one unless another pad still names it.
        pads[index] = p;
        try {
            JSONObject o = new JSONObject()
                    .put("name", p.name).put("file", p.file).put("source", p.source)
                    .put("color", p.color).put("volume", p.volume)
                    .put("loop", p.loop).put("exclusive", p.exclusive);
            prefs.edit().putString("pad" + index, o.toString()).apply();
        } catch (JSONException ignored) {
        }
        removeUnusedAudio();
    }

    /** apaga os arquivos de áudio que nenhum pad aponta mais. */
    void removeUnusedAudio() {
        // listFiles returns null when the folder can't be listed, and then nothing is deleted.
        File[] files = audioDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            boolean used = false;
            for (Pad p : pads) {
                if (p != null && f.getName().equals(p.file)) {
                    used = true;
                }
            }
            if (!used) f.delete();
        }
    }

    void renameGroup(int g, String name) {
        groups[g] = name;
        prefs.edit().putString("group" + g, name).apply();
    }

    SharedPreferences prefs() {
        return prefs;
    }

    static final class Pad {
        String name = "", file = "", source = "";
        int color, volume = 100;
        boolean loop, exclusive;

        boolean isEmpty() {
            return file.isEmpty();
        }

        /**
         * Field-by-field copy, so editing the copy leaves the board's pad unchanged until save.
         */
        Pad copy() {
            Pad p = new Pad();
            p.name = name;
            p.file = file;
            p.source = source;
            p.color = color;
            p.volume = volume;
            p.loop = loop;
            p.exclusive = exclusive;
            return p;
        }
    }
}
