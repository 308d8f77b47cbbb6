/*
 * String constants naming the Android device-power and reboot permissions.
 */
package com.lorrirex.i3dhidup;

public final class Manifest {
    public static final class permission {
        public static final String DEVICE_POWER = "android.permission.DEVICE_POWER";
        public static final String REBOOT = "android.permission.REBOOT";
    }
}
