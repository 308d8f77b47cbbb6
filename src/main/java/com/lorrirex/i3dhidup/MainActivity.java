/*
 * Home screen that schedules the app's periodic background work through AlarmManager each time it
 * is created. It shows its menu only when the launching intent carries a keycode extra. Sugar ORM
 * is initialised first so that the Timer table exists before anything reads it. Each receiver gets
 * a broadcast PendingIntent aimed at its own class; most alarms repeat, and several are skipped
 * while that receiver's static running flag is true. Without a keycode, the menu is hidden and
 * control passes to another package, either through the OK button or after a delay.
 */
package com.lorrirex.i3dhidup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrirex.i3dhidup.orm.Timer;
import com.lorrirex.i3dhidup.service.CheckLastHidup;
import com.lorrirex.i3dhidup.service.GetCommand;
import com.lorrirex.i3dhidup.service.GetSwitchControllerCommand;
import com.lorrirex.i3dhidup.service.MemoryUsage;
import com.lorrirex.i3dhidup.service.ReadFile;
import com.lorrirex.i3dhidup.service.ReadHidupSetting;
import com.lorrirex.i3dhidup.service.ReadTimerSchedule;
import com.lorrirex.i3dhidup.service.SendStatus;
import com.lorrirex.i3dhidup.service.SetSmartSwitch;
import com.lorrirex.i3dhidup.util.DateUtil;
import com.orm.SugarContext;

