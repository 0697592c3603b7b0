package com.mirelia.android.cutecut.fontmanager;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The device's fonts and the user's fonts, by name. A font's name is its file name without the
 * extension, with '-' and '_' read as spaces: "Roboto-Regular.ttf" is "Roboto Regular".
 */
public class FontManager {
    /**
     * Maps from font name to absolute file path.
     */
    private static HashMap<String, String> fonts;
    private static HashMap<String, String> userFonts;
    private static List<String> fontNames;
    private static List<String> userFontNames;

    /** Scans the system font folder (/system/fonts on a device) until fonts are found; null while none are. */
    public static synchronized HashMap<String, String> theFonts() {
        // An empty result is not cached, so each call rescans until fonts are found.
        if (fonts == null) {
            HashMap<String, String> found = new HashMap<String, String>();
            _scan(new File(Environment.getRootDirectory(), "fonts"), found);
            if (found.isEmpty()) {
                return null;
            }
            fonts = found;
            fontNames = _sortedNames(found);
        }
        return fonts;
    }

    public static synchronized HashMap<String, String> userFonts() {
        return userFonts;
    }

    /**
     * Triggers the system scan; null while no system fonts are found.
     */
    public static synchronized List<String> fontNames() {
        theFonts();
        return fontNames;
    }

    public static synchronized List<String> userFontNames() {
        return userFontNames;
    }

    /** Rescans the font files (.ttf, .otf) lying in dir. */
    public static synchronized void enumerateUserFonts(String dir) {
        HashMap<String, String> found = new HashMap<String, String>();
        if (dir != null && dir.length() > 0) {
            _scan(new File(dir), found);
        }
        // An empty or missing folder leaves null, not an empty map.
        userFonts = found.isEmpty() ? null : found;
        userFontNames = found.isEmpty() ? null : _sortedNames(found);
    }

    public static synchronized String findUserFont(String name) {
        return (userFonts != null && name != null) ? userFonts.get(name) : null;
    }

    /** Path of the system font with exactly this name, or null. */
    public static synchronized String findAccurateFont(String name) {
        HashMap<String, String> all = theFonts();
        return (all != null && name != null) ? all.get(name) : null;
    }

    /** Like findAccurateFont, but a name differing only in case matches too. */
    public static synchronized String findFont(String name) {
        String path = findAccurateFont(name);
        // fonts is set by findAccurateFont above when any exist. If several names differ only in
        // case, HashMap order picks one.
        if (path == null && name != null && fonts != null) {
            for (String key : fonts.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    return fonts.get(key);
                }
            }
        }
        return path;
    }

    private static void _scan(File dir, HashMap<String, String> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String fileName = file.getName();
            String lower = fileName.toLowerCase();
            if (file.isFile() && (lower.endsWith(".ttf") || lower.endsWith(".otf"))) {
                // The 4 characters of ".ttf" or ".otf" are cut, keeping the case of the rest:
                // "Noto_Sans-Bold.otf" becomes "Noto Sans Bold".
                String name = fileName.substring(0, fileName.length() - 4).replace('-', ' ').replace('_', ' ');
                // When two files map to one name, e.g. "A-B.ttf" and "A_B.otf", the first listed
                // wins, and listFiles gives no order.
                if (!found.containsKey(name)) {
                    found.put(name, file.getAbsolutePath());
                }
            }
        }
    }

    private static List<String> _sortedNames(HashMap<String, String> map) {
        List<String> names = new ArrayList<String>(map.keySet());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
