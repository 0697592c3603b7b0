/*
 * Represents a text layer in the video editor and draws a one-line preview of it onto a canvas.
 * The text, font name, font size, color and alignment are kept as strings in the inherited
 * properties map. Each public constructor builds a fill paint and a shadow paint sized and colored
 * by the listener, then hands _loadAsset to the shared asset pool. Below API level M, text is
 * stored with emoji turned into HTML decimal entities and kept decoded in textCache; from M on it
 * is stored as given. Font size is saved together with the video size it was chosen for, so
 * fontSizeInVideoSize can rescale it for another output size.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextPaint;
import android.text.TextUtils;

import com.mirelia.android.cutecut.Util;
import com.mirelia.android.cutecut.emoji.EmojiParser;
import com.mirelia.android.cutecut.fontmanager.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSegment extends LayerSegment
{
    private TextPaint textPaint;
    private TextPaint shadowPaint;
    /**
     * Used only below API level M: holds the decoded text so text() does not parse the stored
     * string on every call.
     */
    private String textCache;

    public final static String TEXT_SEGMENT_TYPE_VALUE = "TEXT";
    private final static String TEXT_SEGMENT_ALIGNMENT_KEY = "Alignment";
    private final static String TEXT_SEGMENT_TEXT_KEY = "Text";
    private final static String TEXT_SEGMENT_VIDEO_SIZE_KEY = "VideoSize";
    private final static String TEXT_SEGMENT_FONT_SIZE_KEY = "FontSize";
    private final static String TEXT_SEGMENT_FONT_NAME_KEY = "FontName";
    private final static String TEXT_SEGMENT_COLOR_KEY = "Color";
    public final static int TEXT_SEGMENT_ALIGNMENT_LEFT = 0;
    public final static int TEXT_SEGMENT_ALIGNMENT_CENTER = 1;
    public final static int TEXT_SEGMENT_ALIGNMENT_RIGHT = 2;
    public final static int TEXT_SEGMENT_DEFAULT_BORDER_COLOR = Color.YELLOW;
    public final static int TEXT_SEGMENT_DEFAULT_ALIGNMENT = TEXT_SEGMENT_ALIGNMENT_CENTER;
    public final static int TEXT_SEGMENT_DEFAULT_COLOR = Color.WHITE;
    public final static String TEXT_SEGMENT_DEFAULT_FONT_NAME_PRIMARY = "Roboto Regular";
    public final static String TEXT_SEGMENT_DEFAULT_FONT_NAME_SECONDARY = "Roboto";
    /**
     * Static, so one value is shared by every segment; fontName() falls back to it and returns
     * null until setDefaultFontName has been called.
     */
    private static String defaultFontName;
    public final static float TEXT_SEGMENT_DEFAULT_FONT_SIZE = 80.0f;

    /**
     * Only passes the listener up: this constructor creates no paints and schedules no asset load.
     */
    TextSegment(SegmentListener inListener) {
        super(inListener);
    }

    /**
     * The paints are built after super() has taken params, so the listener is asked for size and
     * colors while the segment already holds its restored properties.
     */
    public TextSegment(@NonNull ArrayMap<String, Object> params, @NonNull SegmentListener inListener, boolean newlyAdded) {
        super(params, inListener);
        setNewlyAdded(newlyAdded);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(inListener.segmentGetDrawTextSize(this));
        textPaint.setColor(inListener.segmentGetDrawTextColor(this));
        textPaint.setStyle(Paint.Style.FILL);
        shadowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setTextSize(inListener.segmentGetDrawTextSize(this));
        shadowPaint.setColor(inListener.segmentGetDrawShadowColor(this));
        shadowPaint.setStyle(Paint.Style.FILL);
        // _loadAsset runs on a pool thread, so the state changes happen some time after the
        // constructor has returned.
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    public TextSegment(@NonNull String sampleText, float rangeStart, float rangeDuration, @NonNull SegmentListener inListener, UserHabits userHabits, Util.Size videoSize) {
        super(inListener);
        setText(sampleText);
        setType(TEXT_SEGMENT_TYPE_VALUE);
        setRangeStart(rangeStart);
        setRangeDuration(rangeDuration);
        // Habits are applied before the paints are built, so the listener's size and color queries
        // below see the segment as the habits left it.
        if (userHabits != null) {
            userHabits.applyHabitsToTextSegment(this, videoSize);
        }
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(inListener.segmentGetDrawTextSize(this));
        textPaint.setColor(inListener.segmentGetDrawTextColor(this));
        textPaint.setStyle(Paint.Style.FILL);
        shadowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setTextSize(inListener.segmentGetDrawTextSize(this));
        shadowPaint.setColor(inListener.segmentGetDrawShadowColor(this));
        shadowPaint.setStyle(Paint.Style.FILL);
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Copies the other segment through super at insertTime, then gives the copy its own paints and
     * its own load.
     */
    public TextSegment(@NonNull TextSegment other, float insertTime, @NonNull SegmentListener inListener) {
        super(other, insertTime, inListener);
        setType(TEXT_SEGMENT_TYPE_VALUE);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(inListener.segmentGetDrawTextSize(this));
        textPaint.setColor(inListener.segmentGetDrawTextColor(this));
        textPaint.setStyle(Paint.Style.FILL);
        shadowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setTextSize(inListener.segmentGetDrawTextSize(this));
        shadowPaint.setColor(inListener.segmentGetDrawShadowColor(this));
        shadowPaint.setStyle(Paint.Style.FILL);
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    public static String getDefaultFontName() {
        return defaultFontName;
    }

    public static void setDefaultFontName(String value) {
        defaultFontName = value;
    }

    /**
     * From M on, returns the stored string, with null read as empty. Below M, the first call makes
     * sure emoji data is loaded, decodes the stored entity text to Unicode and caches it; later
     * calls return the cache. setText refreshes the cache, but a change made straight to the
     * properties map is not seen here.
     */
    public String text() {
        String ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = (String) properties.get(TEXT_SEGMENT_TEXT_KEY);
            if (ret == null) {
                ret = "";
            }
        } else {
            if (textCache != null) {
                ret = textCache;
            } else {
                ret = (String) properties.get(TEXT_SEGMENT_TEXT_KEY);
                if (ret == null) {
                    ret = "";
                }
                listener.segmentMakeSureEmojisLoaded(this);
                textCache = EmojiParser.parseToUnicode(ret);
                if (textCache == null) {
                    textCache = "";
                }
                ret = textCache;
            }
        }
        return ret;
    }

    /**
     * Below M the raw value goes into the cache and the entity-encoded form into properties, which
     * keeps text() able to return the original without decoding it again.
     */
    public void setText(@NonNull String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            properties.put(TEXT_SEGMENT_TEXT_KEY, value);
        } else {
            textCache = value;
            listener.segmentMakeSureEmojisLoaded(this);
            String htmlDecimalText = EmojiParser.parseToHtmlDecimal(value);
            properties.put(TEXT_SEGMENT_TEXT_KEY, htmlDecimalText);
        }
    }

    /**
     * Picks a reference size from the manager's resolution: 2 gives 640x640, 1 gives 1280x720 or
     * 720x1280, any other value gives 640x480 or 480x640, with the order set by isLandscape.
     */
    public float fontSizeInVideoSize(Util.Size targetVideoSize) {
        Util.Size currentVideoSize;
        if (listener.segmentGetManager(this).getResolution() == 2)
        {
            currentVideoSize = new Util.Size(640, 640);
        }
        else if (listener.segmentGetManager(this).getResolution() == 1)
        {
            if (listener.segmentGetManager(this).isLandscape())
            {
                currentVideoSize = new Util.Size(1280, 720);
            }
            else
            {
                currentVideoSize = new Util.Size(720, 1280);
            }
        }
        else
        {
            if (listener.segmentGetManager(this).isLandscape())
            {
                currentVideoSize = new Util.Size(640, 480);
            }
            else
            {
                currentVideoSize = new Util.Size(480, 640);
            }
        }
        // A stored video size replaces the reference only when both of its dimensions are nonzero.
        String sizeString = (String) properties.get(TEXT_SEGMENT_VIDEO_SIZE_KEY);
        if (sizeString != null) {
            Util.Size size = new Util.Size(sizeString);
            if (size.width != 0 && size.height != 0) {
                currentVideoSize = size;
            }
        }
        // Only the widths are compared, so a change of height alone does not change the result.
        // With no stored size, the default of 80 is scaled instead.
        String fontSizeString = (String) properties.get(TEXT_SEGMENT_FONT_SIZE_KEY);
        if (fontSizeString == null) {
            fontSizeString = Float.toString(TEXT_SEGMENT_DEFAULT_FONT_SIZE * (targetVideoSize.width / currentVideoSize.width));
        } else {
            fontSizeString = Float.toString(Float.parseFloat(fontSizeString) * (targetVideoSize.width / currentVideoSize.width));
        }
        return Float.parseFloat(fontSizeString);
    }

    /**
     * Records the video size the value was chosen for, which fontSizeInVideoSize later divides by.
     */
    public void setFontSize(float value, Util.Size videoSize) {
        properties.put(TEXT_SEGMENT_VIDEO_SIZE_KEY, videoSize.toString());
        properties.put(TEXT_SEGMENT_FONT_SIZE_KEY, Float.toString(value));
    }
    
    /**
     * Leaves any stored video size in place, so the new value is read relative to that size, or to
     * the resolution-derived size if none was stored.
     */
    public void setFontSizeRegardlessVideoSize(float value) {
        properties.put(TEXT_SEGMENT_FONT_SIZE_KEY, Float.toString(value));
    }

    public String fontName() {
        String ret = (String) properties.get(TEXT_SEGMENT_FONT_NAME_KEY);
        if (ret == null) {
            ret = getDefaultFontName();
        }
        return ret;
    }

    public void setFontName(@NonNull String value) {
        properties.put(TEXT_SEGMENT_FONT_NAME_KEY, value);
    }

    /**
     * Missing, empty or unmatched brace-form values give white.
     */
    public int color() {
        int ret = Color.WHITE;
        String colorValue = (String) properties.get(TEXT_SEGMENT_COLOR_KEY);
        if (colorValue != null && colorValue.length() > 0) {
            // In the brace form the four numbers are red, green, blue and alpha in order, each
            // from 0 to 1. For example, "{{1.0, 0.5}, {0, 1}}" gives alpha 255, red 255, green 127
            // (127.5 truncated), blue 0.
            if (colorValue.charAt(0) == '{') {
                // be aware of format --- {{0.xxxxxx, 0.xxxxxx}, {0.xxxxxx, 0.xxxxxx}}
                Pattern pat = Pattern.compile("\\{\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\},[ ]*\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\}\\}");
                Matcher m = pat.matcher(colorValue);
                if (m.matches() && m.groupCount() >= 4) {
                    float red = Float.parseFloat(m.group(1));
                    float green = Float.parseFloat(m.group(2));
                    float blue = Float.parseFloat(m.group(3));
                    float alpha = Float.parseFloat(m.group(4));
                    ret = Color.argb((int)(alpha * 255), (int)(red * 255), (int)(green * 255), (int)(blue * 255));
                }
            } else {
                // Any other value goes to Color.parseColor, so it must be a form that method
                // accepts, such as "#ff0000".
                ret = Color.parseColor(colorValue);
            }
        }
        return ret;
    }

    public void setColor(int color) {
        // Written as "#" plus the hex of the full ARGB int, so alpha is kept; always padded to
        // eight digits.
        properties.put(TEXT_SEGMENT_COLOR_KEY, String.format("#%08x", color));
    }

    /**
     * Stored as a decimal string, for example "2" for right; when absent the result is center (1).
     */
    public int alignment() {
        String alignmentString = (String) properties.get(TEXT_SEGMENT_ALIGNMENT_KEY);
        int ret;
        if (alignmentString == null) {
            ret = TEXT_SEGMENT_DEFAULT_ALIGNMENT;
        } else {
            ret = Integer.parseInt(alignmentString);
        }
        return ret;
    }

    public void setAlignment(int value) {
        properties.put(TEXT_SEGMENT_ALIGNMENT_KEY, Integer.toString(value));
    }
    
    @Override
    public LayerProperties defaultLayerPropertiesWithDestinationSize(Util.Size size) {
        LayerProperties ret = new LayerProperties();
        ret.xscale = 1.0f;
        ret.yscale = 0.5f;
        ret.position = new Util.Point(size.width / 2, size.height / 2);
        return ret;
    }

    @Override
    public void drawFrontCoverImage(@NonNull Canvas canvas, @NonNull RectF rect, int alpha, float pixelsPerSecond) {
        // An empty text is replaced by the listener's placeholder string so the cover never draws
        // nothing for that reason alone.
        float leftRightPadding = listener.segmentGetDrawTextLeftMargin(this);
        float minTextSize = (rect.bottom - rect.top) / 3.0f;
        String text = text();
        if (text == null || text.length() <= 0) {
            text = listener.segmentGetNoTextString(this);
        }
        String fontPath;
        // A user font is preferred over a bundled font; if neither is found, or loading the file
        // throws, both paints fall back to plain sans serif. The typeface is loaded from file on
        // every draw.
        final String findUserFont = FontManager.findUserFont(fontName());
        if (findUserFont != null) {
            fontPath = findUserFont;
        } else {
            fontPath = FontManager.findFont(fontName());
        }
        if (fontPath != null) {
            try {
                textPaint.setTypeface(Typeface.createFromFile(fontPath));
                shadowPaint.setTypeface(Typeface.createFromFile(fontPath));
            } catch (Exception e) {
                e.printStackTrace();
                textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                shadowPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            }
        } else {
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            shadowPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }
        // The size is reset from the listener each time, because the shrinking loop below lowers
        // it on the shared paint.
        textPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        shadowPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        textPaint.setAlpha(alpha);
        shadowPaint.setAlpha(alpha);
        // shrink the text size until it fits, but not below a third of the rect height
        float textWidth = rect.right - rect.left - leftRightPadding * 2;
        // Example: a 300-wide rect with padding 10 leaves 280. The size drops by 1 per step until
        // the text fits in 280, or until it reaches a third of the rect height, which is 20 for a
        // rect 60 high.
        while (true) {
            float currentWidth = textPaint.measureText(text);
            if (currentWidth > textWidth) {
                textPaint.setTextSize(textPaint.getTextSize() - 1.0f);
                if (textPaint.getTextSize() <= minTextSize) {
                    break;
                }
            } else {
                break;
            }
        }
        // Text still too wide at the floor size is cut with a trailing ellipsis. If that leaves
        // nothing, "..." is tried, and if even that is wider than the space, an empty string is
        // drawn.
        float currentWidth = textPaint.measureText(text);
        if (currentWidth > textWidth) {
            text = (String) TextUtils.ellipsize(text, textPaint, textWidth, TextUtils.TruncateAt.END);
            if (text.length() <= 0) {
                text = "...";
                currentWidth = textPaint.measureText(text);
                if (currentWidth > textWidth) {
                    text = "";
                }
            }
        }
        shadowPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        // The shadow is drawn first, moved up and left by shadowOffset, and the text goes on top
        // of it. Each baseline sits at the rect's vertical middle plus half the text size, which
        // roughly centers the glyphs.
        float shadowOffset = listener.segmentGetDrawShadowOffset(this);
        // The shadow takes the shrunken size so its outline matches the text drawn over it.
        shadowPaint.setTextSize(textPaint.getTextSize());
        canvas.drawText(text, leftRightPadding - shadowOffset, rect.top + ((rect.bottom - rect.top) / 2) + shadowPaint.getTextSize() / 2 - shadowOffset, shadowPaint);
        canvas.drawText(text, leftRightPadding, rect.top + ((rect.bottom - rect.top) / 2) + textPaint.getTextSize() / 2, textPaint);
    }

    @Override
    public boolean frontCoverImageAvailable() {
        return true;
    }

    @Override
    public boolean ready() {
        return true;
    }

    /**
     * There is nothing to fetch for text: the segment passes through LOADING to LOAD_ASSET_OK in
     * that order, so listeners for either state still fire.
     */
    void _loadAsset() {
        setState(SEGMENT_STATE_LOADING);
        setState(SEGMENT_STATE_LOAD_ASSET_OK);
    }

}
