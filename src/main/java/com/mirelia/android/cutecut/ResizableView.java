/*
 * Draws a selection box around a content rectangle and lets the user move, resize, rotate and
 * pinch-scale it, reporting results to a ResizableViewListener. The view's layout size is the
 * content size plus one dot image, so the eight handle ImageViews sit centred on the content's
 * corners and edge midpoints. A separate central anchor dot is not a child of this layout and is
 * positioned in the parent's coordinates. A handle's touch listener only records which dot was
 * touched, and onTouchEvent then turns that same down event into a handle drag, or into a body
 * drag if the listener accepts it. Gestures change geometry only in the photo usage, and the
 * listener is told when a gesture ends with a changed size, rotation or centre.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ResizableView extends FrameLayout implements ResizableViewDotImageView.ResizableViewDotImageViewListener {

    /**
     * Callbacks to the owner. resizableViewTouchDownAt decides whether a down event outside the
     * handles starts a body drag; returning false passes the event to the superclass.
     * resizableViewContentLayerGeometryDidChange fires when a drag, pinch or anchor move ends with
     * a change. resizableViewDoubleTappedAt receives raw screen coordinates.
     */
    interface ResizableViewListener {
        boolean resizableViewTouchDownAt(ResizableView v, Util.Point touchPoint);
        void resizableViewContentFrameDidChange(ResizableView v, Util.Rect newFrame);
        void resizableViewContentLayerGeometryDidChange(ResizableView v);
        void resizableViewDoubleTappedAt(ResizableView v, Util.Point touchPoint);
    }

    public ResizableView(Context context) {
        super(context);
    }

    public ResizableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds the handles, paints and central dot. The three framework-style constructors above
     * leave these fields unset. usage selects between the header-image mode, where gestures are
     * ignored, and the photo mode.
     */
    public ResizableView(Context context, int usage, int dotImageRes, int squareImageRes, int centralDotImageRes, int lineColor) {
        super(context);

        this.usage = usage;

        // Anchors start at the centre. For content anchor 0.5, layerAnchor = (d/2 + c*0.5)/(c + d)
        // = 0.5 for any content size c and dot size d, so both pairs agree.
        anchorX = 0.5f;
        anchorY = 0.5f;

        layerAnchorX = 0.5f;
        layerAnchorY = 0.5f;

        // Dead zone in pixels for the start of a body drag. Finger movement within 3dp of the down
        // point is ignored, so a tap does not nudge the view.
        draggingOffsetLimit = Util.dip2px(getContext(), 3.0f);

        // ViewGroups skip onDraw by default; without this call the outline and the magnetic guide
        // lines would never be painted.
        setWillNotDraw(false); // override draw

        // Sets a placeholder 100x100 frame so the layout params exist before any geometry code
        // reads lp.width and lp.height.
        setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(0, 0, 100, 100)));

        dotImage = ContextCompat.getDrawable(context, dotImageRes);
        squareImage = ContextCompat.getDrawable(context, squareImageRes);
        centralPointImage = ContextCompat.getDrawable(context, centralDotImageRes);

        this.lineColor = lineColor;

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(Util.dip2px(context, 1.0f));

        magneticLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        magneticLinePaint.setStyle(Paint.Style.STROKE);
        magneticLinePaint.setColor(lineColor);
        magneticLinePaint.setStrokeWidth(Util.dip2px(context, 1.0f));
        magneticLinePaint.setPathEffect(new DashPathEffect(new float[] { Util.dip2px(context, 4.0f), Util.dip2px(context, 4.0f) }, 0));

        magneticLinePath = new Path();

        drawRect = new RectF(0, 0, 0, 0);

        // Minimum content size for pinch scaling, equal to one dot image. Edge dragging uses a
        // different floor: whole bounds of one dot, which is zero content.
        minimumSize = new Util.Size(dotImage.getIntrinsicWidth(), dotImage.getIntrinsicHeight());

        int dotWidth = dotImage.getIntrinsicWidth();
        int dotHeight = dotImage.getIntrinsicHeight();
        Util.Rect dotFrame = new Util.Rect(0, 0, dotWidth, dotHeight);

        dotTL = new ImageView(context);
        // Corner handles use the round dot image only in photo usage, where they rotate. Otherwise
        // they use the square image, like the edge handles.
        dotTL.setImageDrawable((usage == LAYER_USAGE_PHOTO_PHOTO) ? dotImage : squareImage);
        dotTL.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        dotTL.setOnTouchListener(dotOnTouchListener);
        addView(dotTL);
        dotBL = new ImageView(context);
        dotBL.setImageDrawable((usage == LAYER_USAGE_PHOTO_PHOTO) ? dotImage : squareImage);
        dotBL.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        dotBL.setOnTouchListener(dotOnTouchListener);
        addView(dotBL);
        dotTR = new ImageView(context);
        dotTR.setImageDrawable((usage == LAYER_USAGE_PHOTO_PHOTO) ? dotImage : squareImage);
        dotTR.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        dotTR.setOnTouchListener(dotOnTouchListener);
        addView(dotTR);
        dotBR = new ImageView(context);
        dotBR.setImageDrawable((usage == LAYER_USAGE_PHOTO_PHOTO) ? dotImage : squareImage);
        dotBR.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        dotBR.setOnTouchListener(dotOnTouchListener);
        addView(dotBR);

        dotLeft = new ImageView(context);
        dotLeft.setImageDrawable(squareImage);
        dotLeft.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        dotLeft.setOnTouchListener(dotOnTouchListener);
        addView(dotLeft);
        dotTop = new ImageView(context);
        dotTop.setImageDrawable(squareImage);
        dotTop.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        dotTop.setOnTouchListener(dotOnTouchListener);
        addView(dotTop);
        dotRight = new ImageView(context);
        dotRight.setImageDrawable(squareImage);
        dotRight.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        dotRight.setOnTouchListener(dotOnTouchListener);
        addView(dotRight);
        dotBottom = new ImageView(context);
        dotBottom.setImageDrawable(squareImage);
        dotBottom.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        dotBottom.setOnTouchListener(dotOnTouchListener);
        addView(dotBottom);

        // The central anchor dot is not added to this layout; callers reach it through
        // getDotCentralPoint. Its moves come back through the ResizableViewDotImageViewListener
        // methods below.
        dotCentralPoint = new ResizableViewDotImageView(context);
        dotCentralPoint.setImageDrawable(centralPointImage);
        dotCentralPoint.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(0, 0, centralPointImage.getIntrinsicWidth(), centralPointImage.getIntrinsicHeight())));
        dotCentralPoint.setListener(this);

        _updateDots();
        _updateAnchorPointDot();
    }

    /**
     * Rebuilds a frame from the layout params' margins and size. Position changes made through
     * setX/setY are not reflected here.
     */
    public Util.Rect frame() {
        FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
        return new Util.Rect(lp.leftMargin, lp.topMargin, lp.width, lp.height);
    }

    /**
     * Replaces the layout frame, then repositions the handles and the anchor dot so they follow
     * the new size.
     */
    public void setFrame(Util.Rect frame) {
        setLayoutParams(Util.layoutParamsByFrame(frame));
        _updateDots();
        _updateAnchorPointDot();
        invalidate();
    }

    public Util.Rect bounds() {
        FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
        return new Util.Rect(0, 0, lp.width, lp.height);
    }

    public void setListener(ResizableViewListener listener) {
        this.listener = listener;
    }

    public ResizableViewDotImageView getDotCentralPoint() {
        return dotCentralPoint;
    }

    /**
     * Content rectangle in the parent's coordinates: the view's unrotated position inset by half a
     * dot on each side, and its size minus one dot. Rotation is cleared while measuring and
     * restored afterwards. The halving is integer division, so a 41px dot gives an inset of 20.
     */
    Util.Rect currentContentFrame() {
        float rotation = getRotation();
        setRotation(0);
        Util.Rect frame = frame();
        frame.left = getX() + dotImage.getIntrinsicWidth()/2;
        frame.top = getY() + dotImage.getIntrinsicHeight()/2;
        frame.width = frame.width - dotImage.getIntrinsicWidth();
        frame.height = frame.height - dotImage.getIntrinsicHeight();
        setRotation(rotation);

        return frame;
    }

    /**
     * Places the view so that its content of the given size is rotated by zRotation, in radians,
     * and its anchor point lands on position. xRotation, yRotation and animated are not read.
     * defaultSize is stored here, and the central dot's move handler reads it later, so this must
     * run before the anchor dot can be dragged.
     */
    void setCurrentContentPosition(Util.Point position, Util.Size size, float xRotation, float yRotation, float zRotation, Util.Point anchorPoint, Util.Size defaultSize, boolean animated) {

        Util.Rect frame = new Util.Rect(0, 0, size.width + dotImage.getIntrinsicWidth(), size.height + dotImage.getIntrinsicHeight());
        setLayoutParams(Util.layoutParamsByFrame(frame));

        anchorX = anchorPoint.x;
        anchorY = anchorPoint.y;

        // The content anchor converted to a fraction of the whole view. With a 40px dot, 200px
        // content and anchorX 0: 20/240 ≈ 0.083, which is the content's left edge.
        layerAnchorX = (dotImage.getIntrinsicWidth()*0.5f + size.width*anchorX) / (size.width + dotImage.getIntrinsicWidth());
        layerAnchorY = (dotImage.getIntrinsicHeight()*0.5f + size.height*anchorY) / (size.height + dotImage.getIntrinsicHeight());

        float anchorX_ = (dotImage.getIntrinsicWidth()*0.5f + defaultSize.width*anchorX) / (defaultSize.width + dotImage.getIntrinsicWidth());
        float anchorY_ = (dotImage.getIntrinsicHeight()*0.5f + defaultSize.height*anchorY) / (defaultSize.height + dotImage.getIntrinsicHeight());

        // This simplifies to (anchor - 0.5) * defaultSize, the unrotated distance from the centre
        // to the anchor at default size. For a 200px default width and anchorX 0 it is -100.
        positionOffsetX = (anchorX_ - 0.5f)*(defaultSize.width + dotImage.getIntrinsicWidth());
        positionOffsetY = (anchorY_ - 0.5f)*(defaultSize.height + dotImage.getIntrinsicHeight());

        this.zRotation = zRotation;

        // The layer offset is the rotated centre-to-anchor vector for the current size. It must be
        // recomputed after the new size, anchor and zRotation are set, because the centre
        // placement that follows subtracts it from position.
        _updateLayerPositionOffset();
        _setCenter(position.x - (layerPositionOffsetX - positionOffsetX), position.y - (layerPositionOffsetY - positionOffsetY));
        setRotation((float)(180.0f * zRotation / Math.PI));

        this.defaultSize = defaultSize;

        _updateDots();
        _updateAnchorPointDot();
        _updateAnchorPointDotMagneticPoints();
        invalidate();
    }

    /**
     * Out-parameter reader; any null argument is skipped. The position returned is centre +
     * (layerPositionOffset - positionOffset), the inverse of the centring done in
     * setCurrentContentPosition. Only rotations[2] is written, so the array needs at least three
     * elements.
     */
    void currentContentPosition(Util.Point position, Util.Size size, float[] rotations, Util.Point anchorPoint) {
        if (size != null) {
            Util.Rect bounds = bounds();
            size.width = bounds.width - dotImage.getIntrinsicWidth();
            size.height = bounds.height - dotImage.getIntrinsicHeight();
        }
        if (position != null) {
            Util.Point pt = _center();
            position.x = pt.x + (layerPositionOffsetX - positionOffsetX);
            position.y = pt.y + (layerPositionOffsetY - positionOffsetY);
        }
        if (rotations != null) {
            rotations[2] = zRotation;
        }
        if (anchorPoint != null) {
            anchorPoint.x = anchorX;
            anchorPoint.y = anchorY;
        }
    }

    /**
     * Outlines the content rectangle, which is inset by half a dot so the handles straddle its
     * edges. While the central dot reports a magnetic hit, it also draws dashed horizontal and
     * vertical lines through the rectangle's middle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int dotWidth = dotImage.getIntrinsicWidth();
        int dotHeight = dotImage.getIntrinsicHeight();

        int width = _getViewWidth(this);
        int height = _getViewHeight(this);

        drawRect.left = dotWidth/2;
        drawRect.top = dotHeight/2;
        drawRect.right = drawRect.left + width - dotWidth;
        drawRect.bottom = drawRect.top + height - dotHeight;

        canvas.drawRect(drawRect, linePaint);

        if (hitMagneticPoint) {
            magneticLinePath.reset();
            magneticLinePath.moveTo(drawRect.left, drawRect.top + (drawRect.bottom - drawRect.top)/2.0f);
            magneticLinePath.lineTo(drawRect.right, drawRect.top + (drawRect.bottom - drawRect.top)/2.0f);
            canvas.drawPath(magneticLinePath, magneticLinePaint);

            magneticLinePath.reset();
            magneticLinePath.moveTo(drawRect.left + (drawRect.right - drawRect.left)/2.0f, drawRect.top);
            magneticLinePath.lineTo(drawRect.left + (drawRect.right - drawRect.left)/2.0f, drawRect.bottom);
            canvas.drawPath(magneticLinePath, magneticLinePaint);
        }
    }

    /**
     * Raw screen coordinates are used throughout, so moving or rotating this view during a drag
     * does not shift the coordinates of later events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();

        // Both detectors see every event before the switch, including events the switch consumes,
        // so double taps and pinches are detected during drags.
        doubleTapDetector.onTouchEvent(ev);
        pinchDetector.onTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Set by dotOnTouchListener for this same down event. The handle returns false, so
                // the event reaches this method, which turns the recorded dot into a handle drag
                // and snapshots the geometry.
                ImageView dot = touchDownDot;
                if (dot != null) {
                    frameBeforeDragging = frame();
                    boundsBeforeDragging = bounds();
                    rotationBeforeDragging = zRotation;
                    draggingDot = dot;
                    touchDownDot = null;
                    positionBeforeDragging = _center();
                    ptBeforeDragging = new Util.Point(x, y);
                    draggingPointX = x;
                    draggingPointY = y;
                    centerBeforeDragging = positionBeforeDragging;
                    draggingSelf = false;
                    return true;
                }

                // Not on a handle: the listener must be set before touches arrive, because it is
                // called without a null check. If it declines, no drag starts.
                if (!listener.resizableViewTouchDownAt(this, new Util.Point(x, y))) {
                    return super.onTouchEvent(ev);
                }

                frameBeforeDragging = frame();
                positionBeforeDragging = _center();
                draggingSelf = true;
                draggingSelfHoldOn = true;
                draggingPointX = x;
                draggingPointY = y;
                draggingDot = null;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (draggingDot != null) {
                    if (usage == LAYER_USAGE_HEADER_IMAGE) {
                        // fixed usage return
                    } else if (usage == LAYER_USAGE_PHOTO_PHOTO) {
                        // Corner handle: rotates around the anchor point. The angle between the
                        // previous and current touch, measured at the anchor's screen position, is
                        // added when the cross product is positive (a clockwise turn with y
                        // pointing down) and subtracted otherwise. The rotation is incremental, so
                        // draggingPoint is advanced each move.
                        if (draggingDot == dotTL || draggingDot == dotBL || draggingDot == dotTR || draggingDot == dotBR) {
                            // enable rotation by corner
                            Util.Point pt = new Util.Point(x, y);
                            Util.Point prevPt = new Util.Point(draggingPointX, draggingPointY);
                            Util.Point orig = _center();
                            Util.Point offsetPt = new Util.Point((layerAnchorX - 0.5f)*_getViewWidth(this), (layerAnchorY - 0.5f)*_getViewHeight(this));
                            double[] t = _makeRotationAffineTransform(zRotation);
                            offsetPt = _applyAffineTransformToPoint(offsetPt, t);
                            orig.x += offsetPt.x;
                            orig.y += offsetPt.y;
                            draggingPointX = x;
                            draggingPointY = y;
                            double angle = _angleOfTriangle(orig, prevPt, pt);
                            // acos yields NaN when rounding pushes the cosine just outside [-1, 1]
                            // or a touch coincides with the anchor. Treating that as no rotation
                            // keeps zRotation finite.
                            if (Double.isNaN(angle)) {
                                angle = 0;
                            }
                            prevPt.x -= orig.x;
                            prevPt.y -= orig.y;
                            pt.x -= orig.x;
                            pt.y -= orig.y;
                            float crossMul = (prevPt.x * pt.y - prevPt.y * pt.x);
                            float rotation = zRotation;
                            if (crossMul > 0.0) {
                                rotation += angle;
                            } else {
                                rotation -= angle;
                            }
                            // Captures the reported anchor position before the rotation changes,
                            // then re-centres with the new layer offset so that position stays
                            // fixed and the box turns around the anchor rather than its centre.
                            orig = _center();
                            orig.x += layerPositionOffsetX - positionOffsetX;
                            orig.y += layerPositionOffsetY - positionOffsetY;

                            zRotation = rotation;
                            _updateLayerPositionOffset();
                            _setCenter(orig.x - (layerPositionOffsetX - positionOffsetX), orig.y - (layerPositionOffsetY - positionOffsetY));
                            setRotation((float)(180.0f * rotation / Math.PI));
                            _updateAnchorPointDotMagneticPoints();
                        } else {
                            // resize by edge
                            Util.Point pt = new Util.Point(x, y);
                            // Edge handle: resizes relative to the snapshot taken at touch-down,
                            // not incrementally. r1 is the start touch's distance from the start
                            // centre; r2 is the current touch's distance projected onto that start
                            // direction by the cosine of the angle between them.
                            Util.Point prevPt = ptBeforeDragging;
                            Util.Rect curBounds = boundsBeforeDragging;
                            float width = curBounds.width;
                            float height = curBounds.height;
                            float tempAnchorX = 0.5f;
                            float tempAnchorY = 0.5f;
                            Util.Point orig = centerBeforeDragging;

                            Util.Point center = orig;
                            double r1 = Math.sqrt((center.x - prevPt.x) * (center.x - prevPt.x) + (center.y - prevPt.y) * (center.y - prevPt.y));
                            double r2 = Math.sqrt((center.x - pt.x) * (center.x - pt.x) + (center.y - pt.y) * (center.y - pt.y));
                            r2 *= Math.cos(_angleOfTriangle(center, prevPt, pt));
                            Util.Point newPosition = new Util.Point();
                            // The centre moves by half the size change along the rotated axis, so
                            // the opposite edge stays put. With zRotation 0, a right drag from
                            // 100px to 130px from the centre widens by 30 and moves centre.x by
                            // 15.
                            if (draggingDot == dotRight) {
                                newPosition.x = (float) (orig.x + (r2 - r1) * (tempAnchorX) * Math.cos(zRotation));
                                newPosition.y = (float) (orig.y + (r2 - r1) * (tempAnchorY) * Math.sin(zRotation));
                            } else if (draggingDot == dotLeft) {
                                newPosition.x = (float) (orig.x - (r2 - r1) * (1.0f - tempAnchorX) * Math.cos(zRotation));
                                newPosition.y = (float) (orig.y - (r2 - r1) * (tempAnchorY) * Math.sin(zRotation));
                            } else if (draggingDot == dotBottom) {
                                newPosition.x = (float) (orig.x - (r2 - r1) * (tempAnchorX) * Math.sin(zRotation));
                                newPosition.y = (float) (orig.y + (r2 - r1) * (tempAnchorY) * Math.cos(zRotation));
                            } else {
                                newPosition.x = (float) (orig.x + (r2 - r1) * (tempAnchorX) * Math.sin(zRotation));
                                newPosition.y = (float) (orig.y - (r2 - r1) * (1.0f - tempAnchorY) * Math.cos(zRotation));
                            }

                            if (draggingDot == dotRight || draggingDot == dotLeft) {
                                width += (r2 - r1);
                                // NaN comes from an undefined angle, for example when the touch
                                // sits on the centre; that move is skipped entirely. The clamp
                                // keeps the bounds at least one dot wide, which leaves zero
                                // content.
                                if (Double.isNaN(width)) {
                                    return true;
                                }
                                if (width < dotImage.getIntrinsicWidth()) {
                                    width  = dotImage.getIntrinsicWidth();
                                }
                            } else if (draggingDot == dotBottom || draggingDot == dotTop) {
                                height += (r2 - r1);
                                if (Double.isNaN(height)) {
                                    return true;
                                }
                                if (height < dotImage.getIntrinsicHeight()) {
                                    height = dotImage.getIntrinsicHeight();
                                }
                            }

                            setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(0, 0, width, height)));

                            _setCenter(newPosition.x, newPosition.y);
                            // The content anchor is kept and the whole-view anchor is recomputed
                            // for the new size, so the anchor dot stays at the same relative spot
                            // inside the content.
                            layerAnchorX = (dotImage.getIntrinsicWidth()*0.5f + (width - dotImage.getIntrinsicWidth())*anchorX) / width;
                            layerAnchorY = (dotImage.getIntrinsicHeight()*0.5f + (height - dotImage.getIntrinsicHeight())*anchorY) / height;
                            _updateLayerPositionOffset();
                            _updateDots();
                            _updateAnchorPointDot();
                            _updateAnchorPointDotMagneticPoints();
                            invalidate();
                        }
                    }
                    return true;
                } else if (draggingSelf) {
                    if (usage == LAYER_USAGE_HEADER_IMAGE) {
                        // fixed usage return
                    } else if (usage == LAYER_USAGE_PHOTO_PHOTO) {
                        // Until the finger leaves the draggingOffsetLimit square around the down
                        // point, moves are swallowed. Once it leaves, the view follows every later
                        // move of this drag.
                        if (draggingSelfHoldOn) {
                            if (Math.abs(draggingPointX - ev.getRawX()) <= draggingOffsetLimit && Math.abs(draggingPointY - ev.getRawY()) <= draggingOffsetLimit) {
                                return true;
                            } else {
                                draggingSelfHoldOn = false;
                            }
                        }
                        float curPointX = getX();
                        float curPointY = getY();
                        // Incremental move: each event adds the finger's delta since the last
                        // event to the current position.
                        float newX = curPointX + x - draggingPointX;
                        float newY = curPointY + y - draggingPointY;

                        draggingPointX = x;
                        draggingPointY = y;

                        setX(newX);
                        setY(newY);

                        _updateAnchorPointDot();
                        _updateAnchorPointDotMagneticPoints();
                    }
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                touchDownDot = null;
                // A handle drag ended. The listener is told only if the size or rotation differs
                // from the touch-down snapshot, so a tap on a handle is silent.
                if (draggingDot != null) {
                    draggingDot = null;

                    if (usage == LAYER_USAGE_HEADER_IMAGE) {
                        // fixed usage return
                    } else if (usage == LAYER_USAGE_PHOTO_PHOTO) {
                        if (!boundsBeforeDragging.equalsToRect(bounds()) || zRotation != rotationBeforeDragging) {
                            listener.resizableViewContentLayerGeometryDidChange(this);
                        }
                    }
                    return true;
                }
                if (draggingSelf) {
                    draggingSelf = false;

                    if (usage == LAYER_USAGE_HEADER_IMAGE) {
                        // fixed usage return
                    } else if (usage == LAYER_USAGE_PHOTO_PHOTO) {
                        // A body drag ended. The listener is told only if the centre moved, so
                        // taps and moves inside the dead zone produce no callback.
                        if (!positionBeforeDragging.equalsToPoint(_center())) {
                            listener.resizableViewContentLayerGeometryDidChange(this);
                        }
                    }
                    return true;
                }
                break;
            }

            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private static final int LAYER_USAGE_HEADER_IMAGE = 1;
    private static final int LAYER_USAGE_PHOTO_PHOTO = 2;

    /**
     * Owner of the callbacks; touch handling, double taps and pinch end call it without checking
     * for null.
     */
    private ResizableViewListener listener;
    private int usage;
    private Drawable dotImage;
    private Drawable squareImage;
    private Drawable centralPointImage;
    private int lineColor;
    /**
     * Anchor as a fraction of the content rectangle, with the dot margins excluded.
     */
    private float anchorX;
    private float anchorY;
    /**
     * Unrotated offset from the centre to the anchor at defaultSize, equal to (anchor - 0.5) *
     * defaultSize.
     */
    private float positionOffsetX;
    private float positionOffsetY;
    /**
     * Rotated offset from the view centre to the anchor at the current size, kept in step by
     * _updateLayerPositionOffset.
     */
    private float layerPositionOffsetX;
    private float layerPositionOffsetY;
    /**
     * Anchor as a fraction of the whole view including the half-dot margins, derived from
     * anchorX/Y and the current size.
     */
    private float layerAnchorX;
    private float layerAnchorY;
    /**
     * Rotation in radians; setRotation receives the same value converted to degrees.
     */
    private float zRotation;
    private Paint linePaint;
    private Paint magneticLinePaint;
    private Path magneticLinePath;
    private RectF drawRect;
    private Util.Size minimumSize;
    private Util.Size defaultSize;

    private ImageView dotTL;
    private ImageView dotBL;
    private ImageView dotTR;
    private ImageView dotBR;
    private ImageView dotLeft;
    private ImageView dotTop;
    private ImageView dotRight;
    private ImageView dotBottom;
    private ResizableViewDotImageView dotCentralPoint;

    /**
     * Handle hit by the latest down event, consumed and cleared by onTouchEvent.
     */
    private ImageView touchDownDot;
    /**
     * Handle being dragged, or null. It is mutually exclusive with draggingSelf.
     */
    private ImageView draggingDot;
    private boolean draggingSelf;
    /**
     * True while a body drag is still inside its dead zone.
     */
    private boolean draggingSelfHoldOn;
    /**
     * Last raw touch point. Corner rotation and body moves advance it each event; edge resizing
     * uses ptBeforeDragging instead.
     */
    private float draggingPointX;
    private float draggingPointY;

    /**
     * Geometry captured at touch-down or pinch start. Edge resizing and pinch scaling compute from
     * these, and gesture ends compare against them.
     */
    private Util.Rect frameBeforeDragging;
    private Util.Rect boundsBeforeDragging;
    private float rotationBeforeDragging;
    private Util.Point ptBeforeDragging;
    private Util.Point positionBeforeDragging;
    private Util.Point centerBeforeDragging;

    /**
     * Reports double taps in raw coordinates. Returning false leaves the event unconsumed by the
     * detector.
     */
    private GestureDetector doubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            listener.resizableViewDoubleTappedAt(ResizableView.this, new Util.Point(e.getRawX(), e.getRawY()));
            return false;
        }
    });
    private ScaleGestureDetector pinchDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

            // Scales the bounds captured at pinch start. Because onScale returns false, the
            // detector keeps accumulating, so getScaleFactor stays relative to the gesture start,
            // which matches that snapshot. The centre is held fixed.
            if (usage == LAYER_USAGE_HEADER_IMAGE) {
                // fixed usage return
            } else if (usage == LAYER_USAGE_PHOTO_PHOTO) {
                float scale = scaleGestureDetector.getScaleFactor();
                Util.Rect curBounds = new Util.Rect(boundsBeforeDragging);
                Util.Point curPosition = _center();

                float width = curBounds.width * scale;
                // Clamps the content to at least minimumSize. With a 40px dot and 240px bounds, a
                // scale of 0.1 gives 24; since 24 - 40 < 40, the width becomes 80.
                if (width - dotImage.getIntrinsicWidth() < minimumSize.width) {
                    width = minimumSize.width + dotImage.getIntrinsicWidth();
                }
                float height = curBounds.height * scale;
                if (height - dotImage.getIntrinsicHeight() < minimumSize.height) {
                    height = minimumSize.height + dotImage.getIntrinsicHeight();
                }

                curBounds.width = width;
                curBounds.height = height;
                setLayoutParams(Util.layoutParamsByFrame(curBounds));
                _setCenter(curPosition.x, curPosition.y);
                layerAnchorX = (dotImage.getIntrinsicWidth() * 0.5f + (width - dotImage.getIntrinsicWidth()) * anchorX) / width;
                layerAnchorY = (dotImage.getIntrinsicHeight() * 0.5f + (height - dotImage.getIntrinsicHeight()) * anchorY) / height;
                _updateLayerPositionOffset();
                _updateDots();
                _updateAnchorPointDot();
                _updateAnchorPointDotMagneticPoints();
                invalidate();
            }

            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Snapshots the geometry and cancels any handle or body drag, so a second finger turns
            // the gesture into a pure pinch.
            ResizableView.this.frameBeforeDragging = frame();
            ResizableView.this.boundsBeforeDragging = bounds();
            ResizableView.this.positionBeforeDragging = _center();
            ResizableView.this.draggingDot = null;
            ResizableView.this.draggingSelf = false;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

            if (usage == LAYER_USAGE_HEADER_IMAGE) {
                // fixed usage return
            } else if (usage == LAYER_USAGE_PHOTO_PHOTO) {
                // Only the bounds are compared, since pinching does not rotate or move the centre.
                if (!ResizableView.this.boundsBeforeDragging.equalsToRect(bounds())) {
                    listener.resizableViewContentLayerGeometryDidChange(ResizableView.this);
                }
            }
        }
    });

    private View.OnTouchListener dotOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            // Only records the dot and returns false, so the down event continues to this view's
            // onTouchEvent, which starts the drag.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownDot = (ImageView) view;
            }
            return false;
        }
    };

    /**
     * Pixel size of the 3dp dead zone used before a body drag starts moving.
     */
    private int draggingOffsetLimit;

    @Override
    public void resizableViewDotImageViewBeginMove(ResizableViewDotImageView dotView, boolean hit) {
        boolean oldHitMagneticPoint = hitMagneticPoint;
        hitMagneticPoint = hit;
        if (oldHitMagneticPoint != hitMagneticPoint) {
            invalidate();
        }
    }

    @Override
    public void resizableViewDotImageViewDidMove(ResizableViewDotImageView dotView, Util.Point centerPt, boolean hit) {
        float rotation = getRotation();
        setRotation(0);
        Util.Point pt = new Util.Point(0 + 0.5f*_getViewWidth(this), 0 + 0.5f*_getViewHeight(this));
        pt = Util.convertPoint(pt, this, (View)getParent());
        Util.Point offsetPt = new Util.Point(centerPt.x - pt.x, centerPt.y - pt.y);
        double[] t = _invertAffineTransform(_makeRotationAffineTransform(zRotation));
        offsetPt = _applyAffineTransformToPoint(offsetPt, t);
        Util.Point anchor = new Util.Point(offsetPt.x/_getViewWidth(this) + 0.5f, offsetPt.y/_getViewHeight(this) + 0.5f);
        setRotation(rotation);
        layerAnchorX = anchor.x;
        layerAnchorY = anchor.y;
        anchorX = (anchor.x*_getViewWidth(this) - dotImage.getIntrinsicWidth()/2.0f) / (_getViewWidth(this) - dotImage.getIntrinsicWidth());
        anchorY = (anchor.y*_getViewHeight(this) - dotImage.getIntrinsicHeight()/2.0f) / (_getViewHeight(this) - dotImage.getIntrinsicHeight());

        anchor.x = (dotImage.getIntrinsicWidth()*0.5f + defaultSize.width*anchorX) / (defaultSize.width + dotImage.getIntrinsicWidth());
        anchor.y = (dotImage.getIntrinsicHeight()*0.5f + defaultSize.height*anchorY) / (defaultSize.height + dotImage.getIntrinsicHeight());

        float newPositionOffsetX = (anchor.x - 0.5f)*(defaultSize.width + dotImage.getIntrinsicWidth());
        float newPositionOffsetY = (anchor.y - 0.5f)*(defaultSize.height + dotImage.getIntrinsicHeight());

        positionOffsetX = newPositionOffsetX;
        positionOffsetY = newPositionOffsetY;
        _updateLayerPositionOffset();
        boolean oldHitMagneticPoint = hitMagneticPoint;
        hitMagneticPoint = hit;
        if (oldHitMagneticPoint != hitMagneticPoint) {
            invalidate();
        }
    }

    @Override
    public void resizableViewDotImageViewEndMove(ResizableViewDotImageView dotView, boolean moved) {
        if (moved) {
            listener.resizableViewContentLayerGeometryDidChange(this);
        }
        boolean oldHitMagneticPoint = hitMagneticPoint;
        hitMagneticPoint = false;
        if (oldHitMagneticPoint != hitMagneticPoint) {
            invalidate();
        }
    }

    /**
     * Set while the central dot reports snapping to the magnetic centre; onDraw shows the dashed
     * guide lines only while it is true.
     */
    private boolean hitMagneticPoint;

    /**
     * Centres the eight handles on the corners and edge midpoints of the bounds inset by half a
     * dot, which is exactly the outlined content rectangle.
     */
    void _updateDots() {
        Util.Rect frame = Util.rectInset(bounds(), dotImage.getIntrinsicWidth()/2, dotImage.getIntrinsicHeight()/2, dotImage.getIntrinsicWidth()/2,dotImage.getIntrinsicHeight()/2);
        _setViewCenter(dotTL, frame.left, frame.top);
        _setViewCenter(dotBL, frame.left, frame.top + frame.height);
        _setViewCenter(dotBR, frame.left + frame.width, frame.top + frame.height);
        _setViewCenter(dotTR, frame.left + frame.width, frame.top);
        _setViewCenter(dotLeft, frame.left, frame.top + frame.height/2.0f);
        _setViewCenter(dotTop, frame.left + frame.width/2.0f, frame.top);
        _setViewCenter(dotRight, frame.left + frame.width, frame.top + frame.height/2.0f);
        _setViewCenter(dotBottom, frame.left + frame.width/2.0f, frame.top + frame.height);
    }

    /**
     * The anchor dot is shown only when the content has a positive width and height. It is placed
     * at the unrotated view centre in parent coordinates plus the rotated layer anchor offset,
     * which is where the anchor appears on screen.
     */
    void _updateAnchorPointDot() {
        if (_getViewWidth(this) > dotImage.getIntrinsicWidth() && _getViewHeight(this) > dotImage.getIntrinsicHeight()) {
            dotCentralPoint.setVisibility(View.VISIBLE);
        } else {
            dotCentralPoint.setVisibility(View.INVISIBLE);
        }
        float rotation = getRotation();
        setRotation(0);
        Util.Point pt = new Util.Point(0+_getViewWidth(this)*0.5f, 0+_getViewHeight(this)*0.5f);
        pt = Util.convertPoint(pt, this, (View)getParent());
        Util.Point offsetPt = new Util.Point((layerAnchorX - 0.5f)*_getViewWidth(this), (layerAnchorY - 0.5f)*_getViewHeight(this));
        double[] t = _makeRotationAffineTransform(zRotation);
        offsetPt = _applyAffineTransformToPoint(offsetPt, t);
        pt.x += offsetPt.x;
        pt.y += offsetPt.y;
        setRotation(rotation);
        _setViewCenter(dotCentralPoint, pt.x, pt.y);
    }

    /**
     * Positions through setX/setY, which change translation, so the layout params keep their size
     * and only the placement moves. Sizes come from the layout params.
     */
    void _setViewCenter(View view, float x, float y) {
        view.setX(x - _getViewWidth(view)/2);
        view.setY(y - _getViewHeight(view)/2);
    }

    Util.Point _getViewCenter(View view) {
        return new Util.Point(view.getX() + _getViewWidth(view)/2, view.getY() + _getViewHeight(view)/2);
    }

    /**
     * The rotation is cleared around the placement and restored afterwards, so the centre is set
     * from unrotated geometry.
     */
    void _setCenter(float x, float y) {
        float rotation = getRotation();
        if (rotation == 0.0f) {
            _setViewCenter(ResizableView.this, x, y);
        } else {
            setRotation(0);
            _setViewCenter(ResizableView.this, x, y);
            setRotation(rotation);
        }
    }

    Util.Point _center() {
        float rotation = getRotation();
        Util.Point point;
        if (rotation == 0.0f) {
            point = _getViewCenter(ResizableView.this);
        } else {
            setRotation(0);
            point = _getViewCenter(ResizableView.this);
            setRotation(rotation);
        }
        return point;
    }

    /**
     * Reads the requested width from the layout params instead of the measured width, so new sizes
     * are usable immediately after setLayoutParams, before a layout pass. The params must be
     * FrameLayout.LayoutParams.
     */
    int _getViewWidth(View view) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        return lp.width;
    }

    int _getViewHeight(View view) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        return lp.height;
    }

    /**
     * Equivalent to rotating (anchor - 0.5) * contentSize by zRotation, because the half-dot
     * margins cancel. Callers run it after changing the size, layerAnchor or zRotation.
     */
    void _updateLayerPositionOffset() {
        Util.Point layerPositionOffsetPt = new Util.Point((layerAnchorX - 0.5f)*_getViewWidth(this), (layerAnchorY - 0.5f)*_getViewHeight(this));
        double[] t = _makeRotationAffineTransform(zRotation);
        layerPositionOffsetPt = _applyAffineTransformToPoint(layerPositionOffsetPt, t);
        layerPositionOffsetX = layerPositionOffsetPt.x;
        layerPositionOffsetY = layerPositionOffsetPt.y;
    }

    /**
     * Tests the handles in a fixed order, corners before edges, and returns the first one
     * Util.isTouchPointInView accepts, or null.
     */
    ImageView _getTouchDownDot(float x, float y) {
        return Util.isTouchPointInView(dotTL, x, y, 0,0,0,0) ? dotTL :
                Util.isTouchPointInView(dotTR, x, y, 0,0,0,0) ? dotTR :
                        Util.isTouchPointInView(dotBL, x, y, 0,0,0,0) ? dotBL :
                                Util.isTouchPointInView(dotBR, x, y, 0,0,0,0) ? dotBR :
                                        Util.isTouchPointInView(dotLeft, x, y, 0,0,0,0) ? dotLeft :
                                                Util.isTouchPointInView(dotTop, x, y, 0,0,0,0) ? dotTop :
                                                        Util.isTouchPointInView(dotRight, x, y, 0,0,0,0) ? dotRight :
                                                                Util.isTouchPointInView(dotBottom, x, y, 0,0,0,0) ? dotBottom : null;
    }

    /**
     * Sets the pivot to the anchor fraction of the layout size; for example, (0.5, 0.5) on a
     * 240x120 view gives a pivot of (120, 60).
     */
    void _setAnchorPoint(Util.Point anchorPoint, View view) {
        int viewWidth = _getViewWidth(view);
        int viewHeight = _getViewHeight(view);
        view.setPivotX(anchorPoint.x * viewWidth);
        view.setPivotY(anchorPoint.y * viewHeight);
    }

    /**
     * Returns the difference between the new anchor point and the current pivot, both rotated by
     * the view's rotation converted from degrees. At rotation 0, with a 100x100 view, anchor (1,
     * 0.5) and pivot (50, 50), it returns (50, 0).
     */
    Util.Point _positionOffsetOfAnchorPoint(Util.Point anchorPoint, View view) {
        int viewWidth = _getViewWidth(view);
        int viewHeight = _getViewHeight(view);
        Util.Point newPoint = new Util.Point(viewWidth*anchorPoint.x, viewHeight*anchorPoint.y);
        Util.Point oldPoint = new Util.Point(view.getPivotX(), view.getPivotY());
        double[] transform = _makeRotationAffineTransform(view.getRotation()*Math.PI/180.0);
        newPoint = _applyAffineTransformToPoint(newPoint, transform);
        oldPoint = _applyAffineTransformToPoint(oldPoint, transform);
        Util.Point position = new Util.Point();
        position.x -= oldPoint.x;
        position.x += newPoint.x;
        position.y -= oldPoint.y;
        position.y += newPoint.y;
        return position;
    }

    /**
     * Gives the central dot the view's unrotated centre in parent coordinates as its snapping
     * target. Callers must re-run this after the view moves, rotates or resizes.
     */
    void _updateAnchorPointDotMagneticPoints() {
        float rotation = getRotation();
        setRotation(0);
        Util.Point centerPt =new Util.Point(_getViewWidth(this)/2, _getViewHeight(this)/2);
        centerPt = Util.convertPoint(centerPt, this, (View)getParent());
        setRotation(rotation);
        dotCentralPoint.setMagneticCenterPoint(centerPt.x, centerPt.y);
    }

    /**
     * Six values in the order a, b, c, d, tx, ty, applied as x' = a*x + c*y + tx and y' = b*x +
     * d*y + ty. With y pointing down, a positive angle turns clockwise on screen, matching
     * View.setRotation.
     */
    double[] _makeRotationAffineTransform(double angle) {
        return new double[]{Math.cos(angle), Math.sin(angle), -Math.sin(angle), Math.cos(angle), 0, 0};
    }

    /**
     * Standard inverse of the 2x3 affine transform. A zero determinant leaves an all-zero result;
     * rotation matrices always have a determinant of 1.
     */
    double[] _invertAffineTransform(double[] t) {
        double[] transform = new double[6];
        double det = t[0]*t[3] - t[2]*t[1];
        if (det != 0) {
            transform[0] = t[3] / det;
            transform[1] = -t[1] / det;
            transform[2] = -t[2] / det;
            transform[3] = t[0] / det;
            transform[4] = (t[2]*t[5] - t[4]*t[3]) / det;
            transform[5] = (-t[0]*t[5] + t[1]*t[4]) / det;
        }
        return transform;
    }

    Util.Point _applyAffineTransformToPoint(Util.Point point, double[] transform) {
        Util.Point p=new Util.Point();
        p.x = (float)(transform[0] * point.x + transform[2] * point.y + transform[4]);
        p.y = (float)(transform[1] * point.x + transform[3] * point.y + transform[5]);
        return p;
    }

    /**
     * Law of cosines: returns the angle at ptA between the rays to ptB and ptC, in radians within
     * [0, π]. For A=(0,0), B=(1,0), C=(0,1), v = (1 + 1 - 2)/2 = 0, giving π/2. A zero-length side
     * or rounding outside [-1, 1] yields NaN, which callers check.
     */
    double _angleOfTriangle(Util.Point ptA, Util.Point ptB, Util.Point ptC) {
        double  a = Math.sqrt((ptC.x - ptB.x)*(ptC.x - ptB.x) + (ptC.y - ptB.y)*(ptC.y - ptB.y));
        double b = Math.sqrt((ptC.x - ptA.x)*(ptC.x - ptA.x) + (ptC.y - ptA.y)*(ptC.y - ptA.y));
        double c = Math.sqrt((ptA.x - ptB.x)*(ptA.x - ptB.x) + (ptA.y - ptB.y)*(ptA.y - ptB.y));

        double v = (b * b + c * c - a * a) / (2 * b * c);
        return Math.acos(v);
    }
}
