/*
 * Decodes the video track of one file with MediaCodec onto a SurfaceTexture built on a
 * caller-given GL texture, and serves frame pulls, seeks, frame grabs and thumbnails. setup opens
 * the extractor and reads size, rotation, duration and frame rate. awake builds the decoder and
 * surface; sleep tears them down but keeps the extractor and lastFrameTimeUs, so the next awake
 * resumes at the same frame. getFrame runs on the caller's thread, while seeks, grabs and
 * thumbnails run in turn on a private HandlerThread, and all of them take lock around extractor,
 * decoder and the decode flags. Worker results go back through the listener, read into a local
 * once per use.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Hardware video decoder of one movie segment, driven by the native engine. Frames are decoded to
 * a Surface over the engine's GL texture (awake/sleep); seeking, frame grabbing and thumbnails run
 * on a worker thread and answer through the listener.
 */
public class MediaCodecVideoStream {
    public interface MediaCodecVideoStreamListener {
        void mediaCodecVideoStreamLoadingThumbnail(int duration);
        void mediaCodecVideoStreamThumbnailLoaded(int order, Bitmap thumbnail);
        void mediaCodecVideoStreamSeekCallback(int seekTimeMs);
        void mediaCodecVideoStreamGrabImageCallback(Bitmap bitmap, int ret, int tag);
        int mediaCodecVideoStreamGetVideoRotation(String videoPath);
    }

    private static final String LOG_TAG = "CC-VideoStream";
    private static final int THUMBNAIL_NUMBER = VideoThumbnailsCache.VIDEO_THUMBNAIL_MAX_NUMBER;
    /**
     * Wait of each dequeue call in µs; kept short so _decodeFrames rechecks its deadline often.
     */
    private static final long DEQUEUE_TIMEOUT_US = 5000;
    /**
     * Bound in ms on one _decodeFrames call and on getFrame's wait for the texture.
     */
    private static final long DECODE_TIMEOUT_MS = 500;

    public int naturalWidth;
    public int naturalHeight;
    public int naturalRotation;
    public int duration; // ms
    /**
     * Set in setup as 1,000,000 / frameRate, e.g. 33333 µs at 30 fps.
     */
    public int oneFrameTime; // µs

    /**
     * Volatile because the worker thread reads it while other threads may set it.
     */
    private volatile MediaCodecVideoStreamListener listener;
    private final HandlerThread workerThread;
    /**
     * One looper, so seeks, grabs and thumbnail loads run one after another, never at once.
     */
    private final Handler worker;
    private final Object lock = new Object();

    private String path;
    private MediaExtractor extractor;
    private MediaFormat format;
    private MediaCodec decoder;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * inputDone: end of stream was queued to the decoder; outputDone: the decoder emitted it;
     * pendingFrame: an accurate seek already rendered a frame that the next getFrame reports
     * instead of decoding another.
     */
    private boolean inputDone, outputDone, pendingFrame;
    // set by the frame callback on the main looper without taking lock, which getFrame holds while it polls
    private volatile boolean frameAvailable;
    /**
     * Output frames earlier than this time in µs are dropped unrendered; -1 turns skipping off,
     * and it goes back to -1 after the first rendered frame.
     */
    private long skipUntilUs = -1;
    /**
     * Time of the last rendered frame, or of the last seek target, in µs; getFrame reports it and
     * awake resumes from it.
     */
    private long lastFrameTimeUs;

    private float frameRate = 30.0f;
    private float speed = 1.0f;
    /**
     * 0 means no output rate is set, so _updateJumpFactor uses the source frame rate.
     */
    private int outputFrameRate;
    private int discardFactor = 1;
    private int jumpFactor = 1;

    public MediaCodecVideoStream(Context context) {
        workerThread = new HandlerThread("MediaCodecVideoStream");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
    }

    public void setListener(MediaCodecVideoStreamListener listener) {
        this.listener = listener;
    }

