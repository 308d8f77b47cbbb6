/*
 * Stand-in for the host that starts this app: the device's display app (i3D, com.lorrirex.fmt),
 * under Robolectric. It does i3D's part and no more: writes stubs/hidup.json to external storage,
 * registers a launcher activity for com.lorrirex.fmt, starts MainActivity with a keycode as i3D's
 * service menu does, fires once each alarm that MainActivity set, and prints the app's log and the
 * home screen's visible texts. It brings up the server stand-in (stubs/server) on hidup.json's
 * port. Run it with:  mvn -q test -Dtest=Start
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrirex.i3dhidup.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import server.HidupServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final String DISPLAY_APP = "com.lorrirex.fmt";

    @Test
    public void start() throws Exception {
        requireSuStandIn();
        ShadowLog.stream = System.out;
        JSONObject hidup = new JSONObject(new String(Files.readAllBytes(new File("stubs/hidup.json").toPath()), StandardCharsets.UTF_8));
        HttpServer server = HidupServer.start(URI.create(hidup.getString("host")).getPort());
        try {
            writeHidupJson(hidup);
            installDisplayApp();
            Application app = RuntimeEnvironment.getApplication();
            Intent serviceMenu = new Intent(app, MainActivity.class).putExtra("keycode", hidup.getString("keycode"));
            MainActivity home = Robolectric.buildActivity(MainActivity.class, serviceMenu).setup().get();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
                alarm.operation.send();
                settle(() -> false, 300);
            }
            settle(() -> false, 2000);
            System.out.println("== Home screen ==");
            for (String text : visibleTexts(home.getWindow().getDecorView())) {
                System.out.println(text);
            }
        } finally {
            server.stop(0);
        }
    }

    /** Refuses to go on unless su resolves to the stand-in in stubs/bin, so no run reaches the real one. */
    public static void requireSuStandIn() {
        String path = System.getenv("PATH");
        if (path == null || !path.startsWith(new File("stubs/bin").getAbsolutePath() + File.pathSeparator)) {
            throw new IllegalStateException("stubs/bin must come first on PATH (run through Maven)");
        }
    }

    /** Writes hidup.json at the root of external storage, as i3D does. */
    public static File writeHidupJson(JSONObject hidup) throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        File file = new File(storage, "hidup.json");
        Files.write(file.toPath(), hidup.toString(2).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Installs com.lorrirex.fmt with a launcher activity, so that the app can relaunch it. */
    public static void installDisplayApp() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = DISPLAY_APP;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(DISPLAY_APP, DISPLAY_APP + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** The alarms set so far, soonest first. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms());
        alarms.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
        return alarms;
    }

    /**
     * Runs the main looper, where replies and AsyncTask results arrive, until the condition holds
     * or the time is up; returns whether it held.
     */
    public static boolean settle(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            } else if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the shown views, with an image's description in brackets. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
