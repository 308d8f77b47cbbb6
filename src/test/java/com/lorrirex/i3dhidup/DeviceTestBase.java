package com.lorrirex.i3dhidup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.lorrirex.i3dhidup.service.CheckLastHidup;
import com.lorrirex.i3dhidup.service.GetCommand;
import com.lorrirex.i3dhidup.service.MemoryUsage;
import com.lorrirex.i3dhidup.service.ReadFile;
import com.lorrirex.i3dhidup.service.ReadHidupSetting;
import com.lorrirex.i3dhidup.service.ReadTimerSchedule;
import com.lorrirex.i3dhidup.service.SendStatus;
import com.lorrirex.i3dhidup.service.UsbService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import server.HidupServer;
import start.Start;

/**
 * A device as i3D leaves it: hidup.json written with a keycode of its own and pointing at the
 * server stand-in, read by ReadFile, and i3D installed with a launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    static final int OWN_PID = 5_000_001, DISPLAY_APP_PID = 5_000_002, TEAMVIEWER_PID = 5_000_003;
    static HttpServer server;
    static int devices;

    Application app;
    JSONObject hidup;
    String keycode;
    File suLog;

    @Before
    public void setUpDevice() throws Exception {
        Start.requireSuStandIn();
        if (server == null) {
            server = HidupServer.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        keycode = "TEST-" + (++devices);
        suLog = new File(System.getenv("SU_LOG"));
        suLog.delete();

        // What the app keeps in static fields lives as long as its process: start each test afresh
        ReadFile.running_read_file = false;
        ReadTimerSchedule.running_timer_schedule = false;
        MemoryUsage.running_check_memory = false;
        SendStatus.running_send_status = false;
        GetCommand.running_get_command = false;
        CheckLastHidup.running_check_last_hidup = false;
        CheckLastHidup.AUTORUN = 0;
        UsbService.SERVICE_CONNECTED = false;
        ReadHidupSetting.AUTORUN = 1;
        ReadHidupSetting.MEMORY_WARNING_PERCENTAGE = 0;
        ReadHidupSetting.MEMORY_WARNING_ACTION = 0;
        ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE = 0;
        ReadHidupSetting.MEMORY_CRITICAL_ACTION = 0;

        hidup = new JSONObject(new String(Files.readAllBytes(new File("stubs/hidup.json").toPath()), StandardCharsets.UTF_8));
        hidup.put("host", "http://localhost:" + server.getAddress().getPort() + "/");
        hidup.put("keycode", keycode);
        hidup.put("date_time_insert", minutesAgo(0));
        writeHidupJson();
        Start.installDisplayApp();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Writes hidup.json and has the app read it, as its ReadFile alarm does. */
    void writeHidupJson() throws Exception {
        Start.writeHidupJson(hidup);
        broadcast(ReadFile.class);
    }

    void broadcast(Class<?> receiver) {
        app.sendBroadcast(new Intent(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String minutesAgo(int minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60_000L));
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        if (!Start.settle(condition, 5000)) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** Runs the main looper long enough for any request under way to be answered. */
    static void settle() throws InterruptedException {
        Start.settle(() -> false, 500);
    }

    /** The requests the server got for this device, as it printed them. */
    List<String> requests(String name) {
        Pattern device = Pattern.compile("[{ ]keycode=" + Pattern.quote(keycode) + "[,}]");
        synchronized (HidupServer.REQUESTS) {
            return HidupServer.REQUESTS.stream()
                    .filter(line -> line.contains(name) && device.matcher(line).find())
                    .collect(Collectors.toList());
        }
    }

    /** Asks the server stand-in directly, as its other clients do: path and query after the host. */
    String serverCall(String pathAndQuery) throws Exception {
        URL url = new URL(hidup.getString("host") + pathAndQuery + "&keycode=" + keycode);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Points api_path at a part of the server that answers every request with the body. */
    void apiAnswers(String body) throws Exception {
        server.createContext("/" + keycode + "/", exchange -> {
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        hidup.put("api_path", keycode + "/");
        writeHidupJson();
    }

    /** MainActivity as i3D's service menu starts it, with this device's keycode. */
    MainActivity openHome() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("keycode", keycode);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Clicks the view and starts the activity that the click asked for. */
    static <T extends Activity> T clickToOpen(Activity from, View view, Class<T> screen) {
        view.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        CharSequence message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
        return message == null ? null : message.toString();
    }

    /** How many times the app logged the message under the tag. */
    static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(message)).count();
    }

    /** What the su stand-in was asked to run. */
    String suCalls() {
        String calls = FileIO.read(suLog);
        return calls == null ? "" : calls;
    }

    /** The device's memory: total and available, in megabytes. */
    void setMemory(long totalMegs, long availableMegs) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = totalMegs * 1048576L;
        info.availMem = availableMegs * 1048576L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    /**
     * Lists this app, i3D and TeamViewer as running. Their pids lie above Linux's highest pid, so
     * no signal could reach a process of this machine.
     */
    void runProcesses() {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), OWN_PID, null));
        processes.add(new ActivityManager.RunningAppProcessInfo(Start.DISPLAY_APP, DISPLAY_APP_PID, null));
        processes.add(new ActivityManager.RunningAppProcessInfo("com.teamviewer.host.market", TEAMVIEWER_PID, null));
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(processes);
        ShadowProcess.clearKilledProcesses();
    }

    /** The display app's relaunch, if the app asked for one. */
    Intent relaunch() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent != null && Start.DISPLAY_APP.equals(intent.getComponent().getPackageName()) ? intent : null;
    }

    void goOffline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }
}