    /** Opens the file; 0 on success. thumbnailSize is the thumbnail height, 0 for none. */
    public int setup(String path, final int thumbnailSize) {
        synchronized (lock) {
            // Releases any earlier file first; this also sets format to null, which the track loop
            // below needs as its stop condition.
            _releaseAll();
            this.path = path;
            lastFrameTimeUs = 0;
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(path);
                // Stops at the first video track, since format is then no longer null.
                for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                    MediaFormat f = extractor.getTrackFormat(i);
                    if (f.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                        extractor.selectTrack(i);
                        format = f;
                    }
                }
                if (format == null) {
                    _releaseAll();
                    // -2 means no video track; -1 below means any exception while opening.
                    return -2;
                }
                naturalWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                naturalHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                MediaCodecVideoStreamListener l = listener;
                // Rotation comes from the track format when present, else from the listener if one
                // is set.
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    naturalRotation = format.getInteger(MediaFormat.KEY_ROTATION);
                } else if (l != null) {
                    naturalRotation = l.mediaCodecVideoStreamGetVideoRotation(path);
                }
                // Container duration is in µs; stored in ms, 0 when absent.
                duration = format.containsKey(MediaFormat.KEY_DURATION) ? (int)(format.getLong(MediaFormat.KEY_DURATION) / 1000) : 0;
                if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    // The frame rate may be stored as an integer or a float; getInteger throws
                    // ClassCastException on a float, so the float read is the fallback.
                    try {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    } catch (ClassCastException e) {
                        frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
                    }
                    // Keeps the division below finite and positive.
                    if (frameRate <= 0) frameRate = 30.0f;
                }
                oneFrameTime = (int)(1000000 / frameRate);
                // The jump factor depends on frameRate, so it is recomputed once the rate is
                // known.
                _updateJumpFactor();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot open " + path + ": " + e);
                _releaseAll();
                return -1;
            }
        }
        // Posted after the lock is released, so setup returns 0 before any thumbnail exists.
        worker.post(new Runnable() {
            @Override
            public void run() {
                _loadThumbnails(thumbnailSize);
            }
        });
        return 0;
    }

    public void close() {
        synchronized (lock) {
            _releaseAll();
        }
        // Quitting the looper drops worker tasks still queued, and later posts are not run.
        workerThread.quit();
    }

    /** Starts decoding to the GL texture textureId. */
    public void awake(int textureId) {
        synchronized (lock) {
            // No-op when already awake or when no file is open.
            if (decoder != null || extractor == null) {
                return;
            }
            try {
                // updateTexImage in getFrame latches into this texture, so it needs that texture's
                // GL context current.
                surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture st) {
                        frameAvailable = true;
                    }
                });
                surface = new Surface(surfaceTexture);
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                decoder.configure(format, surface, null, 0);
                decoder.start();
                // resume at the last frame shown
                extractor.seekTo(lastFrameTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                skipUntilUs = lastFrameTimeUs;
                inputDone = outputDone = frameAvailable = pendingFrame = false;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot start decoder: " + e);
                // Leaves decoder null, so getFrame returns 0 and awake can be tried again.
                _releaseDecoder();
            }
        }
    }

    /** Stops decoding and lets the texture go. */
    public void sleep() {
        synchronized (lock) {
            _releaseDecoder();
        }
    }

    /**
     * Decodes the next frame (skipping jumpFactor - 1) when updateVideo, and latches the decoded
     * frame into the texture when updateTexImage. Returns 1 for a new frame, 0 for none, -1 at the
     * end of the stream; outputPara[0] receives the frame time in ms.
     */
    public int getFrame(boolean updateVideo, boolean updateTexImage, int[] outputPara) {
        synchronized (lock) {
            // Asleep: nothing to decode or latch.
            if (decoder == null) {
                return 0;
            }
            int ret = 0;
            if (updateVideo) {
                // The frame an accurate seek already rendered is reported once, without decoding a
                // further one.
                if (pendingFrame) {
                    pendingFrame = false;
                    ret = 1;
                } else {
                    // E.g. jumpFactor 3 decodes three frames and renders only the third.
                    ret = _decodeFrames(jumpFactor);
                }
            }
            if (updateTexImage) {
                // Waits only when a frame was just rendered but has not reached the texture;
                // wait(10) releases lock between polls, so worker tasks can take it meanwhile.
                long deadline = SystemClock.uptimeMillis() + DECODE_TIMEOUT_MS;
                while (!frameAvailable && ret == 1 && SystemClock.uptimeMillis() < deadline) {
                    try {
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Also true for a frame rendered by a seek when updateVideo is false, which then
                // counts as a new frame.
                if (frameAvailable) {
                    frameAvailable = false;
                    surfaceTexture.updateTexImage();
                    ret = 1;
                }
            }
            if (outputPara != null && outputPara.length > 0) {
                outputPara[0] = (int)(lastFrameTimeUs / 1000);
            }
            return ret;
        }
    }

    /** Answers with the time reached in ms, -1 on failure. accurate decodes the frame at ms. */
    public void seekToTime(final int ms, final boolean accurate) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                int ret = -1;
                synchronized (lock) {
                    if (extractor != null) {
                        long timeUs = ms * 1000L;
                        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        // Set to the target before decoding so the callback reports the requested
                        // time; an accurate seek then overwrites it with the time of the frame
                        // actually decoded.
                        lastFrameTimeUs = timeUs;
                        // Without accurate, nothing is skipped and the next frame shown is the
                        // sync frame at or before ms.
                        skipUntilUs = accurate ? timeUs : -1;
                        if (decoder != null) {
                            // Throws away buffers queued from the old position, which no longer
                            // match the extractor's.
                            decoder.flush();
                            inputDone = outputDone = frameAvailable = pendingFrame = false;
                            if (accurate) {
                                // Decodes now, on the worker, the first frame at or after ms;
                                // pendingFrame lets the next getFrame report it.
                                pendingFrame = _decodeFrames(1) == 1;
                            }
                        }
                        // -1 is kept when no file is open.
                        ret = (int)(lastFrameTimeUs / 1000);
                    }
                }
                MediaCodecVideoStreamListener l = listener;
                if (l != null) {
                    l.mediaCodecVideoStreamSeekCallback(ret);
                }
            }
        });
    }

    /** Answers with the frame at ms scaled by scale (ret 0), or null (ret -1); tag is passed back. */
    public void grabImage(final int ms, final float scale, final int tag) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                // Uses its own MediaMetadataRetriever on path, so it works whether or not the
                // decoder is awake; OPTION_CLOSEST asks for the frame at ms rather than a sync
                // frame.
                Bitmap bitmap = _frameAt(ms * 1000L, MediaMetadataRetriever.OPTION_CLOSEST, scale, 0);
                MediaCodecVideoStreamListener l = listener;
                if (l != null) {
                    l.mediaCodecVideoStreamGrabImageCallback(bitmap, bitmap != null ? 0 : -1, tag);
                }
            }
        });
    }

    public void updateJumpFactorBySpeed(float speed) {
        this.speed = speed;
        _updateJumpFactor();
    }

    public void setDiscardFrameFactor(int discardFactor) {
        this.discardFactor = discardFactor;
        _updateJumpFactor();
    }

    public void updateJumpFactorByOutputFrameRate(int outputFrameRate) {
        this.outputFrameRate = outputFrameRate;
        _updateJumpFactor();
    }

    /** Source frames consumed per frame shown. */
    public int getJumpFactor() {
        return jumpFactor;
    }

    // -------------------------------------------------------------------------------------------------
    // private methods
    // -------------------------------------------------------------------------------------------------
    private void _updateJumpFactor() {
        float outRate = outputFrameRate > 0 ? outputFrameRate : frameRate;
        // E.g. 60 fps source, speed 1, output 30: round(60 / 30) = 2, and discardFactor 2 makes 4.
        // A 24 fps source at 30 output gives round(0.8) = 1.
        jumpFactor = Math.max(1, Math.round(speed * frameRate / outRate)) * Math.max(1, discardFactor);
    }

    /** Feeds and drains the decoder until count frames came out; only the last is rendered. */
    private int _decodeFrames(int count) {
        long deadline = SystemClock.uptimeMillis() + DECODE_TIMEOUT_MS;
        while (!outputDone && SystemClock.uptimeMillis() < deadline) {
            if (!inputDone) {
                int in = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (in >= 0) {
                    // From API 21 the buffer is fetched per index; older versions index the buffer
                    // array.
                    ByteBuffer buffer = Build.VERSION.SDK_INT >= 21 ? decoder.getInputBuffer(in) : decoder.getInputBuffers()[in];
                    int size = extractor.readSampleData(buffer, 0);
                    // A negative size means the track is exhausted; end of stream is queued once
                    // and no more input is fed.
                    if (size < 0) {
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        // Advances only after queuing, so the sample just read is not skipped.
                        extractor.advance();
                    }
                }
            }
            int out = decoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            if (out >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
                // Only non-empty frames at or after skipUntilUs decrement count, thanks to
                // short-circuit evaluation; e.g. count 2 drops the first such frame and renders
                // the second.
                boolean render = info.size > 0 && info.presentationTimeUs >= skipUntilUs && --count <= 0;
                // Rendering sends the buffer to the Surface, which later fires onFrameAvailable.
                decoder.releaseOutputBuffer(out, render);
                if (render) {
                    skipUntilUs = -1;
                    lastFrameTimeUs = info.presentationTimeUs;
                    return 1;
                }
            }
        }
        // -1 once the decoder emitted end of stream; 0 when the deadline passed with no frame
        // rendered.
        return outputDone ? -1 : 0;
    }

    private void _loadThumbnails(int height) {
        MediaCodecVideoStreamListener l = listener;
        if (l == null) {
            return;
        }
        l.mediaCodecVideoStreamLoadingThumbnail(duration);
        // With height 0 no thumbnails are made, but the loading callback has already fired.
        for (int i = 0; i < THUMBNAIL_NUMBER && height > 0; i++) {
            // Thumbnail i is at duration·i/THUMBNAIL_NUMBER; with a 10000 ms clip and ten
            // thumbnails, i = 3 is at 3,000,000 µs. The long cast comes before multiplying so the
            // µs value cannot overflow an int.
            Bitmap thumbnail = _frameAt((long)duration * 1000L * i / THUMBNAIL_NUMBER, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 0, height);
            // Re-read each time, so clearing the listener stops the loop.
            l = listener;
            if (l == null) {
                return;
            }
            // thumbnail may be null when a frame could not be read.
            l.mediaCodecVideoStreamThumbnailLoaded(i, thumbnail);
        }
    }

    /** A frame of the file scaled by scale, or to height when scale is 0; null on failure. */
    private Bitmap _frameAt(long timeUs, int option, float scale, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(timeUs, option);
            if (frame == null || scale == 1.0f) {
                return frame;
            }
            if (scale == 0) {
                // Scale 0 fits the height, keeping the aspect; e.g. a 1920x1080 frame with height
                // 90 gets scale 1/12, so 160x90.
                scale = (float)height / frame.getHeight();
            }
            // Math.max keeps each side at least 1 pixel for tiny scales.
            return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot grab a frame of " + path + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    private void _releaseDecoder() {
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            // The decoder is released before the Surface and texture it renders into.
            decoder.release();
            decoder = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // Clears flags so a frame from before sleep is not latched after the next awake.
        frameAvailable = pendingFrame = false;
    }

    private void _releaseAll() {
        _releaseDecoder();
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        // setup's track loop relies on format being null here.
        format = null;
    }
}
