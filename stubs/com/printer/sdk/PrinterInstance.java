package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the printer maker's SDK, which can't be had here: only the members that
 * BluetoothPrint uses. It opens an RFCOMM (serial port profile) socket to the printer and writes
 * the text to it in GB2312.
 */
public class PrinterInstance {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static PrinterInstance mPrinter;

    private final BluetoothDevice device;
    private BluetoothSocket socket;

    private PrinterInstance(BluetoothDevice device) {
        this.device = device;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        mPrinter = new PrinterInstance(device);
        return mPrinter;
    }

    public boolean openConnection() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int printText(String text) {
        try {
            byte[] bytes = text.getBytes("GB2312");
            socket.getOutputStream().write(bytes);
            return bytes.length;
        } catch (IOException e) {
            return -1;
        }
    }
}
