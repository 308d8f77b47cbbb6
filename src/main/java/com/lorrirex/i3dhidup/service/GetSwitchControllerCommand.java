/*
 * Keeps the local switch schedule in step with the server. Each broadcast initialises Sugar and
 * asks hidupSwitchController.php for action "list" with the device's identifiers. A status "1"
 * reply goes to saveSwitchTimes, which SmartSwitchAddTimeOn also calls with its "add" reply. Any
 * other status, a parse failure or a network error leaves both tables as they were.
 */
package com.lorrirex.i3dhidup.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.lorrirex.i3dhidup.orm.SwitchOff;
import com.lorrirex.i3dhidup.orm.SwitchOn;
import com.orm.SugarContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lorrirex.i3dhidup.service.ReadFile.ANDROID_ID;
import static com.lorrirex.i3dhidup.service.ReadFile.API_PATH;
import static com.lorrirex.i3dhidup.service.ReadFile.DEVICE_ID;
import static com.lorrirex.i3dhidup.service.ReadFile.HOST;
import static com.lorrirex.i3dhidup.service.ReadFile.KEYCODE;
import static com.lorrirex.i3dhidup.service.ReadFile.MAC_ADDRESS;

/**
 * Mirrors the smart switch's on and off times from the server into SWITCHON and SWITCHOFF.
 */
public class GetSwitchControllerCommand extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sugar has to be initialised before saveSwitchTimes deletes and saves rows.
        SugarContext.init(context);

        AndroidNetworking.get(HOST + API_PATH + "hidupSwitchController.php")
                .addQueryParameter("android_id", ANDROID_ID)
                .addQueryParameter("device_id", DEVICE_ID)
                .addQueryParameter("mac_address", MAC_ADDRESS)
                .addQueryParameter("keycode", KEYCODE)
                .addQueryParameter("action", "list")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without "status" throws and is caught below, before anything
                            // is deleted.
                            if (response.getString("status").equals("1")) {
                                saveSwitchTimes(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Code 0 is treated as no reply at all (a network failure) and logged as
                        // an IOError.
                        if (anError.getErrorCode() != 0) {
                            Log.e("SWITCH CONTROLLER", "SwitchController API: Server Error " + anError.getErrorCode());
                        } else {
                            Log.e("SWITCH CONTROLLER", "SwitchController API : IOError");
                        }
                    }
                });
    }

    /**
     * Replaces the stored switch times with the reply's switch_on and switch_off lists.
     */
    public static void saveSwitchTimes(JSONObject response) throws JSONException {
        // Both arrays are fetched before any delete, so a reply lacking either one throws with the
        // stored times untouched.
        JSONArray on = response.getJSONArray("switch_on");
        JSONArray off = response.getJSONArray("switch_off");
        // A full replace, not a merge: times removed on the server disappear here too, and an
        // empty list empties its table.
        SwitchOn.deleteAll(SwitchOn.class);
        SwitchOff.deleteAll(SwitchOff.class);
        // After the deletes, an entry missing its key throws mid-loop; with three on entries and
        // the third lacking time_on, two SwitchOn rows remain and no SwitchOff rows are written.
        for (int i = 0; i < on.length(); i++) {
            new SwitchOn(on.getJSONObject(i).getString("time_on")).save();
        }
        for (int i = 0; i < off.length(); i++) {
            // Off entries carry their time under the key "off", while on entries use "time_on".
            new SwitchOff(off.getJSONObject(i).getString("off")).save();
        }
    }
}
