package com.lorrirex.i3dhidup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorrirex.i3dhidup.orm.Command;
import com.lorrirex.i3dhidup.service.CheckLastHidup;
import com.lorrirex.i3dhidup.service.GetCommand;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class WatchdogTest extends DeviceTestBase {

    void displayAppLastWrote(int minutesAgo) throws Exception {
        hidup.put("date_time_insert", minutesAgo(minutesAgo));
        writeHidupJson();
    }

    @Test
    public void staleHidupJsonIsReportedThroughHidupAndUpdate() throws Exception {
        displayAppLastWrote(10);

        broadcast(CheckLastHidup.class);

        await(() -> requests("live/update").size() == 1);
        assertTrue(requests("live/hidup").get(0).contains("max_time=6, auto_run=0}"));
        await(() -> CheckLastHidup.DATE_TIME_INSERT == null);
    }

    @Test
    public void freshOrUndatedHidupJsonNeedsNothing() throws Exception {
        displayAppLastWrote(5);
        broadcast(CheckLastHidup.class);

        hidup.remove("date_time_insert");
        writeHidupJson();
        CheckLastHidup.DATE_TIME_INSERT = null;
        broadcast(CheckLastHidup.class);

        settle();
        assertTrue(requests("").isEmpty());
    }

    @Test
    public void withAutorunAStaleDisplayAppIsRelaunchedThenTheDeviceRebooted() throws Exception {
        hidup.put("auto_run", "1");
        runProcesses();
        displayAppLastWrote(10);
        broadcast(CheckLastHidup.class);
        assertTrue(ShadowProcess.wasKilled(DISPLAY_APP_PID));
        assertFalse(ShadowProcess.wasKilled(OWN_PID));
        assertTrue(relaunch() != null);
        await(() -> requests("live/update").size() == 1);

        displayAppLastWrote(20);
        broadcast(CheckLastHidup.class);
        await(() -> requests("live/reboot").size() == 1);
        broadcast(GetCommand.class);
        await(() -> suCalls().equals("-c reboot p\n"));
    }

    @Test
    public void getCommandRunsEachQueuedCommandOnce() throws Exception {
        runProcesses();
        serverCall("reseller/live/add_command?command=rerun&username=admin");

        broadcast(GetCommand.class);

        await(() -> SugarRecord.listAll(Command.class).size() == 1);
        Intent relaunch = relaunch();
        long id = Long.parseLong(relaunch.getStringExtra("command_id"));
        assertEquals("rerun", Command.getById(id).command);
        assertTrue(ShadowProcess.wasKilled(DISPLAY_APP_PID));

        // The server numbers its commands in turn: the next one is already stored here
        Command known = new Command();
        known.id = id + 1;
        known.command = "reboot";
        SugarRecord.save(known);
        serverCall("reseller/live/add_command?command=reboot&username=admin");
        broadcast(GetCommand.class);
        await(() -> requests("live/get_command").size() == 2);
        settle();
        assertEquals("", suCalls());
        assertNull(relaunch());
    }
}
