/*
 * Converts text between raw code points and HTML decimal entities, choosing which code points with
 * EmojiManager.isEmojiCodePoint, so results depend on whether the emoji table was loaded; both
 * methods return null for null.
 */
package com.mirelia.android.cutecut.emoji;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts emoji between Unicode and HTML decimal entities ("&#128512;"), for text stored in
 * project files below Android M. Each direction handles exactly the code points of the other.
 */
public class EmojiParser {
    /**
     * Seven digits reach the largest code point, 1114111, and always fit an int, so parseInt
     * cannot overflow.
     */
    private static final Pattern HTML_DECIMAL = Pattern.compile("&#(\\d{1,7});");

    public static String parseToHtmlDecimal(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length());
        // Walks by code point, so a surrogate pair becomes one entity, e.g. U+1F600 becomes
        // "&#128512;".
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            if (EmojiManager.isEmojiCodePoint(cp)) {
                sb.append("&#").append(cp).append(';');
            } else {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    public static String parseToUnicode(String input) {
        if (input == null) {
            return null;
        }
        Matcher m = HTML_DECIMAL.matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {
            int cp = Integer.parseInt(m.group(1));
            String replacement = m.group();
            // Entities out of range or not emoji code points stay as written, e.g. "&#65;".
            if (cp <= Character.MAX_CODE_POINT && EmojiManager.isEmojiCodePoint(cp)) {
                replacement = new String(Character.toChars(cp));
            }
            // quoteReplacement inserts the text literally rather than reading '$' or '\' as group
            // syntax.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
