// Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl: only setLights,
// which here just remembers the last level asked for.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lights;

    public static void setLights(int num, int level) {
        // num is ignored, unlike the real call.
        lights = level;
    }
}
