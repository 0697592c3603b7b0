/*
 * Represents a timeline segment backed by a movie file. It keeps the file path and trim window as
 * strings in the inherited properties map, learns the asset's duration, size and track presence
 * from listener callbacks, and tiles cached thumbnails to draw itself. Every public constructor
 * submits _loadAsset to the shared asset-loading pool. That call only sets the loading state; the
 * segment then waits for notifyAVAssetReady calls for its video id (getAvId) and audio id (avId2)
 * before caching thumbnails and reaching SEGMENT_STATE_LOAD_ASSET_OK. An optional
 * MediaCodecVideoStream is created by mediaCodecSetup and released by mediaCodecClose. It reports
 * duration and thumbnails back through the stream listener methods at the end.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.mirelia.android.cutecut.Util;

import java.io.File;

public class MovieSegment extends LayerSegment implements MediaCodecVideoStream.MediaCodecVideoStreamListener {
    /**
     * Type value written by setType in the file-path and copy constructors.
     */
    public static final String MOVIE_SEGMENT_TYPE_VALUE = "MOVIE";

    public static final String MOVIE_SEGMENT_FILE_KEY = "File";
    /**
     * Both trim keys hold decimal strings in asset seconds, that is, timeline seconds multiplied
     * by speed().
     */
    private static final String MOVIE_SEGMENT_TRIM_START_KEY = "TrimStart";
    private static final String MOVIE_SEGMENT_TRIM_DURATION_KEY = "TrimDuration";

    /**
     * Created lazily by mediaCodecSetup and set back to null by mediaCodecClose. Every mediaCodec*
     * wrapper treats null as "stream off" and does nothing.
     */
    private MediaCodecVideoStream androidVideoStream;

    /**
     * Set by any video notification in notifyAVAssetReady, or by the stream's thumbnail-loading
     * callback on SDK levels above 18. ready() combines it with audioReady.
     */
    private boolean videoStreamReady;
    
    private boolean hasAudio;
    private boolean hasVideo;
    /**
     * True only for segments built from a file path. For newly added segments it makes duration
     * updates set range and trim to the raw asset duration.
     */
    private boolean newlyAddedVideo;

    /**
     * Asset length in seconds. It stays zero until loading reports a value, and duration() falls
     * back to rangeDuration() while it is zero.
     */
    private float assetDuration;
    private Util.Size assetSize;

    private Paint imagePaint;
    private Rect drawSrcRect;
    private Rect drawDstRect;

    /**
     * Second id taken from autoIncreaseAVId. Loading notifications carrying this id are treated as
     * the audio track, while getAvId() marks the video track.
     */
    private int avId2;
    private boolean timeStampGenerated;
    /**
     * videoReady and audioReady record which loading notifications have arrived. Once both are
     * true, notifyAVAssetReady ignores further calls and the cover image counts as available.
     */
    private boolean videoReady;
    private boolean audioReady;

    /**
     * Passes only the listener to super. It creates no drawing objects and submits no asset load.
     */
    MovieSegment(SegmentListener listener) {
        super(listener);
    }

    /**
     * Rebuilds a segment from saved properties. timeStamp() fills in the file's last-modified time
     * when no stamp is stored.
     */
    public MovieSegment(ArrayMap<String, Object> properties, SegmentListener listener, boolean newlyAdded) {
        super(properties, listener);
        setNewlyAdded(newlyAdded);

        // Cleared before timeStamp() so the flag reports only whether this construction generated
        // the stamp.
        timeStampGenerated = false;
        timeStamp();
        // Pre-increment, so this segment takes the next counter value as its audio id.
        setAvId2(++autoIncreaseAVId);

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        videoStreamReady = false;

        // Loading runs asynchronously, so the constructor returns before the state changes.
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Builds a new segment from a media path placed at rangeStart. The path goes through setFile,
     * so files under the project directory are stored relative to it.
     */
    public MovieSegment(String assetPath, float rangeStart, SegmentListener listener, UserHabits habits) {
        super(listener);
        setType(MOVIE_SEGMENT_TYPE_VALUE);
        setRangeStart(rangeStart);
        setFile(assetPath);
        generateTimeStamp();

        setAvId2(++autoIncreaseAVId);
        
        // Habits are applied after type, range and file are set and before loading is submitted.
        if (habits != null)
            habits.applyHabitsToMovieSegment(this);

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        videoStreamReady = false;

        newlyAddedVideo = true;

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Copies another movie segment to a new range start. A fresh audio id is drawn and
     * newlyAddedVideo stays false.
     */
    public MovieSegment(MovieSegment other, float rangeStart, SegmentListener listener) {
        super(other, rangeStart, listener);
        setType(MOVIE_SEGMENT_TYPE_VALUE);

        setAvId2(++autoIncreaseAVId);

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        videoStreamReady = false;

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    @Override
    public int getAvId2() {
        return avId2;
    }

    private void setAvId2(int avid) {
        avId2 = avid;
    }

    @Override
    double timeStamp() {
        double ts = super.timeStamp();
        if (ts == 0.0) {
            if (new File(file()).exists()) {
                File f = new File(file());
                ts = (double)f.lastModified();
                properties.put("TimeStamp", Double.toString(ts));
                this.timeStampGenerated = true;
            }
        }
        return ts;
    }

    @Override
    public boolean timeStampGenerated() {
        return timeStampGenerated;
    }

    /**
     * A stored value without '/' is taken as relative to the project directory. For example,
     * "clip.mp4" becomes projectDirectory + "/clip.mp4", while values containing a slash come back
     * unchanged. The File key must already be set.
     */
    public String file() {
        String file = (String)properties.get(MOVIE_SEGMENT_FILE_KEY);
        if (file.indexOf('/') == -1) {
            String projectDirectory = listener.segmentGetProjectDirectory(this);
            file = projectDirectory + "/" + file;
        }
        return file;
    }

    /**
     * Strips the project directory and the following separator when the path starts with it. For
     * example, project "/p" and "/p/a.mp4" give "a.mp4". The match is a plain string-prefix test,
     * and other paths are stored as given.
     */
    public void setFile(String file) {
        String projectDirectory = listener.segmentGetProjectDirectory(this);
        if (file.indexOf(projectDirectory) == 0) {
            file = file.substring(projectDirectory.length() + 1);
        }
        properties.put(MOVIE_SEGMENT_FILE_KEY, file);
    }

    @Override
    String lastPathComponentOfAsset() {
        String asset = (String)properties.get(MOVIE_SEGMENT_FILE_KEY);
        if (asset !=null && 0 < asset.length()) {
            if (asset.indexOf('/') != -1) {
                File file = new File(asset);
                asset = file.getName();
            }
        } else
            asset = null;
        return asset;
    }

    /**
     * Converts the stored asset-seconds value to timeline seconds. For example, a stored "4.0" at
     * speed 2 gives 2.0. A missing key gives 0.
     */
    public float trimStart() {
        String trimStart = (String)properties.get(MOVIE_SEGMENT_TRIM_START_KEY);
        return (trimStart==null) ? 0.0f : Float.parseFloat(trimStart)/speed();
    }

    /**
     * Multiplies by speed before storing, so trimStart() returns the same value as long as speed
     * is unchanged.
     */
    public void setTrimStart(float value) {
        value = value * speed();
        properties.put(MOVIE_SEGMENT_TRIM_START_KEY, Float.toString(value));
    }

    public float trimDuration() {
        String trimDuration = (String)properties.get(MOVIE_SEGMENT_TRIM_DURATION_KEY);
        return (trimDuration==null) ? 0.0f : Float.parseFloat(trimDuration)/speed();
    }

    public void setTrimDuration(float value) {
        value = value * speed();
        properties.put(MOVIE_SEGMENT_TRIM_DURATION_KEY, Float.toString(value));
    }

    /**
     * The asset length in timeline seconds. For example, 10 s at speed 2 gives 5.
     */
    @Override
    public float duration() {
        return (assetDuration!=0.0) ? assetDuration/speed() : rangeDuration();
    }

    /**
     * These two getters return the stored trim values in asset seconds, without the speed
     * division.
     */
    public float trimStartIgnoreSpeed() {
        String trimStart = (String)properties.get(MOVIE_SEGMENT_TRIM_START_KEY);
        return (trimStart==null) ? 0.0f : Float.parseFloat(trimStart);
    }

    public float trimDurationIgnoreSpeed() {
        String trimDuration = (String)properties.get(MOVIE_SEGMENT_TRIM_DURATION_KEY);
        return (trimDuration==null) ? 0.0f : Float.parseFloat(trimDuration);
    }

    public Util.Size videoSize() {
        return assetSize;
    }

    @Override
    public LayerProperties defaultLayerPropertiesWithDestinationSize(Util.Size destVideoSize) {
        LayerProperties prop = new LayerProperties();
        Util.Size videoSize = videoSize();
        if (videoSize != null) {
            prop.yscale = prop.xscale = Math.min(destVideoSize.width / videoSize.width, destVideoSize.height / videoSize.height);
            prop.position = new Util.Point(destVideoSize.width / 2.0f, destVideoSize.height / 2.0f);
        }
        return prop;
    }

    //// override methods for adjusting


    @Override
    public boolean acceptLeftTrimToTime(float[] ptime) {
        boolean ret = false;
        float delta = ptime[0] - rangeStart();
        float trimStart = trimStart() + delta;
        if (trimStart < 0.0) {
            ptime[0] = rangeStart() - trimStart();

            super.acceptLeftTrimToTime(ptime);

            trimStart = 0.0f;

            // Computed while trimStart() still returns the old value, which is why setTrimStart
            // comes last.
            float trimDuration = trimDuration() - (trimStart - trimStart());
            setTrimDuration(trimDuration);
            setTrimStart(trimStart);
        }
        else {
            // This branch reports true whatever super returns.
            ret = super.acceptLeftTrimToTime(ptime);
            float trimDuration = trimDuration() - (trimStart - trimStart());
            setTrimDuration(trimDuration);
            setTrimStart(trimStart);
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean acceptRightTrimToTime(float[] ptime) {
        boolean ret = false;
        float rangeDuration = ptime[0]-rangeStart();
        if (trimStart()+rangeDuration > assetDuration/speed()) {
            rangeDuration = assetDuration/speed() -trimStart();
            ptime[0] = rangeStart()+rangeDuration;
            setRangeDuration(rangeDuration);
            setTrimDuration(rangeDuration);
        } else {
            setRangeDuration(rangeDuration);
            setTrimDuration(rangeDuration);
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean frontCoverImageAvailable() {
        return audioReady && videoReady;
    }

    @Override
    public void drawFrontCoverImage(Canvas g, RectF dstRect, int alpha, float scale) {
        if (getFail() != SEGMENT_FAIL_REASON_NONE) {
            String message;
            if (getFail() == SEGMENT_FAIL_REASON_NOT_FOUND) {
                message = listener.segmentGetNotFoundText(this);
            } else {
                message = listener.segmentGetLoadErrorText(this);
            }
            drawErrorFrontCoverImage(g, dstRect, message);
            return;
        } else if (isDisabled()) {
            return;
        }

        VideoThumbnailsCache.VideoThumbnails thumbnailsCache = listener.segmentGetThumbnailsCache(this);
        if (thumbnailsCache == null)
            return;

        int count = thumbnailsCache.thumbnailCount();
        if (count <= 0)
            return;

        Bitmap img0 = thumbnailsCache.thumbnailAtIndex(0);
        // The first thumbnail fixes the source rect and the tile aspect ratio for all tiles.
        drawSrcRect.set(0, 0, img0.getWidth(), img0.getHeight());
        int destImageHeight = (int)(dstRect.bottom - dstRect.top);
        // Tile width keeps the thumbnail's aspect ratio at the destination height. For example,
        // 160x90 drawn 45 high gives 80.
        int destImageWidth = destImageHeight * img0.getWidth() / img0.getHeight();
        // Full asset width in pixels split evenly among the thumbnails. For example, 10 s at scale
        // 100 gives 1000 px; with 10 thumbnails that is 100 px each, and the factor is 100/80 =
        // 1.25.
        int destAssetWidth = (int)(assetDuration * scale);
        int destImageAssetWidth = destAssetWidth / count;
        float srcImageDestAssetWidthFactor = (float)destImageAssetWidth / (float)destImageWidth;
        // Shifts the first tile back to the tile boundary before the trimmed start, so the tiles
        // stay fixed relative to the asset as the trim changes. For example, trimStart 3 at scale
        // 100 gives 300, 300 % 80 = 60, so the offset is -60 and the origin is 240.
        int dstImageOriginX = (int)(trimStart() * scale);
        int srcImageOffsetX = (dstImageOriginX % destImageWidth) * -1;
        dstImageOriginX += srcImageOffsetX;
        drawDstRect.left = (int)(dstRect.left + srcImageOffsetX);
        // Tiles are placed from the canvas top, not from dstRect.top.
        drawDstRect.top = 0;
        drawDstRect.right = drawDstRect.left + destImageWidth;
        drawDstRect.bottom = drawDstRect.top + destImageHeight;
        imagePaint.setAlpha(alpha);
        // The do-while draws at least one tile and stops once the next tile would start at or
        // beyond the right edge.
        do {
            // Integer tile number divided by the factor, scaled by speed, and clamped to the last
            // thumbnail. For example, 240 / 80 = 3, 3 / 1.25 = 2.4, and times speed 1 gives index
            // 2.
            int index = (int) (dstImageOriginX / destImageWidth / srcImageDestAssetWidthFactor *
                    speed());
            if (index >= count)
                index = count - 1;

            Bitmap bitmap = thumbnailsCache.thumbnailAtIndex(index);
            if (bitmap != null) g.drawBitmap(bitmap, drawSrcRect, drawDstRect, imagePaint);

            srcImageOffsetX += destImageWidth;
            dstImageOriginX += destImageWidth;
            drawDstRect.left = (int) (dstRect.left + srcImageOffsetX);
            drawDstRect.right = drawDstRect.left + destImageWidth;
        } while (drawDstRect.left < dstRect.right);
    }

    @Override
    public void drawEditingStateBackgroundImage(Canvas g, RectF dstRect, int alpha, float scale) {
        if (getFail() != SEGMENT_FAIL_REASON_NONE) {
            return;
        }
        if (isDisabled()) {
            return;
        }
        
        VideoThumbnailsCache.VideoThumbnails thumbnailsCache = listener.segmentGetThumbnailsCache(this);
        if (thumbnailsCache == null) {
            return;
        }
        int count = thumbnailsCache.thumbnailCount();
        if (count <= 0) {
            return;
        }

        Bitmap img0 = thumbnailsCache.thumbnailAtIndex(0);
        drawSrcRect.set(0, 0, img0.getWidth(), img0.getHeight());
        int destImageHeight = (int)(dstRect.bottom - dstRect.top);
        int destImageWidth = destImageHeight * img0.getWidth() / img0.getHeight();
        int destAssetWidth = (int)(assetDuration * scale); 
        int imageAssetWidth = (destAssetWidth) / count;
        float srcDrawDstAssetWidthFactor = (float)imageAssetWidth / (float)destImageWidth;
        int dstOffsetX = 0;
        int srcOffsetX = (dstOffsetX % destImageWidth) * -1;
        dstOffsetX += srcOffsetX;
        drawDstRect.left = (int)(dstRect.left + srcOffsetX);
        drawDstRect.top = 0;
        drawDstRect.right = drawDstRect.left + destImageWidth;
        drawDstRect.bottom = drawDstRect.top + destImageHeight;
        imagePaint.setAlpha(alpha);
        do {
            int index = (int)(dstOffsetX / destImageWidth / srcDrawDstAssetWidthFactor * speed());
            if (index >= count)
                index = count - 1;

            Bitmap bitmap = thumbnailsCache.thumbnailAtIndex(index);
            if (bitmap != null)
                g.drawBitmap(bitmap, drawSrcRect, drawDstRect, imagePaint);
            srcOffsetX += destImageWidth;
            dstOffsetX += destImageWidth;
            drawDstRect.left = (int)(dstRect.left + srcOffsetX);
            drawDstRect.right = drawDstRect.left + destImageWidth;
        } while (drawDstRect.left < dstRect.right);
    }

    @Override
    public boolean ready() {
        return audioReady && videoStreamReady;
    }

    @Override
    public boolean hasAudio() {
        return hasAudio;
    }
    
    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean isNewlyAddedVideo() {
        return newlyAddedVideo;
    }

    /**
     * Only sets the loading state. The asset information arrives later through notifyAVAssetReady
     * and the stream callbacks.
     */
    private void _loadAsset() {
        setState(SEGMENT_STATE_LOADING);
    }

    /**
     * Takes the longer of the video and audio durations and acts only when the value changes.
     * Established segments and copies fill range and trim only when they are zero. A freshly
     * imported file sets both to the full asset duration.
     */
    private void _updateDuration() {
        float duration = Math.max(listener.segmentGetAVVideoAssetDuration(this),
                listener.segmentGetAVAudioAssetDuration(this));
        if (duration != assetDuration) {
            assetDuration = duration;
            if (!isNewlyAdded()) {
                if (rangeDuration() == 0)
                    setRangeDuration(assetDuration * speed());
                else
                    setRangeDuration(rangeDuration());
                if (trimDuration() == 0)
                    setTrimDuration(assetDuration * speed());
            }
            else {
                if (newlyAddedVideo) {
                    setRangeDuration(assetDuration);
                    setTrimDuration(assetDuration);
                } else {
                    if (rangeDuration() == 0)
                        setRangeDuration(assetDuration * speed());
                    else
                        setRangeDuration(rangeDuration());
                    if (trimDuration() == 0)
                        setTrimDuration(assetDuration * speed());
                }
            }
        }
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        mediaCodecSleep();
        mediaCodecClose();
    }

    @Override
    public void release() {
        super.release();
        mediaCodecSleep();
        mediaCodecClose();
    }

    @Override
    public void notifyAVAssetReady(int avId, int status, int loadingStage) {
        super.notifyAVAssetReady(avId, status, loadingStage);
        // After both sides have reported, later notifications change nothing.
        if (audioReady && videoReady) return;
        if (status != 0) {
            if (avId == getAvId2()) hasAudio = false;
            if (avId == getAvId()) hasVideo = false;
            File file;
            file = new File(file());
            if (!file.exists()) {
                setFail(SEGMENT_FAIL_REASON_NOT_FOUND);
            }
        }
        else {
            if (avId == getAvId2()) hasAudio = true;
            if (avId == getAvId()) hasVideo = true;
        }
        if (avId == getAvId()) {
            if (loadingStage == 0) {
                videoReady = true;
            }
            // Any video notification marks the stream ready, whatever its status or stage.
            videoStreamReady = true;
            if (status == 0 && loadingStage == 1) {
                _updateDuration();
                setState(SEGMENT_STATE_LOADING_THUMBNAILS);
                return;
            }
        }
        if (avId == getAvId2()) {
            audioReady = true;
        }

        if (audioReady && videoReady) {
            // A segment with neither track fails generally, but an earlier reason such as
            // NOT_FOUND is kept.
            if (!hasAudio && !hasVideo) {
                if (getFail() == SEGMENT_FAIL_REASON_NONE) setFail(SEGMENT_FAIL_REASON_GENERAL);
            }
            if (hasVideo) {
                // Duration, size and the thumbnail copy run on the loading pool, not on the
                // notifying thread.
                AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        _updateDuration();
                        assetSize = listener.segmentGetAVVideoAssetSize(MovieSegment.this);

                        int num = listener.segmentGetAVVideoThumbnailNumber(MovieSegment.this);
                        for (int i=0; i < num; i++) {
                            Bitmap bitmap = listener.segmentGetAVVideoThumbnailByIndex(MovieSegment.this, i);
                            if (bitmap != null) {
                                listener.segmentCacheThumbnail(MovieSegment.this, i, bitmap);
                            }
                        }

                        // The listener's source thumbnails are deleted only after every one has
                        // been offered to the cache.
                        listener.segmentDeleteAVVideoThumbnails(MovieSegment.this);

                        setState(SEGMENT_STATE_LOAD_ASSET_OK);
                    }
                });
            }
            else if (hasAudio) {
                _updateDuration();
                setState(SEGMENT_STATE_LOAD_ASSET_OK);
            }
            else {
                setState(SEGMENT_STATE_LOAD_ASSET_OK);
            }
        }
    }

    ///// android media codec
    public int mediaCodecSetup(Context context, int thumbnailSize, int[] outputPara) {
        if (androidVideoStream == null) {
            androidVideoStream = new MediaCodecVideoStream(context);
            androidVideoStream.setListener(this);
        }
        int ret = androidVideoStream.setup(file(), thumbnailSize);
        if (ret == 0) {
            outputPara[0] = androidVideoStream.naturalWidth;
            outputPara[1] = androidVideoStream.naturalHeight;
            outputPara[2] = androidVideoStream.naturalRotation;
            outputPara[3] = androidVideoStream.duration;
            outputPara[4] = androidVideoStream.oneFrameTime / 1000;
            return 0;
        } else {
            return ret;
        }
    }

    /**
     * The listener is detached before closing, so no callbacks reach this segment afterwards.
     */
    public void mediaCodecClose() {
        if (androidVideoStream != null) {
            androidVideoStream.setListener(null);
            androidVideoStream.close();
            androidVideoStream = null;
        }
    }

    public boolean isMediaCodecEnabled() {
        return (androidVideoStream != null);
    }

    public void mediaCodecSeekToTime(int ms, boolean isAccurate) {
        if (androidVideoStream != null) {
            androidVideoStream.seekToTime(ms, isAccurate);
        }
    }

    /**
     * Returns 0 when no stream exists.
     */
    public int mediaCodecGetFrame(boolean updateVideo, boolean updateTexImage, int[] outputPara) {
        if (androidVideoStream != null) {
            return androidVideoStream.getFrame(updateVideo, updateTexImage, outputPara);
        } else {
            return 0;
        }
    }

    public void mediaCodecAwake(int textureId) {
        if (androidVideoStream != null) {
            androidVideoStream.awake(textureId);
        }
    }

    public void mediaCodecSleep() {
        if (androidVideoStream != null) {
            androidVideoStream.sleep();
        }
    }

    public void mediaCodecUpdateJumpFactorBySpeed(float speed) {
        if (androidVideoStream != null) {
            androidVideoStream.updateJumpFactorBySpeed(speed);
        }
    }

    public void mediaCodecSetDiscardFrameFactor(int discardFactor) {
        if (androidVideoStream != null) {
            androidVideoStream.setDiscardFrameFactor(discardFactor);
        }
    }

    public void mediaCodecUpdateJumpFactorByOutputFrameRate(int outputFRate) {
        if (androidVideoStream != null) {
            androidVideoStream.updateJumpFactorByOutputFrameRate(outputFRate);
        }
    }

    public void mediaCodecGrabImage(int ms, float scale, int tag) {
        if (androidVideoStream != null) {
            androidVideoStream.grabImage(ms, scale, tag);
        }
    }

    /**
     * Returns 1 when no stream exists.
     */
    public int mediaCodecGetJumpFactor() {
        if (androidVideoStream != null) {
            return androidVideoStream.getJumpFactor();
        }
        else {
            return 1;
        }
    }

    //// MediaCodecVideoStreamListener
    @Override
    public void mediaCodecVideoStreamLoadingThumbnail(int duration) {
        if (Build.VERSION.SDK_INT > 18) {
            videoStreamReady = true;
        }
        // Duration arrives in milliseconds.
        float durationSeconds = (float)(duration / 1000.0);
        if (durationSeconds != assetDuration) {
            assetDuration = durationSeconds;
            if (!isNewlyAdded()) {
                if (rangeDuration() == 0)
                    setRangeDuration(assetDuration * speed());
                else
                    setRangeDuration(rangeDuration());
                if (trimDuration() == 0)
                    setTrimDuration(assetDuration * speed());
            }
            else {
                if (newlyAddedVideo) {
                    setRangeDuration(assetDuration);
                    setTrimDuration(assetDuration);
                } else {
                    if (rangeDuration() == 0)
                        setRangeDuration(assetDuration * speed());
                    else
                        setRangeDuration(rangeDuration());
                    if (trimDuration() == 0)
                        setTrimDuration(assetDuration * speed());
                }
            }
        }
        setState(SEGMENT_STATE_LOADING_THUMBNAILS);
    }

    @Override
    public void mediaCodecVideoStreamThumbnailLoaded(int order, Bitmap thumbnail) {
        // Null thumbnails are skipped, so their order slot stays empty in the cache.
        if (thumbnail != null) {
            listener.segmentCacheThumbnail(this, order, thumbnail);
        }
    }

    @Override
    public void mediaCodecVideoStreamSeekCallback(int seekTimeMs) {
        listener.segmentVideoStreamSeekCallback(this, seekTimeMs);
    }

    @Override
    public void mediaCodecVideoStreamGrabImageCallback(Bitmap bitmap, int ret, int tag) {
        listener.segmentVideoStreamGrabImageCallback(this, bitmap, ret, tag);
    }

    @Override
    public int mediaCodecVideoStreamGetVideoRotation(String videoPath) {
        return listener.segmentVideoStreamGetVideoRotation(this, videoPath);

    }
}
