/*
 * An image segment whose picture is a drawing kept as a PNG in the project directory, with its
 * pixel size stored as a string in properties. setDrawingImage removes the previous file, writes
 * the new bitmap under the next free drawingImage-N.png name, records the new size and refreshes
 * any thumbnail. The size-based constructor uses it to save a blank canvas, then applies user
 * habits and loads the asset on the shared pool.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;

import com.mirelia.android.cutecut.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawingSegment extends ImageSegment {
    private static final String DRAWING_SEGMENT_IMAGE_SIZE_KEY = "DrawSize";
    public static final String DRAWING_SEGMENT_TYPE_VALUE = "DRAWING";

    DrawingSegment(SegmentListener segmentListener) {
        super(segmentListener);

        setType("IMAGE");
    }

    public DrawingSegment(final ArrayMap<String, Object> props, final SegmentListener segmentListener, final boolean newlyAdded) {
        super(props, segmentListener, newlyAdded);
    }

    public DrawingSegment(String file, float rangeStart, float rangeDuration, SegmentListener segmentListener, UserHabits userHabits) {
        super(file, rangeStart, rangeDuration, segmentListener, userHabits);

        setType(DRAWING_SEGMENT_TYPE_VALUE);
    }

    public DrawingSegment(DrawingSegment drawingSegment, String file, float time, SegmentListener segmentListener) {
        super(drawingSegment, file, time, segmentListener);

        setType(DRAWING_SEGMENT_TYPE_VALUE);
    }

    public DrawingSegment(Util.Size imageSize, float rangeStart, float rangeDuration, SegmentListener segmentListener, UserHabits userHabits) {
        super(segmentListener);

        setType(DRAWING_SEGMENT_TYPE_VALUE);
        setRangeStart(rangeStart);
        setRangeDuration(rangeDuration);

        this.imageSize = imageSize;
        setImageSize(imageSize);
        // The blank bitmap is written to disk before habits are applied and the asset is loaded.
        setDrawingImage(_createEmptyImageWithSize(imageSize));

        this.generateTimeStamp();
        if (userHabits != null) {
            userHabits.applyHabitsToDrawingSegment(this);
        }

        // _loadAsset runs on the shared pool, so the constructor returns before the asset is
        // loaded.
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            public void run() {
                _loadAsset();
            }
        });
    }

    Util.Size imageSize() {
        String value = (String) properties.get(DRAWING_SEGMENT_IMAGE_SIZE_KEY);
        // A missing key yields a default Util.Size rather than null.
        if (value == null) {
            return new Util.Size();
        }
        else {
            return new Util.Size(value);
        }
    }

    void setImageSize(Util.Size imageSize) {
        properties.put(DRAWING_SEGMENT_IMAGE_SIZE_KEY, imageSize.toString());
    }

    void resetDrawingImage(){

    }

    public void setDrawingImage(Bitmap drawingImage) {
        // The old file is deleted before a new name is chosen, so nextSavedFile may hand back the
        // same name.
        String path = file();
        if (path != null) {
            File _file = new File(this.file());
            if (_file.exists()) {
                _file.delete();
            }
        }

        path = nextSavedFile(listener.segmentGetProjectDirectory(this));
        setFile(path);
        try {
            FileOutputStream out = new FileOutputStream(new File(path));
            // Written as PNG, which is lossless and ignores the quality value.
            if (drawingImage.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.flush();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        imageSize = new Util.Size(drawingImage.getWidth(), drawingImage.getHeight());
        setImageSize(imageSize);

        // An existing thumbnail is replaced by a rescale of the new image at the old thumbnail's
        // dimensions; if there is none, none is created.
        if (smallImage != null) {
            int w = smallImage.getWidth();
            int h = smallImage.getHeight();

            smallImage.recycle();
            smallImage = null;
            smallImage = Bitmap.createScaledBitmap(drawingImage, w, h, false);
        }
    }

    public Bitmap fileImage() {
        return this.image();
    }

    /**
     * Counts up from 1 and returns the absolute path of the first drawingImage-N.png not present
     * in directory; for example, with -1 and -2 present it returns the -3 path.
     */
    public static String nextSavedFile(String directory) {
        String filename;
        File f;
        int index = 1;
        while (true) {
            filename = String.format("drawingImage-%d.png", index++);
            f = new File(directory, filename);
            if (!f.exists()) {
                return f.getAbsolutePath();
            }
        }
    }

    @Override
    public boolean isAnimatable() {
        return false;
    }

    Bitmap _createEmptyImageWithSize(Util.Size imageSize) {
        // The size fields are cast to int, which drops any fraction; the result is a new blank
        // ARGB_8888 bitmap.
        return Bitmap.createBitmap((int)imageSize.width, (int)imageSize.height, Bitmap.Config.ARGB_8888);
    }

}
