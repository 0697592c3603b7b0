/*
 * A base for audio-only segments with no trim of their own. It reports a trim start of 0 and a
 * trim duration equal to the range duration, and its trim setters ignore their input.
 * `MusicSegment` overrides all four methods with values stored in the properties map.
 */
package com.mirelia.android.cutecut.aveditor;

import android.support.v4.util.ArrayMap;

public class SoundSegment extends Segment {

    SoundSegment(SegmentListener listener) {
        super(listener);
    }

    SoundSegment(ArrayMap<String, Object> _properties, SegmentListener _listener) {
        super(_properties, _listener);
    }

    SoundSegment(SoundSegment otherSegment, float newRangeStart, final SegmentListener _listener) {
        super(otherSegment, newRangeStart, _listener);
    }

    public float trimStart() { return 0; }

    public void setTrimStart(float trimStart) {
    }

    public float trimDuration() { return rangeDuration(); }

    public void setTrimDuration(float trimDuration) { }
}
