/*
 * Keeps a table of daily timers in step with the server, each holding a time of day and a
 * restart-app or reboot action. It sets one AlarmManager alarm per timer aimed at the
 * TimerSchedule receiver. With a network up, onReceive starts CallTimerSchedule, which fetches the
 * list, replaces or clears the table, cancels alarms of vanished timers, then schedules every
 * stored row. Offline, onReceive schedules straight from the stored rows. Each PendingIntent uses
 * the timer's id as request code, so rescheduling a timer replaces its earlier alarm.
 */
package com.lorrirex.i3dhidup.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.lorrirex.i3dhidup.model.TimerModel;
import com.lorrirex.i3dhidup.orm.Timer;
import com.lorrirex.i3dhidup.util.DateUtil;
import com.orm.SugarContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.lorrirex.i3dhidup.service.ReadFile.ANDROID_ID;
import static com.lorrirex.i3dhidup.service.ReadFile.API_PATH;
import static com.lorrirex.i3dhidup.service.ReadFile.DEVICE_ID;
import static com.lorrirex.i3dhidup.service.ReadFile.HOST;
import static com.lorrirex.i3dhidup.service.ReadFile.KEYCODE;
import static com.lorrirex.i3dhidup.service.ReadFile.MAC_ADDRESS;

public class ReadTimerSchedule extends BroadcastReceiver {
    /**
     * True from the task's onPreExecute until its onPostExecute; since the fetch below is
     * synchronous, this spans the whole refresh and scheduling.
     */
    public static boolean running_timer_schedule = false;
    /**
     * Instance fields shared by onReceive and the inner task: tm holds the Timer rows last listed,
     * and the task reuses the context stored by onReceive for alarms and intents.
     */
    List<Timer> tm;
    String timer;
    String timer_action;
    int id;
    Context context;
    /**
     * Rebuilt with one TimerModel per stored row on each scheduling pass.
     */
    ArrayList<TimerModel> timerModels;
    String keycode;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Sugar ORM must be set up before any Timer query, both in the offline path below and in
        // the task.
        SugarContext.init(context);

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as online. In that case the request path
        // is taken, which schedules from the stored rows too when the request fails.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if(isConnected){
            CallTimerSchedule callTimerSchedule = new CallTimerSchedule();
            callTimerSchedule.execute();
        }else {
            // Offline path: alarms are rebuilt from the list last saved in the Timer table,
            // without a server call.
            tm = Timer.listAll(Timer.class);
            timerModels = new ArrayList<>();
            if (tm.size() > 0) {

                for (int i = 0; i < tm.size(); i++) {
                    String action_type;
                    Log.d("TIMER", "ACTION TYPE " + tm.get(i).action_type);
                    timerModels.add(new TimerModel(tm.get(i).id, tm.get(i).timer_id, tm.get(i).action_type,tm.get(i).timer));

                    // Any action other than RESTART APP, including REBOOT DEVICE, becomes the
                    // extra value reboot.
                    if (tm.get(i).action_type.equals("RESTART APP")) {
                        action_type = "rerun";
                    } else {
                        action_type = "reboot";
                    }

                    String currentString = tm.get(i).timer;
                    // timer is expected as hour and minute joined by a colon, so 07:30 gives hour
                    // 7 and minute 30; a value with no colon throws ArrayIndexOutOfBoundsException
                    // here.
                    String[] separated = currentString.split(":");
                    String hour = separated[0];
                    String minit = separated[1];

                    // The Calendar starts at the current moment, so c becomes today's date at the
                    // timer's hour and minute, with seconds and milliseconds cleared.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                    c.set(Calendar.MINUTE, Integer.parseInt(minit));
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);

                    Log.d("TIMER HOUR", hour + "");
                    Log.d("TIMER MINIT", minit + "");

                    AlarmManager alarmManagerReboot = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent iTimerSchedule = new Intent(context, TimerSchedule.class);

                    int id = tm.get(i).timer_id;

                    // Every extra is a string, including the id and the first trigger time in
                    // epoch milliseconds.
                    iTimerSchedule.putExtra("action_type", action_type);
                    iTimerSchedule.putExtra("id", "" + id);
                    iTimerSchedule.putExtra("timer", "" + currentString);
                    iTimerSchedule.putExtra("trigger_timer", "" + c.getTimeInMillis());

                    System.out.println("Schedule timer ID : " + id);
                    System.out.println("Schedule timer ACTION : " + action_type);
                    System.out.println("Schedule timer TIMER : " + c.getTimeInMillis());

                    // 1000 * 60 * 60 * 24 is 86,400,000, which fits in int before being widened to
                    // long.
                    final long trigerRepeat = 1000 * 60 * 60 * 24;
                    //Every 24 hours

                    //Remove previous pendingIntent
                    cancelAlarm(id);

                    // Request code id together with FLAG_UPDATE_CURRENT keeps one PendingIntent
                    // per timer and puts the new extras into it.
                    PendingIntent pTimerSchedule = PendingIntent.getBroadcast(context, id, iTimerSchedule, PendingIntent.FLAG_UPDATE_CURRENT);

                    // A time already passed today starts tomorrow: at 14:00, a 03:30 timer first
                    // fires at 03:30 the next day and then repeats every 86,400,000 ms.
                    if (c.getTimeInMillis() < System.currentTimeMillis()) {
                        alarmManagerReboot.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis() + trigerRepeat, trigerRepeat, pTimerSchedule);
                        Log.i("SERV","Done setup alarm for TimerSchedule. Trigger at:" + DateUtil.getIsoFormatted(c.getTimeInMillis()+trigerRepeat) + " Repeat every:" + TimeUnit.MILLISECONDS.toMinutes(trigerRepeat) + " minutes");
                    }
                    else {
                        // From API 19, setRepeating alarms are inexact, so the system may shift
                        // these firings.
                        alarmManagerReboot.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), trigerRepeat, pTimerSchedule);
                        Log.i("SERV", "Done setup alarm for TimerSchedule. Trigger at:" + DateUtil.getIsoFormatted(c.getTimeInMillis()) + " Repeat every:" + TimeUnit.MILLISECONDS.toMinutes(trigerRepeat) + " minutes");
                    }

                }
            }
        }
    }

    /**
     * Cancels the alarm for one timer id. No extras are needed, because PendingIntent matching
     * compares the component and the request code but ignores extras, so this Intent matches the
     * one that was scheduled.
     */
    private void cancelAlarm(int id){
        try{
            Intent i = new Intent(context, TimerSchedule.class);
            PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, i, 0);

            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pIntent);
            // Also cancels the PendingIntent itself, so the next getBroadcast for this id creates
            // a fresh one.
            pIntent.cancel();

        }catch (Exception e){
            // A failure is only printed, and the caller goes on to schedule the timer anyway.
            e.printStackTrace();
        }
    }

    /**
     * Cancels the alarm of each timer in before that the Timer table no longer holds, so that a
     * timer the server dropped stops firing.
     */
    public static void cancelDroppedAlarms(Context context, List<Timer> before) {
        // Lists the ids still in the table. For example, if before holds 3, 5 and 8 and the table
        // now holds 5, 8 and 9, only timer 3's alarm is cancelled.
        List<Integer> kept = new ArrayList<>();
        for (Timer timer : Timer.listAll(Timer.class)) {
            kept.add(timer.timer_id);
        }
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Timer timer : before) {
            if (!kept.contains(timer.timer_id)) {
                // Flags 0 with the same component and request code matches the alarm set for that
                // timer; kept timers are left for the scheduling pass to replace.
                alarm.cancel(PendingIntent.getBroadcast(context.getApplicationContext(), timer.timer_id, new Intent(context, TimerSchedule.class), 0));
            }
        }
    }

    private class CallTimerSchedule extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("LIST TIMER SCHEDULE", "CallTimerSchedule() Start");

            // Set on the main thread before doInBackground begins.
            ReadTimerSchedule.running_timer_schedule = true;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String sendStatusApi = HOST+API_PATH + "hidupTimerSchedule.php";
            ANRequest request = AndroidNetworking.get(sendStatusApi)
                    .addQueryParameter("android_id", ANDROID_ID)
                    .addQueryParameter("device_id", DEVICE_ID)
                    .addQueryParameter("mac_address", MAC_ADDRESS)
                    .addQueryParameter("keycode", KEYCODE)
                    .addQueryParameter("action", "list")
                    .setPriority(Priority.HIGH)
                    .build();

            // executeForString blocks this background thread until a reply or an error, so all the
            // steps below work on the finished result.
            ANResponse<String> response = request.executeForString();

            if (response.isSuccess()) {

                try {
                    JSONObject o = new JSONObject(response.getResult());

                    // Status 1 replaces the table only when the timer array is not empty, so an
                    // empty array leaves the stored timers as they were. Status 0 clears them, and
                    // any other status changes nothing.
                    if(o.getString("status").equals("1")) {

                        if (o.getJSONArray("timer").length() > 0) {

                            try {

                                // tm keeps the rows from before the delete so that
                                // cancelDroppedAlarms can compare them with the new list.
                                tm = Timer.listAll(Timer.class);
                                if (tm.size() > 0) {
                                    Timer.deleteAll(Timer.class);
                                }
                            } catch (Exception e) {
                                Log.e("DELETE TIMER", ""+ e);
                            }

                            for (int i = 0; i < o.getJSONArray("timer").length(); i++) {

                                // The id arrives as a string; it becomes timer_id and later the
                                // PendingIntent request code.
                                id = Integer.valueOf(o.getJSONArray("timer").getJSONObject(i).getString("id"));
                                timer = o.getJSONArray("timer").getJSONObject(i).getString("schedule_time");
                                timer_action = o.getJSONArray("timer").getJSONObject(i).getString("value");

                                // A value of 2 maps to RESTART APP, and every other value maps to
                                // REBOOT DEVICE.
                                if (timer_action.equals("2")) {
                                    timer_action = "RESTART APP";
                                } else {
                                    timer_action = "REBOOT DEVICE";
                                }

                                System.out.println("Schedule timer ID : " + id);
                                System.out.println("Schedule timer ACTION : " + timer_action);
                                System.out.println("Schedule timer TIMER : " + timer);

                                try {
                                    // A save that fails is logged and skipped, and the remaining
                                    // timers are still saved.
                                    new Timer(id, timer_action, timer).save();
                                } catch (Exception e) {
                                    Log.e("ERROR SAVE TIMER", "" + e);
                                }
                            }
                            cancelDroppedAlarms(context, tm);
                        }

                    }else if(o.getString("status").equals("0")){

                        try {

                            tm = Timer.listAll(Timer.class);
                            if (tm.size() > 0) {
                                Timer.deleteAll(Timer.class);
                            }
                            // With the table now empty, every earlier timer counts as dropped, so
                            // all of their alarms are cancelled.
                            cancelDroppedAlarms(context, tm);
                        } catch (Exception e) {
                            Log.e("DELETE TIMER", ""+ e);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Error code 0 is logged as an I/O error; any other code is logged with its value.
                if (response.getError().getErrorCode() == 0) {
                    Log.e("LIST TIMER SCHEDULE", "CallTimerSchedule API : IOError");
                } else {
                    Log.e("LIST TIMER SCHEDULEG", "CallTimerSchedule API: Server Error " +  response.getError().getErrorCode());
                }
            }

            // Scheduling runs from the stored rows for every status, and also when the request
            // failed or its reply could not be read, so those reschedule the last saved list.
            tm = Timer.listAll(Timer.class);
            // The same row-to-alarm mapping as the offline path, except that each alarm here is
            // one-shot, set with set or setExact instead of setRepeating.
            timerModels = new ArrayList<>();
            if (tm.size() > 0) {

                for (int i = 0; i < tm.size(); i++) {
                    String action_type;
                    Log.d("TIMER", "ACTION TYPE " + tm.get(i).action_type);
                    timerModels.add(new TimerModel(tm.get(i).id, tm.get(i).timer_id, tm.get(i).action_type,tm.get(i).timer));

                    if (tm.get(i).action_type.equals("RESTART APP")) {
                        action_type = "rerun";
                    } else {
                        action_type = "reboot";
                    }

                    String currentString = tm.get(i).timer;
                    String[] separated = currentString.split(":");
                    String hour = separated[0];
                    String minit = separated[1];

                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                    c.set(Calendar.MINUTE, Integer.parseInt(minit));
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);

                    Log.d("TIMER HOUR", hour + "");
                    Log.d("TIMER MINIT", minit + "");

                    AlarmManager alarmManagerReboot = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent iTimerSchedule = new Intent(context, TimerSchedule.class);

                    int id = tm.get(i).timer_id;

                    iTimerSchedule.putExtra("action_type", action_type);
                    iTimerSchedule.putExtra("id", "" + id);
                    iTimerSchedule.putExtra("timer", "" + currentString);
                    iTimerSchedule.putExtra("trigger_timer", "" + c.getTimeInMillis());

                    System.out.println("Schedule timer ID : " + id);
                    System.out.println("Schedule timer ACTION : " + action_type);
                    System.out.println("Schedule timer TIMER : " + c.getTimeInMillis());

                    final long trigerRepeat = 1000 * 60 * 60 * 24;
                    //Every 24 hours

                    //Remove previous pendingIntent
                    cancelAlarm(id);

                    PendingIntent pTimerSchedule = PendingIntent.getBroadcast(context, id, iTimerSchedule, PendingIntent.FLAG_UPDATE_CURRENT);

                    // A time already passed today moves to the same time tomorrow by adding
                    // 86,400,000 ms.
                    if (c.getTimeInMillis() < System.currentTimeMillis()) {
                        alarmManagerReboot.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis()+trigerRepeat, pTimerSchedule);
                        Log.i("SERV","Done setup alarm for TimerSchedule. Trigger at:" + DateUtil.getIsoFormatted(c.getTimeInMillis()+trigerRepeat) + " Repeat every:" + TimeUnit.MILLISECONDS.toMinutes(trigerRepeat) + " minutes");
                    } else {
                        // From KitKat, set() may be deferred by the system, so setExact is used
                        // there to fire at the timer's minute; on older versions set() fires at
                        // the given time.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManagerReboot.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pTimerSchedule);
                        } else {
                            alarmManagerReboot.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pTimerSchedule);
                        }
                        Log.i("SERV", "Done setup alarm for TimerSchedule. Trigger at:" + DateUtil.getIsoFormatted(c.getTimeInMillis()) + " Repeat every:" + TimeUnit.MILLISECONDS.toMinutes(trigerRepeat) + " minutes");
                    }

                }
            }

            ReadTimerSchedule.running_timer_schedule = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Cleared on the main thread only after fetching, storing and scheduling have all
            // finished.
            ReadTimerSchedule.running_timer_schedule = false;
        }
    }
}
