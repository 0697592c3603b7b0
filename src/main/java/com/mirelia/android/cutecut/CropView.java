/*
 * Shows a bitmap with a crop rectangle over it that can be resized or moved. It is built as a
 * FrameLayout whose children are the image, a CropAreaView outline, four half-transparent black
 * strips that dim everything outside the crop, and eight handle dots. The crop lives in cropRect
 * as fractions of the image frame, and _cropAreaRect turns those fractions into pixels from this
 * view's own layout params, so those params must be set before any layout helper runs. Touch
 * handling either resizes through the dot under the finger or drags the whole area. It clamps the
 * result to the image, writes the new fractions back to cropRect and calls _updateCropArea to move
 * the dots and shadows.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropView extends FrameLayout {

    /**
     * Image view with the size of the frame passed in, offset by half a dot so that its edges lie
     * where the dots' centres can reach.
     */
    private ImageView   backView;
    private Bitmap      image;
    /**
     * Handle chosen on ACTION_DOWN; while it is non-null a resize is in progress, until ACTION_UP
     * or ACTION_CANCEL clears it.
     */
    private ImageView   draggingDot;
    /**
     * Raw screen coordinates of the last handled touch point; each move uses only the change since
     * then and then stores the new point.
     */
    private float       draggingPointX;
    private float       draggingPointY;
    private FrameLayout cropAreaView;
    /**
     * Crop as fractions of the image frame (left, top, width, height), e.g. (0.1, 0.2, 0.5, 0.5),
     * so it keeps its place when the view is resized.
     */
    private Util.Rect   cropRect;
    /**
     * True while the whole crop area is being moved rather than resized.
     */
    private boolean     draggingCropArea;
    /**
     * Intrinsic size of one dot drawable, used as the size of every dot and as the margin around
     * the image.
     */
    private Util.Size   dotSize;
    private FrameLayout shadowLeftView;
    private FrameLayout shadowTopView;
    private FrameLayout shadowRightView;
    private FrameLayout shadowBottomView;
    /**
     * Lower bound in pixels on crop width and height during a resize; the full constructor takes
     * it from Util.Size's no-argument constructor and nothing here changes it afterwards.
     */
    private Util.Size   minimumSize;
    private ImageView   dotLeft;
    private ImageView   dotTopLeft;
    private ImageView   dotTop;
    private ImageView   dotTopRight;
    private ImageView   dotRight;
    private ImageView   dotBottomRight;
    private ImageView   dotBottom;
    private ImageView   dotBottomLeft;
    /**
     * Chooses between the normal and transition line colour and dot drawables.
     */
    private boolean     normal;

    /**
     * Like the next two constructors, this only measures the dot size; the child views and crop
     * state are built only by the constructor that takes a frame and a bitmap.
     */
    public CropView(Context context) {
        super(context);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * frame is the image's area in the parent, img the picture and cropRect the starting crop in
     * fractions.
     */
    public CropView(Context context, Util.Rect frame, Bitmap img, Util.Rect cropRect, boolean normal) {
        super(context);
        // init must run first because the frame below is grown by dotSize.
        init(context);

        // Negative half-dot insets on every side make room for dots centred on the image edges;
        // the int cast and integer division drop a half pixel for an odd dot size, e.g. 25 gives
        // 12.
        Util.Rect full_frame = Util.rectInset(frame, (int) -dotSize.width / 2, (int) -dotSize.height / 2, (int) -dotSize.width / 2, (int) -dotSize.height / 2);
        // _cropAreaRect and _getViewFrame read these params, so they have to be in place before
        // the crop area frame is computed below.
        setLayoutParams(Util.layoutParamsByFrame(full_frame));

        this.image = img;
        this.cropRect = new Util.Rect(cropRect);
        this.normal = normal;
        minimumSize = new Util.Size();

        int line_color = ContextCompat.getColor(context, normal ? R.color.main_crop_view_normal_line_color : R.color.main_crop_view_transition_line_color);

        backView = new ImageView(context);
        backView.setImageBitmap(img);
        // The image starts half a dot in from this view's top-left corner and keeps the original
        // frame size.
        backView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(dotSize.width/2.0f, dotSize.height/2.0f, frame.width, frame.height)));
        addView(backView);

        Util.Rect cropAreaFrame = _cropAreaRect();
        cropAreaView = new CropAreaView(context, cropAreaFrame, line_color);
        addView(cropAreaView);

        // The four strips get their positions in _updateCropArea; here they are only made black at
        // half opacity.
        shadowLeftView = new FrameLayout(context);
        shadowLeftView.setBackgroundColor(0xFF000000);
        shadowLeftView.setAlpha(0.5f);
        addView(shadowLeftView);

        shadowTopView = new FrameLayout(context);
        shadowTopView.setBackgroundColor(0xFF000000);
        shadowTopView.setAlpha(0.5f);
        addView(shadowTopView);

        shadowRightView = new FrameLayout(context);
        shadowRightView.setBackgroundColor(0xFF000000);
        shadowRightView.setAlpha(0.5f);
        addView(shadowRightView);

        shadowBottomView = new FrameLayout(context);
        shadowBottomView.setBackgroundColor(0xFF000000);
        shadowBottomView.setAlpha(0.5f);
        addView(shadowBottomView);

        // Every dot starts at the origin with the dot size, and _updateCropArea later moves each
        // one onto its point of the crop rectangle. Dots are added after the shadows, so they draw
        // above them and _getTouchDownDot finds them first.
        Util.Rect dotViewFrame = new Util.Rect(0.0f, 0.0f, dotSize.width, dotSize.height);

        dotTopLeft = new ImageView(context);
        dotTopLeft.setImageResource(normal ? R.drawable.crop_dot_top_left_normal : R.drawable.crop_dot_top_left_transition);
        dotTopLeft.setLayoutParams(Util.layoutParamsByFrame(dotViewFrame));
        addView(dotTopLeft);

        dotTop = new ImageView(context);
        dotTop.setImageResource(normal ? R.drawable.crop_dot_top_normal : R.drawable.crop_dot_top_transition);
        dotTop.setLayoutParams(Util.layoutParamsByFrame(dotViewFrame));
        addView(dotTop);

        dotTopRight = new ImageView(context);
        dotTopRight.setImageResource(normal ? R.drawable.crop_dot_top_right_normal : R.drawable.crop_dot_top_right_transition);
        dotTopRight.setLayoutParams(Util.layoutParamsByFrame(dotViewFrame));
        addView(dotTopRight);

        dotRight = new ImageView(context);
        dotRight.setImageResource(normal ? R.drawable.crop_dot_right_normal : R.drawable.crop_dot_right_transition);
        dotRight.setLayoutParams(Util.layoutParamsByFrame(dotViewFrame));
        addView(dotRight);

        dotBottomRight = new ImageView(context);
        dotBottomRight.setImageResource(normal ? R.drawable.crop_dot_bottom_right_normal : R.drawable.crop_dot_bottom_right_transition);
        dotBottomRight.setLayoutParams(Util.layoutParamsByFrame(dotViewFrame));
        addView(dotBottomRight);

        dotBottom = new ImageView(context);
        dotBottom.setImageResource(normal ? R.drawable.crop_dot_bottom_normal : R.drawable.crop_dot_bottom_transition);
        dotBottom.setLayoutParams(Util.layoutParamsByFrame(dotViewFrame));
        addView(dotBottom);

        dotBottomLeft = new ImageView(context);
        dotBottomLeft.setImageResource(normal ? R.drawable.crop_dot_bottom_left_normal : R.drawable.crop_dot_bottom_left_transition);
        dotBottomLeft.setLayoutParams(Util.layoutParamsByFrame(dotViewFrame));
        addView(dotBottomLeft);

        dotLeft = new ImageView(context);
        dotLeft.setImageResource(normal ? R.drawable.crop_dot_left_normal : R.drawable.crop_dot_left_transition);
        dotLeft.setLayoutParams(Util.layoutParamsByFrame(dotViewFrame));
        addView(dotLeft);

        // Places dots and shadows for the initial cropRect.
        _updateCropArea();
    }

    /**
     * Reads the intrinsic size of the top-left normal dot drawable; the other dot drawables are
     * treated as having the same size.
     */
    void init(Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.crop_dot_top_left_normal);
        dotSize = new Util.Size(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Returns the cropRect field in image fractions; touch moves replace it with a new object
     * rather than changing it in place.
     */
    Util.Rect getCropRect() {
        return cropRect;
    }

    Bitmap getImage() {
        return image;
    }

    /**
     * Lays the view out again for a new image frame with the constructor's steps. Because cropRect
     * holds fractions, the crop scales with the frame: a left fraction of 0.1 on an image 1000
     * wide puts the crop 100 pixels in.
     */
    void changeFrame(Util.Rect frame) {
        Util.Rect full_frame = Util.rectInset(frame, (int) -dotSize.width / 2, (int) -dotSize.height / 2, (int) -dotSize.width / 2, (int) -dotSize.height / 2);
        // Must come before _cropAreaRect, which reads these params.
        setLayoutParams(Util.layoutParamsByFrame(full_frame));
        backView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(dotSize.width/2.0f, dotSize.height/2.0f, frame.width, frame.height)));
        cropAreaView.setLayoutParams(Util.layoutParamsByFrame(_cropAreaRect()));
        _updateCropArea();
    }

    /**
     * Works in raw screen coordinates, so only differences between events matter and the view's
     * own position on screen cancels out.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A dot takes priority over the crop area, so touching a dot that overlaps the
                // area starts a resize, not a move.
                draggingDot = _getTouchDownDot(motionEvent.getRawX(), motionEvent.getRawY());
                if (draggingDot != null) {
                    draggingPointX = motionEvent.getRawX();
                    draggingPointY = motionEvent.getRawY();
                    // Consuming the down event is what makes Android deliver the following move
                    // and up events to this view.
                    return true;
                } else if (Util.isTouchPointInView(cropAreaView, motionEvent.getRawX(), motionEvent.getRawY(), 0, 0, 0, 0)) {
                    // Moving the whole area keeps its size and only shifts its centre.
                    draggingCropArea = true;
                    draggingPointX = motionEvent.getRawX();
                    draggingPointY = motionEvent.getRawY();
                    return true;
                }
                // The touch hit neither a dot nor the crop area, so the state is cleared and the
                // FrameLayout handles the event.
                draggingDot = null;
                draggingCropArea = false;
                break;
            case MotionEvent.ACTION_MOVE:

                if (draggingDot != null) {
                    // Delta since the previous event; the stored point then advances so that the
                    // next move is again incremental.
                    float offsetX = motionEvent.getRawX() - draggingPointX;
                    float offsetY = motionEvent.getRawY() - draggingPointY;
                    draggingPointX = motionEvent.getRawX();
                    draggingPointY = motionEvent.getRawY();

                    // Current crop area in this view's pixels, plus the image frame it must stay
                    // inside.
                    Util.Rect frame = _cropAreaRect();
                    float x = frame.left;
                    float y = frame.top;
                    float width = frame.width;
                    float height = frame.height;
                    Util.Rect boundingFrame = _getViewFrame(backView);
                    Util.Rect maxFrame = new Util.Rect(boundingFrame);
                    Log.d("CC-CropView", String.format("x=%f, y=%f", x, y));

                    // Left and top edges follow the finger while the opposite edges stay put. Each
                    // moving edge is first clamped to the image. If the size would then fall below
                    // minimumSize, the edge is pulled back so the size equals the minimum and the
                    // far edge keeps its place. E.g. left 60, width 250, image left 10 and offsetX
                    // -70 give x 10, offsetX -50 and width 300.
                    if (draggingDot == dotTopLeft) {

                        x = frame.left + offsetX;
                        if (x < maxFrame.left) {
                            x = maxFrame.left;
                            offsetX = x - frame.left;
                        }
                        y = frame.top + offsetY;
                        if (y < maxFrame.top) {
                            y = maxFrame.top;
                            offsetY = y - frame.top;
                        }
                        width = frame.width - offsetX;
                        if (width < minimumSize.width) {
                            width = minimumSize.width;
                            offsetX = frame.width - width;
                            x = frame.left + offsetX;
                        }
                        height = frame.height - offsetY;
                        if (height < minimumSize.height) {
                            height = minimumSize.height;
                            offsetY = frame.height - height;
                            y = frame.top + offsetY;
                        }
                    } else if (draggingDot == dotLeft) {

                        x = frame.left + offsetX;
                        if (x < maxFrame.left) {
                            x = maxFrame.left;
                            offsetX = x - frame.left;
                        }
                        width = frame.width - offsetX;
                        if (width < minimumSize.width) {
                            width = minimumSize.width;
                            offsetX = frame.width - width;
                            x = frame.left + offsetX;
                        }

                    } else if (draggingDot == dotTop) {

                        y = frame.top + offsetY;
                        if (y < maxFrame.top) {
                            y = maxFrame.top;
                            offsetY = y - frame.top;
                        }
                        height = frame.height - offsetY;
                        if (height < minimumSize.height) {
                            height = minimumSize.height;
                            offsetY = frame.height - height;
                            y = frame.top + offsetY;
                        }
                    } else if (draggingDot == dotTopRight) {

                        // Right and bottom edges change only the size: the minimum is applied
                        // first and the image boundary last, so the edge never passes the image
                        // even if the size ends up below minimumSize.
                        width = frame.width + offsetX;
                        if (width < minimumSize.width) {
                            width = minimumSize.width;
                        }
                        if (x + width > maxFrame.left + maxFrame.width) {
                            width = maxFrame.left + maxFrame.width - x;
                        }
                        y = frame.top + offsetY;
                        if (y < maxFrame.top) {
                            y = maxFrame.top;
                            offsetY = y - frame.top;
                        }
                        height = frame.height - offsetY;
                        if (height < minimumSize.height) {
                            height = minimumSize.height;
                            offsetY = frame.height - height;
                            y = frame.top + offsetY;
                        }
                    } else if (draggingDot == dotRight) {

                        width = frame.width + offsetX;
                        if (width < minimumSize.width) {
                            width = minimumSize.width;
                        }
                        if (x + width > maxFrame.left + maxFrame.width) {
                            width = maxFrame.left + maxFrame.width - x;
                        }

                    }else if (draggingDot == dotBottomLeft) {

                        // Bottom-left treats the left edge as in the top-left case and the bottom
                        // edge as in the bottom-right case.
                        x = frame.left + offsetX;
                        if (x < maxFrame.left) {
                            x = maxFrame.left;
                            offsetX = x - frame.left;
                        }
                        width = frame.width - offsetX;
                        if (width < minimumSize.width) {
                            width = minimumSize.width;
                            offsetX = frame.width - width;
                            x = frame.left + offsetX;
                        }
                        height = frame.height + offsetY;
                        if (height < minimumSize.height) {
                            height = minimumSize.height;
                        }
                        if (y + height > maxFrame.top + maxFrame.height) {
                            height = maxFrame.top + maxFrame.height - y;
                        }
                    } else if (draggingDot == dotBottomRight) {

                        width = frame.width + offsetX;
                        if (width < minimumSize.width) {
                            width = minimumSize.width;
                        }
                        if (x + width > maxFrame.left + maxFrame.width) {
                            width = maxFrame.left + maxFrame.width - x;
                        }
                        height = frame.height + offsetY;
                        if (height < minimumSize.height) {
                            height = minimumSize.height;
                        }
                        if (y + height > maxFrame.top + maxFrame.height) {
                            height = maxFrame.top + maxFrame.height - y;
                        }
                    } else if (draggingDot == dotBottom) {
                        height = frame.height + offsetY;
                        if (height < minimumSize.height) {
                            height = minimumSize.height;
                        }
                        if (y + height > maxFrame.top + maxFrame.height) {
                            height = maxFrame.top + maxFrame.height - y;
                        }
                    }

                    // Converts back to fractions of the image frame, e.g. x 10 on an image
                    // starting at 10 and 500 wide gives left 0, and width 300 gives 0.6.
                    cropRect = new Util.Rect((x-boundingFrame.left)/boundingFrame.width, (y-boundingFrame.top)/boundingFrame.height, width/boundingFrame.width, height/boundingFrame.height);

                    Log.d("CC-CropView", String.format("(%f,%f,%f,%f)", cropRect.left, cropRect.top, cropRect.width, cropRect.height));

                    // The crop area view is laid out again from the new fractions before the dots
                    // and shadows follow it.
                    cropAreaView.setLayoutParams(Util.layoutParamsByFrame(_cropAreaRect()));
                    _updateCropArea();

                    return true;
                } else if (draggingCropArea) {
                    // The centre comes from the area's margins and is shifted by the finger delta,
                    // then clamped so each edge stays inside the image. E.g. with width 250 and
                    // image left 10, a centre of 100 is pushed to 135.
                    Util.Point point = _getViewCenter(cropAreaView);
                    float x = point.x + motionEvent.getRawX() - draggingPointX;
                    float y = point.y + motionEvent.getRawY() - draggingPointY;
                    draggingPointX = motionEvent.getRawX();
                    draggingPointY = motionEvent.getRawY();

                    Util.Rect boundingFrame = _getViewFrame(backView);
                    Util.Rect maxFrame = new Util.Rect(boundingFrame);

                    // Size is read from the view's layout params and does not change during a
                    // move.
                    float width = _getViewWidth(cropAreaView);
                    float height = _getViewHeight(cropAreaView);

                    if (x - width / 2.0 < maxFrame.left) {
                        x = maxFrame.left + width / 2.0f;
                    }

                    if (y - height / 2.0 < maxFrame.top) {
                        y = maxFrame.top + height / 2.0f;
                    }

                    // The right and bottom checks run after the left and top ones, so for an area
                    // larger than the image the right and bottom edges win.
                    if (x + width / 2.0 > maxFrame.left + maxFrame.width) {
                        x = maxFrame.left + maxFrame.width - width / 2.0f;
                    }

                    if (y + height / 2.0 > maxFrame.top + maxFrame.height) {
                        y = maxFrame.top + maxFrame.height - height / 2.0f;
                    }

                    Util.Rect frame = new Util.Rect(x - width / 2.0f, y - height / 2.0f, width, height);
                    // cropRect is rebuilt from the clamped frame so it matches what is shown.
                    cropRect = new Util.Rect((frame.left-boundingFrame.left)/boundingFrame.width, (frame.top-boundingFrame.top)/boundingFrame.height, frame.width/boundingFrame.width, frame.height/boundingFrame.height);

                    // Only the margins change here; the size stays as it was laid out.
                    _setViewCenter(cropAreaView, x, y);
                    _updateCropArea();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ending a resize or a move consumes the event; otherwise the FrameLayout default
                // handles it.
                if (draggingDot != null) {
                    draggingDot = null;
                    return true;
                } else if (draggingCropArea) {
                    draggingCropArea = false;
                    return true;
                }
                break;
        }

        return super.onTouchEvent(motionEvent);
    }

    /**
     * Maps cropRect to this view's pixels. The image frame is this view's size less one dot,
     * offset by half a dot. E.g. params of 520x420 with 20-pixel dots give the frame (10, 10, 500,
     * 400), and a cropRect of (0.1, 0.2, 0.5, 0.5) becomes (60, 90, 250, 200).
     */
    Util.Rect _cropAreaRect() {
        LayoutParams params = (LayoutParams) getLayoutParams();
        Util.Rect frame = new Util.Rect(dotSize.width/2.0f, dotSize.height/2.0f, params.width - dotSize.width, params.height - dotSize.height);
        return new Util.Rect(frame.left + cropRect.left * frame.width, frame.top + cropRect.top * frame.height, cropRect.width * frame.width, cropRect.height * frame.height);
    }

    /**
     * Width comes from the layout params rather than the measured width, so it is available before
     * layout has run.
     */
    int _getViewWidth(View view) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        return params.width;
    }

    int _getViewHeight(View view) {
        LayoutParams params = (LayoutParams)view.getLayoutParams();
        return params.height;
    }

    /**
     * Positions the view by its margins so that its centre lands on (x, y); the int half-size
     * truncates, so a width of 25 puts the left margin 12 pixels before x.
     */
    void _setViewCenter(View view, float x, float y) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.leftMargin = (int)(x - _getViewWidth(view) / 2);
        params.topMargin = (int)(y - _getViewHeight(view) / 2);
        view.setLayoutParams(params);
    }

    /**
     * Reverse of _setViewCenter using the same integer halving, so the centre comes back in whole
     * pixels.
     */
    Util.Point _getViewCenter(View view) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        return new Util.Point(params.leftMargin + _getViewWidth(view) / 2, params.topMargin + _getViewHeight(view) / 2);
    }

    /**
     * Returns the image frame in this view's pixels, worked out from this view's own layout params
     * as in _cropAreaRect; the view argument does not affect the result.
     */
    Util.Rect _getViewFrame(View view) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        return new Util.Rect(dotSize.width/2.0f, dotSize.height/2.0f, params.width - dotSize.width, params.height - dotSize.height);
    }

    /**
     * Puts each dot's centre on a corner or edge midpoint of the crop area, then sizes the four
     * dimming strips around it. The left and right strips run the full image height, while the top
     * and bottom strips span only the crop width between them.
     */
    void _updateCropArea() {
        Util.Rect frame = _cropAreaRect();
        LayoutParams params = (LayoutParams) getLayoutParams();
        // Same image frame as _getViewFrame; it is used to size the shadows and to detect which
        // image edges the crop touches.
        Util.Rect boundingFrame = new Util.Rect(dotSize.width/2.0f, dotSize.height/2.0f, params.width - dotSize.width, params.height - dotSize.height);
        _setViewCenter(dotTopLeft, frame.left, frame.top);
        _setViewCenter(dotTop, frame.left + frame.width / 2.0f, frame.top);
        _setViewCenter(dotTopRight, frame.left + frame.width, frame.top);
        _setViewCenter(dotRight, frame.left + frame.width, frame.top + frame.height / 2.0f);
        _setViewCenter(dotBottomRight, frame.left + frame.width, frame.top + frame.height);
        _setViewCenter(dotBottom, frame.left + frame.width / 2.0f, frame.top + frame.height);
        _setViewCenter(dotBottomLeft, frame.left, frame.top + frame.height);
        _setViewCenter(dotLeft, frame.left, frame.top + frame.height / 2.0f);

        // Each strip is stretched slightly past its computed size, by half a pixel, one pixel or
        // two pixels, so that it reaches a little beyond its edge.
        shadowLeftView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(boundingFrame.left, boundingFrame.top, frame.left - boundingFrame.left + 0.5f, boundingFrame.height)));
        shadowTopView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(frame.left, boundingFrame.top, frame.width + 1, frame.top - boundingFrame.top)));
        shadowRightView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(frame.left + frame.width, boundingFrame.top, boundingFrame.left + boundingFrame.width - (frame.left + frame.width) + 2.0f, boundingFrame.height)));
        shadowBottomView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(frame.left, frame.top + frame.height, frame.width + 1, boundingFrame.top + boundingFrame.height - (frame.top + frame.height) + 0.5f)));

        // When the crop area is smaller than a dot, keep the dot facing inward on top
        if (frame.width < dotSize.width && frame.height < dotSize.height) {
            // Which dot is raised depends on which image corner the small area touches; when it
            // sits at the bottom-left corner, the top-right dot goes on top. Raising a dot also
            // makes _getTouchDownDot, which scans from the top child down, pick it first.
            if (frame.left == boundingFrame.left && (frame.top + frame.height) == (boundingFrame.top + boundingFrame.height)) {
                bringChildToFront(dotTopRight);
            } else if (frame.left == boundingFrame.left && frame.top == boundingFrame.top) {
                bringChildToFront(dotBottomRight);
            } else if ((frame.left + frame.width) == (boundingFrame.left + boundingFrame.width) && frame.top == boundingFrame.top) {
                bringChildToFront(dotBottomLeft);
            } else if ((frame.left + frame.width) == (boundingFrame.left + boundingFrame.width) && (frame.top + frame.height) == (boundingFrame.top + boundingFrame.height)) {
                bringChildToFront(dotTopLeft);
            }

        } else if (frame.width < dotSize.width) {
            // Only one dimension is smaller than a dot, so the dot on the side away from the image
            // edge the area touches is raised.
            if (frame.left == boundingFrame.left) {
                bringChildToFront(dotRight);
            } else if ((frame.left + frame.width) == (boundingFrame.left + boundingFrame.width)) {
                bringChildToFront(dotLeft);
            }
        } else if (frame.height < dotSize.height) {
            if (frame.top == boundingFrame.top) {
                bringChildToFront(dotBottom);
            } else if ((frame.top + frame.height) == boundingFrame.top + boundingFrame.height) {
                bringChildToFront(dotTop);
            }
        }
    }

    /**
     * Scans children from last to first, which is top to bottom in drawing order, and returns the
     * first ImageView other than the image that lies under the point. The dots are the only other
     * ImageViews, and null means no dot was hit.
     */
    ImageView _getTouchDownDot(float x, float y) {
        for (int i = getChildCount()-1; i>= 0; --i) {
            View v = getChildAt(i);
            if (v instanceof ImageView && v != backView && Util.isTouchPointInView(v, x, y, 0, 0, 0, 0)) {
                return (ImageView)v;
            }
        }

        return null;
    }
}
