/*
 * Starts MainActivity once the device finishes booting; any other broadcast delivered here is only
 * logged. NEW_TASK is set because the start comes from a receiver context rather than an activity.
 */
package com.lorrirex.i3dhidup.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorrirex.i3dhidup.MainActivity;

public class OnReboot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("LOG", "Relaunch");

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            Intent activityIntent = new Intent(context, MainActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);

        }
    }
}
