/*
 * Fetches monitoring and restart settings from the server each time the receiver gets a broadcast,
 * and keeps them in public static fields. onReceive starts a CallHidupSetting task. Its background
 * step builds a GET request for dataHidup.php and hands it to the networking library. The
 * library's listener later copies each key present in the reply's hidup_settings object into the
 * matching field. Until a reply carries a key, its field holds its initial value; afterwards it
 * holds the latest value received.
 */
package com.lorrirex.i3dhidup.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import static com.lorrirex.i3dhidup.service.ReadFile.ANDROID_ID;
import static com.lorrirex.i3dhidup.service.ReadFile.API_PATH;
import static com.lorrirex.i3dhidup.service.ReadFile.HOST;
import static com.lorrirex.i3dhidup.service.ReadFile.KEYCODE;

public class ReadHidupSetting extends BroadcastReceiver {
    /**
     * Set true at the start of doInBackground and set false again in onPostExecute.
     */
    public static boolean running_read_hidup_setting = false;

    /**
     * Written from the reply key restart_auto, so it stays 1 until a reply carries that key.
     */
    public static int AUTORUN = 1;
    /**
     * No reply key in this class writes this field, so here it keeps its initial 1.
     */
    public static int AUTOREBOOT = 1;
    /**
     * Written from the reply key restart_max_time_minute, and 6 until one arrives.
     */
    public static int MAX_MINUTE_LAST_ONLINE = 6;
    /**
     * The four memory and four CPU fields have no initializer, so each is 0 until its key arrives;
     * for example, memory_critical_percentage sets this one.
     */
    public static int MEMORY_CRITICAL_PERCENTAGE;
    public static int MEMORY_CRITICAL_ACTION;
    public static int MEMORY_WARNING_PERCENTAGE;
    public static int MEMORY_WARNING_ACTION;
    public static int CPU_CRITICAL_PERCENTAGE;
    public static int CPU_CRITICAL_ACTION;
    public static int CPU_WARNING_PERCENTAGE;
    public static int CPU_WARNING_ACTION;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new task is made for each broadcast because an AsyncTask instance can be executed only
        // once.
        CallHidupSetting callHidupSetting = new CallHidupSetting();
        callHidupSetting.execute();
    }

    private class CallHidupSetting extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("HIDUP SETTING", "CallHidupSetting() Start");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            running_read_hidup_setting = true;
            // nextInt(79) yields 0 to 78, so ran is 1 to 79 and is sent as the ran query
            // parameter.
            int ran = (new Random().nextInt(79) + 1);
            // HOST and API_PATH come from ReadFile and are joined as they are, with no separator
            // added.
            String hidupSettingApi = HOST+API_PATH + "dataHidup.php";
            ANRequest request = AndroidNetworking.get(hidupSettingApi)
                    .addQueryParameter("android_id", ANDROID_ID)
                    .addQueryParameter("keycode", KEYCODE)
                    .addQueryParameter("ran", String.valueOf(ran))
                    .setPriority(Priority.HIGH)
                    .build();
            // getAsJSONObject queues the request and returns at once, and the reply or error
            // arrives later in one of the two callbacks below.
            request.getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Fields change only when hidup_settings is present and holds at least one
                        // key. A reply without that object throws JSONException, which the catch
                        // below logs, leaving every field as it was.
                        if (response.getJSONObject("hidup_settings").length() > 0) {

                            Log.d("HIDUP SETTING", "CallHidupSetting success");

                            // Each key is optional, and an absent key keeps the value from an
                            // earlier call. Values arrive as strings, for example "6", and are
                            // parsed to int; one that is not a number ends the update there.
                            if(response.getJSONObject("hidup_settings").has("restart_auto")){
                                AUTORUN = Integer.parseInt(response.getJSONObject("hidup_settings").getString("restart_auto"));
                                Log.i("HIDUP SETTING","AUTORUN " + AUTORUN);
                            }
                            if(response.getJSONObject("hidup_settings").has("restart_max_time_minute")){
                                MAX_MINUTE_LAST_ONLINE = Integer.parseInt(response.getJSONObject("hidup_settings").getString("restart_max_time_minute"));
                                Log.i("HIDUP SETTING","MAX_MINUTE_LAST_ONLINE " + MAX_MINUTE_LAST_ONLINE);
                            }
                            if(response.getJSONObject("hidup_settings").has("memory_critical_percentage")){
                                MEMORY_CRITICAL_PERCENTAGE = Integer.parseInt(response.getJSONObject("hidup_settings").getString("memory_critical_percentage"));
                                Log.i("HIDUP SETTING","MEMORY_CRITICAL_PERCENTAGE " + MEMORY_CRITICAL_PERCENTAGE);
                            }
                            if(response.getJSONObject("hidup_settings").has("memory_critical_action")){
                                MEMORY_CRITICAL_ACTION = Integer.parseInt(response.getJSONObject("hidup_settings").getString("memory_critical_action"));
                                Log.i("HIDUP SETTING","MEMORY_CRITICAL_ACTION " + MEMORY_CRITICAL_ACTION);
                            }
                            if(response.getJSONObject("hidup_settings").has("memory_warning_percentage")){
                                MEMORY_WARNING_PERCENTAGE = Integer.parseInt(response.getJSONObject("hidup_settings").getString("memory_warning_percentage"));
                                Log.i("HIDUP SETTING","MEMORY_WARNING_PERCENTAGE " + MEMORY_WARNING_PERCENTAGE);
                            }
                            if(response.getJSONObject("hidup_settings").has("memory_warning_action")){
                                MEMORY_WARNING_ACTION = Integer.parseInt(response.getJSONObject("hidup_settings").getString("memory_warning_action"));
                                Log.i("HIDUP SETTING","MEMORY_WARNING_ACTION " + MEMORY_WARNING_ACTION);
                            }
                            if(response.getJSONObject("hidup_settings").has("cpu_warning_percentage")){
                                CPU_WARNING_PERCENTAGE = Integer.parseInt(response.getJSONObject("hidup_settings").getString("cpu_warning_percentage"));
                                Log.i("HIDUP SETTING","CPU_WARNING_PERCENTAGE " + CPU_WARNING_PERCENTAGE);

                            }
                            if(response.getJSONObject("hidup_settings").has("cpu_warning_action")){
                                CPU_WARNING_ACTION = Integer.parseInt(response.getJSONObject("hidup_settings").getString("cpu_warning_action"));
                            }
                            if(response.getJSONObject("hidup_settings").has("cpu_critical_percentage")){
                                CPU_CRITICAL_PERCENTAGE = Integer.parseInt(response.getJSONObject("hidup_settings").getString("cpu_critical_percentage"));
                                Log.i("HIDUP SETTING","CPU_CRITICAL_PERCENTAGE " + CPU_CRITICAL_PERCENTAGE);

                            }
                            if(response.getJSONObject("hidup_settings").has("cpu_critical_action")){
                                CPU_CRITICAL_ACTION = Integer.parseInt(response.getJSONObject("hidup_settings").getString("cpu_critical_action"));
                                Log.i("HIDUP SETTING","CPU_CRITICAL_ACTION " + CPU_CRITICAL_ACTION);
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        // Fields assigned before the exception keep their new values and later
                        // ones keep their old values; a bad memory_warning_action, for example,
                        // leaves all four CPU fields unchanged, since the CPU keys are read after
                        // the memory keys.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(ANError anError) {
                    // handle error
                    if (anError.getErrorCode() == 0) {
                        // Error code 0 is logged as an I/O error; any other code is logged with
                        // its value as a server error.
                        Log.e("HIDUP SETTING", "CallHidupSetting API : IOError");
                    } else {
                        Log.e("HIDUP SETTING", "CallHidupSetting API: Server Error " + anError.getErrorCode());
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread once doInBackground returns, which happens right after the
            // request is queued, so the flag can be false again before the listener has applied
            // the reply.
            running_read_hidup_setting = false;
        }
    }
}
