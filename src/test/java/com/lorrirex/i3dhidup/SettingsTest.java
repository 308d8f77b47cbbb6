/*
 * Tests how settings are loaded. ReadFile takes its static fields from hidup.json on external
 * storage, and ReadHidupSetting takes thresholds and flags from the server's answer for the
 * current keycode. A key that is missing from either source leaves the value it replaces as it
 * was, and a broken file or a value that is not a number stops loading at that point. The last
 * test checks which Hidup row getByCode returns.
 */
package com.lorrirex.i3dhidup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lorrirex.i3dhidup.orm.Hidup;
import com.lorrirex.i3dhidup.service.ReadFile;
import com.lorrirex.i3dhidup.service.ReadHidupSetting;
import com.orm.SugarRecord;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest extends DeviceTestBase {

    @Test
    public void readFileLoadsHidupJson() {
        assertEquals(keycode, ReadFile.KEYCODE);
        assertEquals(hidup.optString("host"), ReadFile.HOST);
        assertEquals("api/", ReadFile.API_PATH);
        assertEquals("reseller/", ReadFile.API_RESELLER_PATH);
        assertEquals("02:00:00:00:00:01", ReadFile.MAC_ADDRESS);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", ReadFile.STORAGE_PATH);
        // running_read_file is true after a successful read of the file.
        assertTrue(ReadFile.running_read_file);
    }

    @Test
    public void readFileKeepsValuesForMissingKeysAndStopsOnBrokenJson() throws Exception {
        // The keycode is removed and api_path changed, so after the rewrite the keycode keeps its
        // old value while API_PATH takes the new one.
        hidup.remove("keycode");
        hidup.put("api_path", "v2/");
        writeHidupJson();
        assertEquals(keycode, ReadFile.KEYCODE);
        assertEquals("v2/", ReadFile.API_PATH);

        // Truncated JSON clears running_read_file and leaves API_PATH at the value loaded before.
        Files.write(new File(Environment.getExternalStorageDirectory(), "hidup.json").toPath(), "{\"api_path\":".getBytes());
        broadcast(ReadFile.class);
        assertFalse(ReadFile.running_read_file);
        assertEquals("v2/", ReadFile.API_PATH);
    }

    @Test
    public void readHidupSettingTakesTheServersSettingsAndKeepsThemWithoutAny() throws Exception {
        // Action names from the server become codes: ALERT ONLY is 1 and RESTART APP is 2.
        serverCall("api/hidupRamSetting.php?warning_percentage=60&warning_action=ALERT+ONLY&critical_percentage=85&critical_action=RESTART+APP");
        broadcast(ReadHidupSetting.class);
        await(() -> ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE == 85);
        assertEquals(60, ReadHidupSetting.MEMORY_WARNING_PERCENTAGE);
        assertEquals(1, ReadHidupSetting.MEMORY_WARNING_ACTION);
        assertEquals(2, ReadHidupSetting.MEMORY_CRITICAL_ACTION);

        // Another device has no settings on the server: {} inside leaves these as they are
        keycode = keycode + "-new";
        hidup.put("keycode", keycode);
        writeHidupJson();
        broadcast(ReadHidupSetting.class);
        // The request to dataHidup.php shows the settings were fetched for the new keycode, and
        // settle lets that fetch finish before the check.
        await(() -> requests("dataHidup.php").size() == 1);
        settle();
        assertEquals(85, ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE);
    }

    @Test
    public void readHidupSettingStopsAtAValueThatIsNotANumber() throws Exception {
        // memory_critical_percentage holds a value that is not a number and comes before
        // memory_warning_percentage.
        apiAnswers("{\"hidup_settings\":{\"restart_auto\":\"0\",\"memory_critical_percentage\":\"\",\"memory_warning_percentage\":\"60\"}}");

        broadcast(ReadHidupSetting.class);

        // restart_auto of 0 is applied, but parsing stops at the bad critical value, so the
        // warning level stays 0 rather than 60.
        await(() -> ReadHidupSetting.AUTORUN == 0);
        settle();
        assertEquals(0, ReadHidupSetting.MEMORY_WARNING_PERCENTAGE);
    }

    @Test
    public void getByCodeFindsTheLatestStoredHidup() {
        openHome();
        // FIRST and then LATEST are saved; getByCode returns the row saved last.
        for (String code : new String[]{"FIRST", "LATEST"}) {
            Hidup stored = new Hidup();
            stored.keycode = code;
            SugarRecord.save(stored);
        }

        assertEquals("LATEST", Hidup.getByCode(keycode).keycode);
    }
}
