/*
 * Holds a process-wide demo mode flag in one static field, read and written through static
 * accessors.
 */
package com.oblato.mytruck;

public class DemoModeManager {

    public static boolean demoModeActivated;

    public static boolean isDemoModeActivated() {
        return demoModeActivated;
    }

    public static void setDemoModeActivated(boolean activated) {
        DemoModeManager.demoModeActivated = activated;
    }
}
