/*
 * Handles a scheduled-timer broadcast whose "action_type" extra is "rerun" or "reboot", and writes
 * one line per broadcast to a log file in external storage. When a network is up, a background
 * task first reports device identity, memory settings and current memory usage to a status
 * endpoint, and acts only if the server answers with code "1". When no network is up, it acts at
 * once without reporting. A rerun kills the other running processes and starts a launcher
 * package's activity; a reboot runs "reboot p" through su. onReceive stores the action, timer
 * text, context and memory usage in fields that the tasks and their response callbacks read later.
 */
package com.lorrirex.i3dhidup.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerSchedule extends BroadcastReceiver  {

    /**
     * Set from the intent extras on each broadcast and read later by the log writer and by the
     * asynchronous callbacks; action must be non-null, since every branch calls action.equals.
     */
    String action, timer;
    /**
     * Kept so the rerun callback in CallSendStatus can reach system services and start an activity
     * after onReceive has returned.
     */
    Context context;
    /**
     * Memory usage as a whole percentage, sent as the "current_memory" query parameter; it stays 0
     * until onReceive has computed it.
     */
    int apercentUsage = 0;
    /**
     * Both the network branch and the offline branch append to the log before acting, so every
     * broadcast is recorded whichever path it takes.
     */
    @Override
    public void onReceive(Context c, Intent intent) {
        context = c;
        Log.d("TIMER SCHEDULE", "" +intent.getStringExtra("action_type"));
        Log.d("TIMER SCHEDULE ID", "" +intent.getStringExtra("id"));
        Log.d("TIMER SCHEDULE TIMER", "" +intent.getStringExtra("timer"));
        Log.d("TRIGGER TIMER", "" +intent.getStringExtra("trigger_timer"));

        action = intent.getStringExtra("action_type");
        timer  = intent.getStringExtra("timer");

        // The memory figures are only printed or sent to the server; no branch below depends on
        // them.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        double availableMegs = mi.availMem / 1048576L;
        System.out.println("Total memory " + mi.totalMem);
        System.out.println("Available memory " + availableMegs);
        // Usage is the complement of the available share; for example, totalMem of 4096 MiB and
        // availMem of 1024 MiB give percentAvail 25 and percentUsage 75.
        double percentAvail = (  (double)mi.availMem / (double)mi.totalMem) * 100;
        double percentUsage = 100 - percentAvail;
        System.out.println("Percentage available " + percentAvail);
        System.out.println("Percentage Usage " + percentUsage);
        System.out.println("MAX_MEMORY_LEVEL " + ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE);
        // Math.round makes 74.6 become 75 before it is stored for the status request.
        apercentUsage = (int) Math.round(percentUsage);

        // Counts a connecting network as connected, so a report may be attempted on a link that is
        // not fully up; if the request then fails, onError only logs it and nothing further
        // happens.
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // Online, the rerun or reboot waits on the server's reply; an action other than "rerun" or
        // "reboot" only writes the log line.
        if(isConnected) {
            appendTimerScheduleLog();
            if(action.equals("rerun")){
                // Returns at once; the task's request and its callback run after onReceive has
                // finished.
                new CallSendStatus().execute();
            }

            else if(action.equals("reboot")){
                new CallSendStatusReboot().execute();
            }

        }

        else {
            appendTimerScheduleLog();
            // Offline path: the same kill-and-relaunch that CallSendStatus performs after a
            // successful report, done here without any server confirmation.
            if(action.equals("rerun")){
                ActivityManager actManager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);

                // Kill every running process except this app and TeamViewer
                List<ActivityManager.RunningAppProcessInfo> procInfos = actManager.getRunningAppProcesses();
                // Each process whose name matches neither of the two names below, compared
                // case-insensitively, is targeted three ways: by pid through killProcess, by an
                // explicit SIGNAL_KILL, and by name through killBackgroundProcesses.
                for(int idx = 0; idx < procInfos.size(); idx++) {
                    if(!procInfos.get(idx).processName.equalsIgnoreCase("com.lorrirex.i3dhidup") && !procInfos.get(idx).processName.equalsIgnoreCase("com.teamviewer.host.market")) {
                        android.os.Process.killProcess(procInfos.get(idx).pid);
                        android.os.Process.sendSignal(procInfos.get(idx).pid, android.os.Process.SIGNAL_KILL);
                        actManager.killBackgroundProcesses(procInfos.get(idx).processName);
                    }
                }
                try {
                    // getLaunchIntentForPackage returns null when the package has no launch
                    // activity, so the addFlags call would throw; the catch below turns that into
                    // a log line.
                    Intent LaunchIntent = c.getPackageManager().
                            getLaunchIntentForPackage("com.lorrirex.fmt");
                    // NEW_TASK is required because a receiver context is not an activity;
                    // SINGLE_TOP reuses the activity if it is already on top.
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // These extras are passed to the launched activity; status "7" and the remark
                    // with the timer text are sent here, separate from the "6" and "8" values used
                    // in the status requests.
                    LaunchIntent.putExtra("mode", "1");
                    LaunchIntent.putExtra("package", "com.lorrirex.i3hidup");
                    LaunchIntent.putExtra("command_id", "0");
                    LaunchIntent.putExtra("status", "7");
                    LaunchIntent.putExtra("remark", "i3D Restart after Schedule Timer Rerun i3D at "+timer);
                    c.startActivity(LaunchIntent);
                }
                catch (Exception e) {
                    Log.d("TM SEND STATUS", "Failed to Rerun app :" + e);

                }

            }

            else if(action.equals("reboot")){
                // Runs only offline; online, the reboot waits for the server reply in
                // CallSendStatusReboot.
                try {
                    Runtime.getRuntime()
                            .exec(new String[]{ "su", "-c", "reboot p" });
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Appends one line of the form "TIMER ACTION : <action>, TIMER SCHEDULE at : <timer> , DATE
     * INSERT : <yyyy-MM-dd HH:mm:ss>" to timer_schedule.file in the external storage root.
     */
    public void  appendTimerScheduleLog(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());

        File dcim = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        File logFile = new File(dcim,"timer_schedule.file");
        // A failed create is only printed; the FileWriter below still tries to open the file and
        // reports its own IOException if that also fails.
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        //BufferedWriter for performance, true to set append to file flag
        // Closing it flushes the line; it is closed whether or not the write fails.
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)))
        {
            buf.append("TIMER ACTION : "+action+", TIMER SCHEDULE at : "+timer+" , DATE INSERT : "+currentDateandTime);
            buf.newLine();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reports status "8" with a reboot remark, then reboots only if the JSON reply has "code"
     * equal to "1".
     */
    private class CallSendStatusReboot extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("TM SEND STATUS", "CallSendStatus() Start");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The endpoint is built from the host and reseller path held in ReadFile; the query
            // parameters below are appended by the library.
            String sendStatusApi = ReadFile.HOST+ReadFile.API_RESELLER_PATH+"live/send_status?";
            // The request is queued and doInBackground returns null without waiting, so the reboot
            // happens later in the listener, not in this background thread.
            AndroidNetworking.get(sendStatusApi)
                    .addQueryParameter("android_id",ReadFile.ANDROID_ID)
                    .addQueryParameter("device_id",ReadFile.DEVICE_ID)
                    .addQueryParameter("mac_address",ReadFile.MAC_ADDRESS)
                    .addQueryParameter("keycode",ReadFile.KEYCODE)
                    .addQueryParameter("fmt_code",ReadFile.FMT_CODE)
                    .addQueryParameter("client_code",ReadFile.CLIENT_CODE)
                    .addQueryParameter("host",ReadFile.HOST)
                    .addQueryParameter("cms_path",ReadFile.CMS_PATH)
                    .addQueryParameter("api_path",ReadFile.API_PATH)
                    .addQueryParameter("api_reseller_path",ReadFile.API_RESELLER_PATH)
                    .addQueryParameter("phone_model",ReadFile.PHONE_MODEL)
                    .addQueryParameter("brand",ReadFile.BRAND)
                    .addQueryParameter("android_version",ReadFile.ANDROID_VERSION)
                    .addQueryParameter("app_version_code",ReadFile.APP_VERSION_CODE)
                    .addQueryParameter("app_version_name",ReadFile.APP_VERSION_NAME)
                    .addQueryParameter("last_running",ReadFile.DATE_TIME_INSERT)
                    .addQueryParameter("max_memory",String.valueOf(ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE))
                    .addQueryParameter("warning_memory",String.valueOf(ReadHidupSetting.MEMORY_WARNING_PERCENTAGE))
                    .addQueryParameter("current_memory",String.valueOf(apercentUsage))
                    .addQueryParameter("max_time",String.valueOf(ReadHidupSetting.MAX_MINUTE_LAST_ONLINE))
                    .addQueryParameter("autorun",String.valueOf(ReadHidupSetting.AUTORUN))
                    .addQueryParameter("autoreboot",String.valueOf(ReadHidupSetting.AUTOREBOOT))
                    .addQueryParameter("status","8")
                    .addQueryParameter("remark","Schedule Timer. Reboot Device at "+timer)
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("TM SEND STATUS", "CallSendStatus success");
                            try {
                                // getString throws JSONException when "code" is missing; that is
                                // caught below, so a reply without "code" or with any other value
                                // leaves the device running.
                                if(response.getString("code").equals("1")){
                                    try {
                                        Runtime.getRuntime()
                                                .exec(new String[]{ "su", "-c", "reboot p" });
                                    }
                                    catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                        @Override
                        public void onError(ANError error) {
                            // A nonzero error code is the HTTP status the server returned; zero
                            // means no server response was received, so it is logged as an IO
                            // error. In both cases the action is dropped.
                            if (error.getErrorCode() != 0) {
                                // received error from server
                                Log.e("TM SEND STATUS", "SendStatus API: Server Error " + error.getErrorCode());
                            }
                            else {
                                Log.e("TM SEND STATUS", "SendStatus API : IOError");

                            }


                        }
                    });

            // Nothing is passed to onPostExecute, because the outcome arrives later through the
            // listener.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Reports status "6" with a rerun remark; only when the reply has "code" equal to "1" does the
     * listener perform the same kill-and-relaunch as the offline path.
     */
    private class CallSendStatus extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("TM SEND STATUS", "CallSendStatus() Start");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String sendStatusApi = ReadFile.HOST+ReadFile.API_RESELLER_PATH+"live/send_status?";
            // The query is the same as in CallSendStatusReboot except for the status and remark
            // values.
            ANRequest request = AndroidNetworking.get(sendStatusApi)
                    .addQueryParameter("android_id",ReadFile.ANDROID_ID)
                    .addQueryParameter("device_id",ReadFile.DEVICE_ID)
                    .addQueryParameter("mac_address",ReadFile.MAC_ADDRESS)
                    .addQueryParameter("keycode",ReadFile.KEYCODE)
                    .addQueryParameter("fmt_code",ReadFile.FMT_CODE)
                    .addQueryParameter("client_code",ReadFile.CLIENT_CODE)
                    .addQueryParameter("host",ReadFile.HOST)
                    .addQueryParameter("cms_path",ReadFile.CMS_PATH)
                    .addQueryParameter("api_path",ReadFile.API_PATH)
                    .addQueryParameter("api_reseller_path",ReadFile.API_RESELLER_PATH)
                    .addQueryParameter("phone_model",ReadFile.PHONE_MODEL)
                    .addQueryParameter("brand",ReadFile.BRAND)
                    .addQueryParameter("android_version",ReadFile.ANDROID_VERSION)
                    .addQueryParameter("app_version_code",ReadFile.APP_VERSION_CODE)
                    .addQueryParameter("app_version_name",ReadFile.APP_VERSION_NAME)
                    .addQueryParameter("last_running",ReadFile.DATE_TIME_INSERT)
                    .addQueryParameter("max_memory",String.valueOf(ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE))
                    .addQueryParameter("warning_memory",String.valueOf(ReadHidupSetting.MEMORY_WARNING_PERCENTAGE))
                    .addQueryParameter("current_memory",String.valueOf(apercentUsage))
                    .addQueryParameter("max_time",String.valueOf(ReadHidupSetting.MAX_MINUTE_LAST_ONLINE))
                    .addQueryParameter("autorun",String.valueOf(ReadHidupSetting.AUTORUN))
                    .addQueryParameter("autoreboot",String.valueOf(ReadHidupSetting.AUTOREBOOT))
                    .addQueryParameter("status","6")
                    .addQueryParameter("remark","Schedule Timer. Rerun i3D at "+timer)
                    .setPriority(Priority.HIGH)
                    .build();
            // The listener reads the fields action, timer and context when the reply arrives, not
            // when the task was created.
            request.getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if(response.getString("code").equals("1")){
                                    // The check reads the field at reply time; this task is only
                                    // started from the rerun branch of onReceive.
                                    if(action.equals("rerun")){
                                        Log.d("TM SEND STATUS", "CallSendStatus success");
                                        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

                                        // Kill every running process except this app and TeamViewer
                                        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
                                        // The same three-step kill as the offline path, sparing
                                        // only the two listed process names.
                                        for(int idx = 0; idx < procInfos.size(); idx++) {
                                            if(!procInfos.get(idx).processName.equalsIgnoreCase("com.lorrirex.i3dhidup") && !procInfos.get(idx).processName.equalsIgnoreCase("com.teamviewer.host.market")) {
                                                android.os.Process.killProcess(procInfos.get(idx).pid);
                                                android.os.Process.sendSignal(procInfos.get(idx).pid, android.os.Process.SIGNAL_KILL);
                                                activityManager.killBackgroundProcesses(procInfos.get(idx).processName);
                                            }
                                        }
                                        // A missing launch intent or a failed start is caught and
                                        // logged; the processes have already been killed by then.
                                        try {
                                            Intent LaunchIntent = context.getPackageManager().
                                                    getLaunchIntentForPackage("com.lorrirex.fmt");
                                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            LaunchIntent.putExtra("mode", "1");
                                            LaunchIntent.putExtra("package", "com.lorrirex.i3hidup");
                                            LaunchIntent.putExtra("command_id", "0");
                                            LaunchIntent.putExtra("status", "7");
                                            LaunchIntent.putExtra("remark", "i3D Restart after Schedule Timer Rerun i3D at "+timer);
                                            context.startActivity(LaunchIntent);
                                        }
                                        catch (Exception e) {
                                            Log.d("TM SEND STATUS", "Failed to Rerun app :" + e);

                                        }



                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                        @Override
                        public void onError(ANError error) {
                            if (error.getErrorCode() != 0) {
                                // received error from server
                                Log.e("TM SEND STATUS", "SendStatus API: Server Error " + error.getErrorCode());
                            }
                            else {
                                Log.e("TM SEND STATUS", "SendStatus API : IOError");

                            }

                        }
                    });
            // Returns before the request completes; success and failure are handled only by the
            // listener above.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }
}
