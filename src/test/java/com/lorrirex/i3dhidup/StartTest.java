/*
 * Tests how the app starts. Opened with a keycode extra, as from the display app's service menu,
 * MainActivity shows its menu and schedules the periodic service alarms. Without it, the menu is
 * hidden and a dialog sends the user back to the display app. A boot-completed broadcast opens
 * MainActivity.
 */
package com.lorrirex.i3dhidup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import start.Start;

public class StartTest extends DeviceTestBase {

    @Test
    public void serviceMenuStartShowsTheMenuAndSetsEveryAlarm() {
        // The keycode extra marks the launch as coming from the service menu.
        Intent intent = new Intent(app, MainActivity.class).putExtra("keycode", keycode);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, home.findViewById(R.id.btnTimer).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.headertxt).getVisibility());
        List<String> receivers = new ArrayList<>();
        // Each alarm's pending intent names the receiver it will trigger; short class names are
        // gathered to check the set.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Start.alarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        // ReadFile has already read hidup.json in this process, so its alarm is not set again
        assertEquals(8, receivers.size());
        assertTrue(receivers.contains(".service.CheckLastHidup"));
        assertTrue(receivers.contains(".service.SendStatus"));
        assertTrue(receivers.contains(".service.GetCommand"));

        home.findViewById(R.id.btnRam).performClick();
        // The RAM button opens RamActivity.
        assertEquals(RamActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithoutKeycodeHidesTheMenuAndHandsBackToTheDisplayApp() {
        // With no keycode extra, the menu views are hidden and a dialog explains how to open the
        // app.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.GONE, home.findViewById(R.id.btnTimer).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.headertxt).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please open i3DHidup from i3D service menu.", shadowOf(dialog).getMessage().toString());

        // OK on the dialog launches the DISPLAY_APP package and finishes this screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launched = shadowOf(home).getNextStartedActivity();
        assertEquals(Start.DISPLAY_APP, launched.getComponent().getPackageName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void bootCompletedStartsTheApp() {
        // The boot-completed broadcast must lead to MainActivity being started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
