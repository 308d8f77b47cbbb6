/*
 * Measures memory use, and only when a network is active or connecting, sets status "1" with its
 * remark and sends them through MemoryUsage's CallSendStatus.
 */
package com.lorrirex.i3dhidup.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Periodic status report. When online, it sends MemoryUsage's status request, with memory
 * measured the same way, as status "1": the device is running.
 */
public class SendStatus extends MemoryUsage {
    public static boolean running_send_status = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        running_send_status = true;

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // Percent used is 100 minus available over total times 100, rounded; for example, 2048 MB
        // total with 512 MB free gives 75.
        apercentUsage = (int) Math.round(100.0 - (double) mi.availMem / (double) mi.totalMem * 100.0);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no network; memory is still measured, but nothing
        // is sent.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            status = "1";
            remark = "i3DHidup running";
            new CallSendStatus().execute();
        }
    }
}
