// Stand-in for the terminal's built-in printer (the device is not rebuilt), which
// PulsarCompatUtils.printText / printBitmap / printRawEscPos drive: it keeps, in order, what it
// was sent (a String, a copy of the Bitmap, or a copy of the raw ESC/POS bytes).
package stubs.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuiltInPrinter {
    public static final BuiltInPrinter instance = new BuiltInPrinter();

    public final List<Object> received = Collections.synchronizedList(new ArrayList<>());

    public void printText(String text) {
        received.add(text);
    }

    public void printBitmap(Bitmap bitmap) {
        received.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    public void sendRawData(byte[] data) {
        received.add(data.clone());
    }
}
