/*
 * Binds stored timers to list rows and lets the user delete one by long-pressing it. `getView`
 * fills each row from a `TimerModel` and attaches a confirmation dialog. On "Yes", the row's timer
 * id is copied into the shared field `timer_id` and `CallDeleteTimerSchedule` starts. That task
 * asks the server to delete the timer. On success it replaces every local `Timer` row with the
 * server's remaining list and hands the previous rows to `ReadTimerSchedule`. Both the success and
 * failure dialogs end by restarting `TimerActivity`, so the list is rebuilt from the table.
 */
package com.lorrirex.i3dhidup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.lorrirex.i3dhidup.model.TimerModel;
import com.lorrirex.i3dhidup.orm.Timer;
import com.lorrirex.i3dhidup.service.ReadFile;
import com.lorrirex.i3dhidup.service.ReadTimerSchedule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class TimerAdapter extends ArrayAdapter<TimerModel> {

    /**
     * The same list object passed to the `ArrayAdapter` superclass.
     */
    private ArrayList<TimerModel> dataSet;
    Context mContext;
    /**
     * Written by the confirm handler just before the delete task starts and read by that task when
     * it builds the request; one field serves every row.
     */
    int timer_id;
    /**
     * Created in the delete task's `onPreExecute` and dismissed in the network callbacks.
     */
    ProgressDialog progressDialog;

    // View lookup cache
    private static class ViewHolder {
        TextView txtAction;
        TextView txtTimer;
    }

    public TimerAdapter(Context context, ArrayList<TimerModel> data) {
        super(context, R.layout.timer_list, data);
        this.dataSet = data;
        this.mContext=context;

    }

    private int lastPosition = -1;

    TimerActivity activity;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final TimerModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A recycled row already carries its `ViewHolder` in its tag, so only a new row is
        // inflated and looked up.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.timer_list, parent, false);
            viewHolder.txtAction = convertView.findViewById(R.id.tvAction);
            viewHolder.txtTimer = convertView.findViewById(R.id.tvTimer);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.txtAction.setText(dataModel.getAction_type());
        viewHolder.txtTimer.setText(dataModel.getTimer());

        // The listener is set again on every bind so it captures this position's `dataModel` and
        // not that of the row the view last showed.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d("DELETE",String.valueOf(dataModel));
                AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                b.setTitle("Remove Timer");
                b.setMessage("Are sure to remove this timer?");
                b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Stored before `execute` so that `doInBackground` sends this row's id.
                        timer_id = dataModel.getTimer_id();

                        new CallDeleteTimerSchedule().execute();
                    }
                });

                b.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

                AlertDialog alert = b.create();
                alert.show();

                // Returning false reports the long press as not consumed.
                return false;
            }
        });


        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Sends the delete request; `doInBackground` only queues it, and the outcome is handled in the
     * request listener.
     */
    private class CallDeleteTimerSchedule extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("DELETE TIMER SCHEDULE", "CallDeleteTimerSchedule() Start");
            // A dialog needs a window, so `mContext` must be an `Activity` context, which is what
            // `TimerActivity` passes in.
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage("Please wait..");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String sendStatusApi = ReadFile.HOST + ReadFile.API_PATH + "hidupTimerSchedule.php";
            ANRequest request = AndroidNetworking.get(sendStatusApi)
                    .addQueryParameter("android_id", ReadFile.ANDROID_ID)
                    .addQueryParameter("device_id", ReadFile.DEVICE_ID)
                    .addQueryParameter("mac_address", ReadFile.MAC_ADDRESS)
                    .addQueryParameter("keycode", ReadFile.KEYCODE)
                    .addQueryParameter("timer_id", String.valueOf(timer_id))
                    .addQueryParameter("action", "delete")
                    .setPriority(Priority.HIGH)
                    .build();
            // `getAsJSONObject` queues the request and returns, so `doInBackground` ends at once
            // and `onPostExecute` may run before any response arrives.
            request.getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject o) {
                    try {
                        if (o.getString("status").equals("1")) {

                            progressDialog.dismiss();
                            List<Timer> before = Timer.listAll(Timer.class);
                            // The server's list after deletion replaces all local rows, not just
                            // the deleted one; for example, if 3 were stored and 1 is deleted, the
                            // 2 entries returned are saved.
                            Timer.deleteAll(Timer.class);
                            // Same label mapping as the activity's refresh: "2" becomes RESTART
                            // APP, and anything else becomes REBOOT DEVICE.
                            for (int i = 0; i < o.getJSONArray("timer").length(); i++) {
                                int id = Integer.valueOf(o.getJSONArray("timer").getJSONObject(i).getString("id"));
                                String timer = o.getJSONArray("timer").getJSONObject(i).getString("schedule_time");
                                String timer_action = o.getJSONArray("timer").getJSONObject(i).getString("value");
                                if (timer_action.equals("2")) {
                                    timer_action = "RESTART APP";
                                } else {
                                    timer_action = "REBOOT DEVICE";
                                }
                                Timer tm = new Timer(id, timer_action, timer);
                                tm.save();
                            }
                            ReadTimerSchedule.cancelDroppedAlarms(mContext, before);

                            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                            b.setTitle("Success");
                            b.setMessage("Timer has been Remove");
                            b.setCancelable(false);
                            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // `FLAG_ACTIVITY_CLEAR_TOP` without single-top finishes the
                                    // existing `TimerActivity` and creates a new one, whose
                                    // `onCreate` reloads the rewritten table.
                                    Intent k = new Intent(mContext, TimerActivity.class);
                                    k.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    mContext.startActivity(k);
                                }
                            });

                            AlertDialog alert = b.create();
                            alert.show();

                        } else {
                            // The server's "message" text is shown, and the stored rows are left
                            // unchanged.
                            progressDialog.dismiss();
                            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                            b.setTitle("Failed");
                            b.setMessage(o.getString("message"));
                            b.setCancelable(false);
                            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    Intent k = new Intent(mContext, TimerActivity.class);
                                    k.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    mContext.startActivity(k);

                                }
                            });

                            AlertDialog alert = b.create();
                            alert.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(ANError error) {
                    progressDialog.dismiss();
                    // An error code of 0 means no server response was received and is reported as
                    // a network problem; any other code is shown as a server error.
                    if (error.getErrorCode() == 0) {
                        Log.e("DELETE TIMER SCHEDULE", "SaveRamSetting API : IOError");
                        Toast.makeText(mContext, "Please check network connection", Toast.LENGTH_LONG).show();
                    } else {
                        Log.e("DELETE TIMER SCHEDULEG", "SaveRamSetting API: Server Error " + error.getErrorCode());
                        Toast.makeText(mContext, "Server Error", Toast.LENGTH_LONG).show();
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);


        }

    }
}
