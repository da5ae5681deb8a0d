package com.sonyericsson.advancedwidget.music;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;

/**
 * Stand-in for the device's 3D camera, which Robolectric leaves without its native part (its
 * getMatrix writes nothing): rotations about the three axes, seen in perspective from the
 * camera's usual distance of 576 pixels.
 */
@Implements(Camera.class)
public class CameraShadow {
    private static final float DISTANCE = 576;

    private final ArrayDeque<float[]> mSaved = new ArrayDeque<float[]>();
    /** Row-major 3x3 rotation. */
    private float[] mRotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    @Implementation
    protected void save() {
        mSaved.push(mRotation.clone());
    }

    @Implementation
    protected void restore() {
        mRotation = mSaved.pop();
    }

    @Implementation
    protected void rotateX(float degrees) {
        float c = cos(degrees), s = sin(degrees);
        concat(new float[] {1, 0, 0, 0, c, -s, 0, s, c});
    }

    @Implementation
    protected void rotateY(float degrees) {
        float c = cos(degrees), s = sin(degrees);
        concat(new float[] {c, 0, s, 0, 1, 0, -s, 0, c});
    }

    @Implementation
    protected void rotateZ(float degrees) {
        float c = cos(degrees), s = sin(degrees);
        concat(new float[] {c, -s, 0, s, c, 0, 0, 0, 1});
    }

    /** A point (x, y) of the plane z = 0 goes through the rotation, then the projection. */
    @Implementation
    protected void getMatrix(Matrix matrix) {
        float[] r = mRotation;
        matrix.setValues(new float[] {r[0], r[1], 0, r[3], r[4], 0,
                r[6] / DISTANCE, r[7] / DISTANCE, 1});
    }

    private void concat(float[] m) {
        float[] r = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int k = 0; k < 3; k++) {
                    r[row * 3 + col] += mRotation[row * 3 + k] * m[k * 3 + col];
                }
            }
        }
        mRotation = r;
    }

    private static float cos(float degrees) {
        return (float)Math.cos(Math.toRadians(degrees));
    }

    private static float sin(float degrees) {
        return (float)Math.sin(Math.toRadians(degrees));
    }
}
