/*
 * Shows a 24-hour time picker and, when Set is pressed, sends the chosen time as HH:mm to
 * hidupSwitchController.php with action "add" and this class's switchAction, while a progress
 * dialog is shown. On status "1" the reply's on and off lists replace the stored ones through
 * GetSwitchControllerCommand.saveSwitchTimes, and a success dialog leads back to
 * SmartSwitchActivity. Any other status shows the server's message. The off-time subclass only
 * overwrites switchAction, in a constructor that runs before onCreate, so the title, the request
 * and the messages all follow it.
 */
package com.lorrirex.i3dhidup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.lorrirex.i3dhidup.service.GetSwitchControllerCommand;
import com.lorrirex.i3dhidup.service.ReadFile;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a time at which the smart switch turns the power on. SmartSwitchAddTimeOff adds off times.
 */
public class SmartSwitchAddTimeOn extends Activity {
    /**
     * Sent as switch_action and used in the title and both dialogs; a subclass overwrites it
     * before onCreate reads it.
     */
    String switchAction = "on";
    /**
     * Set on each click and read later by the request and by the success message, so both carry
     * the same time.
     */
    String strTime = "";
    /**
     * A new dialog is made for each click; both reply paths dismiss it first.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_add_time);
        // Locale.US keeps the upper-casing independent of the device language; the subclass gets
        // the title "Add Switch OFF Time".
        setTitle("Add Switch " + switchAction.toUpperCase(Locale.US) + " Time");
        final TimePicker timePicker = (TimePicker) findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        Button btnSet = (Button) findViewById(R.id.btnSet);

        btnSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getCurrentHour gives 0 to 23, so 7 hours and 5 minutes become "07:05"; Locale.US
                // keeps the digits ASCII.
                strTime = String.format(Locale.US, "%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                progressDialog = new ProgressDialog(SmartSwitchAddTimeOn.this);
                progressDialog.setMessage("Please wait..");
                progressDialog.show();
                // The request is asynchronous; the progress dialog stays up until one of the
                // listener's callbacks dismisses it.
                callAddSwitchTime();
            }
        });
    }

    private void callAddSwitchTime() {
        // Host, path and device identifiers are read from ReadFile's static fields at the moment
        // of the click.
        AndroidNetworking.get(ReadFile.HOST + ReadFile.API_PATH + "hidupSwitchController.php")
                .addQueryParameter("android_id", ReadFile.ANDROID_ID)
                .addQueryParameter("device_id", ReadFile.DEVICE_ID)
                .addQueryParameter("mac_address", ReadFile.MAC_ADDRESS)
                .addQueryParameter("keycode", ReadFile.KEYCODE)
                .addQueryParameter("action", "add")
                .addQueryParameter("switch_action", switchAction)
                .addQueryParameter("switch_time", strTime)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed before parsing, so a reply without the expected keys still
                        // clears the progress dialog.
                        progressDialog.dismiss();
                        try {
                            AlertDialog.Builder b = new AlertDialog.Builder(SmartSwitchAddTimeOn.this);
                            // The user must press OK; on success, that press is what moves on to
                            // SmartSwitchActivity.
                            b.setCancelable(false);
                            // A reply without "status" throws JSONException, so no dialog is shown
                            // and the stack trace is only printed.
                            if (response.getString("status").equals("1")) {
                                // The reply holds both lists, which replace the stored ones
                                GetSwitchControllerCommand.saveSwitchTimes(response);
                                b.setTitle("Success");
                                b.setMessage("Switch " + switchAction + " time has been set at " + strTime);
                                b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // Starting SmartSwitchActivity and finishing this screen
                                        // means Back does not return to the picker.
                                        startActivity(new Intent(SmartSwitchAddTimeOn.this, SmartSwitchActivity.class));
                                        finish();
                                    }
                                });
                            } else {
                                b.setTitle("Failed");
                                // A failure reply without "message" throws JSONException before
                                // the dialog is built, so nothing is shown.
                                b.setMessage(response.getString("message"));
                                b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                            b.create().show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        progressDialog.dismiss();
                        // Error code 0 is treated as no HTTP reply at all, and any other code as
                        // the server's HTTP status.
                        if (anError.getErrorCode() == 0) {
                            Log.e("ADD SWITCH TIME", "AddSwitchTime API : IOError");
                            Toast.makeText(SmartSwitchAddTimeOn.this, "Please check network connection", Toast.LENGTH_LONG).show();
                        } else {
                            Log.e("ADD SWITCH TIME", "AddSwitchTime API: Server Error " + anError.getErrorCode());
                            Toast.makeText(SmartSwitchAddTimeOn.this, "Server Error", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
