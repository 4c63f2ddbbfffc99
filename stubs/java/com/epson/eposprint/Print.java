// Stand-in for the Epson ePOS-Print SDK's Print, the link to an Epson printer (the SDK is not
// served by a registry, and the device is not rebuilt): it keeps the device it was opened on and
// every command it was sent, so a run or a test can see them.
package com.epson.eposprint;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Print {
    /** 0 = TCP, 1 = Bluetooth. */
    public int deviceType = -1;
    public String deviceName;
    public boolean open;
    /** The commands of every Builder sent, in order. */
    public final List<String> sent = new ArrayList<>();

    public Print(Context context) {
    }

    public void openPrinter(int deviceType, String deviceName, int enabled, int timeout) throws EposException {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        open = true;
    }

    /**
     * Nothing reaches a printer; timeout is ignored and status and battery are always 0, unlike
     * the SDK.
     */
    public void sendData(Builder builder, int timeout, int[] status, int[] battery) throws EposException {
        if (!open) throw new EposException("printer is not open");
        sent.addAll(builder.commands);
        status[0] = 0;
        battery[0] = 0;
    }

    public void closePrinter() throws EposException {
        if (!open) throw new EposException("printer is not open");
        open = false;
    }
}
