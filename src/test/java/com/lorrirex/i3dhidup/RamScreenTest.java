/*
 * Opens the RAM settings screen from the home screen and checks that it shows the current static
 * thresholds, with actions 1 and 3 shown as ALERT ONLY and REBOOT DEVICE. It then saves a changed
 * warning level and action and reads them back through ReadHidupSetting from the server.
 */
package com.lorrirex.i3dhidup;

import static org.junit.Assert.assertEquals;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorrirex.i3dhidup.service.ReadHidupSetting;

import org.junit.Test;

public class RamScreenTest extends DeviceTestBase {

    @Test
    public void ramScreenShowsTheSettingsAndSavesThemForReadHidupSetting() throws Exception {
        ReadHidupSetting.MEMORY_WARNING_PERCENTAGE = 70;
        ReadHidupSetting.MEMORY_WARNING_ACTION = 1;
        ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE = 90;
        ReadHidupSetting.MEMORY_CRITICAL_ACTION = 3;
        MainActivity home = openHome();
        RamActivity screen = clickToOpen(home, home.findViewById(R.id.btnRam), RamActivity.class);

        EditText warning = screen.findViewById(R.id.etWarning);
        assertEquals("70", warning.getText().toString());
        assertEquals("90", ((EditText) screen.findViewById(R.id.etCritical)).getText().toString());
        assertEquals("ALERT ONLY", ((Spinner) screen.findViewById(R.id.spinnerWarning)).getSelectedItem());
        assertEquals("REBOOT DEVICE", ((Spinner) screen.findViewById(R.id.spinnerCritical)).getSelectedItem());

        warning.setText("75");
        ((Spinner) screen.findViewById(R.id.spinnerWarning)).setSelection(2);
        settle();
        screen.findViewById(R.id.btnSave).performClick();
        await(() -> "RAM setting has been updated to server".equals(dialogMessage()));

        // Zeroing the warning level first means the await below passes only after ReadHidupSetting
        // has reloaded the saved 75 from the server.
        ReadHidupSetting.MEMORY_WARNING_PERCENTAGE = 0;
        broadcast(ReadHidupSetting.class);
        await(() -> ReadHidupSetting.MEMORY_WARNING_PERCENTAGE == 75);
        assertEquals(2, ReadHidupSetting.MEMORY_WARNING_ACTION);
        // The critical level and action were not changed on the screen, so they keep their earlier
        // values.
        assertEquals(90, ReadHidupSetting.MEMORY_CRITICAL_PERCENTAGE);
        assertEquals(3, ReadHidupSetting.MEMORY_CRITICAL_ACTION);
    }
}
