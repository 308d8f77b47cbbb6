/*
 * Tests how RAM usage is checked against the warning and critical thresholds that live in static
 * ReadHidupSetting fields, and what is done when a level is crossed. Each test sets total and free
 * memory and the thresholds, then sends a broadcast to MemoryUsage, SendStatus or GetCommand. It
 * then waits for what followed: requests the server received, the su command line, the memory log,
 * or a relaunch of the display app. Because the thresholds are static, every test sets them before
 * it broadcasts, and a later call in the same test overrides the earlier one.
 */
package com.lorrirex.i3dhidup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.lorrirex.i3dhidup.service.GetCommand;
import com.lorrirex.i3dhidup.service.MemoryUsage;
import com.lorrirex.i3dhidup.service.ReadHidupSetting;
import com.lorrirex.i3dhidup.service.SendStatus;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class MemoryUsageTest extends DeviceTestBase {

    /**
     * Action codes match the server's names as RamScreenTest and SettingsTest show them: 1 is
     * ALERT ONLY, 2 is RESTART APP, 3 is REBOOT DEVICE.
     */
    void thresholds(int warning, int warningAction, int critical, int criticalAction) {
        ReadHidupSetting.MEMORY_WARNING_PERCENTAGE = warning;
        ReadHidupSetting.MEMORY_WARNING_ACTION = warningAction;
        ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE = critical;
        ReadHidupSetting.MEMORY_CRITICAL_ACTION = criticalAction;
    }

    @Test
    public void memoryUsageIsLoggedReportedAndAWarningSent() throws Exception {
        // 500 free of 2000 means 1500 used, so 75%, which is above the 70 warning and below the 90
        // critical level.
        setMemory(2000, 500);
        thresholds(70, 1, 90, 3);

        broadcast(MemoryUsage.class);

        await(() -> requests("live/send_status").size() == 1);
        assertTrue(requests("live/send_status").get(0).contains("current_memory=75, max_time=6, autorun=1, autoreboot=1, status=3, remark=Warning RAM Usage}"));
        await(() -> requests("hidupUsage.php").size() == 1);
        assertTrue(requests("hidupUsage.php").get(0).startsWith("/api/hidupUsage.php {current_memory=75, cpu_temperature="));
        String log = FileIO.read(new File(Environment.getExternalStorageDirectory(), "memory_log.file"));
        // The log records the percentage as a float, 75.0%, while the reports send the whole
        // number 75.
        assertTrue(log.startsWith("KEYCODE :" + keycode + ", RAM usage :75.0% , "));
    }

    @Test
    public void criticalRebootGoesThroughTheServersCommandQueue() throws Exception {
        // 100 free of 2000 is 95%, past the critical 90, and the critical action 3 asks for a
        // reboot.
        setMemory(2000, 100);
        thresholds(70, 1, 90, 3);

        broadcast(MemoryUsage.class);
        // Online, a critical reboot is only queued on the server as a command with status 4; su
        // must not have been called yet.
        await(() -> requests("live/add_command").size() == 1);
        assertTrue(requests("live/send_status").get(0).contains("status=4, remark=Critical RAM Usage.}"));
        assertEquals("", suCalls());

        // The reboot runs only once GetCommand fetches the queued command.
        broadcast(GetCommand.class);
        await(() -> suCalls().equals("-c reboot p\n"));
    }

    @Test
    public void rerunActionRelaunchesTheDisplayAppOnlyWithAutorun() throws Exception {
        setMemory(2000, 500);
        thresholds(70, 2, 90, 3);
        // Action 2 relaunches the display app, but with AUTORUN at 0 only the status is sent;
        // settle lets pending work end before checking that nothing was launched.
        runProcesses();
        ReadHidupSetting.AUTORUN = 0;

        broadcast(MemoryUsage.class);
        await(() -> requests("live/send_status").size() == 1);
        settle();
        assertNull(relaunch());

        ReadHidupSetting.AUTORUN = 1;
        broadcast(MemoryUsage.class);
        await(() -> relaunch() != null);
        // The relaunch kills the display app's process but never the app's own.
        assertTrue(ShadowProcess.wasKilled(DISPLAY_APP_PID));
        assertFalse(ShadowProcess.wasKilled(OWN_PID));
    }

    @Test
    public void thresholdsAreStrictAndNoCriticalLevelTurnsBothOff() throws Exception {
        setMemory(2000, 500);
        // Usage of exactly 75% with a warning level of 75 gives no warning, so the comparison is
        // strict.
        thresholds(75, 1, 90, 1);
        broadcast(MemoryUsage.class);

        // A critical level of 0 turns off both levels, even though 75% is above the warning level
        // of 50.
        thresholds(50, 1, 0, 1);
        broadcast(MemoryUsage.class);

        // Each run still reports usage to hidupUsage.php, but no status was sent.
        await(() -> requests("hidupUsage.php").size() == 2);
        settle();
        assertTrue(requests("live/send_status").isEmpty());
    }

    @Test
    public void offlineCriticalUsageRelaunchesOrRebootsOnTheDevice() throws Exception {
        goOffline();
        runProcesses();
        setMemory(2000, 100);
        thresholds(70, 1, 90, 1);
        // Offline, critical action 1 relaunches the display app with a remark saying why.
        broadcast(MemoryUsage.class);
        assertEquals("i3D Restart after Memory Critical, Offline mode.", relaunch().getStringExtra("remark"));

        thresholds(70, 1, 90, 3);
        broadcast(MemoryUsage.class);
        // Offline, a reboot is delayed: su is not called until 15 seconds of main looper time have
        // passed.
        assertEquals("", suCalls());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> suCalls().equals("-c reboot p\n"));
        // While offline, no request of any path reached the server.
        assertTrue(requests("").isEmpty());
    }

    @Test
    public void sendStatusReportsTheDeviceRunningWhenOnline() throws Exception {
        setMemory(2000, 500);
        broadcast(SendStatus.class);
        await(() -> requests("live/send_status").size() == 1);
        // SendStatus reports status 1 with the current memory and the autorun and autoreboot
        // flags.
        assertTrue(requests("live/send_status").get(0).contains("current_memory=75, max_time=6, autorun=1, autoreboot=1, status=1, remark=i3DHidup running}"));

        goOffline();
        broadcast(SendStatus.class);
        settle();
        // Offline, SendStatus sends nothing, so the count stays at the one earlier request.
        assertEquals(1, requests("live/send_status").size());
    }
}