import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity {

    ActivityManager activityManager;
    List<ActivityManager.RunningAppProcessInfo> procInfos;
    TextView txFooter, txHeader;
    ImageView buttonRam, buttonTimer, buttonExit;
    Button btnSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // Must run before the Timer save below, which goes through Sugar.
        SugarContext.init(this);
        // Touch the Timer table so Sugar creates it
        Timer tm = new Timer(1,"dummy", "dummy");
        tm.save();
        tm.delete();

        // One snapshot of the current time is the base for every trigger below, so all offsets are
        // measured from the same moment. The repeat values are intervals in milliseconds; for
        // example, 300*1000 is five minutes.
        Calendar cal = Calendar.getInstance();

        long triggerSendStatusAt = cal.getTimeInMillis() + 60*1000;
        long repeatSendStatusAt = 300*1000;

        long triggerSendMemoryStatusAt = cal.getTimeInMillis() + 60 * 1000;
        long repeatSendMemoryStatusAt = 300 * 1000;

        // GetCommand first fires two minutes after launch, one minute later than most others, and
        // then every 60 seconds.
        long triggerGetCommandAt = cal.getTimeInMillis() + (2 * 60 * 1000);
        long repeatGetCommadAt = 60 * 1000;

        // ReadFile fires immediately and then every two minutes.
        long triggerReadFileAt = cal.getTimeInMillis();
        long repeatReadFileAt = 120 * 1000;

        long triggerReadHidupSettingAt = cal.getTimeInMillis() + 60 * 1000;
        long repeatReadHidupSettingAt = 120 * 1000;

        long triggerReadTimerScheduleAt = cal.getTimeInMillis() + 60 * 1000;
        long repeatReadTimerScheduleAt = 300 * 1000;

        long triggerReadGetSwitchCommandScheduleAt = cal.getTimeInMillis() + 60 * 1000;
        long repeatReadGetSwitchCommandScheduleAt = 60 * 1000;

        long triggerSetSmartSwitchSettingAt = cal.getTimeInMillis() + 60 * 1000;

        // This is the one alarm set with set rather than setRepeating, so SetSmartSwitch fires
        // once, about a minute after each onCreate.
        Intent intentSmartSwitch = new Intent(this, SetSmartSwitch.class);
        // Every PendingIntent here uses request code 0 and flags 0. They stay distinct because
        // each Intent names a different receiver class, and scheduling the same PendingIntent
        // again replaces its earlier alarm rather than adding a second one.
        PendingIntent pIntentSetSwitchSetting = PendingIntent.getBroadcast(this, 0, intentSmartSwitch, 0);
        AlarmManager alarmManagerSwitch = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManagerSwitch.set(AlarmManager.RTC_WAKEUP, triggerSetSmartSwitchSettingAt, pIntentSetSwitchSetting);
        Log.i("SERV","Done setup alarm for SetSmartSwitch. Trigger at:" + DateUtil.getIsoFormatted(triggerSetSmartSwitchSettingAt));

        Intent iReadTimerSchedule = new Intent(this, ReadTimerSchedule.class);
        // While the receiver's static flag is true, the existing alarm is left alone. Otherwise it
        // is scheduled again: first run one minute from now, then every five minutes.
        if(!ReadTimerSchedule.running_timer_schedule) {
            PendingIntent pIntentTimerSchedule = PendingIntent.getBroadcast(this, 0, iReadTimerSchedule, 0);
            AlarmManager alarmManagerTimerSchedule = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManagerTimerSchedule.setRepeating(AlarmManager.RTC_WAKEUP, triggerReadTimerScheduleAt, repeatReadTimerScheduleAt, pIntentTimerSchedule);
            // Integer division turns the interval into whole minutes: 300000 / 1000 / 60 = 5.
            Log.i("SERV", "Done setup alarm for ReadTimerSchedule. Trigger at:" + DateUtil.getIsoFormatted(triggerReadTimerScheduleAt) + " Repeat every:" + (repeatReadTimerScheduleAt / 1000 / 60) + " minutes");
        }

        Intent iReadGetSwitchCommand = new Intent(this, GetSwitchControllerCommand.class);
        PendingIntent pIntentReadGetSwitchCommand= PendingIntent.getBroadcast(this, 0, iReadGetSwitchCommand, 0);
        AlarmManager alarmManagerReadGetSwitchCommand = (AlarmManager)getSystemService(ALARM_SERVICE);
        // This alarm and the ReadHidupSetting alarm have no flag check, so each onCreate
        // reschedules them and pushes their next firing to one minute from now.
        alarmManagerReadGetSwitchCommand.setRepeating(AlarmManager.RTC_WAKEUP, triggerReadGetSwitchCommandScheduleAt, repeatReadGetSwitchCommandScheduleAt, pIntentReadGetSwitchCommand);
        Log.i("SERV","Done setup alarm for ReadGetSwitchCommand. Trigger at:" + DateUtil.getIsoFormatted(triggerReadGetSwitchCommandScheduleAt) + " Repeat every:" + (repeatReadGetSwitchCommandScheduleAt / 1000 / 60) + " minutes");

        Intent iReadHidupSetting = new Intent(this, ReadHidupSetting.class);
        PendingIntent pIntentReadHidupSetting = PendingIntent.getBroadcast(this, 0, iReadHidupSetting, 0);
        AlarmManager alarmManagerReadHidupSetting = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManagerReadHidupSetting.setRepeating(AlarmManager.RTC_WAKEUP, triggerReadHidupSettingAt, repeatReadHidupSettingAt, pIntentReadHidupSetting);
        Log.i("SERV","Done setup alarm for ReadHidupSetting. Trigger at:" + DateUtil.getIsoFormatted(triggerReadHidupSettingAt) + " Repeat every:" + (repeatReadHidupSettingAt / 1000 / 60) + " minutes");

        Intent iReadFile = new Intent(this, ReadFile.class);
        if(!ReadFile.running_read_file) {
            PendingIntent pIntentReadFile = PendingIntent.getBroadcast(this, 0, iReadFile, 0);
            // The same local name is used in several blocks; each block fetches the system
            // AlarmManager service again.
            AlarmManager alarmManagerReboot = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManagerReboot.setRepeating(AlarmManager.RTC_WAKEUP, triggerReadFileAt, repeatReadFileAt, pIntentReadFile);
            Log.i("SERV", "Done setup alarm for ReadFile. Trigger at:" + DateUtil.getIsoFormatted(triggerReadFileAt) + " Repeat every:" + (repeatReadFileAt / 1000 / 60) + " minutes");
        }

        Intent iMemoryStatus = new Intent(this, MemoryUsage.class);
        if(!MemoryUsage.running_check_memory) {
            PendingIntent pIntentMemoryStatus = PendingIntent.getBroadcast(this, 0, iMemoryStatus, 0);
            AlarmManager alarmManagerReboot = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManagerReboot.setRepeating(AlarmManager.RTC_WAKEUP, triggerSendMemoryStatusAt, repeatSendMemoryStatusAt, pIntentMemoryStatus);
            Log.i("SERV", "Done setup alarm for MemoryUsage. Trigger at:" + DateUtil.getIsoFormatted(triggerSendMemoryStatusAt) + " Repeat every:" + (repeatSendMemoryStatusAt / 1000 / 60) + " minutes");
        }

        Intent iSendStatus = new Intent(this, SendStatus.class);
        if(!SendStatus.running_send_status) {
            PendingIntent pIntentSendStatus = PendingIntent.getBroadcast(this, 0, iSendStatus, 0);
            AlarmManager alarmManagerReboot = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManagerReboot.setRepeating(AlarmManager.RTC_WAKEUP, triggerSendStatusAt, repeatSendStatusAt, pIntentSendStatus);
            Log.i("SERV", "Done setup alarm for SendStatus. Trigger at:" + DateUtil.getIsoFormatted(triggerSendStatusAt) + " Repeat every:" + (repeatSendStatusAt / 1000 / 60) + " minutes");
        }

        Intent iGetCommand = new Intent(this, GetCommand.class);
        if(!GetCommand.running_get_command) {
            PendingIntent pIntentGetCommand = PendingIntent.getBroadcast(this, 0, iGetCommand, 0);
            AlarmManager alarmManagerReboot = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManagerReboot.setRepeating(AlarmManager.RTC_WAKEUP, triggerGetCommandAt, repeatGetCommadAt, pIntentGetCommand);
            Log.i("SERV", "Done setup alarm for GetCommand. Trigger at:" + DateUtil.getIsoFormatted(triggerGetCommandAt) + " Repeat every:" + (repeatGetCommadAt / 1000 / 60) + " minutes");
        }

        Intent iCheckLastHidup = new Intent(this, CheckLastHidup.class);
        if(!CheckLastHidup.running_check_last_hidup) {
            PendingIntent pIntentCheckLastHidup = PendingIntent.getBroadcast(this, 0, iCheckLastHidup, 0);
            AlarmManager alarmManagerReboot = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Trigger and interval are written inline: the first run is 60 seconds after the
            // shared base time, then every 60 seconds, which matches the fixed text in the log
            // line.
            alarmManagerReboot.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 60 * 1000, 60 * 1000, pIntentCheckLastHidup);
            Log.i("SERV", "Done setup alarm for CheckLastHidup. Trigger at:" + DateUtil.getIsoFormatted(cal.getTimeInMillis() + 60 * 1000) + " Repeat every:1 minutes");
        }

        txHeader = (TextView) findViewById(R.id.headertxt);
        txFooter = (TextView) findViewById(R.id.footertxt);
        buttonTimer = (ImageView)findViewById(R.id.btnTimer);
        buttonExit = (ImageView)findViewById(R.id.btnExit);
        buttonRam = (ImageView)findViewById(R.id.btnRam);
        btnSwitch = (Button)findViewById(R.id.btnSwitch);

        // Any exception from here on is swallowed by the outer catch, so onCreate still completes
        // with the alarms above already set.
        try {
            Intent intent = getIntent();
            // Menu is only usable when launched with a keycode
            if (intent.getStringExtra("keycode") != null) {
                // The header is shown only in this branch; the other branch hides it together with
                // the rest of the menu.
                txHeader.setVisibility(View.VISIBLE);
                buttonTimer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent iTimer = new Intent(MainActivity.this, TimerActivity.class);
                        startActivity(iTimer);
                    }
                });
                buttonRam.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent iRam = new Intent(MainActivity.this, RamActivity.class);
                        startActivity(iRam);
                    }
                });
                btnSwitch.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent smart_switch = new Intent(MainActivity.this, SmartSwitchActivity.class);
                        startActivity(smart_switch);
                    }
                });
                buttonExit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Ends only this activity; the alarms scheduled in onCreate stay
                        // registered with AlarmManager.
                        finish();
                    }
                });

            } else {
                buttonRam.setVisibility(View.GONE);
                buttonTimer.setVisibility(View.GONE);
                buttonExit.setVisibility(View.GONE);
                txFooter.setVisibility(View.GONE);
                txHeader.setVisibility(View.GONE);

                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setMessage("Please open i3DHidup from i3D service menu.");
                b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
                        // NEW_TASK starts the other app in its own task, and SINGLE_TOP reuses its
                        // top activity if it is already showing. Finishing afterwards removes this
                        // screen.
                        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(LaunchIntent);
                        finish();
                    }
                });
                // Not cancelable, so the back key cannot dismiss the prompt. It closes through OK,
                // or when the delayed handoff below finishes the activity.
                b.setCancelable(false);
                b.create().show();
                // Fall back to the service menu app after 10 seconds
                Handler handler = new Handler();
                // The Runnable runs on the main looper that the Handler was created on. The catch
                // drops any exception from resolving or launching the package, leaving this
                // activity open.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Already handed back through OK
                        if (isFinishing()) return;
                        try {
                            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(LaunchIntent);
                            finish();
                        } catch (Exception e){}
                    }
                }, 10000);
            }
        } catch (Exception e){}
    }

    /**
     * Scans every installed application (flags 0) and returns true at the first package name equal
     * to targetPackage. It returns false when none matches, including for an empty list or a null
     * argument, since equals(null) is false.
     */
    public boolean isPackageExisted(String targetPackage){
        boolean result = false;
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
