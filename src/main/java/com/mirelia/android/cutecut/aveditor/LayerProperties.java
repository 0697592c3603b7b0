/*
 * Plain holder of a layer's position, scale, rotations, transparency and anchor point, built by
 * the segment classes for a destination size.
 */
package com.mirelia.android.cutecut.aveditor;

import com.mirelia.android.cutecut.Util;

public class LayerProperties {
    public Util.Point position;
    public float xscale;
    public float yscale;
    public float xrotation;
    public float yrotation;
    public float zrotation;
    public float transparency;
    public Util.Point anchorPoint;

    /**
     * Defaults give an unscaled, unrotated layer at the origin with transparency 0 and its anchor
     * at the centre.
     */
    LayerProperties() {
        position = new Util.Point();
        xscale = yscale = 1.0f;
        xrotation = yrotation = zrotation = 0.0f;
        transparency = 0.0f;
        anchorPoint = new Util.Point(0.5f, 0.5f);
    }
}
