/*
 * Dialog that lets the user pick a time of day and an action from a radio group, then registers
 * that timer with a remote PHP endpoint. The Set button builds a timestamp for today's date in
 * strTime and stores the chosen RadioButton in a field. The CallAddTimerSchedule task reads both
 * later and sends them as query parameters. When the server returns status "1", the task replaces
 * the local Timer rows with the server's list, passes the old rows to ReadTimerSchedule, and
 * restarts TimerActivity once the user confirms. Any other status shows the server's message, and
 * network failures show a toast.
 */
package com.lorrirex.i3dhidup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.lorrirex.i3dhidup.orm.Timer;
import com.lorrirex.i3dhidup.service.ReadFile;
import com.lorrirex.i3dhidup.service.ReadTimerSchedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTimer extends Dialog {
    /**
     * Used only for the toasts in the error callback; the alert and progress dialogs are built on
     * activity instead.
     */
    Context context;
    Button btnSet;
    /**
     * Written by the Set button handler and read afterwards by CallAddTimerSchedule, so it must be
     * filled in before the task is executed.
     */
    String strTime = "";
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    ProgressDialog progressDialog;
    /**
     * Owner of this dialog: the context for the alert and progress dialogs, and the activity that
     * is restarted and finished after a successful save.
     */
    TimerActivity activity;

    public AddTimer(@NonNull Context context, final TimerActivity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
        setContentView(R.layout.add_timer);
        setTitle("Add Timer");
        btnSet = (Button)findViewById(R.id.date_time_set);
        radioGroup = (RadioGroup)findViewById(R.id.radio);

        btnSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns -1 when no option is checked; findViewById then yields null, and the
                // check below shows the failure alert instead of sending.
                int selectedId =  radioGroup.getCheckedRadioButtonId();
                radioButton = (RadioButton) findViewById(selectedId);
                TimePicker timePicker = (TimePicker) findViewById(R.id.time_picker);
                timePicker.is24HourView();
                // Hour and minute are not zero-padded, so 9 and 5 give "9:5", which with the date
                // prefix below becomes "yyyy-MM-dd 9:5:00" in that layout.
                strTime = timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute();

                // Schedule time is always for today's date
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                strTime = date + " " + strTime + ":00";
                if(radioButton == null || strTime == null) {
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle("Failed");
                    b.setMessage("All field required");

                    b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }});
                    b.create().show();
                } else {
                    // A new task instance is created on each click because an AsyncTask can be
                    // executed only once.
                    new CallAddTimerSchedule().execute();
                }

            }
        });
    }

    /**
     * Runs the add request. The progress dialog it creates is stored in the outer field so that
     * the response listener can dismiss it later.
     */
    private class CallAddTimerSchedule extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("ADD TIMER SCHEDULE","CallTimerSchedule() Start");
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Please wait..");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String sendStatusApi = ReadFile.HOST + ReadFile.API_PATH +"hidupTimerSchedule.php";
            // Query parameters carry the device identity values held as statics in ReadFile, the
            // text of the chosen radio button as the action, and the composed time string.
            ANRequest request = AndroidNetworking.get(sendStatusApi)
                    .addQueryParameter("android_id",ReadFile.ANDROID_ID)
                    .addQueryParameter("device_id",ReadFile.DEVICE_ID)
                    .addQueryParameter("mac_address",ReadFile.MAC_ADDRESS)
                    .addQueryParameter("keycode",ReadFile.KEYCODE)
                    .addQueryParameter("timer_action",radioButton.getText().toString())
                    .addQueryParameter("timer_time",strTime)
                    .addQueryParameter("action","add")
                    .setPriority(Priority.HIGH)
                    .build();
            // getAsJSONObject queues the request and returns, so doInBackground returns without
            // waiting for it. The listener below runs when the response arrives, possibly after
            // onPostExecute has already run.
            request.getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only the string "1" counts as success; any other value takes the failure
                        // branch and shows the server's "message" field.
                        if(response.getString("status").equals("1")) {
                            progressDialog.dismiss();;
                            // Replace local timers with the server's list
                            List<Timer> before = Timer.listAll(Timer.class);
                            Timer.deleteAll(Timer.class);
                            // Each entry must supply id, schedule_time and value. A missing key
                            // throws a JSONException, which the catch below logs; the table then
                            // holds only the rows saved before that entry, and no success dialog
                            // appears.
                            for(int i = 0; i < response.getJSONArray("timer").length(); i++) {
                                int id = Integer.valueOf(response.getJSONArray("timer").getJSONObject(i).getString("id"));
                                String timer = response.getJSONArray("timer").getJSONObject(i).getString("schedule_time");
                                String timer_action;
                                // A value of "2" maps to RESTART APP; every other value, including
                                // unexpected ones, maps to REBOOT DEVICE.
                                if(response.getJSONArray("timer").getJSONObject(i).getString("value").equals("2")) {
                                    timer_action = "RESTART APP";
                                } else {
                                    timer_action = "REBOOT DEVICE";
                                }
                                Timer tm = new Timer(id, timer_action, timer);
                                tm.save();
                            }
                            ReadTimerSchedule.cancelDroppedAlarms(activity, before);
                            AlertDialog.Builder b = new AlertDialog.Builder(activity);
                            b.setTitle("Success");
                            b.setMessage("Timer has been set. Action type : " + radioButton.getText() + " at Timer :" +strTime);
                            // Not cancelable, so the only way out is OK, which starts a new
                            // TimerActivity with CLEAR_TOP and finishes the current one.
                            b.setCancelable(false);
                            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(activity, TimerActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }});
                            b.create().show();
                        } else {
                            progressDialog.dismiss();;
                            AlertDialog.Builder b = new AlertDialog.Builder(activity);
                            b.setTitle("Failed");
                            b.setMessage(response.getString("message"));
                            b.setCancelable(false);
                            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }});
                            b.create().show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                }
                @Override
                public void onError(ANError anError) {
                    // An error code of 0 means no HTTP status was received, which is treated as a
                    // connectivity problem; any other code is the server's response status.
                    if (anError.getErrorCode() == 0) {
                        Log.e("ADD TIMER SCHEDULE","SaveRamSetting API : IOError");
                        Toast.makeText(context, "Please check network connection", Toast.LENGTH_LONG).show();
                    } else {
                        Log.e("ADD TIMER SCHEDULEG","SaveRamSetting API: Server Error "+ anError.getErrorCode());
                        Toast.makeText(context, "Server Error", Toast.LENGTH_LONG).show();
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs as soon as the request has been queued, so the dialog is dismissed here as well
            // as in the response branches.
            progressDialog.dismiss();
        }
    }


}
