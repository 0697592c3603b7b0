package com.mirelia.android.cutecut.emoji;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The emoji table, one emoji per line in assets/emoji/emojis.txt. getAll() is null until loaded.
 */
public class EmojiManager {
    private static final String EMOJI_TABLE_ASSET = "emoji/emojis.txt";

    /**
     * Stays null when loading fails, so a later loadEmojis call reads the table again.
     */
    private static List<String> emojis;
    // code points below U+10000 (but not ASCII) that occur in the table, e.g. U+2764 or U+FE0F
    private static Set<Integer> bmpCodePoints = new HashSet<Integer>();

    public static synchronized List<String> getAll() {
        return emojis;
    }

    public static synchronized void loadEmojis(Context context) {
        if (emojis != null) {
            return;
        }
        List<String> list = new ArrayList<String>();
        Set<Integer> bmp = new HashSet<Integer>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(EMOJI_TABLE_ASSET), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed, and blank lines are not emojis.
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                list.add(line);
                for (int i = 0; i < line.length(); ) {
                    int cp = line.codePointAt(i);
                    // ASCII is excluded, so letters, digits and punctuation never become entities.
                    // Code points beyond the BMP are not stored because isEmojiCodePoint accepts
                    // all of them.
                    if (cp >= 0x80 && cp < 0x10000) {
                        bmp.add(cp);
                    }
                    i += Character.charCount(cp);
                }
            }
        } catch (IOException e) {
            Log.e("CC-Emoji", "Cannot load emojis: " + e.getMessage());
            return;
        }
        // Both fields are published only after the whole file was read.
        bmpCodePoints = bmp;
        emojis = Collections.unmodifiableList(list);
    }

    /**
     * True for the code points stored as HTML decimal entities: every one beyond the BMP (emoji and
     * other surrogate pairs) and the BMP ones used by the loaded table.
     */
    static synchronized boolean isEmojiCodePoint(int cp) {
        return cp >= 0x10000 || bmpCodePoints.contains(cp);
    }
}
