/*
 * Shows the device's stored timers in a list and, when a network is available, refreshes them from
 * the server in the background. `onCreate` wires the Add and Exit buttons, checks connectivity,
 * and fills the `ListView` from the Sugar ORM `Timer` table. `CallTimerSchedule` shows a wait
 * dialog, fetches the server's list, and rewrites the table on success. It then passes the rows
 * stored before the rewrite to `ReadTimerSchedule`. The shared field `tm` carries that older row
 * list from the read to the call.
 */
package com.lorrirex.i3dhidup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.lorrirex.i3dhidup.model.TimerModel;
import com.lorrirex.i3dhidup.orm.Timer;
import com.lorrirex.i3dhidup.service.ReadFile;
import com.lorrirex.i3dhidup.service.ReadTimerSchedule;
import com.orm.SugarContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TimerActivity extends Activity {

    /**
     * Rows read from the `Timer` table; the background refresh also reuses this field to keep the
     * rows that existed before it deletes them.
     */
    List<Timer> tm;
    /**
     * Scratch values that the refresh loop overwrites for each server entry before building a
     * `Timer` from them.
     */
    int id;
    String timer, timer_action;
    ArrayList<TimerModel> timerModels;
    ListView listview;
    String keycode;
    ProgressDialog progressDialog;
    private TextView tx;
    private Button btnAdd, btnExit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_activity);


        // If the extra is absent, `getStringExtra` returns null, so `keycode` stays null.
        try {
            Intent k = getIntent();
            keycode =  k.getStringExtra("keycode");
        }catch (Exception e) {}

        // Sugar ORM must be initialised before the `Timer.listAll` calls below can query the
        // table.
        SugarContext.init(this);


        tx = findViewById(R.id.textView);
        btnAdd = findViewById(R.id.btnAdd);
        btnExit = findViewById(R.id.btnExit);

        listview = findViewById(R.id.list_view);


        tx.setVisibility(View.VISIBLE);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddTimer(TimerActivity.this, TimerActivity.this).show();
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimerActivity.this.finish();
            }
        });

        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // `getActiveNetworkInfo` returns null when there is no active network, so null counts as
        // offline.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        /* Online Mode */
        if (isConnected) {
            // The refresh runs on a background thread, while the list below is built at once from
            // the rows stored now, before the refresh writes anything.
            new CallTimerSchedule().execute();

            tm = Timer.listAll(Timer.class);
            timerModels = new ArrayList<>();
            Log.d("TIMER", "SIZE " + tm.size());
            if(tm.size() >  0) {
                for(int i = 0; i < tm.size(); i++) {
                    Log.d("TIMER", "ACTION TYPE " + tm.get(i).action_type);
                    timerModels.add(new TimerModel(tm.get(i).id, tm.get(i).timer_id, tm.get(i).action_type, tm.get(i).timer));
                }
            }

            final TimerAdapter adapter = new TimerAdapter(this, timerModels);
            listview.setAdapter(adapter);

        } else {
            /* Offline Mode */
            tm = Timer.listAll(Timer.class);

            // Offline, six or more stored rows hide the Add button; for example, 6 rows hide it
            // and 5 leave it visible. The online branch never hides it.
            if (tm.size() > 5) {
                btnAdd.setVisibility(View.GONE);
            }

            timerModels = new ArrayList<>();
            Log.d("TIMER", "SIZE " + tm.size());
            // With zero stored rows no adapter is attached, so the list stays empty.
            if(tm.size() >  0) {
                for(int i = 0; i < tm.size(); i++) {
                    Log.d("TIMER", "ACTION TYPE " + tm.get(i).action_type);
                    timerModels.add(new TimerModel(tm.get(i).id, tm.get(i).timer_id, tm.get(i).action_type, tm.get(i).timer));
                }

                final TimerAdapter adapter = new TimerAdapter(this, timerModels);
                listview.setAdapter(adapter);
            }

        }
    }

    /**
     * Background refresh of the stored timers; the wait dialog is shown on the UI thread before
     * the request and dismissed after `doInBackground` returns.
     */
    private class CallTimerSchedule extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("LIST TIMER SCHEDULE", "CallTimerSchedule() Start");


            progressDialog = new ProgressDialog(TimerActivity.this);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String sendStatusApi = ReadFile.HOST + ReadFile.API_PATH + "hidupTimerSchedule.php";
            ANRequest request = AndroidNetworking.get(sendStatusApi)
                    .addQueryParameter("android_id",ReadFile.ANDROID_ID)
                    .addQueryParameter("device_id",ReadFile.DEVICE_ID)
                    .addQueryParameter("mac_address",ReadFile.MAC_ADDRESS)
                    .addQueryParameter("keycode",ReadFile.KEYCODE)
                    .addQueryParameter("action","list")
                    .setPriority(Priority.HIGH)
                    .build();
            // `executeForString` blocks until the response arrives, which is why the request is
            // made inside `doInBackground`.
            ANResponse<String> response = request.executeForString();
            if (response.isSuccess()) {
                try {
                    JSONObject o = new JSONObject(response.getResult());

                    // Status "1" with a non-empty "timer" array replaces every stored row; an
                    // empty array leaves the table unchanged.
                    if (o.getString("status").equals("1")) {

                        /* Replace the stored timers only when the server returned some */
                        if(o.getJSONArray("timer").length() > 0) {


                            try {
                                tm = Timer.listAll(Timer.class);
                                if(tm.size() > 0) {
                                    Timer.deleteAll(Timer.class);
                                }
                            } catch(Exception e) {
                                Log.e("DELETE TIMER", "" + e);
                            }

                            // Each entry's "value" is mapped to a label: "2" becomes RESTART APP,
                            // and any other value, such as "1", becomes REBOOT DEVICE.
                            for (int i = 0; i < o.getJSONArray("timer").length(); i++) {
                                id = Integer.valueOf(o.getJSONArray("timer").getJSONObject(i).getString("id"));
                                timer = o.getJSONArray("timer").getJSONObject(i).getString("schedule_time");
                                timer_action = o.getJSONArray("timer").getJSONObject(i).getString("value");
                                if (timer_action.equals("2")) {
                                    timer_action = "RESTART APP";
                                } else {
                                    timer_action = "REBOOT DEVICE";
                                }
                                // This local `tm` shadows the field only inside the loop body.
                                Timer tm = new Timer(id, timer_action, timer);
                                tm.save();
                            }
                            ReadTimerSchedule.cancelDroppedAlarms(TimerActivity.this, tm);

                        }

                    } else if(o.getString("status").equals("0")) {
                        try {
                            tm = Timer.listAll(Timer.class);
                            if(tm.size() > 0) {
                                Timer.deleteAll(Timer.class);
                            }
                            ReadTimerSchedule.cancelDroppedAlarms(TimerActivity.this, tm);
                        } catch(Exception e) {
                            Log.e("DELETE TIMER", "" + e);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // An error code of 0 is logged as an I/O failure; any other code is logged as a
                // server error with that code.
                if(response.getError().getErrorCode() == 0) {
                    Log.e("LIST TIMER SCHEDULE", "CallTimerSchedule API : IOError");
                } else {
                    Log.e("LIST TIMER SCHEDULEG", "CallTimerSchedule API: Server Error " + response.getError().getErrorCode());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            // `onPostExecute` runs on the UI thread after the blocking request has finished,
            // whatever its outcome.
            progressDialog.dismiss();

        }

    }

    @Override
    protected void onDestroy() {
        // A refresh still under way must not leave its wait dialog on a window that is gone
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

}
