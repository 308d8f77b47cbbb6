/*
 * Drives the timer list screen and its add and remove dialogs. Online, opening the screen shows a
 * wait dialog while the stored timers are replaced with the server's list. Adding or removing a
 * timer goes through the server, after which the stored list and the TimerSchedule alarms follow
 * its answer. Offline, the screen lists the stored timers as they are and hides the add button
 * once six exist. Helpers render the stored Timer rows as text and act on list rows and
 * confirmation dialogs.
 */
package com.lorrirex.i3dhidup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.lorrirex.i3dhidup.model.TimerModel;
import com.lorrirex.i3dhidup.orm.Timer;
import com.lorrirex.i3dhidup.service.ReadTimerSchedule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class TimerScreenTest extends DeviceTestBase {

    TimerActivity openTimerScreen() {
        MainActivity home = openHome();
        return clickToOpen(home, home.findViewById(R.id.btnTimer), TimerActivity.class);
    }

    /** The timer screen once its refresh from the server is over. */
    TimerActivity openRefreshedTimerScreen() throws Exception {
        TimerActivity screen = openTimerScreen();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    /**
     * Each stored row becomes "id action time;", in the order listAll returns them, so tests can
     * match the whole table with one pattern.
     */
    static String timers() {
        StringBuilder text = new StringBuilder();
        for (Timer timer : Timer.listAll(Timer.class)) {
            text.append(timer.timer_id).append(' ').append(timer.action_type).append(' ').append(timer.timer).append(';');
        }
        return text.toString();
    }

    static void longPressFirstRow(ListView list) {
        // Creates the row views so the first row exists to long-press.
        shadowOf(list).populateItems();
        list.getChildAt(0).performLongClick();
    }

    static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void timerScreenRefreshesTheStoredTimersFromTheServer() throws Exception {
        serverCall("api/hidupTimerSchedule.php?action=add&timer_action=RESTART+APP&timer_time=2026-01-01+3:30:0");
        openHome();
        new Timer(99, "REBOOT DEVICE", "22:00:00").save();

        TimerActivity screen = openTimerScreen();

        // At first the list shows the one stored timer, 99; the refresh then replaces it with the
        // server's 03:30 timer.
        assertEquals(1, ((ListView) screen.findViewById(R.id.list_view)).getAdapter().getCount());
        await(() -> timers().matches("\\d+ RESTART APP 03:30:00;"));
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheScreenDuringItsRefreshClosesTheWaitDialog() {
        // The executor drops the refresh task, so the wait dialog stays open until the screen is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(refresh -> { });
        openHome();
        ActivityController<TimerActivity> screen = Robolectric.buildActivity(TimerActivity.class).setup();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        screen.pause().stop().destroy();

        assertFalse(wait.isShowing());
    }

    @Test
    public void offlineTheScreenListsTheStoredTimersAndTheAddButtonGoesAtSix() {
        goOffline();
        openHome();
        for (int i = 1; i <= 5; i++) {
            new Timer(i, "REBOOT DEVICE", "0" + i + ":00:00").save();
        }
        TimerActivity screen = openTimerScreen();
        ListView list = screen.findViewById(R.id.list_view);
        // Five stored timers are listed in the order they were saved, and the add button still
        // shows.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("01:00:00", ((TimerModel) list.getAdapter().getItem(0)).getTimer());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAdd).getVisibility());

        new Timer(6, "REBOOT DEVICE", "06:00:00").save();
        // A sixth stored timer hides the add button on a freshly opened screen.
        assertEquals(View.GONE, openTimerScreen().findViewById(R.id.btnAdd).getVisibility());
    }

    @Test
    public void addTimerSendsTheTimeAndActionAndStoresTheServersList() throws Exception {
        TimerActivity screen = openRefreshedTimerScreen();
        screen.findViewById(R.id.btnAdd).performClick();
        AddTimer addTimer = (AddTimer) ShadowDialog.getLatestDialog();
        TimePicker picker = addTimer.findViewById(R.id.time_picker);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        ((RadioButton) addTimer.findViewById(R.id.radioRestart)).setChecked(true);

        // Sends 07:05 with the RESTART APP action; the stored list must then match what the server
        // returns.
        addTimer.findViewById(R.id.date_time_set).performClick();

        await(() -> timers().matches("\\d+ RESTART APP 07:05:00;"));
        assertTrue(requests("hidupTimerSchedule.php").toString().contains("timer_action=RESTART APP"));
        assertTrue(dialogMessage().startsWith("Timer has been set."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addTimerWithoutAnActionSaysAllFieldsAreRequired() throws Exception {
        TimerActivity screen = openRefreshedTimerScreen();
        screen.findViewById(R.id.btnAdd).performClick();
        AddTimer addTimer = (AddTimer) ShadowDialog.getLatestDialog();

        // No action was chosen, so an error is shown and no add request is sent.
        addTimer.findViewById(R.id.date_time_set).performClick();

        assertEquals("All field required", dialogMessage());
        assertTrue(requests("action=add").isEmpty());
    }

    @Test
    public void longPressRemovesTheTimerOnTheServer() throws Exception {
        serverCall("api/hidupTimerSchedule.php?action=add&timer_action=REBOOT+DEVICE&timer_time=2026-01-01+1:00:0");
        serverCall("api/hidupTimerSchedule.php?action=add&timer_action=RESTART+APP&timer_time=2026-01-01+2:00:0");
        openRefreshedTimerScreen();
        assertEquals(2, Timer.listAll(Timer.class).size());
        // Opened offline, the screen lists the stored timers without refreshing them meanwhile
        goOffline();
        // Offline, the broadcast sets alarms for both stored timers; the long-press then removes
        // the 01:00 timer through the server.
        broadcast(ReadTimerSchedule.class);
        ListView list = openTimerScreen().findViewById(R.id.list_view);

        longPressFirstRow(list);
        assertEquals("Are sure to remove this timer?", dialogMessage());
        clickYes();

        await(() -> timers().matches("\\d+ RESTART APP 02:00:00;"));
        await(() -> dialogMessage().equals("Timer has been Remove"));
        // Only the 02:00 timer's alarm remains after the removal.
        assertEquals("02:00:00", TimerScheduleTest.intentOf(TimerScheduleTest.timerAlarms().get(0)).getStringExtra("timer"));
        assertEquals(1, TimerScheduleTest.timerAlarms().size());
    }

    @Test
    public void removingATimerWithoutTheServerOrOneItDoesNotKnowSaysSo() throws Exception {
        openHome();
        // Timer 999 does not exist on the server; removing it first with the host unreachable and
        // then with it reachable gives two different messages.
        new Timer(999, "REBOOT DEVICE", "22:00:00").save();
        goOffline();
        ListView list = openTimerScreen().findViewById(R.id.list_view);
        hidup.put("host", "http://localhost:1/");
        writeHidupJson();

        longPressFirstRow(list);
        clickYes();
        Dialog wait = ShadowDialog.getLatestDialog();
        await(() -> !wait.isShowing());
        // With the host unreachable, the wait dialog closes and a toast asks the user to check the
        // network.
        assertEquals("Please check network connection", ShadowToast.getTextOfLatestToast());

        hidup.put("host", "http://localhost:" + server.getAddress().getPort() + "/");
        writeHidupJson();
        longPressFirstRow(list);
        clickYes();

        await(() -> dialogMessage().equals("Timer not found"));
    }
}
