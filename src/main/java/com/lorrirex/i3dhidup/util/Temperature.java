package com.lorrirex.i3dhidup.util;

import com.lorrirex.i3dhidup.FileIO;

import java.io.File;

public class Temperature {

    /**
     * CPU temperature in degrees C, read from the first thermal zone, which reports millidegrees.
     * 0 when the device has no thermal zone.
     */
    public static float getCpuTemperature() {
        String temp = FileIO.read(new File("/sys/class/thermal/thermal_zone0/temp"));
        return temp == null ? 0 : Float.parseFloat(temp.trim()) / 1000f;
    }
}
