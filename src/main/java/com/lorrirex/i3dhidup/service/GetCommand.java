/*
 * Polls the reseller API's live/get_command with the device's identifiers and runs the commands it
 * returns. Each broadcast sets running_get_command and initialises Sugar before the request. On
 * code "1", each array entry whose id has no stored Command row is saved and then run, so a later
 * poll returning the same id skips it. Command texts other than "reboot" and "rerun" are stored
 * but trigger nothing.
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
import com.lorrirex.i3dhidup.orm.Command;
import com.orm.SugarContext;
import com.orm.SugarRecord;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lorrirex.i3dhidup.service.ReadFile.ANDROID_ID;
import static com.lorrirex.i3dhidup.service.ReadFile.API_RESELLER_PATH;
import static com.lorrirex.i3dhidup.service.ReadFile.HOST;
import static com.lorrirex.i3dhidup.service.ReadFile.KEYCODE;
import static com.lorrirex.i3dhidup.service.ReadFile.MAC_ADDRESS;

/**
 * Asks the server for this device's queued commands. Each one not yet in the COMMAND table is
 * stored there, so it runs once, and carried out: "reboot" reboots through su, "rerun" kills the
 * other processes and relaunches the display app.
 */
public class GetCommand extends BroadcastReceiver {
    /**
     * Set to true on every broadcast; nothing in this class sets it back to false.
     */
    public static boolean running_get_command = false;
    /**
     * Kept from onReceive because run, called later from the network callback, passes it to
     * MemoryUsage.rerunDisplayApp.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        running_get_command = true;
        // Command.getById and the save below need Sugar initialised with this context.
        SugarContext.init(context);

        AndroidNetworking.get(HOST + API_RESELLER_PATH + "live/get_command?")
                .addQueryParameter("android_id", ANDROID_ID)
                .addQueryParameter("mac_address", MAC_ADDRESS)
                .addQueryParameter("keycode", KEYCODE)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any other code leaves the COMMAND table untouched and runs nothing.
                            if (response.getString("code").equals("1")) {
                                JSONArray commands = response.getJSONArray("command");
                                // A JSONException partway through leaves earlier entries saved and
                                // run, and skips the rest of the array.
                                for (int i = 0; i < commands.length(); i++) {
                                    JSONObject o = commands.getJSONObject(i);
                                    long id = Long.parseLong(o.getString("id"));
                                    // An id returned on two polls, e.g. 42, runs only on the
                                    // first, because the first saves row 42.
                                    if (Command.getById(id) == null) {
                                        Command command = new Command();
                                        command.id = id;
                                        command.command = o.getString("command");
                                        // optString gives an empty username when the key is
                                        // absent, while a missing "command" throws.
                                        command.username = o.optString("username");
                                        // The row is saved before running, so a reboot that ends
                                        // the process still leaves the id recorded and the command
                                        // is not repeated after restart.
                                        SugarRecord.save(command);
                                        run(command);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (anError.getErrorCode() != 0) {
                            Log.e("GET COMMAND", "GetCommand API: Server Error " + anError.getErrorCode());
                        } else {
                            Log.e("GET COMMAND", "GetCommand API : IOError");
                        }
                    }
                });
    }

    private void run(Command command) {
        Log.d("GET COMMAND", "Run command " + command.id + " : " + command.command);
        if (command.command.equals("reboot")) {
            try {
                // The command line goes to su -c as a single argument, so it needs a rooted
                // device; if su cannot be started, the IOException is only printed.
                Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot p"});
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (command.command.equals("rerun")) {
            // Passes the command id as text and a fixed reason to MemoryUsage.rerunDisplayApp,
            // which does the restart.
            MemoryUsage.rerunDisplayApp(context, String.valueOf(command.id), "i3D Restart after command request for rerun.");
        }
    }
}
