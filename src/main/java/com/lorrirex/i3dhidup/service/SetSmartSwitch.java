/*
 * Each broadcast formats the current device time and passes it to SmartSwitchActivity.setTime.
 */
package com.lorrirex.i3dhidup.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrirex.i3dhidup.SmartSwitchActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sets the smart switch's clock to the device's time.
 */
public class SetSmartSwitch extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Twelve digits: two each for year, month, day, 24-hour hour, minute and second.
        SmartSwitchActivity.setTime(new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date()));
    }
}
