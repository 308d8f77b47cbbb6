/*
 * Loads device identity and server settings from hidup.json at the root of external storage into
 * public static fields. Other receivers, such as MemoryUsage, read these fields to build request
 * URLs and parameters. Each field is set only when its key is present, so a missing key keeps the
 * earlier value, null at first. Nothing is read when the file is absent. running_read_file is
 * raised before parsing and lowered only if reading or parsing throws.
 */
package com.lorrirex.i3dhidup.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.lorrirex.i3dhidup.FileIO;

import java.io.File;

import org.json.JSONObject;

public class ReadFile extends BroadcastReceiver {
    /**
     * Set true when reading starts. It stays true after a successful parse and also after an empty
     * file, and is reset to false only by an exception.
     */
    public static boolean running_read_file = false;

    /**
     * Shared settings, null until a read sets them. STORAGE_PATH is overwritten on every
     * broadcast; the others change only from keys found in the file.
     */
    public static String STORAGE_PATH = null, FMT_CODE = null, CLIENT_CODE = null, HOST = null, KMS_HOST = null,
            API_PATH = null, CMS_PATH = null, API_RESELLER_PATH = null, VERSION_NAME = null, KEYCODE = null,
            APP_VERSION_CODE = null, APP_VERSION_NAME = null, ANDROID_VERSION = null,
            DEVICE_ID = null, ANDROID_ID = null, MAC_ADDRESS = null, PHONE_MODEL = null, BRAND = null,
            DATE_TIME_INSERT = null, LAST_DATE_TIME_INSERT = null, DATE_INSERT = null, TIME_INSERT = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("READ FILE", "Start");

        //get storage path
        STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        File storage = new File(STORAGE_PATH);

        // Continues only when the storage root is a directory that contains hidup.json as a
        // regular file.
        if (storage.isDirectory() && new File(storage, "hidup.json").isFile()){
            STORAGE_PATH = storage.getAbsolutePath();
            // A trailing separator is added so code that appends a file name to STORAGE_PATH gets
            // a well-formed path.
            if (!STORAGE_PATH.endsWith("/")){ STORAGE_PATH = STORAGE_PATH + "/";}

            //Read hidup.json
            try{
                running_read_file = true;
                String settingData =  FileIO.read(new File(STORAGE_PATH, "hidup.json"));
                // Null or empty content skips parsing, leaving every other field as it was.
                if (settingData != null && settingData.length() > 0) {
                    JSONObject JSONsetting = new JSONObject(settingData);

                    if (JSONsetting.has("android_id")){
                        ANDROID_ID = JSONsetting.getString("android_id");
                    }

                    if (JSONsetting.has("device_id")){
                        DEVICE_ID = JSONsetting.getString("device_id");
                    }

                    // The key is read exactly as spelled here, mac_adress.
                    if (JSONsetting.has("mac_adress")){
                        MAC_ADDRESS = JSONsetting.getString("mac_adress");
                    }

                    if (JSONsetting.has("keycode")){
                        KEYCODE = JSONsetting.getString("keycode");
                    }

                    if (JSONsetting.has("fmt_code")){
                        FMT_CODE = JSONsetting.getString("fmt_code");
                    }

                    if (JSONsetting.has("client_code")) {
                        CLIENT_CODE = JSONsetting.getString("client_code");
                    }

                    if (JSONsetting.has("host")){
                        HOST = JSONsetting.getString("host");
                        // KMS_HOST takes the same value whenever the host key is present.
                        KMS_HOST = HOST ;
                    }

                    if (JSONsetting.has("cms_path")){
                        CMS_PATH = JSONsetting.getString("cms_path");
                    }

                    if (JSONsetting.has("api_path")){
                        API_PATH = JSONsetting.getString("api_path");
                    }

                    if (JSONsetting.has("api_reseller_path")){
                        API_RESELLER_PATH = JSONsetting.getString("api_reseller_path");
                    }

                    if (JSONsetting.has("phone_model")) {
                        PHONE_MODEL = JSONsetting.getString("phone_model");
                    }

                    if (JSONsetting.has("brand")) {
                        BRAND = JSONsetting.getString("brand");
                    }

                    if (JSONsetting.has("android_version")){
                        ANDROID_VERSION = JSONsetting.getString("android_version");
                    }

                    if (JSONsetting.has("app_version_code")){
                        APP_VERSION_CODE = JSONsetting.getString("app_version_code");
                    }

                    if (JSONsetting.has("app_version_name")){
                        APP_VERSION_NAME = JSONsetting.getString("app_version_name");
                    }

                    if (JSONsetting.has("date_time_insert")) {
                        // LAST_DATE_TIME_INSERT is set to the same value, so after a read both
                        // hold the file's date_time_insert.
                        DATE_TIME_INSERT = JSONsetting.getString("date_time_insert");
                        LAST_DATE_TIME_INSERT = DATE_TIME_INSERT;
                        System.out.println("LAST_DATE_TIME_INSERT "+LAST_DATE_TIME_INSERT);
                    }

                    if (JSONsetting.has("date_insert")) {
                        DATE_INSERT = JSONsetting.getString("date_insert");
                    }

                    if (JSONsetting.has("time_insert")) {
                        TIME_INSERT = JSONsetting.getString("time_insert");
                    }
                }
            } catch (Exception e){
                // Reached for any failure in reading or in JSON parsing, not only a missing file.
                // Fields assigned before the failing step keep their new values.
                Log.d("READ FILE", "Hidup.json not found");
                running_read_file = false;
            }
        }
    }
}
