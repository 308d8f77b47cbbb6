/*
 * Bridges the app and a USB serial device. onCreate takes the first device from UsbManager's list
 * and opens it at once if permission is held; otherwise it requests permission and opens when
 * usbReceiver gets the answer. open claims an interface with a bulk in and a bulk out endpoint,
 * starts a ReadThread tied to that connection and lets write send on the out endpoint. A detach or
 * onDestroy closes the connection and sets it to null, which ends the ReadThread loop. Clients
 * bind through UsbBinder and call setHandler to receive lines.
 */
package com.lorrirex.i3dhidup.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * The USB serial link to the smart switch: the first attached USB device, used through the first
 * interface that has a bulk in and a bulk out endpoint. Each line the switch sends goes to the
 * handler as message 0 with the line as a String; the state of the link is broadcast with the
 * com.felhr.usbservice.* actions that SmartSwitchActivity listens for.
 */
public class UsbService extends Service {
    /**
     * The action of the PendingIntent given to requestPermission; usbReceiver listens for it to
     * learn the user's answer.
     */
    public static final String ACTION_USB_PERMISSION = "com.lorrirex.i3dhidup.USB_PERMISSION";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;

    /**
     * True from onCreate until onDestroy; being static, other code can check it without binding.
     */
    public static boolean SERVICE_CONNECTED = false;

    private final IBinder binder = new UsbBinder();
    private UsbManager usbManager;
    private UsbDevice device;
    /**
     * Volatile because ReadThread compares its own connection against this field on another
     * thread; setting it to null in close is what stops that loop.
     */
    private volatile UsbDeviceConnection connection;
    private UsbEndpoint endpointIn, endpointOut;
    /**
     * Volatile because it is set on the caller's thread and read by ReadThread for each line;
     * while it is null, lines are dropped.
     */
    private volatile Handler mHandler;

    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // A missing extra defaults to false and is treated as a refusal.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open();
                } else {
                    sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // Any detach broadcast closes the link, and it is closed before listeners hear of
                // the disconnect.
                close();
                sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SERVICE_CONNECTED = true;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered before the permission request below, so the answer broadcast has a receiver.
        registerReceiver(usbReceiver, filter);

        Iterator<UsbDevice> devices = usbManager.getDeviceList().values().iterator();
        // With no device attached, only ACTION_NO_USB is sent; device stays null and open is not
        // called.
        if (!devices.hasNext()) {
            sendBroadcast(new Intent(ACTION_NO_USB));
            return;
        }
        // Only the first device in the map's iteration order is used.
        device = devices.next();
        if (usbManager.hasPermission(device)) {
            open();
        } else {
            // The user's answer arrives as an ACTION_USB_PERMISSION broadcast, which usbReceiver
            // turns into open or a not-granted broadcast.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing sets connection to null, so the read loop ends and write stops sending.
        close();
        unregisterReceiver(usbReceiver);
        SERVICE_CONNECTED = false;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void write(byte[] data) {
        // Does nothing while no link is open; the transfer blocks for at most 1000 ms.
        if (connection != null) {
            connection.bulkTransfer(endpointOut, data, data.length, 1000);
        }
    }

    private void open() {
        // Interfaces are tried in order; within one, a later bulk endpoint of the same direction
        // replaces an earlier one.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null) {
                connection = usbManager.openDevice(device);
                // force=true lets the claim detach a kernel driver bound to the interface; if the
                // claim fails, the search moves on to the next interface.
                if (connection != null && connection.claimInterface(usbInterface, true)) {
                    endpointIn = in;
                    endpointOut = out;
                    // The thread is given this exact connection so it can tell when close or a
                    // later open replaces it.
                    new ReadThread(connection).start();
                    sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                    return;
                }
            }
        }
        // Reached when no interface has both bulk endpoints or none could be claimed.
        connection = null;
        sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
    }

    private void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Reads the switch's replies one packet at a time and hands on each complete line.
     */
    private class ReadThread extends Thread {
        /**
         * Compared by identity with the service's current connection to decide whether to keep
         * reading.
         */
        private final UsbDeviceConnection readConnection;
        private final UsbRequest request = new UsbRequest();

        ReadThread(UsbDeviceConnection readConnection) {
            this.readConnection = readConnection;
            // Binds the request to endpointIn, which open has set just before starting the thread.
            request.initialize(readConnection, endpointIn);
        }

        @Override
        public void run() {
            // Each read takes at most one packet of the endpoint's maximum size.
            ByteBuffer buffer = ByteBuffer.allocate(endpointIn.getMaxPacketSize());
            // Kept across packets, so a line split over reads is joined: "OK\r" followed by "\n"
            // yields "OK".
            StringBuilder line = new StringBuilder();
            // Runs until close sets connection to null or another open replaces it.
            while (readConnection == connection) {
                buffer.clear();
                // requestWait blocks until a queued request completes; a failed queue or a
                // different completed request ends the loop.
                if (!request.queue(buffer, buffer.capacity()) || readConnection.requestWait() != request) {
                    break;
                }
                // After the wait, the buffer's position marks how many bytes arrived.
                for (int i = 0; i < buffer.position(); i++) {
                    // Each byte becomes one char, with no character decoding.
                    char c = (char) buffer.get(i);
                    if (c == '\n') {
                        if (mHandler != null) {
                            mHandler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, line.toString()).sendToTarget();
                        }
                        // Cleared after each newline, whether or not a handler received the line.
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append(c);
                    }
                }
            }
            // A partial line still in the builder is discarded when the loop ends.
            request.close();
            Log.d("USB SERVICE", "Read thread stopped");
        }
    }
}
