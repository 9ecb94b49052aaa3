/*
 * Interpolates a double array in a straight line, element by element, for an animator.
 */
package com.alletec.frotasoft;

import android.animation.TypeEvaluator;

/**
 * Moves each value of a double[] in a straight line from start to end, so an animator can carry a
 * latitude and longitude pair together. Both arrays must have the same length.
 */
public class DoubleArrayEvaluator implements TypeEvaluator<double[]> {

    @Override
    public double[] evaluate(float fraction, double[] startValue, double[] endValue) {
        double[] value = new double[startValue.length];
        for (int i = 0; i < value.length; i++) {
            // Fraction 0.25 from {10, 20} to {14, 28} gives {11, 22}, in a new array each call.
            value[i] = startValue[i] + fraction * (endValue[i] - startValue[i]);
        }
        return value;
    }
}
