/*
 * Shared behaviour for visual segments: user and transition transforms are turned into
 * LayerProperties for a given output size. Rotation steps are 90 degrees, and flips are stored as
 * a rotation of pi about the Y axis (horizontal) or X axis (vertical). Each flip getter reports
 * true for any non-zero rotation on that axis. User rotations are wrapped to the range -270 to 270
 * degrees, while transition rotations are changed in radians with no wrapping.
 */
package com.mirelia.android.cutecut.aveditor;

import android.support.v4.util.ArrayMap;

import com.mirelia.android.cutecut.Util;

public class LayerSegment extends Segment {

    LayerSegment(SegmentListener _listener) {
        super(_listener);
    }

    LayerSegment(ArrayMap<String, Object> properties, SegmentListener listener) {
        super(properties, listener);
    }

    LayerSegment(LayerSegment other, float rangeStart, SegmentListener listener) {
        super(other, rangeStart, listener);
    }
 
    @Override
    public void setUserTransformClockwiseRotation() {
        double rotation = userTransformRotation() * 180.0 / Math.PI;

        int rot = (int)rotation;
        rot = (rot + 90) % 360;
        rotation = rot * Math.PI / 180;

        setUserTransformRotation((float)rotation);
    }

    @Override
    public void setUserTransformCounterclockwiseRotation() {
        double rotation = userTransformRotation() * 180.0 / Math.PI;

        int rot = (int)rotation;
        rot = (rot - 90) % 360;
        rotation = rot * Math.PI / 180;

        setUserTransformRotation((float)rotation);
    }

    @Override
    public void setUserTransformHorizontalFlip(boolean flip) {
        // A horizontal flip is a half turn about the Y axis. Clearing it sets that rotation to 0,
        // which also drops any other Y rotation.
        if (flip) {
            setUserTransformRotationY((float)Math.PI);
        } else {
            setUserTransformRotationY(0);
        }
    }

    @Override
    public boolean userTransformHorizontalFlip() {
        return( userTransformRotationY() != 0 );
    }

    @Override
    public void setUserTransformVerticalFlip(boolean flip) {
        // A vertical flip is a half turn about the X axis, set and cleared like the horizontal
        // one.
        if (flip) {
            setUserTransformRotationX((float)Math.PI);
        } else {
            setUserTransformRotationX(0);
        }
    }

    @Override
    public boolean userTransformVerticalFlip() {
        return ( userTransformRotationX() != 0 );
    }

    @Override
    public void setTransitionClockwiseRotation(int tId, boolean isBegin) {
        double rotation = transitionRotation(tId, isBegin);
        rotation += (Math.PI / 2);
        setTransitionRotation(tId, isBegin, (float)rotation);
    }

    @Override
    public void setTransitionCounterclockwiseRotation(int tId, boolean isBegin) {
        double rotation = transitionRotation(tId, isBegin);
        rotation -= (Math.PI / 2);
        setTransitionRotation(tId, isBegin, (float)rotation);
    }

    @Override
    public void setTransitionHorizontalFlip(int tId, boolean isBegin, boolean flip) {
        if (flip) {
            setTransitionRotationY(tId, isBegin, (float)Math.PI);
        } else {
            setTransitionRotationY(tId, isBegin, 0);
        }
    }

    @Override
    public boolean transitionHorizontalFlip(int tId, boolean isBegin) {
        return( transitionRotationY(tId, isBegin) != 0 );
    }

    @Override
    public void setTransitionVerticalFlip(int tId, boolean isBegin, boolean flip) {
        if (flip) {
            setTransitionRotationX(tId, isBegin, (float)Math.PI);
        } else {
            setTransitionRotationX(tId, isBegin, 0);
        }
    }

    @Override
    public boolean transitionVerticalFlip(int tId, boolean isBegin) {
        return ( transitionRotationX(tId, isBegin) != 0 );
    }

    @Override
    public boolean isVisual() {
        return true;
    }

    @Override
    public LayerProperties layerPropertiesWithDestinationSize(Util.Size destSize) {
        LayerProperties props = new LayerProperties();

        props.position = new Util.Point(destSize.width / 2.0f, destSize.height / 2.0f);
        Util.Point userTransformTranslation = userTransformTranslation();
        Util.Point userTransformScale = userTransformScale();
        float userTransformTransparency = userTransparency();

        props.position.x += (destSize.width * userTransformTranslation.x);
        props.position.y += (destSize.height * userTransformTranslation.y);
        props.xscale = userTransformScale.x;
        props.yscale = userTransformScale.y;
        props.zrotation = userTransformRotation();

        props.xrotation = userTransformRotationX();
        props.yrotation = userTransformRotationY();
        props.transparency = userTransformTransparency;
        props.anchorPoint = userTransformAnchorPoint();

        return props;
    }

    @Override
    public LayerProperties transitionLayerProperties(int tId, boolean isBegin, Util.Size destSize) {
        LayerProperties props = new LayerProperties();

        // Same mapping as the user transform, but uses the values stored for the given transition
        // id and for its begin or end state.
        props.position = new Util.Point(destSize.width / 2.0f, destSize.height / 2.0f);
        Util.Point userTransformTranslation = transitionTranslation(tId, isBegin);
        Util.Point userTransformScale = transitionScale(tId, isBegin);
        float userTransformTransparency = transitionTransparency(tId, isBegin);

        props.position.x += (destSize.width * userTransformTranslation.x);
        props.position.y += (destSize.height * userTransformTranslation.y);
        props.xscale = userTransformScale.x;
        props.yscale = userTransformScale.y;
        props.zrotation = transitionRotation(tId, isBegin);

        props.xrotation = transitionRotationX(tId, isBegin);
        props.yrotation = transitionRotationY(tId, isBegin);
        props.transparency = userTransformTransparency;
        props.anchorPoint = transitionAnchorPoint(tId, isBegin);

        return props;
    }
}
