/*
 * Keeps up to sixteen thumbnail bitmaps per media path in memory, backed by JPEG files in a
 * per-path folder under the external cache directory. The outer public methods are synchronized on
 * the cache; each looks up or creates the VideoThumbnails entry for a path and delegates to it,
 * while each entry guards its own bitmap array with a separate lock. A read of an empty slot falls
 * back to decoding the file on disk. saveToDisk writes out filled slots whose file does not yet
 * exist.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.ArrayMap;

import com.mirelia.android.cutecut.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoThumbnailsCache {
    /**
     * This is the fixed number of thumbnail slots per media path, and it also sets the length of
     * each entry's bitmap array.
     */
    public static final int VIDEO_THUMBNAIL_MAX_NUMBER = 16;

    /**
     * The map is keyed by media path. Entries are created on first request and are never removed
     * in this class.
     */
    private ArrayMap<String, VideoThumbnails> items = new ArrayMap<>();

    private boolean ready;
    private File cacheRootDir;

    public VideoThumbnailsCache(Context context) {
        // Thumbnails live in a "Thumbnails" folder under the app's external cache directory, with
        // one subfolder per media path.
        cacheRootDir = new File(context.getExternalCacheDir(), "Thumbnails");
        ready = cacheRootDir.mkdirs();
    }

    public synchronized boolean thumbnailsExist(String mediaPath) {
        // Returns true when slot 0 has a bitmap in memory or a decodable file on disk. Checking
        // may therefore decode that file and keep it in memory.
        VideoThumbnails videoThumbnails = thumbnailsForFile(mediaPath);
        Bitmap bitmap = videoThumbnails.thumbnailAtIndex(0);
        return bitmap != null;
    }

    public synchronized int getThumbnailCount(String mediaPath) {
        VideoThumbnails videoThumbnails = thumbnailsForFile(mediaPath);
        return videoThumbnails.thumbnailCount();
    }

    public synchronized Bitmap getThumbnail(String mediaPath, int index) {
        VideoThumbnails videoThumbnails = thumbnailsForFile(mediaPath);
        return videoThumbnails.thumbnailAtIndex(index);
    }

    public synchronized VideoThumbnails getThumbnails(String mediaPath) {
        return thumbnailsForFile(mediaPath);
    }

    public synchronized void putThumbnail(String mediaPath, Bitmap bitmap, int index) {
        VideoThumbnails videoThumbnails = thumbnailsForFile(mediaPath);
        videoThumbnails.putThumbnailForIndex(bitmap, index);
    }

    /**
     * This method is package-private and not synchronized, yet it reads the map and may add to it.
     * The public callers hold the cache lock while calling it, and any other caller must do the
     * same.
     */
    VideoThumbnails thumbnailsForFile(String mediaPath) {
        VideoThumbnails videoThumbnails = items.get(mediaPath);
        if (videoThumbnails == null) {
            videoThumbnails = new VideoThumbnails(mediaPath, cacheRootDir);
            items.put(mediaPath, videoThumbnails);
        }

        return videoThumbnails;
    }

    /**
     * Holds the cache lock, so a concurrent put that adds a new path cannot change the map while
     * this loop walks it.
     */
    public synchronized void saveToDisk() {
        for (int i = 0; i < items.size(); i++) {
            VideoThumbnails videoThumbnails = items.valueAt(i);
            videoThumbnails.saveToDisk();
        }
    }

    public class VideoThumbnails {
        String hash;
        File cacheDir;
        Bitmap[] images;

        private Object imagesSyncObject = new Object();

        VideoThumbnails(String mediaPath, File cacheRootDir) {
            // The folder name is the MD5 of the path, so each media path maps to one fixed folder
            // and the path's own characters never reach the file system.
            hash = Util.stringToMD5(mediaPath);
            cacheDir = cacheDir(cacheRootDir);
            images = new Bitmap[VIDEO_THUMBNAIL_MAX_NUMBER];
        }

        File cacheDir(File cacheRootDir) {
            File dir = new File(cacheRootDir, hash);
            // Returns null when the folder neither exists nor can be created.
            if (dir.exists() || dir.mkdir()) {
                return dir;
            } else {
                return null;
            }
        }

        int thumbnailCount() {
            synchronized (imagesSyncObject) {
                // Reports all sixteen slots whenever slot 0 is filled in memory, and 0 otherwise.
                // Later slots may still be empty, and disk files are not consulted.
                return images[0] == null ? 0 : images.length;
            }
        }

        Bitmap thumbnailAtIndex(int index) {
            synchronized (imagesSyncObject) {
                if (index >= 0 && index < images.length) {
                    Bitmap image = images[index];
                    if (image == null) {
                        // fall back to the copy saved on disk
                        File imageFile = new File(thumbnailFileAtIndex(index));
                        if (imageFile.exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 uses two bytes per pixel instead of four and drops alpha,
                            // which halves the memory held per cached thumbnail.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            image = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                            if (image != null) {
                                // The decoded bitmap is stored so that later reads of this slot
                                // skip the disk.
                                images[index] = image;
                            }
                        }
                    }
                    return image;
                } else {
                    return null;
                }
            }
        }

        void putThumbnailForIndex(Bitmap bitmap, int index) {
            synchronized (imagesSyncObject) {
                if (index >= 0 && index < images.length) {
                    // A null bitmap is ignored, so this method cannot empty a slot. An
                    // out-of-range index is ignored silently.
                    if (bitmap != null) {
                        images[index] = bitmap;
                    }
                }
            }
        }

        String thumbnailFileAtIndex(int index) {
            // For example, index 3 gives "<cacheDir>/03.jpg". Zero-padding keeps the names for
            // indices 0 to 15 at two digits.
            return String.format("%s/%02d.jpg", cacheDir, index);
        }

        void saveToDisk() {
            synchronized (imagesSyncObject) {
                for (int i = 0; i < images.length; i++) {
                    Bitmap image = images[i];
                    File imageFile = new File(thumbnailFileAtIndex(i));
                    // Only filled slots are written, and a slot whose file already exists is
                    // skipped, so this method never replaces a file once written.
                    if (image != null && !imageFile.exists()) {
                        try {
                            FileOutputStream fos = new FileOutputStream(imageFile);
                            // Writes the bitmap as a JPEG at quality 80, which is lossy, so the
                            // disk copy read back later can differ slightly from the original
                            // bitmap.
                            image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            fos.flush();
                            fos.close();
                        } catch(IOException ioe) {
                            // A failed write is only logged. The loop goes on with the remaining
                            // slots.
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
