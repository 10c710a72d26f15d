/*
 * Holds the app's custom permission names as string constants for use in code.
 */
package com.oblato.mytruck;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.oblato.mytruck.permission.C2D_MESSAGE";
        public static final String PRIVATE="com.oblato.mytruck.permission.PRIVATE";
    }
}
