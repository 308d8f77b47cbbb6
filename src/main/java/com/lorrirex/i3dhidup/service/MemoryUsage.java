/*
 * Samples device RAM each time the receiver fires, appends the usage to a log file on external
 * storage, and reacts when usage passes configured thresholds. onReceive puts its results into the
 * fields status, remark, command and apercentUsage, and the inner async tasks read those fields
 * when they build their requests. When a network is up, usage is reported, and the configured
 * action may send a status call whose success handler restarts the launch package or queues a
 * reboot command. When offline, the receiver instead kills other processes and relaunches that
 * package, or schedules a root reboot. Server URLs and device identifiers come from ReadFile's
 * static fields, so they are expected to be filled before this receiver runs.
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
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.lorrirex.i3dhidup.util.Temperature;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.lorrirex.i3dhidup.service.ReadFile.ANDROID_ID;
import static com.lorrirex.i3dhidup.service.ReadFile.ANDROID_VERSION;
import static com.lorrirex.i3dhidup.service.ReadFile.API_PATH;
import static com.lorrirex.i3dhidup.service.ReadFile.API_RESELLER_PATH;
import static com.lorrirex.i3dhidup.service.ReadFile.APP_VERSION_CODE;
import static com.lorrirex.i3dhidup.service.ReadFile.APP_VERSION_NAME;
import static com.lorrirex.i3dhidup.service.ReadFile.BRAND;
import static com.lorrirex.i3dhidup.service.ReadFile.CLIENT_CODE;
import static com.lorrirex.i3dhidup.service.ReadFile.CMS_PATH;
import static com.lorrirex.i3dhidup.service.ReadFile.DATE_TIME_INSERT;
import static com.lorrirex.i3dhidup.service.ReadFile.DEVICE_ID;
import static com.lorrirex.i3dhidup.service.ReadFile.FMT_CODE;
import static com.lorrirex.i3dhidup.service.ReadFile.HOST;
import static com.lorrirex.i3dhidup.service.ReadFile.KEYCODE;
import static com.lorrirex.i3dhidup.service.ReadFile.MAC_ADDRESS;
import static com.lorrirex.i3dhidup.service.ReadFile.PHONE_MODEL;

public class MemoryUsage extends BroadcastReceiver {
    public static boolean running_check_memory = false;
    /**
     * Context of the latest broadcast, kept so the status task's response handler can pass it to
     * rerunDisplayApp after the network call returns.
     */
    Context context;
    /**
     * State shared with the async tasks: status and remark are sent by CallSendStatus, and command
     * picks its follow-up ("rerun" or "reboot") and is sent by CallAddCommand. onReceive does not
     * reset them, so on a reused instance a value from an earlier call remains until overwritten.
     */
    String command = "", remark = "", status = "";
    /**
     * Usage percentage rounded to a whole number, for example 62.5 becomes 63 and 73.4 becomes 73.
     * Both CallSendStatus and CallUsageMonitor send it as current_memory.
     */
    int apercentUsage = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Whole megabytes of free memory: availMem is divided by 1,048,576 (2^20) in long
        // arithmetic, so the fraction is dropped before widening to double. It is used only for
        // the console print.
        double availableMegs = mi.availMem / 1048576L;
        System.out.println("Total memory "+mi.totalMem);
        System.out.println("Available memory "+availableMegs);

        // Both operands are cast first so the ratio keeps its fraction. For example, 1,536 MB free
        // of 4,096 MB gives 37.5% available and 62.5% used.
        double percentAvail = (double)mi.availMem / (double)mi.totalMem * 100.0;
        double percentUsage = 100.0 - percentAvail;

        System.out.println("Percentage available "+percentAvail);
        System.out.println("Percentage Usage "+percentUsage);
        System.out.println("MAX_MEMORY_LEVEL "+ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE);

        // The rounded copy is stored before any task starts, because the tasks read it later from
        // their background work.
        apercentUsage = (int) Math.round(percentUsage);

        // The log line records the unrounded percentage, for example 62.5 rather than 63.
        appendMemoryLog(String.valueOf(percentUsage));

        Log.d("MEMORY","MEMORY_CRITICAL_PERCENTAGE :"+ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE);
        Log.d("MEMORY","MEMORY_WARNING_PERCENTAGE :"+ReadHidupSetting.MEMORY_WARNING_PERCENTAGE);

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Connected means an active network exists and is connected or connecting. A null active
        // network counts as offline.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // Usage and CPU temperature are reported on every connected broadcast, whether or not any
        // threshold is crossed.
        if (isConnected){
            new CallUsageMonitor().execute();
        }

        // A critical threshold of zero or less turns off all threshold handling, including the
        // warning level.
        if (ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE > 0) {
            Log.d("MEMORY", "percentUsage" + percentUsage);
            // The comparison is strictly greater than, so usage exactly at the threshold does not
            // count. Critical is tested first, so with critical 90 and warning 80, 85% takes the
            // warning branch and 95% the critical one.
            if (percentUsage > ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE) {
                status = "4";
                remark = "Critical RAM Usage.";

                if (isConnected) {
                    // Online actions: 0 does nothing, 1 only reports status, 2 reports and asks
                    // for a rerun, and 3 reports and asks for a reboot; any other value does
                    // nothing. The rerun or reboot happens later in the status response handler,
                    // and only when AUTORUN is 1.
                    if(ReadHidupSetting.MEMORY_CRITICAL_ACTION != 0){
                        if(ReadHidupSetting.MEMORY_CRITICAL_ACTION == 1){
                            new CallSendStatus().execute();
                        }else if (ReadHidupSetting.MEMORY_CRITICAL_ACTION == 2){
                            command = "rerun";
                            new CallSendStatus().execute();
                        }else if (ReadHidupSetting.MEMORY_CRITICAL_ACTION == 3){
                            command = "reboot";
                            new CallSendStatus().execute();
                        }
                    }
                }else{
                    // Offline, no status can be sent, so the action is carried out on the device
                    // itself.
                    ActivityManager aManager =
                            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> procInfos =
                            aManager.getRunningAppProcesses();
                    // offline mode: restart the app, or reboot the device for action 3
                    if(ReadHidupSetting.MEMORY_CRITICAL_ACTION == 0 || ReadHidupSetting.MEMORY_CRITICAL_ACTION == 1
                            || ReadHidupSetting.MEMORY_CRITICAL_ACTION == 2){
                        // Actions 0, 1 and 2 all restart when offline, so even a report-only
                        // setting kills processes without a network. Each listed process is
                        // stopped three ways (direct kill, SIGKILL, and a background kill by
                        // name), except this package and the second excluded package.
                        for(int idx=0;idx<procInfos.size();idx++){
                            if (!procInfos.get(idx).processName.equalsIgnoreCase("com.lorrirex.i3dhidup")
                                    && !procInfos.get(idx).processName.equalsIgnoreCase("com.teamviewer.host.market")) {
                                Process.killProcess(procInfos.get(idx).pid);
                                Process.sendSignal(procInfos.get(idx).pid, Process.SIGNAL_KILL);
                                aManager.killBackgroundProcesses(procInfos.get(idx).processName);
                            }
                        }

                        //relaunch com.lorrirex.fmt
                        try {
                            appendMemoryLog("Restart App, Offline Mode.");
                            // getLaunchIntentForPackage returns null when the package has no
                            // launcher entry. The exception that follows is caught below and
                            // logged, so the rest of onReceive still runs.
                            Intent LaunchIntent = context.getPackageManager()
                                    .getLaunchIntentForPackage("com.lorrirex.fmt" );
                            // NEW_TASK is required to start an activity from a receiver's context.
                            // SINGLE_TOP reuses an instance already on top instead of stacking
                            // another.
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            LaunchIntent.putExtra("package", "com.lorrirex.i3hidup");
                            // Extras tell the relaunched app about the restart: command_id is
                            // fixed at 0 here, whereas rerunDisplayApp passes its caller's id, and
                            // status 5 is the same in both.
                            LaunchIntent.putExtra("command_id", "0");
                            LaunchIntent.putExtra("status", "5");
                            LaunchIntent.putExtra("remark", "i3D Restart after Memory Critical, Offline mode.");
                            context.startActivity( LaunchIntent );
                        }catch(Exception e){
                            Log.d("MEMORY USAGE","Failed to Rerun app :"+e);
                        }
                    }else if (ReadHidupSetting.MEMORY_CRITICAL_ACTION == 3){
                        command = "reboot";

                        // This is logged before the delay, so the log line is on disk before the
                        // reboot runs.
                        appendMemoryLog("Reboot Device, Offline Mode.");

                        // The Handler is bound to the thread running onReceive, the main thread,
                        // and the reboot is posted to run 15,000 ms (15 s) later.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The command runs through su, so it only takes effect on a
                                    // device that grants root. Any failure to start it is
                                    // swallowed silently.
                                    Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot p"});
                                } catch (Exception e) {
                                }
                            }
                        }, 15000);
                    }
                }
            }else if (percentUsage > ReadHidupSetting.MEMORY_WARNING_PERCENTAGE) {
                // Handled like the critical branch, but driven by MEMORY_WARNING_ACTION and
                // reporting status 3. This branch runs only when usage is above the warning
                // threshold and at or below critical.
                status = "3";
                remark = "Warning RAM Usage";

                if (isConnected) {
                    // Same action codes as the critical level: 1 reports, 2 reports and asks for a
                    // rerun, 3 reports and asks for a reboot.
                    if(ReadHidupSetting.MEMORY_WARNING_ACTION != 0){
                        if(ReadHidupSetting.MEMORY_WARNING_ACTION == 1){
                            new CallSendStatus().execute();
                        }else if (ReadHidupSetting.MEMORY_WARNING_ACTION == 2){
                            command = "rerun";
                            new CallSendStatus().execute();
                        }else if (ReadHidupSetting.MEMORY_WARNING_ACTION == 3){
                            command = "reboot";
                            new CallSendStatus().execute();
                        }
                    }
                }else{
                    // The offline handling repeats the critical branch, with the same log messages
                    // and the same launch extras, including the remark text.
                    ActivityManager aManager =
                            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> procInfos =
                            aManager.getRunningAppProcesses();
                    // offline mode: restart the app, or reboot the device for action 3
                    if(ReadHidupSetting.MEMORY_WARNING_ACTION == 0 || ReadHidupSetting.MEMORY_WARNING_ACTION == 1
                            || ReadHidupSetting.MEMORY_WARNING_ACTION == 2){
                        for(int idx=0;idx<procInfos.size();idx++){
                            if (!procInfos.get(idx).processName.equalsIgnoreCase("com.lorrirex.i3dhidup")
                                    && !procInfos.get(idx).processName.equalsIgnoreCase("com.teamviewer.host.market")) {
                                Process.killProcess(procInfos.get(idx).pid);
                                Process.sendSignal(procInfos.get(idx).pid, Process.SIGNAL_KILL);
                                aManager.killBackgroundProcesses(procInfos.get(idx).processName);
                            }
                        }

                        //relaunch com.lorrirex.fmt
                        try {
                            appendMemoryLog("Restart App, Offline Mode.");
                            Intent LaunchIntent = context.getPackageManager()
                                    .getLaunchIntentForPackage("com.lorrirex.fmt" );
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            LaunchIntent.putExtra("package", "com.lorrirex.i3hidup");
                            LaunchIntent.putExtra("command_id", "0");
                            LaunchIntent.putExtra("status", "5");
                            LaunchIntent.putExtra("remark", "i3D Restart after Memory Critical, Offline mode.");
                            context.startActivity( LaunchIntent );
                        }catch(Exception e){
                            Log.d("MEMORY USAGE","Failed to Rerun app :"+e);
                        }
                    }else if (ReadHidupSetting.MEMORY_WARNING_ACTION == 3){
                        command = "reboot";

                        appendMemoryLog("Reboot Device, Offline Mode.");

                        // The same 15-second deferred root reboot as the critical path.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot p"});
                                } catch (Exception e) {
                                }
                            }
                        }, 15000);
                    }
                }


            }
        }
    }

    /*
    all memory param unit in percentage
     */
    public void appendMemoryLog(String text) {
        // Appends one line per call to memory_log.file at the root of external storage, in the
        // form "KEYCODE :<key>, RAM usage :<text>% , <timestamp>". Event messages such as "Restart
        // App, Offline Mode." pass through the same format and also get the % suffix.
        Log.d("MEMORY", "Write memory usage :" + text);
        // Local time to the second on a 24-hour clock; a new formatter is made on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());

        File dcim = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        File logFile = new File(dcim, "memory_log.file");

        // A creation failure is only printed. The append below is still attempted, and it prints
        // its own error if the path cannot be written.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file is opened in append mode and closed by try-with-resources after the single
        // line, so each call flushes its line before returning.
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append("KEYCODE :"+KEYCODE+", RAM usage :"+text+"% , "+currentDateandTime);
            buf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Kills every running process except this app and TeamViewer, then relaunches
     * com.lorrirex.fmt, telling it which command asked for the restart and why.
     */
    static void rerunDisplayApp(Context context, String commandId, String remark) {
        // Same kill-and-relaunch sequence as the offline paths in onReceive, callable statically
        // from the status response handler.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos =  activityManager.getRunningAppProcesses();
        for(int idx=0;idx<procInfos.size();idx++){
            if (!procInfos.get(idx).processName.equalsIgnoreCase("com.lorrirex.i3dhidup")
                    && !procInfos.get(idx).processName.equalsIgnoreCase("com.teamviewer.host.market")) {
                Process.killProcess(procInfos.get(idx).pid);
                Process.sendSignal(procInfos.get(idx).pid, Process.SIGNAL_KILL);
                activityManager.killBackgroundProcesses(procInfos.get(idx).processName);
            }
        }

        //relaunch com.lorrirex.fmt
        try {
            // A null launch intent throws at the first addFlags, and the catch below logs it
            // without rethrowing.
            Intent LaunchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage( "com.lorrirex.fmt" );
            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            LaunchIntent.putExtra("package", "com.lorrirex.i3hidup");
            // Unlike the offline restarts, command_id and remark come from the caller; status is
            // still fixed at 5.
            LaunchIntent.putExtra("command_id", commandId);
            LaunchIntent.putExtra("status", "5");
            LaunchIntent.putExtra("remark", remark);
            context.startActivity( LaunchIntent );
        }catch(Exception e){
            Log.d("MEMORY USAGE","Failed to Rerun app :"+e);
        }
    }

    /**
     * Async Task Send Status
     */
    class CallSendStatus extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("SEND STATUS MEMORY","CallSendStatus() Start");

        }

        /**
         * Builds the send_status URL from HOST and API_RESELLER_PATH and queues the request.
         * getAsJSONObject delivers its result to the listener asynchronously, so this method
         * returns at once and onPostExecute runs before any response arrives.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            String sendStatusApi = HOST+API_RESELLER_PATH+"live/send_status?";

            // Sends the device profile held in ReadFile, both thresholds, the rounded usage and
            // the status and remark chosen in onReceive. Any ReadFile field that was never loaded
            // is sent as it stands.
            AndroidNetworking.get(sendStatusApi)
                    .addQueryParameter("android_id", ANDROID_ID)
                    .addQueryParameter("device_id", DEVICE_ID)
                    .addQueryParameter("mac_address", MAC_ADDRESS)

                    .addQueryParameter("keycode", KEYCODE)
                    .addQueryParameter("fmt_code",FMT_CODE)
                    .addQueryParameter("client_code",CLIENT_CODE)
                    .addQueryParameter("host",HOST)
                    .addQueryParameter("cms_path",CMS_PATH)
                    .addQueryParameter("api_path",API_PATH)
                    .addQueryParameter("api_reseller_path",API_RESELLER_PATH)
                    .addQueryParameter("phone_model",PHONE_MODEL)
                    .addQueryParameter("brand",BRAND)
                    .addQueryParameter("android_version",ANDROID_VERSION)
                    .addQueryParameter("app_version_code",APP_VERSION_CODE)
                    .addQueryParameter("app_version_name",APP_VERSION_NAME)
                    .addQueryParameter("last_running",DATE_TIME_INSERT)
                    .addQueryParameter("max_memory",String.valueOf(ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE))
                    .addQueryParameter("warning_memory",String.valueOf(ReadHidupSetting.MEMORY_WARNING_PERCENTAGE))
                    .addQueryParameter("current_memory",String.valueOf(apercentUsage))
                    .addQueryParameter("max_time",String.valueOf(ReadHidupSetting.MAX_MINUTE_LAST_ONLINE))
                    .addQueryParameter("autorun",String.valueOf(ReadHidupSetting.AUTORUN))
                    .addQueryParameter("autoreboot",String.valueOf(ReadHidupSetting.AUTOREBOOT))
                    .addQueryParameter("status",status)
                    .addQueryParameter("remark",remark)

                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A follow-up happens only when code is "1". A response without a
                                // code key throws JSONException, which is printed and ends
                                // handling.
                                if(response.getString("code").equals("1")){

                                    Log.d("SEND STATUS MEMORY","CallSendStatus success");

                                    // A rerun restarts locally straight away. A reboot is not done
                                    // here but forwarded to the server through add_command. Both
                                    // need AUTORUN to be 1; with any other value a successful
                                    // report stops here.
                                    if(ReadHidupSetting.AUTORUN == 1 && command.equals("rerun")){
                                        rerunDisplayApp(context, "0", "i3D Restart after Memory action request for rerun.");
                                    } else if (ReadHidupSetting.AUTORUN == 1 && command.equals("reboot")) {
                                        try {
                                            command = "reboot";
                                            // CallAddCommand reads command when it builds its
                                            // request, so command must hold "reboot" before
                                            // execute is called.
                                            new CallAddCommand().execute();
                                        } catch (Exception e) {

                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onError(ANError anError) {
                            // An error code of 0 means no HTTP response arrived, for example with
                            // no connection. Any other value is the server's HTTP status. Both
                            // cases are only logged, with no retry and no local fallback.
                            if (anError.getErrorCode() != 0) {

                                // received error from server
                                Log.e("SEND STATUS MEMORY", "SendStatus API: Server Error " + anError.getErrorCode());

                            } else {

                                Log.e("SEND STATUS MEMORY", "SendStatus API : IOError");
                            }
                        }
                    });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Async Task Add Command.
     */
    private class CallAddCommand extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("ADD COMMAND","CallAddCommand() Start");

        }

        /**
         * Sends the pending command to add_command under the fixed username "i3DHidup". In this
         * class it is only started from the status handler, after command is set to "reboot".
         */
        @Override
        protected Void doInBackground(Void... arg0){
            String sendStatusApi = HOST+API_RESELLER_PATH+"live/add_command?";

            AndroidNetworking.get(sendStatusApi)
                    .addQueryParameter("android_id", ANDROID_ID)
                    .addQueryParameter("mac_address", MAC_ADDRESS)
                    .addQueryParameter("keycode", KEYCODE)
                    .addQueryParameter("command", command)
                    .addQueryParameter("username", "i3DHidup")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("ADD COMMAND", "CallAddCommand success");
                        }
                        @Override
                        public void onError(ANError anError) {
                            // As with send_status, a non-zero code is a server HTTP status and 0
                            // means the request got no response.
                            if (anError.getErrorCode() != 0) {
                                // received error from server
                                Log.e("ADD COMMAND", "CallAddCommand API: Server Error " + anError.getErrorCode());
                            } else {
                                Log.e("ADD COMMAND", "CallAddCommand API : IOError");
                            }
                        }
                    });
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Async Task Usage Monitor
     */
    private class CallUsageMonitor extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("HIDUP USAGE","CallUsageMonitor() Start");

        }

        /**
         * Reports the rounded usage and the CPU temperature to hidupUsage.php under API_PATH, not
         * the reseller path. The temperature is read while the request is built, on the task's
         * background thread.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            String sendStatusApi = HOST+API_PATH+"hidupUsage.php";

            AndroidNetworking.get(sendStatusApi)
                    .addQueryParameter("current_memory",String.valueOf(apercentUsage))
                    .addQueryParameter("cpu_temperature",String.valueOf(Temperature.getCpuTemperature()))
                    .addQueryParameter("device_id", DEVICE_ID)
                    .addQueryParameter("keycode", KEYCODE)

                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("HIDUP USAGE","CallUsageMonitor success");
                        }
                        @Override
                        public void onError(ANError anError) {
                            // Failures are only logged; the next broadcast sends a fresh report.
                            if (anError.getErrorCode() != 0) {
                                // received error from server
                                Log.e("HIDUP USAGE", "CallUsageMonitor API: Server Error " + anError.getErrorCode());

                            } else {

                                Log.e("HIDUP USAGE", "CallUsageMonitor API : IOError");
                            }
                        }
                    });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

}
