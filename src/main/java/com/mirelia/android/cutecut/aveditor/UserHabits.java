/*
 * Remembers the latest styling choices for text, image, drawing and movie segments in one
 * process-wide instance, so that new segments can start with them. On first creation it reads
 * every value from a shared preferences file. After that, the put methods change only in-memory
 * fields and raise a modified flag, and save writes the whole set back when that flag is set. The
 * applyHabitsTo methods copy the values onto a segment. For image and drawing border and corner
 * settings, and for every shadow offset, both a fraction and a pixel value are kept, and the pixel
 * value is applied only when the fraction is zero.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.mirelia.android.cutecut.Util;

public class UserHabits {

    /**
     * The single shared instance, created lazily by getInstance and kept for the life of the
     * process.
     */
    private static UserHabits userHabits;

    // text
    private float textSize;
    private Util.Size textVideoSize; // video size the text size refers to
    private String textFont;
    private int textColor;
    private float textBorderSize;
    private int textBorderColor;
    private float textShadowOpacity;
    private Util.Size textShadowOffset;
    /**
     * Each Fraction field takes precedence over its pixel counterpart in the apply methods: the
     * pixel value reaches the segment only while the fraction is zero.
     */
    private Util.Size textShadowOffsetFraction;
    private int textAlignment;

    // image
    private float imageBorderSize;
    private float imageBorderSizeFraction;
    private int imageBorderColor;
    private float imageShadowOpacity;
    private Util.Size imageShadowOffset;
    private Util.Size imageShadowOffsetFraction;
    private float imageCornerRadius;
    private float imageCornerRadiusFraction;

    // drawing
    private float drawingBorderSize;
    private float drawingBorderSizeFraction;
    private int drawingBorderColor;
    private float drawingShadowOpacity;
    private Util.Size drawingShadowOffset;
    private Util.Size drawingShadowOffsetFraction;
    private float drawingCornerRadius;
    private float drawingCornerRadiusFraction;

    // video movie
    private float movieBorderSizeFraction;
    private int movieBorderColor;
    private float movieShadowOpacity;
    private Util.Size movieShadowOffsetFraction;
    private float movieCornerRadiusFraction;

    /**
     * These are the preference keys under which each habit is stored. If a key string is renamed,
     * load cannot find the value saved under the old key and falls back to its default.
     */
    private static final String USER_HABIT_TEXT_SIZE_KEY = "User_TextSize";
    private static final String USER_HABIT_TEXT_VIDEO_SIZE_KEY = "User_TextVideoSize";
    private static final String USER_HABIT_TEXT_FONT_KEY = "User_TextFont";
    private static final String USER_HABIT_TEXT_COLOR_KEY = "User_TextColor";
    private static final String USER_HABIT_TEXT_BORDER_SIZE_KEY = "User_TextBorderSize";
    private static final String USER_HABIT_TEXT_BORDER_COLOR_KEY = "User_TextBorderColor";
    private static final String USER_HABIT_TEXT_SHADOW_OPACITY_KEY = "User_TextShadowOpacity";
    private static final String USER_HABIT_TEXT_SHADOW_OFFSET_KEY = "User_TextShadowOffset";
    private static final String USER_HABIT_TEXT_SHADOW_OFFSET_FRACTION_KEY = "User_TextShadowOffsetFraction";
    private static final String USER_HABIT_TEXT_ALIGNMENT_KEY = "User_TextAlignment";

    private static final String USER_HABIT_IMAGE_BORDER_SIZE_KEY = "User_ImageBorderSize";
    private static final String USER_HABIT_IMAGE_BORDER_SIZE_FRACTION_KEY = "User_ImageBorderSizeFraction";
    private static final String USER_HABIT_IMAGE_BORDER_COLOR_KEY = "User_ImageBorderColor";
    private static final String USER_HABIT_IMAGE_SHADOW_OPACITY_KEY = "User_ImageShadowOpacity";
    private static final String USER_HABIT_IMAGE_SHADOW_OFFSET_KEY = "User_ImageShadowOffset";
    private static final String USER_HABIT_IMAGE_SHADOW_OFFSET_FRACTION_KEY = "User_ImageShadowOffsetFraction";
    private static final String USER_HABIT_IMAGE_CORNER_RADIUS_KEY = "User_ImageCornerRadius";
    private static final String USER_HABIT_IMAGE_CORNER_RADIUS_FRACTION_KEY = "User_ImageCornerRadiusFraction";

    private static final String USER_HABIT_DRAWING_BORDER_SIZE_KEY = "User_DrawingBorderSize";
    private static final String USER_HABIT_DRAWING_BORDER_SIZE_FRACTION_KEY = "User_DrawingBorderSizeFraction";
    private static final String USER_HABIT_DRAWING_BORDER_COLOR_KEY = "User_DrawingBorderColor";
    private static final String USER_HABIT_DRAWING_SHADOW_OPACITY_KEY = "User_DrawingShadowOpacity";
    private static final String USER_HABIT_DRAWING_SHADOW_OFFSET_KEY = "User_DrawingShadowOffset";
    private static final String USER_HABIT_DRAWING_SHADOW_OFFSET_FRACTION_KEY = "User_DrawingShadowOffsetFraction";
    private static final String USER_HABIT_DRAWING_CORNER_RADIUS_KEY = "User_DrawingCornerRadius";
    private static final String USER_HABIT_DRAWING_CORNER_RADIUS_FRACTION_KEY = "User_DrawingCornerRadiusFraction";

    /**
     * Unlike the other keys, the movie keys have no "User_" prefix. Changing them to match would
     * leave values already saved under these names unreadable.
     */
    private static final String USER_HABIT_MOVIE_BORDER_SIZE_FRACTION_KEY = "MovieBorderSizeFraction";
    private static final String USER_HABIT_MOVIE_BORDER_COLOR_KEY = "MovieBorderColor";
    private static final String USER_HABIT_MOVIE_SHADOW_OPACITY_KEY = "MovieShadowOpacity";
    private static final String USER_HABIT_MOVIE_SHADOW_OFFSET_FRACTION_KEY = "MovieShadowOffsetFraction";
    private static final String USER_HABIT_MOVIE_CORNER_RADIUS_FRACTION_KEY = "MovieCornerRadiusFraction";

    /**
     * Holds the application context taken in getInstance, and is used only to open the preferences
     * file in load and save.
     */
    private Context context;

    /**
     * Every put method sets this flag and save clears it after writing. While it is false, save
     * does nothing.
     */
    private boolean modified;

    /**
     * Returns the one instance, building it and loading preferences on the first call. The context
     * argument is read only on that first call; later calls ignore it. Storing the application
     * context keeps this long-lived object from holding on to a shorter-lived Activity context.
     */
    public static UserHabits getInstance(Context context) {
        if (userHabits == null) {
            userHabits = new UserHabits(context.getApplicationContext());
        }

        return userHabits;
    }

    private UserHabits(Context context) {
        this.context = context;

        // Loading in the constructor means every field holds either a stored value or its default
        // before any caller can reach the instance.
        load();
    }

    private void load() {
        // The file name and mode here must match those in save, or saved habits would not be read
        // back.
        SharedPreferences pref = context.getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);

        // text
        textSize = pref.getFloat(USER_HABIT_TEXT_SIZE_KEY, TextSegment.TEXT_SEGMENT_DEFAULT_FONT_SIZE);
        // A zero reference size marks the stored text size as absolute, and
        // applyHabitsToTextSegment tests for exactly this zero value to choose
        // setFontSizeRegardlessVideoSize.
        textVideoSize = new Util.Size(pref.getString(USER_HABIT_TEXT_VIDEO_SIZE_KEY, "{0,0}")); // default as zero (size is dynamic)
        textFont = pref.getString(USER_HABIT_TEXT_FONT_KEY, TextSegment.getDefaultFontName());
        textColor = pref.getInt(USER_HABIT_TEXT_COLOR_KEY, Color.WHITE);
        textBorderSize = pref.getFloat(USER_HABIT_TEXT_BORDER_SIZE_KEY, 0.0f);
        textBorderColor = pref.getInt(USER_HABIT_TEXT_BORDER_COLOR_KEY, Color.YELLOW);
        textShadowOpacity = pref.getFloat(USER_HABIT_TEXT_SHADOW_OPACITY_KEY, 0.0f);
        textShadowOffset = new Util.Size(pref.getString(USER_HABIT_TEXT_SHADOW_OFFSET_KEY, "{0,0}")); // default as zero (size is dynamic)
        textShadowOffsetFraction = new Util.Size(pref.getString(USER_HABIT_TEXT_SHADOW_OFFSET_FRACTION_KEY, "{0,0}")); // default as zero (size is dynamic)
        textAlignment = pref.getInt(USER_HABIT_TEXT_ALIGNMENT_KEY, TextSegment.TEXT_SEGMENT_DEFAULT_ALIGNMENT);

        // image
        imageBorderSize = pref.getFloat(USER_HABIT_IMAGE_BORDER_SIZE_KEY, 0);
        imageBorderSizeFraction = pref.getFloat(USER_HABIT_IMAGE_BORDER_SIZE_FRACTION_KEY, 0.0f); // default as zero
        imageBorderColor = pref.getInt(USER_HABIT_IMAGE_BORDER_COLOR_KEY, Color.WHITE);
        imageShadowOpacity = pref.getFloat(USER_HABIT_IMAGE_SHADOW_OPACITY_KEY, 0);
        imageShadowOffset = new Util.Size(pref.getString(USER_HABIT_IMAGE_SHADOW_OFFSET_KEY, "{0,0}")); // default as zero (size is dynamic)
        imageShadowOffsetFraction = new Util.Size(pref.getString(USER_HABIT_IMAGE_SHADOW_OFFSET_FRACTION_KEY, "{0,0}")); // default as zero (size is dynamic)
        imageCornerRadius = pref.getFloat(USER_HABIT_IMAGE_CORNER_RADIUS_KEY, 0);
        imageCornerRadiusFraction = pref.getFloat(USER_HABIT_IMAGE_CORNER_RADIUS_FRACTION_KEY, 0); // default as zero

        // Drawing habits follow the same defaults as image habits: no border, white border colour,
        // no shadow and no corner radius.
        drawingBorderSize = pref.getFloat(USER_HABIT_DRAWING_BORDER_SIZE_KEY, 0);
        drawingBorderSizeFraction = pref.getFloat(USER_HABIT_DRAWING_BORDER_SIZE_FRACTION_KEY, 0);
        drawingBorderColor = pref.getInt(USER_HABIT_DRAWING_BORDER_COLOR_KEY, Color.WHITE);
        drawingShadowOpacity = pref.getFloat(USER_HABIT_DRAWING_SHADOW_OPACITY_KEY, 0);
        drawingShadowOffset = new Util.Size(pref.getString(USER_HABIT_DRAWING_SHADOW_OFFSET_KEY, "{0,0}")); // default as zero (size is dynamic)
        drawingShadowOffsetFraction = new Util.Size(pref.getString(USER_HABIT_DRAWING_SHADOW_OFFSET_FRACTION_KEY, "{0,0}")); // default as zero (size is dynamic)
        drawingCornerRadius = pref.getFloat(USER_HABIT_DRAWING_CORNER_RADIUS_KEY, 0);
        drawingCornerRadiusFraction = pref.getFloat(USER_HABIT_DRAWING_CORNER_RADIUS_FRACTION_KEY, 0); // default as zero

        movieBorderSizeFraction = pref.getFloat(USER_HABIT_MOVIE_BORDER_SIZE_FRACTION_KEY, 0.0f); // default as zero
        movieBorderColor = pref.getInt(USER_HABIT_MOVIE_BORDER_COLOR_KEY, Color.WHITE);
        movieShadowOpacity = pref.getFloat(USER_HABIT_MOVIE_SHADOW_OPACITY_KEY, 0);
        movieShadowOffsetFraction = new Util.Size(pref.getString(USER_HABIT_MOVIE_SHADOW_OFFSET_FRACTION_KEY, "{0,0}")); // default as zero (size is dynamic)
        movieCornerRadiusFraction = pref.getFloat(USER_HABIT_MOVIE_CORNER_RADIUS_FRACTION_KEY, 0);
    }

    /**
     * Writes every field, not only the changed ones, in one editor transaction. apply() updates
     * the in-memory preferences at once and writes to disk in the background, so there is no
     * success result to check. The put methods never persist anything themselves, so callers must
     * call this to keep changes across restarts.
     */
    public void save() {
        if (modified) {
            SharedPreferences pref = context.getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // text
            editor.putFloat(USER_HABIT_TEXT_SIZE_KEY, textSize);
            // Size values are stored as text through Util.Size.toString and read back in load
            // through the Util.Size string constructor. Both sides must agree on that text form.
            editor.putString(USER_HABIT_TEXT_VIDEO_SIZE_KEY, textVideoSize.toString());
            editor.putString(USER_HABIT_TEXT_FONT_KEY, textFont);
            editor.putInt(USER_HABIT_TEXT_COLOR_KEY, textColor);
            editor.putFloat(USER_HABIT_TEXT_BORDER_SIZE_KEY, textBorderSize);
            editor.putInt(USER_HABIT_TEXT_BORDER_COLOR_KEY, textBorderColor);
            editor.putFloat(USER_HABIT_TEXT_SHADOW_OPACITY_KEY, textShadowOpacity);
            editor.putString(USER_HABIT_TEXT_SHADOW_OFFSET_KEY, textShadowOffset.toString());
            editor.putString(USER_HABIT_TEXT_SHADOW_OFFSET_FRACTION_KEY, textShadowOffsetFraction.toString());
            editor.putInt(USER_HABIT_TEXT_ALIGNMENT_KEY, textAlignment);

            // image
            editor.putFloat(USER_HABIT_IMAGE_BORDER_SIZE_KEY, imageBorderSize);
            editor.putFloat(USER_HABIT_IMAGE_BORDER_SIZE_FRACTION_KEY, imageBorderSizeFraction);
            editor.putInt(USER_HABIT_IMAGE_BORDER_COLOR_KEY, imageBorderColor);
            editor.putFloat(USER_HABIT_IMAGE_SHADOW_OPACITY_KEY, imageShadowOpacity);
            editor.putString(USER_HABIT_IMAGE_SHADOW_OFFSET_KEY, imageShadowOffset.toString());
            editor.putString(USER_HABIT_IMAGE_SHADOW_OFFSET_FRACTION_KEY, imageShadowOffsetFraction.toString());
            editor.putFloat(USER_HABIT_IMAGE_CORNER_RADIUS_KEY, imageCornerRadius);
            editor.putFloat(USER_HABIT_IMAGE_CORNER_RADIUS_FRACTION_KEY, imageCornerRadiusFraction);

            // drawing
            editor.putFloat(USER_HABIT_DRAWING_BORDER_SIZE_KEY, drawingBorderSize);
            editor.putFloat(USER_HABIT_DRAWING_BORDER_SIZE_FRACTION_KEY, drawingBorderSizeFraction);
            editor.putInt(USER_HABIT_DRAWING_BORDER_COLOR_KEY, drawingBorderColor);
            editor.putFloat(USER_HABIT_DRAWING_SHADOW_OPACITY_KEY, drawingShadowOpacity);
            editor.putString(USER_HABIT_DRAWING_SHADOW_OFFSET_KEY, drawingShadowOffset.toString());
            editor.putString(USER_HABIT_DRAWING_SHADOW_OFFSET_FRACTION_KEY, drawingShadowOffsetFraction.toString());
            editor.putFloat(USER_HABIT_DRAWING_CORNER_RADIUS_KEY, drawingCornerRadius);
            editor.putFloat(USER_HABIT_DRAWING_CORNER_RADIUS_FRACTION_KEY, drawingCornerRadiusFraction);

            // movie
            editor.putFloat(USER_HABIT_MOVIE_BORDER_SIZE_FRACTION_KEY, movieBorderSizeFraction);
            editor.putInt(USER_HABIT_MOVIE_BORDER_COLOR_KEY, movieBorderColor);
            editor.putFloat(USER_HABIT_MOVIE_SHADOW_OPACITY_KEY, movieShadowOpacity);
            editor.putString(USER_HABIT_MOVIE_SHADOW_OFFSET_FRACTION_KEY, movieShadowOffsetFraction.toString());
            editor.putFloat(USER_HABIT_MOVIE_CORNER_RADIUS_FRACTION_KEY, movieCornerRadiusFraction);

            editor.apply();

            // Cleared only after the write has been queued. Any put after this point sets the flag
            // again, so the next save writes once more.
            modified = false;
        }
    }

    // text user habits
    public void putTextSize(float value, Util.Size refVideoSize) {
        // The size and the video size it was chosen for are stored as a pair and later handed
        // together to TextSegment.setFontSize. Passing a zero Size instead makes the size apply
        // regardless of video size.
        textSize = value;
        textVideoSize = refVideoSize;
        modified = true;
    }

    public void putTextFont(String value) {
        textFont = value;
        modified = true;
    }

    public void putTextColor(int value) {
        textColor = value;
        modified = true;
    }

    public void putTextBorderSize(float value) {
        textBorderSize = value;
        modified = true;
    }

    public void putTextBorderColor(int value) {
        textBorderColor = value;
        modified = true;
    }

    public void putTextShadowOpacity(float value) {
        textShadowOpacity = value;
        modified = true;
    }

    public void putTextShadowOffset(Util.Size value) {
        // Keeps a reference to the caller's Size object; this code makes no copy. The other Size
        // setters below do the same.
        textShadowOffset = value;
        modified = true;
    }

    public void putTextShadowOffsetFraction(Util.Size value) {
        textShadowOffsetFraction = value;
        modified = true;
    }

    public void putTextAlignment(int value) {
        textAlignment = value;
        modified = true;
    }

    // image user habits
    public void putImageBorderSize(float value) {
        imageBorderSize = value;
        modified = true;
    }

    public void putImageBorderSizeFraction(float value) {
        imageBorderSizeFraction = value;
        // A zero fraction also resets the pixel border to zero, so the pixel fallback in
        // applyHabitsToImageSegment gives no border rather than an older width. For example,
        // putImageBorderSize(4) followed by putImageBorderSizeFraction(0) leaves imageBorderSize
        // at 0. In the reverse order, it ends at 4.
        if (value == 0) {
            putImageBorderSize(0);
        }
        modified = true;
    }

    public void putImageBorderColor(int value) {
        imageBorderColor = value;
        modified = true;
    }

    public void putImageShadowOpacity(float value) {
        imageShadowOpacity = value;
        modified = true;
    }

    public void putImageShadowOffset(Util.Size value) {
        imageShadowOffset = value;
        modified = true;
    }

    public void putImageShadowOffsetFraction(Util.Size value) {
        imageShadowOffsetFraction = value;
        modified = true;
    }

    public void putImageCornerRadius(float value) {
        imageCornerRadius = value;
        modified = true;
    }

    public void putImageCornerRadiusFraction(float value) {
        imageCornerRadiusFraction = value;
        // This follows the same rule as the border: a zero corner fraction resets the pixel radius
        // too, so an old pixel radius does not come back through the fallback.
        if (value == 0) {
            putImageCornerRadius(0);
        }
        modified = true;
    }

    // drawing user habits
    public void putDrawingBorderSize(float value) {
        drawingBorderSize = value;
        modified = true;
    }

    public void putDrawingBorderSizeFraction(float value) {
        drawingBorderSizeFraction = value;
        // A zero fraction resets the drawing's pixel border width as well, as in the image case.
        if (value == 0) {
            putDrawingBorderSize(0);
        }
        modified = true;
    }

    public void putDrawingBorderColor(int value) {
        drawingBorderColor = value;
        modified = true;
    }

    public void putDrawingShadowOpacity(float value) {
        drawingShadowOpacity = value;
        modified = true;
    }

    public void putDrawingShadowOffset(Util.Size value) {
        drawingShadowOffset = value;
        modified = true;
    }

    public void putDrawingShadowOffsetFraction(Util.Size value) {
        drawingShadowOffsetFraction = value;
        modified = true;
    }

    public void putDrawingCornerRadius(float value) {
        drawingCornerRadius = value;
        modified = true;
    }

    public void putDrawingCornerRadiusFraction(float value) {
        drawingCornerRadiusFraction = value;
        // A zero fraction resets the drawing's pixel corner radius as well, as in the image case.
        if (value == 0) {
            putDrawingCornerRadius(0);
        }
        modified = true;
    }

    // movie user habits
    public void putMovieBorderSizeFraction(float value) {
        // Movie habits have no pixel fields, so a zero fraction here resets nothing else.
        movieBorderSizeFraction = value;
        modified = true;
    }

    public void putMovieBorderColor(int value) {
        movieBorderColor = value;
        modified = true;
    }

    public void putMovieShadowOpacity(float value) {
        movieShadowOpacity = value;
        modified = true;
    }

    public void putMovieShadowOffsetFraction(Util.Size value) {
        movieShadowOffsetFraction = value;
        modified = true;
    }

    public void putMovieCornerRadiusFraction(float value) {
        movieCornerRadiusFraction = value;
        modified = true;
    }

    public void applyHabitsToTextSegment(TextSegment textSegment, Util.Size videoDimension) {
        // The zero size stands for "absolute", as stored by load's default or by putTextSize with
        // an empty Size. Any other size sends the text size together with the video size it was
        // picked for, so setFontSize receives both values.
        if (textVideoSize.equalsToSize(new Util.Size())) {
            textSegment.setFontSizeRegardlessVideoSize(textSize);
        } else {
            textSegment.setFontSize(textSize, textVideoSize);
        }
        textSegment.setFontName(textFont);
        textSegment.setColor(textColor);
        textSegment.setBorderWidth(textBorderSize);
        textSegment.setBorderColor(textBorderColor);
        textSegment.setShadowOpacity(textShadowOpacity);
        // The fraction is always set first, and the pixel offset only when the fraction is {0,0}.
        // For example, a fraction of {0.01,0.02} means the pixel offset is not applied. A fraction
        // of {0,0} with an offset of {3,3} gives the segment a pixel offset of {3,3}.
        textSegment.setShadowOffsetFraction(textShadowOffsetFraction);
        if (textShadowOffsetFraction.equalsToSize(new Util.Size())) {
            textSegment.setShadowPixelOffset(textShadowOffset);
        }
        textSegment.setAlignment(textAlignment);
    }

    public void applyHabitsToImageSegment(ImageSegment imageSegment) {
        // The same precedence applies to the border. A fraction of 0.02 is set and the pixel width
        // is skipped. A fraction of 0 with imageBorderSize 5 sets width 5.
        imageSegment.setBorderWidthFraction(imageBorderSizeFraction);
        if (imageBorderSizeFraction == 0) {
            imageSegment.setBorderWidth(imageBorderSize);
        }
        imageSegment.setBorderColor(imageBorderColor);
        imageSegment.setShadowOpacity(imageShadowOpacity);
        imageSegment.setShadowOffsetFraction(imageShadowOffsetFraction);
        if (imageShadowOffsetFraction.equalsToSize(new Util.Size())) {
            imageSegment.setShadowPixelOffset(imageShadowOffset);
        }
        // The corner radius follows the same fraction-first rule, so imageCornerRadius is used
        // only while imageCornerRadiusFraction is exactly 0.
        imageSegment.setCornerRadiusFraction(imageCornerRadiusFraction);
        if (imageCornerRadiusFraction == 0) {
            imageSegment.setCornerRadius(imageCornerRadius);
        }
    }

    public void applyHabitsToDrawingSegment(DrawingSegment drawingSegment) {
        // This mirrors applyHabitsToImageSegment field for field, using the drawing habits.
        drawingSegment.setBorderWidthFraction(drawingBorderSizeFraction);
        if (drawingBorderSizeFraction == 0) {
            drawingSegment.setBorderWidth(drawingBorderSize);
        }
        drawingSegment.setBorderColor(drawingBorderColor);
        drawingSegment.setShadowOpacity(drawingShadowOpacity);
        drawingSegment.setShadowOffsetFraction(drawingShadowOffsetFraction);
        if (drawingShadowOffsetFraction.equalsToSize(new Util.Size())) {
            drawingSegment.setShadowPixelOffset(drawingShadowOffset);
        }
        drawingSegment.setCornerRadiusFraction(drawingCornerRadiusFraction);
        if (drawingCornerRadiusFraction == 0) {
            drawingSegment.setCornerRadius(drawingCornerRadius);
        }
    }

    /**
     * Only fraction values are applied here, so this method gives a movie segment no pixel border
     * width, shadow offset or corner radius.
     */
    public void applyHabitsToMovieSegment(MovieSegment movieSegment) {
        movieSegment.setBorderWidthFraction(movieBorderSizeFraction);
        movieSegment.setBorderColor(movieBorderColor);
        movieSegment.setShadowOpacity(movieShadowOpacity);
        movieSegment.setShadowOffsetFraction(movieShadowOffsetFraction);
        movieSegment.setCornerRadiusFraction(movieCornerRadiusFraction);
    }

}
