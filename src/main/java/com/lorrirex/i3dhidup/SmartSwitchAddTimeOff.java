package com.lorrirex.i3dhidup;

/**
 * Adds a time at which the smart switch turns the power off.
 */
public class SmartSwitchAddTimeOff extends SmartSwitchAddTimeOn {

    public SmartSwitchAddTimeOff() {
        switchAction = "off";
    }
}
