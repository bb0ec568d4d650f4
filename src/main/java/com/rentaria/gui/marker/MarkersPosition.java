/*
 * Holds a snapshot of a marker arrangement: a left arm of two points, a center point and a right
 * arm of two points. It has custom Java serialization and a tolerance-based comparison that
 * MarkerLayer uses to skip repeated updates.
 */
package com.rentaria.gui.marker;

import android.graphics.PointF;
import android.util.Pair;

import com.rentaria.utils.common.ExceptionsUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Used to save marker position
 */
public final class MarkersPosition implements Serializable {
    /**
     * Tolerance per coordinate, in the same relative units as marker x and y.
     */
    private static final float epsilon = 0.0001f;
    public transient Pair<PointF, PointF> leftArm;
    public transient PointF center;
    public transient Pair<PointF, PointF> rightArm;

    /**
     * A null arm or center is rejected; the points inside each Pair are not checked.
     */
    public MarkersPosition(Pair<PointF, PointF> leftArm, PointF center, Pair<PointF, PointF> rightArm) {
        ExceptionsUtils.throwIfArgumentIsNull(leftArm, "leftArm");
        ExceptionsUtils.throwIfArgumentIsNull(center, "center");
        ExceptionsUtils.throwIfArgumentIsNull(rightArm, "rightArm");
        this.leftArm = leftArm;
        this.center = center;
        this.rightArm = rightArm;
    }

    /**
     * Pair and PointF are not serializable, so the five points are written as x, y floats.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes ten floats in a fixed order that readObject must follow exactly.
        for (PointF point : new PointF[] { leftArm.first, leftArm.second, center, rightArm.first, rightArm.second }) {
            out.writeFloat(point.x);
            out.writeFloat(point.y);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // Java evaluates arguments left to right, so each point reads its x and then its y in the
        // order they were written.
        leftArm = Pair.create(new PointF(in.readFloat(), in.readFloat()), new PointF(in.readFloat(), in.readFloat()));
        center = new PointF(in.readFloat(), in.readFloat());
        rightArm = Pair.create(new PointF(in.readFloat(), in.readFloat()), new PointF(in.readFloat(), in.readFloat()));
    }

    private static boolean isApproximatelyEqual(PointF a, PointF b) {
        // Both coordinates must differ by less than epsilon: 0.5 and 0.50005 match, while 0.5 and
        // 0.5002 do not.
        return Math.abs(a.x - b.x) < epsilon && Math.abs(a.y - b.y) < epsilon;
    }

    public boolean isApproximatelyEqual(MarkersPosition other) {
        return isApproximatelyEqual(leftArm.first, other.leftArm.first) &&
                isApproximatelyEqual(leftArm.second, other.leftArm.second) &&
                isApproximatelyEqual(center, other.center) &&
                isApproximatelyEqual(rightArm.first, other.rightArm.first) &&
                isApproximatelyEqual(rightArm.second, other.rightArm.second);
    }

}
