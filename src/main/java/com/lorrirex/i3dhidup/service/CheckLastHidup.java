/*
 * Acts as a broadcast-driven watchdog for how long ago the device was last recorded online. Each
 * broadcast reads hidup.json from external storage into public static fields, parses its
 * date_time_insert and compares the elapsed whole minutes with a limit. When the gap is too long,
 * it reports to the server through CallHidup. With auto_run on, it instead asks the server to
 * reboot once the gap passes 15 minutes, then kills other running processes and relaunches a
 * launcher app. The two inner AsyncTasks read the same static fields to build their query strings.
 */
package com.lorrirex.i3dhidup.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.lorrirex.i3dhidup.FileIO;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLastHidup extends BroadcastReceiver {

    /**
     * Elapsed time between the stored timestamp and now, in milliseconds; the next four fields
     * hold the same span truncated to whole seconds, minutes, hours and days.
     */
    long diff =0;
    long seconds=0;
    long minutes=0;
    long hours=0;
    long days=0;

    /**
     * Set true once a check starts reading the file; it is set back to false only when the file's
     * JSON fails to parse.
     */
    public static boolean running_check_last_hidup = false;
    /**
     * External storage root, given a trailing slash once onReceive has confirmed that hidup.json
     * exists there.
     */
    public static String STORAGE_PATH = null;


    /**
     * Settings copied from hidup.json on each broadcast. A key missing from the file leaves the
     * previous value in place, so values carry over between broadcasts for the life of the
     * process.
     */
    public static String FMT_CODE = null;
    public static String CLIENT_CODE = null;
    public static String HOST = null;
    public static String API_PATH = null;
    public static String CMS_PATH = null;
    public static String API_RESELLER_PATH = null;
    public static String VERSION_NAME = null;

    public static String KEYCODE = null;
    public static String APP_VERSION_CODE = null;
    public static String APP_VERSION_NAME = null;
    public static String ANDROID_VERSION = null;
    public static String DEVICE_ID = null;
    public static String ANDROID_ID = null;
    public static String MAC_ADDRESS = null;
    public static String PHONE_MODEL = null;
    public static String BRAND = null;
    public static String DATE_TIME_INSERT = null;
    /**
     * Set to the same string object as DATE_TIME_INSERT whenever that value is read; the
     * non-auto-run branch compares the two.
     */
    public static String LAST_DATE_TIME_INSERT = null;
    public static String DATE_INSERT = null;
    public static String TIME_INSERT = null;
    /**
     * A value of 1 turns on the reboot, kill and relaunch path; any other value only reports to
     * the server.
     */
    public static int AUTORUN =0;

    /**
     * Minutes without an update allowed before acting. It is overridden by max_time from the file,
     * which must hold an integer string such as "6".
     */
    public static int MAX_MINUTE_LAST_ONLINE = 6 ;

    java.util.Date oldDate ,currentDate;


    @Override
    public void onReceive(Context context, Intent intent) {
        // The two checks below return quietly, leaving every static setting unchanged, when
        // storage is not a directory or holds no hidup.json.
        STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        File directory = new File(STORAGE_PATH);

        if (!directory.isDirectory()) {
            return;
        }
        if (!new File(directory, "hidup.json").isFile()) {
            return;
        }

        // The trailing slash lets later string joins append a file name without adding a
        // separator.
        STORAGE_PATH = directory.getAbsolutePath();
        if (!STORAGE_PATH.endsWith("/")) {
            STORAGE_PATH += "/";
        }


        try {
        running_check_last_hidup = true;
        String settingData = FileIO.read(new File(STORAGE_PATH, "hidup.json"));
        // An empty file skips all parsing; invalid JSON jumps to the JSONException handler at the
        // end of the method.
        if (settingData != null && settingData.length() > 0) {
            JSONObject JSONsetting = new JSONObject(settingData);

            // Each key is copied only when present, and getString gives the string form of values
            // that are not strings in the JSON.
            if (JSONsetting.has("android_id"))
                ANDROID_ID = JSONsetting.getString("android_id");
            if (JSONsetting.has("device_id"))
                DEVICE_ID = JSONsetting.getString("device_id");
            if (JSONsetting.has("mac_adress"))
                MAC_ADDRESS = JSONsetting.getString("mac_adress");
            if (JSONsetting.has("keycode"))
                KEYCODE = JSONsetting.getString("keycode");
            if (JSONsetting.has("fmt_code"))
                FMT_CODE = JSONsetting.getString("fmt_code");
            if (JSONsetting.has("client_code"))
                CLIENT_CODE = JSONsetting.getString("client_code");
            if (JSONsetting.has("host"))
                HOST = JSONsetting.getString("host");
            if (JSONsetting.has("cms_path"))
                CMS_PATH = JSONsetting.getString("cms_path");
            if (JSONsetting.has("api_path"))
                API_PATH = JSONsetting.getString("api_path");
            if (JSONsetting.has("api_reseller_path"))
                API_RESELLER_PATH = JSONsetting.getString("api_reseller_path");
            if (JSONsetting.has("phone_model"))
                PHONE_MODEL = JSONsetting.getString("phone_model");
            if (JSONsetting.has("brand"))
                BRAND = JSONsetting.getString("brand");
            if (JSONsetting.has("android_version"))
                ANDROID_VERSION = JSONsetting.getString("android_version");
            if (JSONsetting.has("app_version_code"))
                APP_VERSION_CODE = JSONsetting.getString("app_version_code");
            if (JSONsetting.has("app_version_name"))
                APP_VERSION_NAME = JSONsetting.getString("app_version_name");
            // Both fields point at the same string object here, so the identity check in the
            // non-auto-run branch holds as long as neither field has been reassigned.
            if (JSONsetting.has("date_time_insert")) {
                DATE_TIME_INSERT = JSONsetting.getString("date_time_insert");
                LAST_DATE_TIME_INSERT = DATE_TIME_INSERT;
                System.out.println("LAST_DATE_TIME_INSERT "+LAST_DATE_TIME_INSERT);

            }

            if (JSONsetting.has("date_insert"))
                DATE_INSERT = JSONsetting.getString("date_insert");
            if (JSONsetting.has("time_insert"))
                TIME_INSERT = JSONsetting.getString("time_insert");
            // max_time and auto_run are read as strings and then parsed into ints.
            if (JSONsetting.has("max_time"))
                MAX_MINUTE_LAST_ONLINE = Integer.parseInt(JSONsetting.getString("max_time"));
            if (JSONsetting.has("auto_run"))
                AUTORUN = Integer.parseInt(JSONsetting.getString("auto_run"));

            // Without a date_time_insert there is nothing to check
            if (DATE_TIME_INSERT == null) return;
            // The timestamp is read in the device's default time zone. A value not in
            // year-month-day hour:minute:second form makes parse throw ParseException, which is
            // printed and ends the check.
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                // The memory figures are only printed and play no part in the decision.
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                // Integer division by 1048576 gives whole megabytes before the result is widened
                // to double.
                double availableMegs = mi.availMem / 1048576L;
                double percentAvail = mi.availMem / (double)mi.totalMem * 100.0;

                oldDate  = curFormater.parse(DATE_TIME_INSERT);
                System.out.println("Percentage available " + percentAvail);
                System.out.println("Percentage memory usage " +availableMegs);
                System.out.println("OLD DATE "+oldDate);
                currentDate = new Date();
                System.out.println("CURRENT DATE "+currentDate);

                //Milliseconds
                 diff =  currentDate.getTime() - oldDate.getTime();

                 // Each step truncates: for example, diff 1,230,000 ms gives 1230 seconds, 20
                 // minutes, 0 hours and 0 days, so 20 is compared with the limit.
                 seconds = diff / 1000;
                 minutes = seconds / 60;
                 hours = minutes / 60;
                 days = hours / 24;

                Log.e("oldDate", "is previous date");
                Log.e("Difference: ", " seconds: " + seconds + " minutes: " + minutes + " hours: " + hours + " days: " + days);
                // The comparison is strict and uses truncated minutes: with the default limit of
                // 6, a gap of 6 min 59 s does nothing, while 7 minutes acts.
                if( minutes > MAX_MINUTE_LAST_ONLINE){
                    if(AUTORUN == 1){
                        // The fixed 15-minute threshold does not depend on max_time. With limit 6,
                        // a 20-minute gap asks the server to reboot and a 10-minute gap only
                        // reports through CallHidup; a limit of 15 or more always takes the reboot
                        // path.
                        if(minutes > 15){
                            Log.d("COUNT", "CallRebootDevice" );
                            // execute only queues the task, so the kill loop below runs without
                            // waiting for the network call.
                            new CallRebootDevice().execute();
                        }else {
                            Log.d("COUNT", "CallHidup" );
                            new CallHidup().execute();
                        }

                        Log.d("AUTO RUN" , "Called REBOOT i3D");

                        ActivityManager activityManager_ = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        // Walks every process that the ActivityManager reports and, except this
                        // package's own process name, ends each one three ways: killProcess, a
                        // SIGKILL signal and killBackgroundProcesses.
                        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager_.getRunningAppProcesses();

                        for (int j = 0; j < procInfos.size(); j++) {
                            if(!procInfos.get(j).processName.equalsIgnoreCase("com.lorrirex.i3dhidup")){
                                Log.d("AUTO RUN" , "KIll ALL PROCESS ACCPT I3HIDUP");
                                Process.killProcess(procInfos.get(j).pid);
                                Process.sendSignal(procInfos.get(j).pid, Process.SIGNAL_KILL);
                                activityManager_.killBackgroundProcesses(procInfos.get(j).processName);
                            }
                        }

                        try{
                            // getLaunchIntentForPackage returns null when that package has no
                            // launcher entry. The resulting exception is caught and logged, so the
                            // receiver still finishes.
                            Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
                            // NEW_TASK is required to start an activity from a receiver's context;
                            // SINGLE_TOP reuses the activity if it is already on top.
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(LaunchIntent);
                        }catch (Exception e){
                            Log.d("Reboot APP" , "Failed to reboot app :"+e);

                        }

                    }else {
                        // Without auto-run, the server is only notified, and only while
                        // DATE_TIME_INSERT still refers to the string just read from the file.
                        if( DATE_TIME_INSERT == LAST_DATE_TIME_INSERT){
                            new CallHidup().execute();
                        }
                    }

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        }catch (JSONException e) {
        // Only JSON errors land here, and this is the only place that clears the running flag.
        e.printStackTrace();
        running_check_last_hidup = false;
        }
    }

    /**
     * Sends the device's identity and settings to the server's live/hidup endpoint, then on
     * success calls live/update, where a status of OK clears DATE_TIME_INSERT. doInBackground only
     * enqueues the requests and returns at once, so onPostExecute runs before any response
     * arrives.
     */
    private class CallHidup extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The base URL comes from ReadFile's HOST and API_RESELLER_PATH, not from the HOST
            // parsed from hidup.json, though that value is still sent as a query parameter.
            String statusApi = ReadFile.HOST + ReadFile.API_RESELLER_PATH + "live/hidup?";
            AndroidNetworking.get(statusApi)
                    .addQueryParameter("android_id",ANDROID_ID)
                    .addQueryParameter("device_id",DEVICE_ID)
                    .addQueryParameter("mac_adress",MAC_ADDRESS)
                    .addQueryParameter("keycode",KEYCODE)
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
                    .addQueryParameter("last_online",DATE_TIME_INSERT)
                    .addQueryParameter("max_time",String.valueOf(MAX_MINUTE_LAST_ONLINE))
                    .addQueryParameter("auto_run",String.valueOf(AUTORUN))
                   .setTag("reboot") .setPriority(Priority.LOW).build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        // The live/hidup response body is not examined; any successful response
                        // triggers the update call.
                        @Override
                        public void onResponse(JSONObject response) {


                                Log.d("Hidup API" , "Call Hidup API");
                            String statusApiUpdate = ReadFile.HOST + ReadFile.API_RESELLER_PATH + "live/update?";
                            AndroidNetworking.get(statusApiUpdate)
                                    .addQueryParameter("keycode",KEYCODE)
                                    .addQueryParameter("android_id",ANDROID_ID)
                                    .addQueryParameter("mac_adress",MAC_ADDRESS)

                                    .setPriority(Priority.LOW)
                                    .build()
                                    .getAsJSONObject(new JSONObjectRequestListener() {
                                        @Override
                                        public void onResponse(JSONObject response) {

                                            try {
                                                // get throws JSONException when status is missing,
                                                // and that exception is printed. equals compares the
                                                // value with the string "OK", so a status that is
                                                // not a string never matches.
                                                if(response.get("status").equals("OK")){
                                                    Log.d("Hidup API" , "Call Update API");
                                                        // If the next hidup.json lacks date_time_insert,
                                                        // this null stops that check before any time
                                                        // comparison; otherwise onReceive reloads the value
                                                        // from the file.
                                                        DATE_TIME_INSERT = null;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        @Override
                                        public void onError(ANError anError) {
                                            // An error code of 0 means no HTTP response arrived,
                                            // such as a connection failure; any other value is the
                                            // server's HTTP status.
                                            if (anError.getErrorCode() == 0){
                                                Log.e("SERV", "Hidup API : IOError");
                                            }else {
                                                Log.e("SERV","Hidup API: Server Error "+anError.getErrorCode());
                                            }
                                        }
                                    });


                        }

                        @Override
                        public void onError(ANError anError) {
                            if (anError.getErrorCode() == 0){
                                Log.e("SERV", "Hidup API : IOError");
                            }else {
                                Log.e("SERV","Hidup API: Server Error "+anError.getErrorCode());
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
     * Asks the server's live/reboot endpoint to reboot the device identified by keycode,
     * android_id and mac_adress. As with CallHidup, the request is only enqueued and
     * doInBackground returns at once.
     */
    private class CallRebootDevice extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {


            String statusApi = ReadFile.HOST + ReadFile.API_RESELLER_PATH + "live/reboot?";
            AndroidNetworking.get(statusApi)
                    .addQueryParameter("keycode",KEYCODE)
                    .addQueryParameter("android_id",ANDROID_ID)
                    .addQueryParameter("mac_adress",MAC_ADDRESS)
                    .setPriority(Priority.LOW)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                                // The reply content is ignored, so nothing on the device changes
                                // here.
                                Log.d("Hidup API" , "Call Reboot Device API");

                        }

                        @Override
                        public void onError(ANError anError) {
                            if (anError.getErrorCode() == 0){
                                Log.e("SERV", "Hidup API : IOError");
                            }else {
                                Log.e("SERV","Hidup API: Server Error "+anError.getErrorCode());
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
