/*
 * Drives a USB serial smart switch simulated with Robolectric's UsbManager and UsbDeviceConnection
 * shadows. UsbService is started by hand and bound so the switch screen connects to it. The
 * connection's outgoing stream shows the newline-ended lines the app writes, and replies are fed
 * in as incoming data. Other tests cover the on and off times added on the screen or mirrored from
 * the server, and the broadcast sent when no device is attached.
 */
package com.lorrirex.i3dhidup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrirex.i3dhidup.orm.SwitchOff;
import com.lorrirex.i3dhidup.orm.SwitchOn;
import com.lorrirex.i3dhidup.service.GetSwitchControllerCommand;
import com.lorrirex.i3dhidup.service.SetSmartSwitch;
import com.lorrirex.i3dhidup.service.UsbService;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class SmartSwitchTest extends DeviceTestBase {
    /**
     * The service's connection, captured when the service starts; tests read the app's writes and
     * inject the switch's replies through it.
     */
    UsbDeviceConnection cable;

    /** A USB serial switch with one interface: bulk in and bulk out. */
    static UsbDevice smartSwitch() {
        // Robolectric completes a read only when the whole request has arrived: one byte a packet
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        // The out endpoint takes 64-byte packets.
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "switch", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{serial});
        // The serial number passed here, 0001, matches the one the reader returns.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, "i3D", "Smart Switch", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Starts UsbService as Android does for the screen, with the switch plugged in or not. */
    UsbService startUsbService(UsbDevice device) {
        if (device != null) {
            // The true flag grants the app permission for the device, so the service can open it
            // without asking.
            shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        }
        UsbService service = Robolectric.buildService(UsbService.class).create().get();
        // Registers this instance's binder, so the screen's bindService call gets this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class), service.onBind(null));
        // The connection is read from the service's private field, so this must follow create().
        cable = ReflectionHelpers.getField(service, "connection");
        return service;
    }

    SmartSwitchActivity openSwitchScreen() {
        MainActivity home = openHome();
        SmartSwitchActivity screen = clickToOpen(home, home.findViewById(R.id.btnSwitch), SmartSwitchActivity.class);
        // Runs pending main-looper work, such as the service binding, before the test touches the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The next line the app wrote to the switch. */
    String lineToSwitch() throws Exception {
        InputStream out = shadowOf(cable).getOutgoingDataStream();
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to the newline that ends each command; the newline is left out of
        // the result.
        for (int c; (c = out.read()) != '\n'; ) {
            line.append((char) c);
        }
        return line.toString();
    }

    void switchReplies(String line) throws Exception {
        // Each reply gets a trailing newline so the app sees a complete line.
        shadowOf(cable).writeIncomingData((line + "\n").getBytes());
    }

    @Test
    public void switchScreenSendsTypedCommandsAndTaggedButtons() throws Exception {
        startUsbService(smartSwitch());
        SmartSwitchActivity screen = openSwitchScreen();
        EditText command = screen.findViewById(R.id.editText1);

        screen.findViewById(R.id.buttonSend).performClick();
        // Sending with the text field empty writes nothing to the switch.
        assertEquals(0, shadowOf(cable).getOutgoingDataStream().available());

        command.setText("C101");
        screen.findViewById(R.id.buttonSend).performClick();
        assertEquals("C101", lineToSwitch());

        // The command buttons carry their command as a view tag.
        screen.getWindow().getDecorView().findViewWithTag("C103").performClick();
        assertEquals("C103", lineToSwitch());
    }

    @Test
    public void switchRepliesAreShownAndAWrongClockIsSet() throws Exception {
        startUsbService(smartSwitch());
        SmartSwitchActivity screen = openSwitchScreen();
        TextView display = screen.findViewById(R.id.textView1);

        switchReplies("OK!_1");
        switchReplies("OK!_ON");
        // After the replies OK!_1 and OK!_ON, the display reads Power ON followed by OK!_ON.
        await(() -> display.getText().toString().equals("Power ONOK!_ON"));

        // A time two hours off the device clock makes the app show Check Time and send T1 with a
        // 12-digit timestamp to set the switch clock.
        String otherTime = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 2 * 3600_000L));
        switchReplies("OK!_" + otherTime);
        await(() -> display.getText().toString().contains("Check Time"));
        assertTrue(lineToSwitch().matches("T1\\d{12}"));
    }

    @Test
    public void setSmartSwitchSetsTheSwitchClockToTheDevicesTime() throws Exception {
        startUsbService(smartSwitch());
        openSwitchScreen();
        SimpleDateFormat clock = new SimpleDateFormat("yyMMddHHmmss");
        // yyMMddHHmmss strings compare as text in time order, so the sent line must fall between
        // the clock read before and after the broadcast.
        String before = "T1" + clock.format(new Date());

        broadcast(SetSmartSwitch.class);

        String line = lineToSwitch();
        assertTrue(line, line.matches("T1\\d{12}") && line.compareTo(before) >= 0
                && line.compareTo("T1" + clock.format(new Date())) <= 0);
    }

    @Test
    public void addedSwitchTimesAreListedOnTheSwitchScreen() throws Exception {
        // No switch is attached; the time screens work without one.
        startUsbService(null);
        SmartSwitchActivity screen = openSwitchScreen();
        // Three seconds of main looper time let the screen's delayed work run before buttons are
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        addTime(clickToOpen(screen, screen.findViewById(R.id.btnSetTimeOn), SmartSwitchAddTimeOn.class), 7, 0);
        assertEquals("Switch on time has been set at 07:00", dialogMessage());
        // The off-time screen is assigned to a SmartSwitchAddTimeOn variable, so it is a subclass,
        // and addTime drives both screens.
        SmartSwitchAddTimeOn addOff = clickToOpen(screen, screen.findViewById(R.id.btnSetTimeOff), SmartSwitchAddTimeOff.class);
        addTime(addOff, 22, 30);

        clickOk();
        // The OK click starts SmartSwitchActivity again, and it is built from that intent to read
        // the listed times.
        SmartSwitchActivity listed = Robolectric.buildActivity(SmartSwitchActivity.class, shadowOf(addOff).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The off times are listed before the on times.
        assertEquals("Switch Off : \n22:30\n\n\nSwitch On : \n07:00\n",
                ((TextView) listed.findViewById(R.id.tvCurrentSettingContent)).getText().toString());
    }

    void addTime(SmartSwitchAddTimeOn screen, int hour, int minute) throws Exception {
        TimePicker picker = screen.findViewById(R.id.time_picker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        screen.findViewById(R.id.btnSet).performClick();
        // Waits until the dialog confirms either an on or an off time.
        await(() -> dialogMessage().startsWith("Switch "));
    }

    void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's follow-up, such as starting an activity, run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getSwitchControllerCommandMirrorsTheServersTimes() throws Exception {
        serverCall("api/hidupSwitchController.php?action=add&switch_action=on&switch_time=06:45");
        openHome();
        // A local off time the server does not have is added; the broadcast must remove it and
        // store the server's 06:45 on time.
        new SwitchOff("23:00").save();

        broadcast(GetSwitchControllerCommand.class);

        await(() -> SwitchOff.listAll(SwitchOff.class).isEmpty());
        assertEquals("06:45", SwitchOn.listAll(SwitchOn.class).get(0).getTime_on());
    }

    @Test
    public void usbServiceSaysNoUsbWithoutADevice() {
        startUsbService(null);

        // With no device, the service broadcasts ACTION_NO_USB.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> UsbService.ACTION_NO_USB.equals(intent.getAction())));
    }
}
