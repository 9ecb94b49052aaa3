/*
 * Holds one global on/off switch that any code can change; it is false until some code sets it.
 */
package com.alletec.frotasoft;

public class FeatureFlags {
    public static boolean enabled = false;
}
