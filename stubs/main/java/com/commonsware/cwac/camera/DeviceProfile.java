// Stand-in for the CWAC camera library (not served): the picture heights this device takes.
package com.commonsware.cwac.camera;

public class DeviceProfile {
    public int getMinPictureHeight() {
        return 0;
    }

    public int getMaxPictureHeight() {
        return Integer.MAX_VALUE;
    }
}
