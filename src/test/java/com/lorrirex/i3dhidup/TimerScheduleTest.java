/*
 * Tests timer schedules. ReadTimerSchedule stores the server's timers, or uses the stored ones
 * offline, and sets a daily TimerSchedule alarm for each. When such an alarm fires, TimerSchedule
 * reboots through su or relaunches the display app. Online, that action runs only after a status
 * report reaches the server; offline, it runs at once. Alarms are picked out from every scheduled
 * alarm by their target class.
 */
package com.lorrirex.i3dhidup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lorrirex.i3dhidup.orm.Timer;
import com.lorrirex.i3dhidup.service.ReadTimerSchedule;
import com.lorrirex.i3dhidup.service.TimerSchedule;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import start.Start;

public class TimerScheduleTest extends DeviceTestBase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /** The TimerSchedule alarms set so far, with the intents they will send. */
    static List<ShadowAlarmManager.ScheduledAlarm> timerAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : Start.alarms()) {
            if (intentOf(alarm).getComponent().getClassName().equals(TimerSchedule.class.getName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    static Intent intentOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Delivers a TimerSchedule broadcast as a fired alarm would, for timer id 1 at 03:30:00.
     */
    void fire(String actionType) {
        app.sendBroadcast(new Intent(app, TimerSchedule.class)
                .putExtra("action_type", actionType).putExtra("id", "1").putExtra("timer", "03:30:00"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlineTheServersTimersAreStoredAndEachGetsAnAlarm() throws Exception {
        // The server gives times such as 3:30:0; they are stored padded as 03:30:00.
        serverCall("api/hidupTimerSchedule.php?action=add&timer_action=RESTART+APP&timer_time=2026-01-01+3:30:0");
        serverCall("api/hidupTimerSchedule.php?action=add&timer_action=REBOOT+DEVICE&timer_time=2026-01-01+23:59:0");

        broadcast(ReadTimerSchedule.class);

        await(() -> timerAlarms().size() == 2);
        assertTrue(TimerScreenTest.timers().matches("\\d+ RESTART APP 03:30:00;\\d+ REBOOT DEVICE 23:59:00;"));
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : timerAlarms()) {
            actions.add(intentOf(alarm).getStringExtra("timer") + " " + intentOf(alarm).getStringExtra("action_type"));
            // No alarm may trigger in the past; one second of slack covers the time taken by the
            // test.
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 1000);
        }
        // RESTART APP timers fire with action_type rerun, and REBOOT DEVICE timers with reboot.
        assertTrue(actions.contains("03:30:00 rerun"));
        assertTrue(actions.contains("23:59:00 reboot"));
    }

    @Test
    public void offlineTheStoredTimersGetDailyAlarms() {
        openHome();
        new Timer(4, "REBOOT DEVICE", "04:15:00").save();
        goOffline();

        broadcast(ReadTimerSchedule.class);

        ShadowAlarmManager.ScheduledAlarm alarm = timerAlarms().get(0);
        assertEquals(1, timerAlarms().size());
        assertEquals("reboot", intentOf(alarm).getStringExtra("action_type"));
        // The alarm repeats each day, and its first trigger falls within the next 24 hours.
        assertEquals(DAY, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() && alarm.getTriggerAtMs() <= System.currentTimeMillis() + DAY);
    }

    @Test
    public void anUnreachableOrUnreadableServerKeepsTheStoredTimersAndStatusZeroClearsThem() throws Exception {
        openHome();
        new Timer(4, "REBOOT DEVICE", "04:15:00").save();
        // Port 1 refuses connections, so the read fails with an IOError that is logged; the stored
        // timer is kept and still gets an alarm.
        hidup.put("host", "http://localhost:1/");
        writeHidupJson();
        broadcast(ReadTimerSchedule.class);
        await(() -> logged("LIST TIMER SCHEDULE", "CallTimerSchedule API : IOError") == 1);
        assertEquals(1, Timer.listAll(Timer.class).size());
        await(() -> timerAlarms().size() == 1);

        hidup.put("host", "http://localhost:" + server.getAddress().getPort() + "/");
        // The existing alarm is cancelled so the next await can only pass once a new alarm has
        // been set after a reply that is not JSON.
        app.getSystemService(AlarmManager.class).cancel(timerAlarms().get(0).operation);
        apiAnswers("<html>Service Unavailable</html>");
        broadcast(ReadTimerSchedule.class);
        await(() -> timerAlarms().size() == 1);

        hidup.put("api_path", "api/");
        writeHidupJson();
        broadcast(ReadTimerSchedule.class);
        // Once the server's list is read, timers it does not return are deleted and their alarms
        // cancelled.
        await(() -> Timer.listAll(Timer.class).isEmpty());
        await(() -> timerAlarms().isEmpty());
    }

    @Test
    public void offlineRebootTimerLogsAndRebootsThroughSu() throws Exception {
        goOffline();

        fire("reboot");

        // Offline, a reboot timer calls su at once and writes its action and time to
        // timer_schedule.file.
        await(() -> suCalls().equals("-c reboot p\n"));
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "timer_schedule.file").toPath()));
        assertTrue(log.startsWith("TIMER ACTION : reboot, TIMER SCHEDULE at : 03:30:00"));
    }

    @Test
    public void offlineRerunTimerKillsTheOtherAppsAndRelaunchesTheDisplayApp() {
        goOffline();
        runProcesses();

        fire("rerun");

        // A rerun kills the display app's process but spares the app's own process and
        // TeamViewer's.
        assertTrue(ShadowProcess.wasKilled(DISPLAY_APP_PID));
        assertFalse(ShadowProcess.wasKilled(OWN_PID));
        assertFalse(ShadowProcess.wasKilled(TEAMVIEWER_PID));
        assertEquals("i3D Restart after Schedule Timer Rerun i3D at 03:30:00", relaunch().getStringExtra("remark"));
    }

    @Test
    public void onlineRebootTimerRebootsOnceTheServerAnswers() throws Exception {
        setMemory(2000, 500);

        fire("reboot");

        // Online, the reboot follows a status report with status 8 and the current memory.
        await(() -> suCalls().equals("-c reboot p\n"));
        String report = requests("live/send_status").get(0);
        assertTrue(report.contains("current_memory=75"));
        assertTrue(report.contains("status=8"));
    }

    @Test
    public void onlineTimerDoesNothingWhenTheServerCannotBeReached() throws Exception {
        runProcesses();
        hidup.put("host", "http://localhost:1/");
        writeHidupJson();

        fire("reboot");
        fire("rerun");

        // Each of the two fired timers logs one IOError, and no reboot, kill or relaunch happens.
        await(() -> logged("TM SEND STATUS", "SendStatus API : IOError") == 2);
        assertEquals("", suCalls());
        assertNull(relaunch());
        assertFalse(ShadowProcess.wasKilled(DISPLAY_APP_PID));
    }
}
