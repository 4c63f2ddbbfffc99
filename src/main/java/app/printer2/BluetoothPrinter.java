/*
 * Keeps one shared RFCOMM link to a printer in a static socket. connect opens it, write sends raw
 * bytes over it, and disconnect closes and clears it. connect returns true at once while a socket
 * is held, so a different address has no effect until disconnect runs. write throws
 * IllegalStateException if called before a successful connect. Failures are passed to
 * ErrorReporter and shown as toasts posted to the main thread.
 */
package app.printer2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.text.Strings;
import app.printer.ErrorReporter;

import com.synetia.sb.R;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPrinter {
    /**
     * Shared by all callers; null means there is no open link, and only a successful connect sets
     * it.
     */
    public static BluetoothSocket socket;
    /**
     * The standard Serial Port Profile service UUID, used to open the RFCOMM socket.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static boolean connecting = false;

    public static boolean connect(Context context, String address) {
        // A new connection is tried only when the socket is null; a held socket is reported as
        // success without checking whether the link is still up.
        if (socket == null) {
            if (BluetoothAdapter.getDefaultAdapter() == null) {
                showToast(context, R.string.BT_01);
                return false;
            }
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                showToast(context, R.string.BT_02);
                return false;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice printer = null;
            for (BluetoothDevice bt : adapter.getBondedDevices()) {
                // The address is matched against the bonded devices' MAC addresses, ignoring case.
                if (bt.getAddress().equalsIgnoreCase(address)) {
                    printer = bt;
                    Log.d("BluetoothUtil", Strings.startBuilder("Found bonded printer: ").append(printer.getAddress()).toString());
                    break;
                }
            }
            // not bonded: fall back to looking the device up by its MAC address
            if (printer == null) {
                try {
                    // getRemoteDevice throws IllegalArgumentException for a malformed address,
                    // which leaves printer null and leads to the toast below.
                    printer = adapter.getRemoteDevice(address);
                    Log.d("BluetoothUtil", "Using remote device by MAC: " + address);
                } catch (IllegalArgumentException ignored) {
                    Log.w("BluetoothUtil", "Invalid MAC address: " + address);
                }
            }
            if (printer == null) {
                showToast(context, R.string.BT_03);
                return false;
            }

            // Declared outside the try so the catch can close a socket that was created but failed
            // to connect.
            BluetoothSocket candidate = null;
            try {
                candidate = printer.createRfcommSocketToServiceRecord(sppUuid);
                candidate.connect();
                // Assigned only after connect succeeds, so a failed attempt never leaves a
                // half-open socket in the shared field.
                socket = candidate;
                return true;
            } catch (IOException e) {
                // Wrapped so that a failure inside the reporter cannot escape and skip the cleanup
                // and the toast.
                try { ErrorReporter.reportError(context, e, "bluetooth", null); } catch (Throwable ignored) { }
                // The socket that failed to connect is released
                if (candidate != null) {
                    try { candidate.close(); } catch (IOException ignored) { }
                }
            }
            showToast(context, R.string.BT_04);
            return false;
        }

        return true;
    }

    /** Shown on the main thread: the pinpad screens connect from plain threads without a looper. */
    public static void showToast(Context context, int message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    public static void disconnect(Context context) {
        if (socket != null) {
            try {
                // The output stream is closed before the socket; if either close throws, the catch
                // closes the socket again and clears the field.
                socket.getOutputStream().close();
                socket.close();
                socket = null;
            } catch (IOException e) {
                Log.e("BluetoothUtil", "Bluetooth error", e);
                try { ErrorReporter.reportError(context, e, "bluetooth", null); } catch (Throwable ignored) { }
                // A dead link still gives up its socket, so the next connect makes a new one
                try { socket.close(); } catch (IOException ignored) { }
                socket = null;
            }
        }
    }

    public static void write(byte[] bytes) throws IOException {
        if (socket != null) {
            try {
                // The whole array goes out in one call. A failure is logged and rethrown as a new
                // IOException that carries only the message. The socket stays set, so the caller
                // decides whether to disconnect.
                socket.getOutputStream().write(bytes, 0, bytes.length);
            } catch (IOException e) {
                Log.e("BluetoothUtil", "Bluetooth error", e);
                throw new IOException(e.getMessage());
            }
        } else {
            // This exception is unchecked, so a caller that catches only IOException will not
            // catch a missing connection.
            throw new IllegalStateException("Bluetooth socket is null");
        }
    }
}
