/*
 * Represents an image file placed on the timeline as a visual layer. The file path is kept in the
 * properties map, relative to the project directory when possible. The public constructors queue
 * _loadAsset on a shared executor, which decodes a reduced thumbnail into smallImage, records the
 * oriented original size in imageSize and sets the fail reason and state. Until that load ends,
 * smallImage and imageSize are null, so ready reports false unless the segment is disabled or
 * already failed, and defaultLayerPropertiesWithDestinationSize returns plain defaults. image and
 * getBitmapAtTime decode the file again on demand; the latter uses the Movie that isAnimatable
 * also caches.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.mirelia.android.cutecut.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageSegment extends LayerSegment {

    private static final String LOG_TAG = "CC-ImageSegment";
    public static final String IMAGE_SEGMENT_TYPE_VALUE = "IMAGE";
    public static final String IMAGE_SEGMENT_FILE_KEY = "File";

    /**
     * Thumbnail scaled to roughly the segment height; written by _loadAsset on the executor thread
     * and read when drawing the cover.
     */
    protected Bitmap smallImage;
    /**
     * Original pixel size with width and height swapped when the orientation adjustment turned the
     * image sideways.
     */
    protected Util.Size imageSize;
    /**
     * GIF decoder created lazily by isAnimatable or getBitmapAtTime and kept for later frames.
     */
    private Movie movie;
    /**
     * True only when timeStamp had to fill in the stamp from the file's modification time.
     */
    private boolean timeStampGenerated;

    /**
     * Builds an empty image segment with draw helpers only; no file is set and no asset load is
     * queued.
     */
    ImageSegment(Segment.SegmentListener _listener) {
        super(_listener);
        setType(IMAGE_SEGMENT_TYPE_VALUE);

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();
    }

    /**
     * Restores a segment from a saved properties map. The flag is cleared before timeStamp runs,
     * so it ends true only if the stamp came from the file's modification time.
     */
    public ImageSegment(ArrayMap<String, Object> properties, SegmentListener listener, boolean _newlyAdded) {
        super(properties, listener);

        setNewlyAdded(_newlyAdded);
        timeStampGenerated = false;
        timeStamp();

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        final ImageSegment seg = this;
        // Decoding runs off the calling thread, so thumbnail and size appear only after _loadAsset
        // finishes.
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                seg._loadAsset();
            }
        });

    }

    /**
     * Creates a new segment from an image path. setFile asks the listener for the project
     * directory, so the listener must be passed to super first. Habits are applied after the range
     * is set, so they act on the final values.
     */
    public ImageSegment(String imagePath, float rangeStart, float _rangeDuration,
                        Segment.SegmentListener listener, UserHabits habits) {
        super(listener);
        setFile(imagePath);
        setType(IMAGE_SEGMENT_TYPE_VALUE);
        setRangeStart(rangeStart);
        setRangeDuration(_rangeDuration);

        timeStampGenerated = false;
        generateTimeStamp();

        if (habits != null) {
            habits.applyHabitsToImageSegment(this);
        }

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        final ImageSegment seg = this;
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                seg._loadAsset();
            }
        });
    }

    /**
     * Starts from another segment's settings at a new range start, points it at a new file and
     * loads that file.
     */
    public ImageSegment(ImageSegment other, String imagePath, float rangeStart, SegmentListener listener) {
        super(other, rangeStart, listener);

        setFile(imagePath);
        setType(IMAGE_SEGMENT_TYPE_VALUE);
        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        final ImageSegment seg = this;
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                seg._loadAsset();
            }
        });
    }

    @Override
    double timeStamp() {
        double stamp = super.timeStamp();
        if (stamp == 0) {
            File f = new File(file());
            if (f.exists()) {
                stamp = f.lastModified();
                properties.put("TimeStamp", Double.toString(stamp));
                timeStampGenerated = true;
            }
        }
        return stamp;
    }

    @Override
    public boolean timeStampGenerated() {
        return timeStampGenerated;
    }

    /**
     * A stored name without '/' is resolved against the project directory, for example "a.png"
     * with directory "/proj" gives "/proj/a.png". Names that contain '/' are returned unchanged.
     */
    public String file() {
        String fileName = (String)properties.get(IMAGE_SEGMENT_FILE_KEY);
        if (fileName == null) return null;

        if (fileName.indexOf('/') == -1) {
            String basename = listener.segmentGetProjectDirectory(this);
            fileName = basename + "/" + fileName;
        }

        return fileName;
    }

    /**
     * Strips the project directory and the following separator when the path starts with it, so
     * "/proj/a.png" becomes "a.png" and moving the project keeps the reference valid. Paths
     * outside the directory are stored whole.
     */
    public void setFile(String filePath) {
        String projectDir = listener.segmentGetProjectDirectory(this);
        if (filePath.indexOf(projectDir) == 0) {
            filePath = filePath.substring(projectDir.length() + 1);
        }

        properties.put(IMAGE_SEGMENT_FILE_KEY, filePath);
    }

    @Override
    String lastPathComponentOfAsset() {
        String result = (String)properties.get(IMAGE_SEGMENT_FILE_KEY);

        if (result == null || result.length() <= 0) return null;

        if (result.indexOf('/') != -1) {
            File fileObject = new File(result);
            result = fileObject.getName();
        }
        return result;
    }

    @Override
    public LayerProperties defaultLayerPropertiesWithDestinationSize(Util.Size destSize) {
        LayerProperties props = new LayerProperties();

        if (imageSize != null) {
            float xscale = destSize.width / imageSize.width;
            float yscale = destSize.height / imageSize.height;

            props.xscale = props.yscale = Math.min(xscale, yscale);
            props.position = new Util.Point(destSize.width / 2.0f, destSize.height / 2.0f);
        }

        return props;
    }

    public Util.Size originalImageSize() {
        return imageSize;
    }

    /**
     * Decodes a fresh bitmap on every call, reduced toward a height of 640, and returns null if
     * the file is missing or cannot be decoded.
     */
    public Bitmap image() {
        File f = new File(file());
        if (f.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file(), options);
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            
            // The factor is truncated. A height of 3000 gives 4, a quarter in each dimension,
            // while heights below 1280 give 0 or 1, which BitmapFactory treats as no reduction.
            options.inSampleSize = (int)(originalHeight / 640f);

            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(file(), options);
            if ( bitmap != null ) {
                bitmap = Util.getOrientationAdjustedBitmap(file(), bitmap);
                return bitmap;
            }
        }
        return null;
    }
    
    /**
     * Only files ending in ".gif" or ".GIF" are tried. A decoded Movie is kept only if it has a
     * positive duration, and once kept, later calls return true without checking the file.
     */
    public boolean isAnimatable() {
    	if ( movie == null ) {
    		String filename = file();
    		String ext = Util.getExtFromFile(filename);
        	if ( ext.equals(".gif") || ext.equals(".GIF") ) {
                File f = new File(file());
                if (f.exists()) {        	    
            		this.movie = Movie.decodeFile(file());
            		if ( this.movie != null && this.movie.duration() > 0 ) {
            			return true;
            		}
            		else {
            		    this.movie = null;
            		}
                }
        	}
        	return false;
    	}
    	else return true;
    }
    
    /**
     * Renders one GIF frame into a new ARGB_8888 bitmap at the movie's own size and returns its
     * raw pixels. wh, when given, receives the width and height. The result is null if no Movie
     * could be decoded.
     */
    public byte[] getBitmapAtTime(int msec, int maxWidth, int maxHeight, int[] wh) {
    	 if ( this.movie == null ) {
    		 File f = new File(file());
    		 if (f.exists()) {
    			 this.movie = Movie.decodeFile(file());
    		 }
    	 }
    	 
    	 byte[] buffer = null;
    	 if ( this.movie != null ) {
    		 int w = this.movie.width();
    		 int h = this.movie.height();
    		 Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    		 if ( bm != null ) {
    		     Canvas canvas = new Canvas(bm);
    		     canvas.drawARGB(0, 0, 0, 0);
    		     // Wraps time around the animation length, so with a 1000 ms duration a request
    		     // for 2500 ms draws the frame at 500 ms.
    		     this.movie.setTime(msec % this.movie.duration());
    		     this.movie.draw(canvas, 0, 0);
    		     
    		     // Four bytes per pixel, so a 100x80 frame yields 32000 bytes.
    		     int byteCount = bm.getByteCount();
    		     buffer = new byte[byteCount];
    		     if ( buffer != null ) {
    		         ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
    		         bm.copyPixelsToBuffer(byteBuffer);

    		         if ( wh != null ) { 
    		             wh[0] = bm.getWidth();
        		         wh[1] = bm.getHeight(); 
    		         }
    		     }

    		     bm.recycle();
    		 }
    	 }
    	 return buffer;
    }

    /**
     * Reused on every cover draw instead of being allocated per frame.
     */
    private Rect drawSrcRect;
    private Rect drawDstRect;
    private Paint imagePaint;

    @Override
    public boolean frontCoverImageAvailable() {
        return smallImage != null || getFail() != SEGMENT_FAIL_REASON_NONE || isDisabled();
    }

    @Override
    public void drawFrontCoverImage(Canvas canvas, RectF dstRect, int alpha, float secScale) {
        if (getFail() != SEGMENT_FAIL_REASON_NONE) {
            // fail code 2: asset file not found
            String errorText = (getFail() == SEGMENT_FAIL_REASON_NOT_FOUND) ? listener.segmentGetNotFoundText(this) : listener.segmentGetLoadErrorText(this);
            drawErrorFrontCoverImage(canvas, dstRect, errorText);
        }
        else if (!isDisabled() && smallImage != null) {

            drawSrcRect.set(0, 0, smallImage.getWidth(), smallImage.getHeight());

            float height = dstRect.bottom - dstRect.top;
            // Keeps the aspect ratio. A 100x50 thumbnail in a 50-pixel-high target gives 100-pixel
            // tiles, so a target running from 0 to 250 gets tiles at 0, 100 and 200, and the last
            // tile extends past the right edge.
            float width = height * smallImage.getWidth() / smallImage.getHeight();

            drawDstRect.left = (int)dstRect.left;
            drawDstRect.top = 0;
            drawDstRect.right = drawDstRect.left + (int)width;
            drawDstRect.bottom = drawDstRect.top + (int)height;

            imagePaint.setAlpha(alpha);

            // The first tile is drawn before the edge is checked, so at least one tile is always
            // drawn.
            while (true) {
                canvas.drawBitmap(smallImage, drawSrcRect, drawDstRect, imagePaint);

                drawDstRect.left = drawDstRect.right;
                drawDstRect.right = drawDstRect.left + (int)width;
                if (drawDstRect.left >= dstRect.right) break;
            }
        }
    }

    @Override
    public boolean ready() {
        return frontCoverImageAvailable();
    }
    
    /**
     * Reads the image bounds first, then decodes with a sample size chosen from the segment
     * height, applies the file's orientation and sets the fail reason. The state ends as load-OK
     * even on failure, so callers check getFail for the outcome.
     */
    protected void _loadAsset() {
        // state 1: loading
        setState(SEGMENT_STATE_LOADING);

        File f = new File(file());
        if (f.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file(), options);
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            
            // A height of 1080 with a segment height of 60 gives a sample size of 18. The decoder
            // rounds such a value to a power of two.
            options.inSampleSize = (int)(originalHeight / segmentHeight());

            options.inJustDecodeBounds = false;

            smallImage = BitmapFactory.decodeFile(file(), options);
            if (smallImage != null) {
                int w = smallImage.getWidth();

                smallImage = Util.getOrientationAdjustedBitmap(file(), smallImage);

                // An unchanged width means the image was not turned sideways. A changed width
                // means it was rotated by 90 degrees, so the original dimensions are swapped to
                // match what is shown.
                if (w == smallImage.getWidth()) {
                    imageSize = new Util.Size(originalWidth, originalHeight);
                }
                else {
                    imageSize = new Util.Size(originalHeight, originalWidth);
                }

                Log.d(LOG_TAG, "Small image size: （" + smallImage.getWidth() + "," + smallImage.getHeight() + ")");
            }
            // fail code 0: none, 1: decoding failed
            setFail((smallImage != null) ? SEGMENT_FAIL_REASON_NONE : SEGMENT_FAIL_REASON_GENERAL);
        }
        else {
            // fail code 2: asset file not found
            setFail(SEGMENT_FAIL_REASON_NOT_FOUND);
        }
        // state 4: ready
        setState(SEGMENT_STATE_LOAD_ASSET_OK);
    }

    /**
     * Writes bmp as a PNG named picName in the project directory, replacing any existing file. PNG
     * compression ignores the quality value, and write errors are only printed.
     */
    public void saveBitmap(Bitmap bmp,String picName){
        File f = new File(listener.segmentGetProjectDirectory(this), picName);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream fout = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, fout);
            fout.flush();
            fout.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
