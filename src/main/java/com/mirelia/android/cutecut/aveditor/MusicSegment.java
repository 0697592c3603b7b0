/*
 * A music clip on the editing timeline, keeping its file, title, artist and trim values in the
 * shared properties map and its decoded length in a field. Each public constructor builds two text
 * paints from listener values and queues `_loadAsset` on the shared asset pool, which marks the
 * segment as loading. When the engine later calls `notifyAVAssetReady`, the segment records the
 * asset duration (or a failure reason) and fills in any range or trim duration still at zero. Trim
 * edits coming from the timeline clamp against the trim start and the asset length, and
 * `drawFrontCoverImage` fits the "title - artist" label into the clip's bounds.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;

public class MusicSegment extends SoundSegment {
    private static final String MUSIC_SEGMENT_TRIM_START_KEY = "TrimStart";
    private static final String MUSIC_SEGMENT_TRIM_DURATION_KEY = "TrimDuration";

    public static final String MUSIC_SEGMENT_FILE_KEY = "File";
    private static final String MUSIC_SEGMENT_URL_KEY = "URL";
    private static final String MUSIC_SEGMENT_TITLE_KEY = "Title";
    private static final String MUSIC_SEGMENT_ARTIST_KEY = "Artist";
    public static final String MUSIC_SEGMENT_TYPE_VALUE = "MUSIC";

    private TextPaint textPaint;
    private TextPaint shadowPaint;

    /**
     * Length of the decoded audio in seconds; it stays 0 until `notifyAVAssetReady` reports a
     * successful load, so `duration()` and the right-trim limit depend on it.
     */
    private float assetDuration;

    /**
     * Only sets the listener: no paints are created and no asset load is queued here.
     */
    MusicSegment(SegmentListener listener) {
        super(listener);
    }

    public MusicSegment(final ArrayMap<String, Object> _properties, final SegmentListener _listener, boolean newlyAdded) {
        super(_properties, _listener);
        // The listener must already be set by the super call, because the paint setup below reads
        // text size and colors from it.
        setNewlyAdded(newlyAdded);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize( listener.segmentGetDrawTextSize(this) );
        textPaint.setColor( listener.segmentGetDrawTextColor(this) );
        textPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
        shadowPaint.setTextSize( listener.segmentGetDrawTextSize(this) );
        shadowPaint.setColor( listener.segmentGetDrawShadowColor(this) );
        shadowPaint.setStyle(Paint.Style.FILL);

        // The load is queued after the paints exist so the segment is fully built before
        // `_loadAsset` can change its state on the pool thread.
        AssetLoadingThreadPool.sharedExecutorService().submit( new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        } );
    }

    public MusicSegment(String file, float _start, String title, String artist, final SegmentListener _listener) {
        super(_listener);
        setType(MUSIC_SEGMENT_TYPE_VALUE);

        // `setFile` runs after the range start is set, and it needs the listener for the project
        // directory, which the super call provides.
        setRangeStart(_start);

        setFile(file);

        // Empty or null title and artist are not stored, so `title()` stays null and `ready()`
        // stays false for an untitled clip.
        if(title != null && title.length() > 0) {
            setTitle(title);
        }
        if(artist != null && artist.length() > 0) {
            setArtist(artist);
        }

        textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
        textPaint.setTextSize( listener.segmentGetDrawTextSize(this) );
        textPaint.setColor( listener.segmentGetDrawTextColor(this) );
        textPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
        shadowPaint.setTextSize( listener.segmentGetDrawTextSize(this) );
        shadowPaint.setColor( listener.segmentGetDrawShadowColor(this) );
        shadowPaint.setStyle(Paint.Style.FILL);

        AssetLoadingThreadPool.sharedExecutorService().submit( new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        } );
    }

    /**
     * Copy constructor placing a copy of another music segment at a new range start; it rebuilds
     * its own paints and loads the asset again.
     */
    public MusicSegment(MusicSegment otherSegment, float newRangeStart, final SegmentListener _listener) {
        super(otherSegment, newRangeStart, _listener);
        setType(MUSIC_SEGMENT_TYPE_VALUE);

        textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
        textPaint.setTextSize( listener.segmentGetDrawTextSize(this) );
        textPaint.setColor( listener.segmentGetDrawTextColor(this) );
        textPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
        shadowPaint.setTextSize( listener.segmentGetDrawTextSize(this) );
        shadowPaint.setColor( listener.segmentGetDrawShadowColor(this) );
        shadowPaint.setStyle(Paint.Style.FILL);

        AssetLoadingThreadPool.sharedExecutorService().submit( new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        } );
    }

    /**
     * Paths stored without a '/' are relative to the project directory. For example, "a.mp3" in
     * project "/p/proj" resolves to "/p/proj/a.mp3". When there is no File entry, the URL entry is
     * resolved the same way.
     */
    public String file() {
        String file = (String) properties.get(MUSIC_SEGMENT_FILE_KEY);

        if( file != null) {
            if(file.indexOf('/') == -1)
            {
                String projectPath = listener.segmentGetProjectDirectory(this);
                return projectPath + "/" + file;
            }

            return file;
        }

        String url = (String) properties.get(MUSIC_SEGMENT_URL_KEY);
        if(url.indexOf('/') == -1)
        {
            String projectPath = listener.segmentGetProjectDirectory(this);
            return projectPath + "/" + url;
        }

        return url;
    }

    /**
     * Paths inside the project are stored relative to it. For example, "/p/proj/a.mp3" with
     * project "/p/proj" becomes "a.mp3", since the +1 also drops the separator. `file()` rebuilds
     * the full path, so the project folder can move without breaking the link.
     */
    void setFile(String file) {
        String projectPath = listener.segmentGetProjectDirectory(this);
        if(file.indexOf(projectPath) == 0) {
            file = file.substring(projectPath.length() + 1);
        }

        properties.put(MUSIC_SEGMENT_FILE_KEY, file);
    }

    /**
     * Returns just the name part of the stored File (or, failing that, URL) value. A value with no
     * '/' is returned as is, and a missing or empty value gives null.
     */
    @Override
    String lastPathComponentOfAsset() {
        String file = (String) properties.get(MUSIC_SEGMENT_FILE_KEY);
        if(file == null) {
            file = (String) properties.get(MUSIC_SEGMENT_URL_KEY);
        }

        if( file != null && file.length() > 0 ) {
            if( file.indexOf('/') != -1 ) {
                File f = new File(file);
                file = f.getName();
            }
        }
        else {
            file = null;
        }

        return file;
    }

    /**
     * Trim values are stored as strings in the properties map; a missing entry reads as 0.
     */
    public float trimStart() {
        String s = (String)properties.get(MUSIC_SEGMENT_TRIM_START_KEY);
        return s == null ? 0 : Float.parseFloat(s);
    }

    public void setTrimStart(float trimStart) {
        properties.put( MUSIC_SEGMENT_TRIM_START_KEY ,Float.toString(trimStart));
    }

    public float trimDuration() {
        String s = (String)properties.get(MUSIC_SEGMENT_TRIM_DURATION_KEY);
        return s == null ? 0 : Float.parseFloat(s);
    }
    public void setTrimDuration(float trimDuration) {
        properties.put(MUSIC_SEGMENT_TRIM_DURATION_KEY, Float.toString(trimDuration));
    }


    /**
     * Overrides the range-based duration with the full asset length, which the view uses as the
     * width of the whole source clip.
     */
    public float duration() { return assetDuration; }

    public String title() { return (String) properties.get(MUSIC_SEGMENT_TITLE_KEY); }

    void setTitle(String title) {
        properties.put( MUSIC_SEGMENT_TITLE_KEY, title);
    }

    public String artist() { return (String)properties.get(MUSIC_SEGMENT_ARTIST_KEY); }

    void setArtist(String artist) {
        properties.put( MUSIC_SEGMENT_ARTIST_KEY, artist );
    }

    public boolean hasAudio() { return true; }

    /**
     * Moves the clip's left edge to `ptime[0]` and shifts the trim start by the same amount.
     * Example: rangeStart 5, trimStart 2, trimDuration 8, time 4 gives delta -1, trimStart 1,
     * trimDuration 9, and returns true.
     */
    public boolean acceptLeftTrimToTime(float[] ptime) {
        boolean accepted = false;

        float deltaSeconds = ptime[0] - rangeStart();

        float newTrimStart = trimStart() + deltaSeconds;
        // The edge cannot go before the start of the audio. With time 2 in the example above,
        // `ptime[0]` is rewritten to 3, trimStart becomes 0 and trimDuration becomes 10; the
        // clamped change is still applied, but the method returns false.
        if( newTrimStart < 0 )
        {
            ptime[0] = rangeStart() - trimStart();

            super.acceptLeftTrimToTime(ptime);

            newTrimStart = 0.0f;
            setTrimDuration(trimDuration() - (newTrimStart - trimStart()));
            setTrimStart(newTrimStart);
        }
        else {
            super.acceptLeftTrimToTime(ptime);
            setTrimDuration(trimDuration() - (newTrimStart - trimStart()));
            setTrimStart(newTrimStart);
            accepted = true;
        }

        return accepted;
    }
    /**
     * Moves the right edge so the clip lasts `ptime[0] - rangeStart` seconds. `trimStart + delta`
     * is the end point within the asset, and it may not pass `assetDuration`. Example: trimStart
     * 2, asset 10, rangeStart 5, time 15 gives delta 10 and end point 12; the duration is clamped
     * to 8, `ptime[0]` becomes 13, and the method returns false.
     */
    public boolean acceptRightTrimToTime(float[] ptime) {
        boolean accepted = false;

        float deltaSeconds = ptime[0] - rangeStart();
        float newTrimDuration = trimStart() + deltaSeconds;
        if( newTrimDuration > assetDuration ) {
            newTrimDuration = assetDuration - trimStart();
            ptime[0] = rangeStart() + newTrimDuration;
            setRangeDuration(newTrimDuration);
            setTrimDuration(newTrimDuration);
        }
        else {
            setRangeDuration(deltaSeconds);
            setTrimDuration(deltaSeconds);
            accepted = true;
        }

        return accepted;
    }

    /**
     * The label and the ready flag both depend only on a title being present.
     */
    public boolean frontCoverImageAvailable() { return (title() != null); }

    public void drawFrontCoverImage(Canvas canvas, RectF bound, int alpha, float pixelsPerSecond) {
        if( getFail() != SEGMENT_FAIL_REASON_NONE ) {
            drawErrorFrontCoverImage(canvas, bound, getFail() == SEGMENT_FAIL_REASON_NOT_FOUND ? listener.segmentGetNotFoundText(this) : listener.segmentGetLoadErrorText(this) );
        }
        else if( !isDisabled() ) {
            float margin = listener.segmentGetDrawTextLeftMargin(this);
            // The text shrinks no smaller than one third of the bound height; below that the label
            // is ellipsized instead.
            float minTextSize = (bound.bottom - bound.top) / 3;
            String textString = title();
            String artist = artist();
            if(artist != null && artist.length() > 0) {
                textString += " - " + artist;
            }
            if(textString.length() <= 0) {
                textString = listener.segmentGetNoMusicName(this);
            }

            // Size and alpha are reset on every draw because the fitting loop below changes the
            // text size on the shared paint.
            textPaint.setTextSize( listener.segmentGetDrawTextSize(this) );
            shadowPaint.setTextSize( listener.segmentGetDrawTextSize(this) );

            textPaint.setAlpha(alpha);
            shadowPaint.setAlpha(alpha);

            float maxTextWidth = bound.right - bound.left  - margin*2;
            // Steps the size down 1 unit at a time until the label fits the width inside the two
            // margins, or the minimum size is reached.
            while ( textPaint.measureText(textString) > maxTextWidth ) {
                textPaint.setTextSize( textPaint.getTextSize() - 1 );
                if( textPaint.getTextSize() <= minTextSize ) {
                    break;
                }
            }

            if ( textPaint.measureText(textString) > maxTextWidth ) {
                textString = (String) TextUtils.ellipsize(textString, textPaint, maxTextWidth, TextUtils.TruncateAt.END);

                // If ellipsizing leaves nothing, a bare "..." is tried, and the label is dropped
                // entirely when even that does not fit.
                if(textString.length() <= 0 ) {
                    textString = "...";
                    if ( textPaint.measureText(textString) > maxTextWidth ) {
                        textString = "";
                    }
                }
            }

            float offset = listener.segmentGetDrawShadowOffset(this);
            // The shadow takes the fitted size and is drawn first, shifted up and left by the
            // offset, so the main text is painted over it. The baseline sits half the text size
            // below the vertical centre of the bound.
            shadowPaint.setTextSize( textPaint.getTextSize() );
            canvas.drawText(textString, margin - offset, bound.top + (bound.bottom - bound.top) / 2 + shadowPaint.getTextSize()/2 - offset, shadowPaint);
            canvas.drawText(textString, margin, bound.top + (bound.bottom - bound.top) / 2 + textPaint.getTextSize()/2, textPaint);
        }
    }

    public boolean ready() {
        return title() != null;
    }

    private void _loadAsset() {
        setState(SEGMENT_STATE_LOADING);
    }

    /**
     * Handles the engine's load result only while this segment is loading, so repeated
     * notifications are ignored once it leaves that state.
     */
    public void notifyAVAssetReady(final int avId, final int status, final int para) {
        super.notifyAVAssetReady(avId, status, para);

        if( getState() == SEGMENT_STATE_LOADING ) {
            // A non-zero status becomes "not found" when the resolved file is missing on disk, and
            // a general failure otherwise; the draw code uses this reason to choose the error
            // text.
            if( status != 0 ) {
                File f = new File( file() );
                if( !f.exists() ) {
                    setFail(SEGMENT_FAIL_REASON_NOT_FOUND);
                }
                else {
                    setFail(SEGMENT_FAIL_REASON_GENERAL);
                }
            }
            else {
                assetDuration = listener.segmentGetAVAudioAssetDuration(this);
                // A new clip (range duration 0) takes the whole asset length; a stored range
                // duration is passed through `setRangeDuration` again.
                if( rangeDuration() == 0 ) {
                    setRangeDuration(assetDuration);
                }
                else{
                    setRangeDuration(rangeDuration());
                }

                if( trimDuration() == 0 ) {
                    setTrimDuration(assetDuration);
                }
            }

            // The state becomes `LOAD_ASSET_OK` after a failure too; the failure is kept in
            // `getFail()`.
            setState(SEGMENT_STATE_LOAD_ASSET_OK);
        }
    }
}
