/*
 * Prints product price labels in three forms: Epson ePOS pages built with Builder and sent through
 * the Print handle, raw ESC/POS byte jobs, and ZPL bitmaps for Zebra models sent over the static
 * BluetoothPrinter connection. Opening goes through ensurePrinterOpen, which guards
 * openConfiguredPrinter with lock and the volatile printerReady flag. openConfiguredPrinter also
 * sets the static BluetoothPrinter.connecting flag, which printProductLabel later reads to route a
 * label. printProductLabel picks the layout from the configured model: Zebra goes to
 * printShelfEdgeLabel, built-in or generic Bluetooth models with connecting set go to
 * printMobileLabel, and the remaining literal model builds Epson pages inline. The bitmap layouts
 * draw on an Android Canvas, then either become raster ESC/POS sent by sendBytes or are packed
 * into ZPL by sendZplBitmap. Each layout reads its ConfigurationDto from configHolder for model,
 * address, dot width, title and mix-match settings.
 */
package app.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.plugin.data.domain.entity.ProductEntity;

import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.ui.dialog.ErrorPresenter;
import app.printer2.BluetoothPrinter;
import app.printer.errors.NoBluetoothException;
import app.pulsar.compat.PulsarCompatUtils;
import app.text.Strings;
import pulsar.codes.DiscountType;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance owns one background HandlerThread, one optional Epson Print handle and a reference
 * to the configuration holder. Callers should open through ensurePrinterOpen or openPrinter before
 * any Epson label method, because those methods call sendData on printer without checking it.
 */
public class PrinterManager {

    /**
     * openConfiguredPrinter uses this pattern to decide how an address is opened. A full match
     * leads to the Epson open with first argument 0 or to the built-in branch; anything else leads
     * to the Bluetooth branch. The pattern is compiled once because it is a static final field.
     */
    public static final Pattern addressPattern = Pattern.compile("");

    /**
     * The Epson ePOS handle. Only openConfiguredPrinter assigns it, and only on the branches that
     * construct a Print. The Zebra and BluetoothPrinter branches leave it as it was, so it can
     * still be null after a successful open.
     */
    public Print printer;

    /**
     * The constructor starts this thread, and its looper backs printerHandler, so any Runnable
     * posted to the handler runs on this thread and not on the caller's.
     */
    public final android.os.HandlerThread printerThread = new android.os.HandlerThread("PrinterService");
    public final android.os.Handler printerHandler;
    /**
     * This field is volatile so that the unlocked first check in ensurePrinterOpen sees a true
     * value written under lock by another thread. It is set only after openConfiguredPrinter
     * returns without throwing.
     */
    public volatile boolean printerReady;
    /**
     * This is the monitor object that serialises printer opening in ensurePrinterOpen. Being
     * final, it is the same object for the whole life of the instance.
     */
    public final Object lock;
    /**
     * Supplies the ConfigurationDto that every print path reads. Some methods read the
     * configuration field directly, while printMainLabel and the Epson branch of printProductLabel
     * call getConfiguration() instead.
     */
    public ReferenceEntityHolder configHolder;


    /**
     * The thread has to be started before getLooper is called. HandlerThread.getLooper returns
     * null for a thread that is not alive, and the Handler constructor would then fail.
     */
    public PrinterManager() {
        this.printerThread.start();
        this.printerHandler = new android.os.Handler(printerThread.getLooper());
        this.printerReady = false;
        this.lock = new Object();
        // The entity holder is taken once from the DataManager singleton here, so the instance
        // keeps using this holder for its whole life.
        this.configHolder = DataManager.instance.getEntityHolder();
    }

    /**
     * Receives the outcome of openPrinter. For a non-null callback, onError is called whenever
     * opening fails; if onSuccess itself throws, onError is also called with that exception.
     */
    public interface PrintCallback {
        void onSuccess(PrinterManager manager);

        void onError(Throwable error);
    }


    /**
     * Returns a black-on-white ARGB bitmap of the barcode. ZXing encodes the content into a
     * BitMatrix, which is then copied one pixel at a time. Any exception while encoding or copying
     * is logged and reported, and a white bitmap of the requested size is returned instead.
     * Callers therefore still get something they can draw and recycle.
     */
    public static Bitmap generateBarcode(String content, int type, int width, int height) {
        try {
            // type codes: 0 UPC-A, 2 EAN-13, 3 EAN-8, 8 Code 128, anything else Code 39
            BarcodeFormat format;
            switch (type) {
                case 0:
                    format = BarcodeFormat.UPC_A;
                    break;
                case 2:
                    format = BarcodeFormat.EAN_13;
                    break;
                case 3:
                    format = BarcodeFormat.EAN_8;
                    break;
                case 8:
                    format = BarcodeFormat.CODE_128;
                    break;
                default:
                    format = BarcodeFormat.CODE_39; // fallback
            }

            // MultiFormatWriter picks the concrete ZXing encoder from the format chosen above.
            // Content that does not suit that format, such as the wrong digit count for EAN-13,
            // throws, and the catch below handles it.
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix matrix = writer.encode(content, format, width, height);

            // The bitmap takes its size from the matrix and not from the width and height
            // arguments, because the encoded matrix can differ from the requested size.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Set modules become opaque black (0xFF000000) and clear ones opaque white
                    // (0xFFFFFFFF). Alpha is fully opaque so that later raster or ZPL conversion
                    // reads pure colours.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return bitmap;
        } catch (Exception ex) {
            android.util.Log.e("PulsarMobile", Strings.startBuilder("Barcode generation failed: ").append(ex.getMessage()).toString());
            try {
                // The report carries the action name and the content that failed to encode. The
                // surrounding try swallows any failure of the reporter itself, so the blank
                // fallback below is still returned.
                HashMap<String, String> bParams = new HashMap<>();
                bParams.put("action", "generateBarcode");
                bParams.put("barcode", content);
                ErrorReporter.reportError(null, new UnexpectedServerException(ex), "printer", bParams);
            } catch (Throwable ignored) {
            }
            // The fallback uses the caller's width and height, so the layout code that positions
            // the bitmap keeps the same geometry as for a real barcode.
            Bitmap blank = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            blank.eraseColor(0xFFFFFFFF);
            return blank;
        }
    }

    //region init printer

    public void openConfiguredPrinter(Context context) throws EposException, NoBluetoothException {
        // openConfiguredPrinter works through these checks in order: Zebra model, then the literal
        // model, then a null address, then the address pattern. Only the first test that applies
        // decides what is opened, and every branch sets BluetoothPrinter.connecting except the
        // literal-model early return, which also sets it true.
        String targetAddress;
        String printerModel = configHolder.configuration.getPrinterModel();

        // Zebra printers skip the Epson handle entirely. They connect the shared BluetoothPrinter
        // to the configured address and return, leaving printer untouched.
        if ("ZEBRA_ZPL".equals(printerModel)) {
            // connecting is a static flag shared by every instance, and printProductLabel reads it
            // to choose the mobile label path.
            BluetoothPrinter.connecting = true;
            BluetoothPrinter.connect(context, configHolder.configuration.getPrinterAddress());
            return;
        }

        // For this literal model no connection is made here. The flag is set and the method
        // returns, so output for this model goes through later sendBytes calls.
        if ("".equals(printerModel)) {
            BluetoothPrinter.connecting = true;
            return;
        }

        targetAddress = configHolder.configuration.getPrinterAddress();
        // A null address throws NoBluetoothException. ensurePrinterOpen passes it on without
        // setting printerReady, so the next call tries to open again.
        if (targetAddress == null) {
            throw new NoBluetoothException();
        }

        // When the address matches the pattern, an empty address with a built-in model takes the
        // built-in branch; any other matching address opens the Epson handle with first argument
        // 0.
        if (addressPattern.matcher(targetAddress).matches()) {
            if (targetAddress.isEmpty() && isBuiltInPrinter(configHolder.configuration.getPrinterModel())) {
                BluetoothPrinter.connecting = true;
                if (isBuiltInPrinter(configHolder.configuration.getPrinterModel())) {
                    // Built-in models open with an empty address whatever the configured one was.
                    targetAddress = "";
                }

                // Chooses between connecting the shared BluetoothPrinter and creating an Epson
                // Print opened with first argument 1. In both cases the address used here is the
                // one possibly blanked above.
                if (!"".equals(configHolder.configuration.getPrinterModel()) && !"".equals(configHolder.configuration.getPrinterModel())) {
                    BluetoothPrinter.connect(context, targetAddress);
                } else {
                    printer = new Print(context);
                    printer.openPrinter(1, targetAddress, 1, 10000);
                }
            } else {
                // connecting is cleared so that printProductLabel does not send this printer down
                // the mobile bitmap path.
                BluetoothPrinter.connecting = false;
                printer = new Print(context);
                // Opens with first argument 0, the address, 1 and 10000. If this throws an
                // EposException, printer already holds the new unopened Print object.
                printer.openPrinter(0, targetAddress, 1, 10000);
            }
        } else {
            // Addresses that do not match the pattern always mark the Bluetooth path as
            // connecting, then choose the same way as the built-in branch above.
            BluetoothPrinter.connecting = true;
            if (isBuiltInPrinter(configHolder.configuration.getPrinterModel())) {
                targetAddress = "";
            }

            if (!"".equals(configHolder.configuration.getPrinterModel()) && !"".equals(configHolder.configuration.getPrinterModel())) {
                BluetoothPrinter.connect(context, targetAddress);
            } else {
                printer = new Print(context);
                printer.openPrinter(1, targetAddress, 1, 10000);
            }
        }
    }

    /**
     * Treats two named internal models and the literal model as built-in. openConfiguredPrinter
     * uses this to blank the address, and printProductLabel uses it to route to the mobile label.
     */
    public static boolean isBuiltInPrinter(String model) {
        return "INNER_PRINTER".equals(model) || "SUNMI_INTERNAL".equals(model) || "".equals(model);
    }

    /**
     * Double-checked locking keeps the common case free of locking and lets only one thread run
     * openConfiguredPrinter at a time. The fast path also requires printer to be non-null.
     * Configurations whose open never assigns printer, such as Zebra, therefore go through
     * openConfiguredPrinter again on every call unless an earlier Epson open left a handle behind.
     */
    public final void ensurePrinterOpen(Context context) throws EposException, NoBluetoothException {
        if (printerReady && printer != null) {
            return;
        }
        synchronized (lock) {
            // The check is repeated inside the lock because another thread may have finished
            // opening while this one waited for the monitor.
            if (printerReady && printer != null) {
                return;
            }
            openConfiguredPrinter(context);
            // This is reached only when openConfiguredPrinter returned normally. Any exception
            // leaves printerReady false.
            printerReady = true;
        }
    }

    /**
     * Wraps ensurePrinterOpen for callers that want a callback rather than an exception. It
     * catches Throwable, so runtime exceptions and Errors also reach onError. With a null
     * callback, both outcomes are dropped silently.
     */
    public void openPrinter(Context context, PrintCallback callback) {
        try {
            ensurePrinterOpen(context);
            if (callback != null) {
                callback.onSuccess(this);
            }
        } catch (Throwable e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    // endregion

    public void printProductLabel(ProductEntity product, Context context) {
        // printProductLabel routes a label by printer model. Zebra is tested first, so it wins
        // even when connecting is set. Built-in or generic Bluetooth models need the static
        // connecting flag to reach printMobileLabel, and the literal model is printed as Epson
        // pages built inline below.
        ConfigurationDto config = this.configHolder.configuration;
        if ("ZEBRA_ZPL".equals(config.getPrinterModel())) {
            // Zebra always uses the bitmap shelf-edge layout, which finishes with sendZplBitmap.
            this.printShelfEdgeLabel(product, context);
        } else if (BluetoothPrinter.connecting && (isBuiltInPrinter(config.getPrinterModel()) || "GENERIC_BLUETOOTH".equals(config.getPrinterModel()))) {
            // This is reached only when connecting is true, which openConfiguredPrinter sets on
            // its Bluetooth and built-in branches.
            this.printMobileLabel(product, context);
        } else if (config.getPrinterModel().equals("")) {
            // This branch re-reads the configuration through getConfiguration() instead of the
            // field, so the checks below see whatever that accessor returns now.
            config = this.configHolder.getConfiguration();
            if (!config.isPrinterSetupReady()) {
                // When setup is not ready, the user sees an error and no page is built or sent.
                ErrorPresenter.forContext(context).showError("Printer is not ready, please setup your printer!");
            } else {
                // stepKey names the stage given to reportPrinterError when a Builder call throws
                // EposException. It starts as openPrinter and switches to sendData once a header
                // page has been handed to the printer.
                String stepKey = "openPrinter";
                // These one-element arrays are out-parameters that sendData fills. Every page
                // reuses them, and nothing here reads them.
                int[] status = new int[1];
                int[] errorStatus = new int[1];
                Builder builder = null;

                // Big-price mode prints the price at 6x6 with a rotated barcode. The other mode
                // prints a compact layout with per-unit pricing.
                if (config.isBigPricePrintout()) {
                    // big price
                    // region bigprice
                    if (config.isPrintMixMatch() && product.getMixMatchTypeOneEntity() != null && !product.getMixMatchTypeOneEntity().getName().equals("none")) {
                        // The offer name goes on its own 450x40 page, followed by a cut, before
                        // the main label. Any EposException from building this page calls
                        // destroyPrinter and reports under the current stepKey.
                        try {
                            builder = new Builder("", 0);
                            builder.addPageBegin();
                            builder.addPageArea(0, 0, 450, 40);
                            builder.addPagePosition(0, 30);
                            builder.addTextLang(0);
                            builder.addTextFont(2);
                            builder.addTextStyle(0, 0, 0, 1);
                            builder.addTextSize(2, 2);
                            // Names shorter than 27 characters print whole; longer ones keep their
                            // first 26. For example, a 30-character offer name prints characters 0
                            // to 25.
                            if (product.getMixMatchTypeOneEntity().getName().length() < 27) {
                                builder.addText(product.getMixMatchTypeOneEntity().getName());
                            } else {
                                builder.addText(product.getMixMatchTypeOneEntity().getName().substring(0, 26));
                            }
                            builder.addPageEnd();
                            builder.addCut(0);
                            // sendData failures are caught here and reported as sendData without
                            // destroying the printer. Only exceptions thrown while building the
                            // page reach the outer EposException handler.
                            try {
                                printer.sendData(builder, 10000, status, errorStatus);
                            } catch (Exception ex) {
                                PulsarCompatUtils.reportPrinterError(ex, "sendData", context);
                            }
                            stepKey = "sendData";
                        } catch (EposException e) {
                            // destroyPrinter runs before the report, on the DataManager singleton
                            // rather than on this instance's fields.
                            DataManager.getInstance().destroyPrinter();
                            PulsarCompatUtils.reportPrinterError(e, stepKey, context);
                        }
                    }

                    try {
                        // The main big-price page is 450x300. addTextSize(2, 2) is issued twice in
                        // a row.
                        builder = new Builder("", 0);
                        builder.addPageBegin();
                        builder.addPageArea(0, 0, 450, 300);
                        builder.addPagePosition(0, 30);
                        builder.addTextLang(0);
                        builder.addTextFont(2);
                        builder.addTextStyle(0, 0, 0, 1);
                        builder.addTextSize(2, 2);
                        builder.addTextSize(2, 2);
                        // With unit and quantity printing on, a unit other than each is appended
                        // after a space. For example, Milk with quantity 1 and unit L becomes
                        // "Milk 1L". The result is cut to 23 characters when it reaches 24.
                        String temp = product.getName();
                        if (config.isPrintUnitAndQuantity()) {
                            if (product.getUnit() != null && !product.getUnit().equals("each") && product.getQuantityPerUnit() != null) {
                                temp += " " + product.getQuantityPerUnit().toString() + product.getUnit();
                            }
                        }
                        if (temp.length() < 24) {
                            builder.addText(temp);
                        } else {
                            builder.addText(temp.substring(0, 23));
                        }
                        builder.addFeedUnit(90);
                        int barcodeType;
                        // The Epson barcode type is chosen from the barcode length alone: 7 or 8
                        // digits, 12 or 13 digits, or anything else. getBarcode() is not
                        // null-checked here, so a null barcode throws NullPointerException, which
                        // the EposException catch does not handle.
                        if (product.getBarcode().length() == 7 || product.getBarcode().length() == 8) {
                            barcodeType = 4;
                        } else if (product.getBarcode().length() == 12 || product.getBarcode().length() == 13) {
                            barcodeType = 2;
                        } else {
                            barcodeType = 6;
                        }
                        // The page direction is switched only around the barcode command and reset
                        // to 0 right after, so the price and title that follow are laid out in the
                        // normal direction.
                        builder.addPageDirection(3);
                        builder.addBarcode(product.getBarcode(), barcodeType, 2, 0, 2, 20);
                        builder.addPageDirection(0);
                        builder.addPagePosition(0, 180);
                        builder.addTextFont(1);
                        builder.addTextStyle(1, 0, 1, 1);
                        builder.addTextSize(6, 6);
                        // The price is printed from BigDecimal.toString, so its scale shows: 2.50
                        // prints as 2.50 and not 2.5.
                        builder.addText("" + product.getPrice());
                        builder.addPagePosition(0, 160);
                        // A title that is null or only whitespace is skipped. Otherwise an
                        // underscore rule and the title follow the price on the same page.
                        if (config.getTitle() != null && !config.getTitle().trim().isEmpty()) {
                            builder.addFeedUnit(40);
                            builder.addTextFont(2);
                            builder.addTextStyle(0, 0, 0, 1);
                            builder.addTextSize(2, 2);
                            builder.addText("________________________");
                            builder.addFeedUnit(40);
                            builder.addTextSize(2, 2);
                            builder.addText(config.getTitle());
                        }
                        builder.addPageEnd();
                        builder.addCut(0);
                        try {
                            printer.sendData(builder, 10000, status, errorStatus);
                        } catch (Exception ex) {
                            PulsarCompatUtils.reportPrinterError(ex, "sendData", context);
                        }
                    } catch (EposException e) {
                        DataManager.getInstance().destroyPrinter();
                        PulsarCompatUtils.reportPrinterError(e, stepKey, context);
                    }
                    // endregion
                } else {
                    // small price
                    // region smallprice
                    if (config.isPrintMixMatch()) {
                        if (product.getMixMatchTypeOneEntity() != null && !product.getMixMatchTypeOneEntity().getName().equals("none")) {
                            try {
                                builder = new Builder("", 0);
                                builder.addPageBegin();
                                builder.addPageArea(0, 0, 450, 40);
                                builder.addPagePosition(0, 30);
                                builder.addTextLang(0);
                                builder.addTextFont(2);
                                builder.addTextStyle(0, 0, 0, 1);
                                builder.addTextSize(2, 2);
                                if (product.getMixMatchTypeOneEntity().getName().length() < 27) {
                                    builder.addText(product.getMixMatchTypeOneEntity().getName());
                                } else {
                                    builder.addText(product.getMixMatchTypeOneEntity().getName().substring(0, 26));
                                }
                                builder.addPageEnd();
                                builder.addCut(0);
                                try {
                                    printer.sendData(builder, 10000, status, errorStatus);
                                } catch (Exception ex) {
                                    PulsarCompatUtils.reportPrinterError(ex, "sendData", context);
                                }
                                stepKey = "sendData";
                            } catch (EposException e) {
                                DataManager.getInstance().destroyPrinter();
                                PulsarCompatUtils.reportPrinterError(e, stepKey, context);
                            }
                        } else {
                            // This is the no-offer header: the same 450x40 page with a cut,
                            // holding a single space, so the header page is emitted even without
                            // an offer.
                            try {
                                builder = new Builder("", 0);
                                builder.addPageBegin();
                                builder.addPageArea(0, 0, 450, 40);
                                builder.addPagePosition(0, 30);
                                builder.addTextLang(0);
                                builder.addTextFont(2);
                                builder.addTextStyle(0, 0, 0, 1);
                                builder.addTextSize(2, 2);
                                builder.addText(" ");
                                builder.addPageEnd();
                                builder.addCut(0);
                                try {
                                    printer.sendData(builder, 10000, status, errorStatus);
                                } catch (Exception ex) {
                                    PulsarCompatUtils.reportPrinterError(ex, "sendData", context);
                                }
                                stepKey = "sendData";
                            } catch (EposException e) {
                                DataManager.getInstance().destroyPrinter();
                                PulsarCompatUtils.reportPrinterError(e, stepKey, context);
                            }
                        }
                    }

                    try {
                        // The small-price page is 490x300, wider than the big-price page, and it
                        // begins with a page line drawn from (0,20) to (420,20).
                        builder = new Builder("", 0);
                        builder.addPageBegin();
                        builder.addPageArea(0, 0, 490, 300);
                        builder.addPagePosition(0, 30);
                        builder.addTextLang(0);
                        builder.addTextFont(2);
                        builder.addTextStyle(0, 0, 0, 1);
                        builder.addTextSize(2, 2);
                        builder.addPageLine(0, 20, 420, 20, 5);
                        builder.addTextSize(2, 2);

                        // quantityStr holds the raw quantity with its unit, such as 500g.
                        // qtyPerUnitStr holds the per-100 price text.
                        String quantityStr = "";
                        String qtyPerUnitStr = "";
                        if (config.isPrintUnitAndQuantity()) {
                            if (product.getUnit() != null && !product.getUnit().equals("each") && product.getQuantityPerUnit() != null) {
                                quantityStr = product.getQuantityPerUnit().toString() + product.getUnit();
                            }
                            // A quantity per unit without a unit, or zero at any scale, has no per-unit price
                            if (product.getQuantityPerUnit() != null && product.getQuantityPerUnit().signum() != 0 && product.getUnit() != null) {
                                String unit = Objects.requireNonNull(product.getUnit());
                                // pick the per-100gr / per-100ml conversion for the unit
                                int unitCase;
                                // This is a string switch written out by hand: the hash picks a
                                // candidate and equals confirms it, which guards against hash
                                // collisions. Only case numbers 2 to 7 produce text; 0, 1 and -1
                                // fall to the default and leave the per-unit string empty, so a
                                // unit of each gives no per-unit price.
                                switch (unit.hashCode()) {
                                    case 0:
                                        unitCase = unit.equals("") ? 0 : -1;
                                        break;
                                    case 3177:
                                        unitCase = unit.equals("") ? 6 : -1;
                                        break;
                                    case 3307:
                                        unitCase = unit.equals("") ? 3 : -1;
                                        break;
                                    case 3420:
                                        unitCase = unit.equals("") ? 2 : -1;
                                        break;
                                    case 3464:
                                        unitCase = unit.equals("") ? 5 : -1;
                                        break;
                                    case 3482:
                                        unitCase = unit.equals("") ? 4 : -1;
                                        break;
                                    case 3487:
                                        unitCase = unit.equals("") ? 7 : -1;
                                        break;
                                    case 3105281:
                                        unitCase = unit.equals("each") ? 1 : -1;
                                        break;
                                    default:
                                        unitCase = -1;
                                        break;
                                }
                                // Each case scales price by quantity to a per-100 value. divide
                                // with only a rounding mode keeps the dividend's scale. For
                                // example, in case 3 a price of 2.50 with quantity 500 gives
                                // 250.00 / 500 = 0.50, which yields "0.50 for 100gr)".
                                switch (unitCase) {
                                    case 2:
                                        qtyPerUnitStr += product.getPrice().divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP).divide(BigDecimal.TEN, RoundingMode.HALF_UP);
                                        qtyPerUnitStr += " for 100gr)";
                                        break;
                                    case 3:
                                        qtyPerUnitStr += product.getPrice().multiply(BigDecimal.TEN.multiply(BigDecimal.TEN)).divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP);
                                        qtyPerUnitStr += " for 100gr)";
                                        break;
                                    case 4:
                                        qtyPerUnitStr += product.getPrice().multiply(BigDecimal.TEN.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN)).divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP);
                                        qtyPerUnitStr += " for 100gr)";
                                        break;
                                    case 5:
                                        qtyPerUnitStr += product.getPrice().divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP).divide(BigDecimal.TEN, RoundingMode.HALF_UP);
                                        qtyPerUnitStr += " for 100ml)";
                                        break;
                                    case 6:
                                        qtyPerUnitStr += product.getPrice().multiply(BigDecimal.TEN).divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP);
                                        qtyPerUnitStr += " for 100ml)";
                                        break;
                                    case 7:
                                        qtyPerUnitStr += product.getPrice().multiply(BigDecimal.TEN.multiply(BigDecimal.TEN)).divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP);
                                        qtyPerUnitStr += " for 100ml)";
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (qtyPerUnitStr.equals("")) qtyPerUnitStr = "";

                        // Names under 21 characters share the first line with the quantity, for
                        // example "Butter 250g". Names of 21 to 26 characters stand alone, and the
                        // quantity moves in front of the per-unit text on the second line. Longer
                        // names are cut to 26 characters with the same second line.
                        String actualName = "";
                        if (product.getName().length() < 21) {  // we fit on 1 line
                            actualName = product.getName() + " " + quantityStr;
                        } else if (product.getName().length() > 20 && product.getName().length() < 27) {
                            actualName = product.getName();
                            // For a 24-character name with quantity 500g and per-unit text "0.50
                            // for 100gr)", the second line becomes "500g 0.50 for 100gr)".
                            qtyPerUnitStr = quantityStr + " " + qtyPerUnitStr;
                        } else if (product.getName().length() > 26) {
                            actualName = product.getName().substring(0, 26);
                            qtyPerUnitStr = quantityStr + " " + qtyPerUnitStr;
                        } else {
                            qtyPerUnitStr = "";
                        }
                        // The name and the second line are separated by a 40-unit feed, and the
                        // barcode follows after a 90-unit feed.
                        builder.addText(actualName);
                        builder.addFeedUnit(40);
                        builder.addText(qtyPerUnitStr);
                        builder.addFeedUnit(90);

                        int barcodeType;
                        if (product.getBarcode().length() == 7 || product.getBarcode().length() == 8) {
                            barcodeType = 4;
                        } else if (product.getBarcode().length() == 12 || product.getBarcode().length() == 13) {
                            barcodeType = 2;
                        } else {
                            barcodeType = 6;
                        }
                        // This layout uses the same length-based barcode type as the big-price
                        // page, but the last argument is 65 here against 20 in the rotated
                        // big-price barcode.
                        builder.addBarcode(product.getBarcode(), barcodeType, 2, 0, 2, 65);
                        // The text positions 207 and then 210 place the price on the barcode's
                        // line, to its right. A single space is printed at 1x3 before the size
                        // switches to 3x3 for the price.
                        builder.addTextPosition(207);
                        builder.addTextFont(1);
                        builder.addTextStyle(1, 0, 1, 1);
                        builder.addTextSize(1, 3);
                        builder.addText(" ");
                        builder.addTextSize(3, 3);
                        builder.addTextPosition(210);

                        // The price is padded with trailing spaces to six characters. For example,
                        // "2.50" gets two spaces, while a price of six or more characters gets
                        // none, because the loop count is zero or negative.
                        StringBuilder priceText = new StringBuilder("");
                        priceText.append(product.getPrice());
                        int spacesNeeded = 6 - product.getPrice().toString().length();
                        for (int i = 0; i < spacesNeeded; i++) {
                            priceText.append(" ");
                        }
                        builder.addText(priceText.toString());

                        // The title block matches the big-price one, but with a longer underscore
                        // rule.
                        if (config.getTitle() != null && !config.getTitle().trim().isEmpty()) {
                            builder.addFeedUnit(40);
                            builder.addTextFont(2);
                            builder.addTextStyle(0, 0, 0, 1);
                            builder.addTextSize(2, 2);
                            builder.addText("__________________________");
                            builder.addFeedUnit(40);
                            builder.addTextSize(2, 2);
                            builder.addText(config.getTitle());
                        }
                        builder.addPageEnd();
                        builder.addCut(0);
                        try {
                            printer.sendData(builder, 10000, status, errorStatus);
                        } catch (Exception ex) {
                            PulsarCompatUtils.reportPrinterError(ex, "sendData", context);
                        }
                    } catch (EposException e) {
                        DataManager.getInstance().destroyPrinter();
                        PulsarCompatUtils.reportPrinterError(e, stepKey, context);
                    }
                    // endregion
                }

                // Only the builder last assigned has its command buffer cleared. Any failure is
                // ignored, because the label has already been sent or reported.
                if (builder != null) {
                    try {
                        builder.clearCommandBuffer();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else if (config.getPrinterModel().equals("")) {
            this.printMainLabel(product, context);
        }
    }

    /**
     * Builds the ESC/POS big-price label for mobile printers as a series of jobs. First the
     * optional offer lines, then a text header holding the first name line with a cut, then one
     * raster bitmap with the second name line, the rotated barcode and the price, then the title.
     * Every job goes through sendBytes, so the model decides between the raw ESC/POS call and the
     * Bluetooth printer.
     */
    public final void printBigPriceLabel(ProductEntity product, Context context,
                                         ConfigurationDto config, String barcode, int barcodeType)
            throws UnsupportedEncodingException {
        if (config.isPrintMixMatch() && product.getMixMatchTypeOneEntity() != null
                && !product.getMixMatchTypeOneEntity().getName().equals("none")) {
            String line1 = product.getMixMatchTypeOneEntity().getName();
            String line2 = "";
            // When the pattern finds a match, groups 1 and 2 split the offer name into two lines,
            // each trimmed. Otherwise the whole name stays on one line, cut to 26 characters.
            Matcher bpMatcher = java.util.regex.Pattern.compile("").matcher(line1);
            if (bpMatcher.find()) {
                line1 = bpMatcher.group(1).trim();
                line2 = bpMatcher.group(2).trim();
            } else if (line1.length() > 26) {
                line1 = line1.substring(0, 26);
            }
            // getBytes with a charset name is what throws UnsupportedEncodingException, which is
            // why this method declares it. The first offer line is sent at 2x2 with emphasis and
            // ends with a cut command.
            sendBytes(PulsarCompatUtils.concatByteArrays(
                    PulsarCompatUtils.getInitPrinterCommand(),
                    PulsarCompatUtils.getCharacterSizeCommand(2, 2),
                    PulsarCompatUtils.getEmphasisCommand(),
                    (line1.length() > 26 ? line1.substring(0, 26) : line1).getBytes(""),
                    new byte[]{},
                    PulsarCompatUtils.getCutPaperCommand()), context, config);
            // The second offer line is sent only when the pattern produced one. It is printed
            // larger (3x4) and without a cut command.
            if (!line2.isEmpty()) {
                sendBytes(PulsarCompatUtils.concatByteArrays(
                        PulsarCompatUtils.getInitPrinterCommand(),
                        new byte[]{},
                        PulsarCompatUtils.getCharacterSizeCommand(3, 4),
                        PulsarCompatUtils.getEmphasisCommand(),
                        (line2.length() > 26 ? line2.substring(0, 26) : line2).getBytes(""),
                        new byte[]{}), context, config);
            }
        }

        String nameLine = product.getName();
        // The unit and quantity suffix follows the same rule as the Epson pages: unit and quantity
        // both present, and unit not each.
        if (config.isPrintUnitAndQuantity() && product.getUnit() != null
                && !product.getUnit().equals("each") && product.getQuantityPerUnit() != null) {
            nameLine += " " + product.getQuantityPerUnit().toString() + product.getUnit();
        }

        // The name is split into an 18-character first line and a second line taken from
        // characters 18 to 34. For a 40-character name, characters 35 to 39 are dropped.
        String name1 = nameLine.length() <= 18 ? nameLine : nameLine.substring(0, 18);
        String name2 = "";
        if (nameLine.length() > 18) {
            name2 = nameLine.substring(18, Math.min(nameLine.length(), 35));
        }

        // The first name line goes out as its own text job with a cut, before the bitmap part is
        // rendered.
        byte[] header = PulsarCompatUtils.concatByteArrays(
                PulsarCompatUtils.getInitPrinterCommand(),
                PulsarCompatUtils.getCharacterSizeCommand(2, 2),
                PulsarCompatUtils.getEmphasisCommand(),
                name1.getBytes(""),
                new byte[]{},
                PulsarCompatUtils.getCutPaperCommand()
        );
        sendBytes(header, context, config);

        // A dot width of zero or less falls back to 384. Every size below is scaled by width /
        // 384, so a 576-dot printer uses scale 1.5 and a canvas 330 high, or 390 high with two
        // name lines.
        int printerWidth = config.getPrinterDotWidth() > 0 ? config.getPrinterDotWidth() : 384;
        float scale = printerWidth / 384f;
        boolean twoLine = !name2.isEmpty();
        int canvasHeight = (int) ((twoLine ? 260 : 220) * scale);
        Bitmap labelBitmap = Bitmap.createBitmap(printerWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        labelBitmap.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(labelBitmap);

        int cursorY = 0;
        // With a second name line, that line is drawn at the top in 24-unit bold monospace, and
        // everything below moves down by 40 units.
        if (twoLine) {
            Paint namePaint = new Paint();
            namePaint.setColor(0xFF000000);
            namePaint.setTextSize(24 * scale);
            namePaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            canvas.drawText(name2, 0, 24 * scale, namePaint);
            cursorY = (int) (40 * scale);
        }

        // The barcode is rendered 190x50 (scaled), then rotated 90 degrees, so it stands upright
        // at the right edge with a 10-unit margin.
        int barcodeWidth = (int) (190 * scale);
        int barcodeHeight = (int) (50 * scale);
        try {
            Bitmap barcodeBmp = generateBarcode(barcode, barcodeType, barcodeWidth, barcodeHeight);
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(90);
            Bitmap rotated = Bitmap.createBitmap(barcodeBmp, 0, 0,
                    barcodeBmp.getWidth(), barcodeBmp.getHeight(), rotateMatrix, true);
            int barcodeX = printerWidth - rotated.getWidth() - (int) (10 * scale);
            canvas.drawBitmap(rotated, barcodeX, cursorY + (int) (5 * scale), null);
            // Both barcode bitmaps are recycled once drawn, because drawing has already copied
            // their pixels onto the label bitmap.
            rotated.recycle();
            barcodeBmp.recycle();
        } catch (Exception ex) {
            android.util.Log.e("PulsarMobile", "Failed to render barcode bitmap", ex);
        }

        // Prices of 100 or more use size 65 instead of 75 so that the extra digit fits. compareTo
        // ignores scale, so 100.00 counts as 100 and 99.99 keeps 75.
        BigDecimal priceLimit = new BigDecimal(100);
        float priceTextSize = (product.getPrice().compareTo(priceLimit) >= 0 ? 65 : 75) * scale;
        Paint pricePaint = new Paint();
        pricePaint.setColor(0xFF000000);
        pricePaint.setTextSize(priceTextSize);
        pricePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        pricePaint.setFakeBoldText(true);
        // The price baseline sits 130 units plus its own text size below the cursor, so the text
        // top lands near 130 units down whatever the size.
        canvas.drawText("" + product.getPrice().toString(), 0, (int) (130 * scale) + cursorY + (int) priceTextSize, pricePaint);

        // The label is sent as init, raster and cut in one job. The bitmap is recycled before
        // sending, because the raster bytes already hold its content.
        byte[] rasterData = PulsarCompatUtils.convertBitmapToRaster(labelBitmap);
        byte[] cutCmd = PulsarCompatUtils.getCutPaperCommand();
        byte[] fullOutput = PulsarCompatUtils.concatByteArrays(
                PulsarCompatUtils.getInitPrinterCommand(), rasterData, cutCmd);
        labelBitmap.recycle();
        sendBytes(fullOutput, context, config);

        // The title is printed as a separate job after the label's cut.
        printTitleAfterCut(config, context);
    }

    /**
     * Builds the ESC/POS standard label for mobile printers: the offer lines, a header with the
     * name and its cut, then a raster bitmap with the optional second line, a horizontal barcode
     * with its digits, and the price to the right, followed by the title job. It takes the same
     * barcode and type that printMobileLabel derived for generateBarcode.
     */
    public final void printStandardLabel(ProductEntity product, Context context,
                                         ConfigurationDto config, String barcode, int barcodeType)
            throws UnsupportedEncodingException {
        if (config.isPrintMixMatch() && product.getMixMatchTypeOneEntity() != null
                && !product.getMixMatchTypeOneEntity().getName().equals("none")) {
            String line1 = product.getMixMatchTypeOneEntity().getName();
            String line2 = "";
            // When the offer pattern matches, it splits the name into two trimmed lines; otherwise
            // the name is cut to 26 characters.
            Matcher bpMatcher = java.util.regex.Pattern.compile("").matcher(line1);
            if (bpMatcher.find()) {
                line1 = bpMatcher.group(1).trim();
                line2 = bpMatcher.group(2).trim();
            } else if (line1.length() > 26) {
                line1 = line1.substring(0, 26);
            }
            sendBytes(PulsarCompatUtils.concatByteArrays(
                    PulsarCompatUtils.getInitPrinterCommand(),
                    PulsarCompatUtils.getCharacterSizeCommand(2, 2),
                    PulsarCompatUtils.getEmphasisCommand(),
                    (line1.length() > 26 ? line1.substring(0, 26) : line1).getBytes(""),
                    new byte[]{},
                    PulsarCompatUtils.getCutPaperCommand()), context, config);
            if (!line2.isEmpty()) {
                sendBytes(PulsarCompatUtils.concatByteArrays(
                        PulsarCompatUtils.getInitPrinterCommand(),
                        new byte[]{},
                        PulsarCompatUtils.getCharacterSizeCommand(3, 4),
                        PulsarCompatUtils.getEmphasisCommand(),
                        (line2.length() > 26 ? line2.substring(0, 26) : line2).getBytes(""),
                        new byte[]{}), context, config);
            }
        }

        // priceDetail receives the per-100 price text, and qtyLabel receives the quantity with its
        // unit.
        String priceDetail = "";
        String qtyLabel = "";
        if (config.isPrintUnitAndQuantity()) {
            if (product.getUnit() != null && !product.getUnit().equals("each")
                    && product.getQuantityPerUnit() != null) {
                qtyLabel = product.getQuantityPerUnit().toString() + product.getUnit();
            }
            // Zero is tested with signum so that 0.00 is caught as well, because dividing by zero
            // would throw ArithmeticException out of this method.
            if (product.getQuantityPerUnit() != null
                    && product.getQuantityPerUnit().signum() != 0
                    && product.getUnit() != null) {
                String unit = product.getUnit();
                // pick the per-100gr / per-100ml conversion for the unit
                int unitCase;
                // The hash and equals pairs map a unit string to a case number. Only numbers 2 to
                // 7 produce text, so each, unknown units and the rest leave priceDetail empty.
                switch (unit.hashCode()) {
                    case 0:
                        unitCase = unit.equals("") ? 0 : -1;
                        break;
                    case 3177:
                        unitCase = unit.equals("") ? 6 : -1;
                        break;
                    case 3307:
                        unitCase = unit.equals("") ? 3 : -1;
                        break;
                    case 3420:
                        unitCase = unit.equals("") ? 2 : -1;
                        break;
                    case 3464:
                        unitCase = unit.equals("") ? 5 : -1;
                        break;
                    case 3482:
                        unitCase = unit.equals("") ? 4 : -1;
                        break;
                    case 3487:
                        unitCase = unit.equals("") ? 7 : -1;
                        break;
                    case 3105281:
                        unitCase = unit.equals("each") ? 1 : -1;
                        break;
                    default:
                        unitCase = -1;
                        break;
                }
                // For example, in case 6 a price of 3.00 with quantity 250 gives 30.00 / 250 =
                // 0.12, which becomes "0.12 for 100ml)". Results keep the scale of the price.
                switch (unitCase) {
                    case 2:
                        priceDetail += product.getPrice().divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP)
                                .divide(BigDecimal.TEN, RoundingMode.HALF_UP) + " for 100gr)";
                        break;
                    case 3:
                        priceDetail += product.getPrice().multiply(BigDecimal.TEN.multiply(BigDecimal.TEN))
                                .divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP) + " for 100gr)";
                        break;
                    case 4:
                        priceDetail += product.getPrice().multiply(
                                BigDecimal.TEN.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN))
                                .divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP) + " for 100gr)";
                        break;
                    case 5:
                        priceDetail += product.getPrice().divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP)
                                .divide(BigDecimal.TEN, RoundingMode.HALF_UP) + " for 100ml)";
                        break;
                    case 6:
                        priceDetail += product.getPrice().multiply(BigDecimal.TEN)
                                .divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP) + " for 100ml)";
                        break;
                    case 7:
                        priceDetail += product.getPrice().multiply(BigDecimal.TEN.multiply(BigDecimal.TEN))
                                .divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP) + " for 100ml)";
                        break;
                    default:
                        break;
                }
            }
        }

        String nameLine = product.getName();
        String secondaryLine = "";
        if (!"".equals(priceDetail)) secondaryLine = priceDetail;
        // Names under 21 characters have the quantity label appended on the header line. From 21
        // characters on, the quantity label moves onto the secondary line ahead of the per-unit
        // text, and names of 27 or more are first cut to 26.
        if (nameLine.length() < 21) {
            nameLine = Strings.concatThreeStrings(nameLine, " ", qtyLabel);
        } else if (nameLine.length() < 27) {
            secondaryLine = Strings.concatThreeStrings(qtyLabel, " ", secondaryLine);
        } else {
            nameLine = nameLine.substring(0, 26);
            secondaryLine = Strings.concatThreeStrings(qtyLabel, " ", secondaryLine);
        }

        byte[] headerCmd = PulsarCompatUtils.concatByteArrays(
                PulsarCompatUtils.getInitPrinterCommand(),
                PulsarCompatUtils.getCharacterSizeCommand(2, 2),
                PulsarCompatUtils.getEmphasisCommand(),
                nameLine.getBytes(""),
                new byte[]{},
                PulsarCompatUtils.getCutPaperCommand()
        );
        sendBytes(headerCmd, context, config);

        // The canvas is 180 units high, or 220 when a secondary line exists, scaled from a 384-dot
        // base.
        int printerWidth = config.getPrinterDotWidth() > 0 ? config.getPrinterDotWidth() : 384;
        float scale = printerWidth / 384f;
        boolean hasSecondary = !secondaryLine.isEmpty();
        int heightPx = (int) ((hasSecondary ? 220 : 180) * scale);
        Bitmap canvasBmp = Bitmap.createBitmap(printerWidth, heightPx, Bitmap.Config.ARGB_8888);
        canvasBmp.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(canvasBmp);

        int currentY = 0;
        // The secondary line is drawn at the top in 24-unit bold monospace, and the barcode and
        // price move down by 40 units.
        if (hasSecondary) {
            Paint namePaint = new Paint();
            namePaint.setColor(0xFF000000);
            namePaint.setTextSize(24 * scale);
            namePaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            canvas.drawText(secondaryLine, 0, 24 * scale, namePaint);
            currentY = (int) (40 * scale);
        }

        // The barcode sits 10 units below the current cursor at 190x65 scaled, with its digits in
        // 14-unit monospace 16 units under its bottom edge.
        int barcodeTopPx = currentY + (int) (10 * scale);
        int barcodeW = (int) (190 * scale);
        int barcodeH = (int) (65 * scale);
        try {
            Bitmap barcodeBmp = generateBarcode(barcode, barcodeType, barcodeW, barcodeH);
            // The barcode bitmap is drawn at its actual size, which may be larger than requested
            // when the encoded matrix needs more room.
            canvas.drawBitmap(barcodeBmp, 0, barcodeTopPx, null);

            Paint numberPaint = new Paint();
            numberPaint.setColor(0xFF000000);
            numberPaint.setTextSize(14 * scale);
            numberPaint.setTypeface(Typeface.MONOSPACE);
            canvas.drawText(barcode, (int) (10 * scale), barcodeTopPx + barcodeH + (int) (16 * scale), numberPaint);
            barcodeBmp.recycle();
        } catch (Exception ex) {
            android.util.Log.e("PulsarMobile", "Failed to render barcode bitmap", ex);
        }

        // Prices of 100 or more use a smaller font (45 against 55) and start further right (220
        // against 200), so the wider text stays on the label.
        BigDecimal priceLimit = new BigDecimal(100);
        float priceTextSize = (product.getPrice().compareTo(priceLimit) >= 0 ? 45 : 55) * scale;
        int priceXPos = (int) ((product.getPrice().compareTo(priceLimit) >= 0 ? 220 : 200) * scale);
        Paint pricePaint = new Paint();
        pricePaint.setColor(0xFF000000);
        pricePaint.setTextSize(priceTextSize);
        pricePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        pricePaint.setFakeBoldText(true);
        // The baseline is the barcode top plus the text size, which puts the top of the price
        // roughly level with the top of the barcode.
        canvas.drawText("" + product.getPrice().toString(), priceXPos,
                barcodeTopPx + (int) priceTextSize, pricePaint);

        byte[] rasterData = PulsarCompatUtils.convertBitmapToRaster(canvasBmp);
        byte[] cutCmd = PulsarCompatUtils.getCutPaperCommand();
        byte[] fullOutput = PulsarCompatUtils.concatByteArrays(
                PulsarCompatUtils.getInitPrinterCommand(), rasterData, cutCmd);
        canvasBmp.recycle();
        sendBytes(fullOutput, context, config);

        // As with the big-price label, the title follows as its own job after the cut.
        printTitleAfterCut(config, context);
    }

    /**
     * Renders the whole shelf-edge label as one bitmap: a wrapped name, then either an offer block
     * or a large price with an optional quantity column, then a centred barcode with its digits.
     * Zebra models receive it through sendZplBitmap; every other model receives raster ESC/POS
     * through sendBytes. A non-blank title then follows as its own bitmap.
     */
    public void printShelfEdgeLabel(ProductEntity product, Context context) {
        final ConfigurationDto cfg = configHolder.configuration;

        // A null barcode becomes an empty string, so the length checks and the later digit drawing
        // need no null checks.
        final String barcode = product.getBarcode() == null ? "" : product.getBarcode();
        final int barcodeType;
        // The type codes feed generateBarcode: 13 digits give EAN-13, 12 give UPC-A, and 7 or 8
        // give EAN-8. Type 4 is not in its switch, so every other length falls to Code 39.
        if (barcode.length() == 13) {
            barcodeType = 2;
        } else if (barcode.length() == 12) {
            barcodeType = 0;
        } else if (barcode.length() == 7 || barcode.length() == 8) {
            barcodeType = 3;
        } else {
            barcodeType = 4;
        }

        // Scale is relative to 384 dots. The canvas is 280 units high, and 56 units at the bottom
        // are kept back from the price area for the barcode.
        final int pw = cfg.getPrinterDotWidth() > 0 ? cfg.getPrinterDotWidth() : 384;
        final float scale = pw / 384f;
        final int canvasHeight = (int) (280 * scale);
        final int barcodeBottomMargin = (int) (56 * scale);
        Bitmap labelBitmap = Bitmap.createBitmap(pw, canvasHeight, Bitmap.Config.ARGB_8888);
        labelBitmap.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(labelBitmap);

        String productName = product.getName();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFF000000);
        // The name size also serves as the lower limit when later loops shrink the price or
        // discount.
        float nameSize = 30 * scale;
        textPaint.setTextSize(nameSize);
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        String line2 = "";
        // A name wider than the label is wrapped. breakAt shrinks until the prefix fits, then
        // backs up to the last space at or before that point if one exists past position 0. The
        // remainder becomes line2, trimmed, and is cut one character at a time until it fits,
        // keeping at least one character.
        if (textPaint.measureText(productName) <= pw) {
            line2 = "";
        } else {
            int breakAt = productName.length();
            // If no prefix fits, breakAt reaches 0; the first line is then empty and the whole
            // name moves to line2.
            while (breakAt > 0 && textPaint.measureText(productName.substring(0, breakAt)) > pw) {
                breakAt--;
            }
            int lastSpace = productName.lastIndexOf(' ', breakAt);
            if (lastSpace > 0) {
                breakAt = lastSpace;
            }
            line2 = productName.substring(breakAt).trim();
            productName = productName.substring(0, breakAt).trim();
            while (line2.length() > 1 && textPaint.measureText(line2) > pw) {
                line2 = line2.substring(0, line2.length() - 1);
            }
        }

        // The first baseline is 33 units. A second line is drawn at 66, and cursorY is then
        // doubled, so it marks the top of the price area in both cases.
        float cursorY = 33 * scale;
        canvas.drawText(productName, 0, cursorY, textPaint);
        if (!line2.isEmpty()) {
            canvas.drawText(line2, 0, cursorY + cursorY, textPaint);
        }
        if (!line2.isEmpty()) {
            cursorY += cursorY;
        }

        boolean hasQuantityLabel;
        String qBaseQty;
        String qBaseUnit;
        // The quantity label is shown only when quantity and unit are both present, the unit is
        // not empty, and the pair is not exactly one each. compareTo makes 1.00 count as one.
        if (product.getQuantityPerUnit() != null && product.getUnit() != null
                && !(product.getQuantityPerUnit().compareTo(BigDecimal.ONE) == 0
                && ("each".equals(product.getUnit()) || product.getUnit().isEmpty()))
                && !product.getUnit().isEmpty()) {
            // stripTrailingZeros with toPlainString removes surplus zeros without exponent
            // notation: 0.500 becomes 0.5 and 500.00 becomes 500.
            qBaseQty = product.getQuantityPerUnit().stripTrailingZeros().toPlainString();
            qBaseUnit = product.getUnit();
            hasQuantityLabel = true;
        } else {
            qBaseQty = "";
            qBaseUnit = "";
            hasQuantityLabel = false;
        }

        // An offer needs mix-match printing turned on, an offer entity with a non-null name, and a
        // name other than none.
        boolean hasMixMatchOffer = cfg.isPrintMixMatch()
                && product.getMixMatchTypeOneEntity() != null
                && product.getMixMatchTypeOneEntity().getName() != null
                && !product.getMixMatchTypeOneEntity().getName().equals("none");

        String offerBuyPart = "";
        String offerDiscount = "";
        if (hasMixMatchOffer) {
            MixMatchTypeOneEntity mm = product.getMixMatchTypeOneEntity();
            BigDecimal unitPrice = product.getPrice();
            String[] derived = null;
            // The offer text is first derived from quantity and discount. The buy quantity is
            // rounded half-up to a whole number and must be at least 2, and the discount must be
            // positive. intValueExact throws for quantities beyond int range, and the Throwable
            // catch turns any such failure into the name-parsing fallback.
            if (mm != null && mm.getQuantity() != null && mm.getDiscount() != null) {
                try {
                    int buyQty = mm.getQuantity().setScale(0, RoundingMode.HALF_UP).intValueExact();
                    if (buyQty >= 2) {
                        BigDecimal unitDiscount = mm.getDiscount();
                        if (unitDiscount.signum() > 0) {
                            // A missing discount type is treated as a set price, so the discount
                            // value is used as the offer total.
                            DiscountType type = mm.getType() != null
                                    ? mm.getType()
                                    : DiscountType.SET_PRICE;
                            BigDecimal total;
                            switch (type) {
                                case DISCOUNT_PERCENT:
                                    // The percentage case takes price times quantity times (100 -
                                    // discount) / 100, at two decimals. For example, 1.50 x 3 with
                                    // 20 percent off gives 4.50 x 80 / 100 = 3.60.
                                    total = (unitPrice != null)
                                            ? unitPrice.multiply(BigDecimal.valueOf(buyQty))
                                                    .multiply(BigDecimal.valueOf(100).subtract(unitDiscount))
                                                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                                            : null;
                                    break;
                                case DISCOUNT_AMOUNT:
                                    // The amount case takes price times quantity minus the
                                    // discount. For example, 1.50 x 3 - 0.50 = 4.00.
                                    total = (unitPrice != null)
                                            ? unitPrice.multiply(BigDecimal.valueOf(buyQty)).subtract(unitDiscount)
                                            : null;
                                    break;
                                case SET_PRICE:
                                    total = unitDiscount;
                                    break;
                                default:
                                    total = null;
                                    break;
                            }
                            // A total that is zero or negative after rounding, such as a discount
                            // larger than the combined price, produces no derived text, and the
                            // code falls back to parsing the name.
                            if (total != null) {
                                total = total.setScale(2, RoundingMode.HALF_UP);
                                if (total.signum() > 0) {
                                    String priceStr;
                                    // Totals below one are shown as whole cents, so 0.75 becomes
                                    // 75. Whole amounts lose their decimals, so 4.00 becomes 4.
                                    // Others keep two decimals, so 3.60 stays 3.60 because
                                    // stripTrailingZeros only decides the branch.
                                    if (total.compareTo(BigDecimal.ONE) < 0) {
                                        priceStr = total.multiply(BigDecimal.valueOf(100))
                                                .setScale(0, RoundingMode.HALF_UP).intValue() + "";
                                    } else if (total.stripTrailingZeros().scale() <= 0) {
                                        priceStr = Strings.startBuilder("")
                                                .append(total.setScale(0, RoundingMode.HALF_UP).toPlainString())
                                                .toString();
                                    } else {
                                        priceStr = Strings.startBuilder("")
                                                .append(total.toPlainString())
                                                .toString();
                                    }
                                    derived = new String[]{String.valueOf(buyQty), priceStr};
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            // When derivation fails, the offer name is parsed with the pattern into a buy part and
            // a discount. The discount gets the concatStrings literal in front unless it already
            // starts with one of the three checked prefixes, one of which is $.
            if (derived != null) {
                offerBuyPart = derived[0];
                offerDiscount = derived[1];
            } else {
                String line1Raw = product.getMixMatchTypeOneEntity().getName();
                Matcher mixBuyMatcher = java.util.regex.Pattern.compile("").matcher(line1Raw);
                if (mixBuyMatcher.find()) {
                    offerBuyPart = mixBuyMatcher.group(1).trim();
                    offerDiscount = mixBuyMatcher.group(2).trim();
                    if (!(offerDiscount.startsWith("") || offerDiscount.startsWith("$") || offerDiscount.startsWith(""))) {
                        offerDiscount = Strings.concatStrings("", offerDiscount);
                    }
                } else {
                    android.util.Log.w("PulsarMobile",
                            "printShelfEdgeLabel: mix&match '" + line1Raw
                            + "' has no usable quantity/discount and name does not parse"
                            + " - offer not printed");
                    // An offer that neither derives nor parses is dropped with a warning, and the
                    // plain price layout below is used instead.
                    hasMixMatchOffer = false;
                }
            }
        }

        // Prices below one are shown as whole cents, so 0.89 gives 89. Others use
        // BigDecimal.toString, so 2.50 stays 2.50.
        boolean isBelowOneDollar = product.getPrice().compareTo(BigDecimal.ONE) < 0;
        BigDecimal oneHundred = new BigDecimal(100);
        String mainPriceStr;
        if (isBelowOneDollar) {
            mainPriceStr = product.getPrice()
                    .multiply(oneHundred).setScale(0, RoundingMode.HALF_UP).intValue() + "";
        } else {
            mainPriceStr = Strings.startBuilder("")
                    .append(product.getPrice().toString())
                    .toString();
        }

        // This is the height left for the price block. At scale 1 with one name line it is 280 -
        // 33 - 56 = 191.
        float availHeight = canvasHeight - cursorY - barcodeBottomMargin;

        // bottom of the price block; the barcode is placed below it
        float block1Y;
        if (hasMixMatchOffer) {
            boolean blackBg = cfg.isSelBlackBackground();

            // With the black-background option on, a filled rectangle covers the offer area first,
            // and all offer text switches to white so it shows on top.
            if (blackBg) {
                Paint bgPaint = new Paint();
                bgPaint.setColor(0xFF000000);
                canvas.drawRect(0, cursorY + 16, pw,
                        cursorY + availHeight, bgPaint);
            }

            int textColor = blackBg ? 0xFFFFFFFF : 0xFF000000;

            // The right 30 percent of the width holds the single-unit price, and the offer text
            // may use the rest less 4 units. At 384 dots that is 115.2 and 264.8.
            float rightSectionW = pw * 0.30f;
            float leftSectionMaxW = pw - rightSectionW - 4 * scale;

            String buyText = Strings.concatStrings(offerBuyPart, " for");

            // The buy text starts at 0.85 x 0.30 of the available height, about 48.7 for 191, and
            // shrinks by 2 units until it fits or reaches 14 units. The discount starts at 0.7 x
            // 0.95 of the height, about 127.0, and shrinks until it fits or reaches the name size.
            float profitTarget = availHeight * 0.7f;
            float buyTextSize = 0.85f * (0.30f * availHeight);
            Paint buyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            buyPaint.setColor(textColor);
            buyPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            buyPaint.setTextSize(buyTextSize);

            while (buyPaint.measureText(buyText) > leftSectionMaxW && buyTextSize > 14 * scale) {
                buyTextSize -= 2 * scale;
                buyPaint.setTextSize(buyTextSize);
            }
            float buyTextW = buyPaint.measureText(buyText);
            float buyTextY = cursorY + buyTextSize + 8;

            Paint discountPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            discountPaint.setColor(textColor);
            discountPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            discountPaint.setFakeBoldText(true);
            float discSize = profitTarget * 0.95f;
            discountPaint.setTextSize(discSize);
            while (discountPaint.measureText(offerDiscount) > leftSectionMaxW && discSize > nameSize) {
                discSize -= 2 * scale;
                discountPaint.setTextSize(discSize);
            }
            // The discount baseline sits 0.9 of its size below the buy baseline. block1Y keeps
            // that baseline so the barcode is placed under the offer.
            float leftTextH = discSize * 0.9f;
            float discTextY = buyTextY + leftTextH;
            block1Y = discTextY;

            Paint priceMainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            priceMainPaint.setColor(textColor);
            priceMainPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // The single price starts at 35 percent of the discount size and shrinks to fit the
            // right section, stopping at 12 units. each and the quantity label use 75 percent of
            // the price size.
            float priceMainSize = discSize * 0.35f;
            priceMainPaint.setTextSize(priceMainSize);
            while (priceMainPaint.measureText(mainPriceStr) > rightSectionW && priceMainSize > 12 * scale) {
                priceMainSize -= 2 * scale;
                priceMainPaint.setTextSize(priceMainSize);
            }
            Paint priceEachPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            priceEachPaint.setColor(textColor);
            priceEachPaint.setTextSize(priceMainSize * 0.75f);
            priceEachPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

            // The right column is as wide as its widest entry: the price, the word each, or the
            // quantity label in brackets.
            float rightSectionContentW = Math.max(
                    priceMainPaint.measureText(mainPriceStr),
                    priceEachPaint.measureText("each"));
            if (hasQuantityLabel) {
                String qLabel = "(" + qBaseQty + " " + qBaseUnit + ")";
                rightSectionContentW = Math.max(rightSectionContentW,
                        priceEachPaint.measureText(qLabel));
            }

            float discountW = discountPaint.measureText(offerDiscount);
            float leftBlockW = Math.max(discountW, buyTextW);

            // The left block, an 8-unit gap and the right column are centred as one group. When
            // the group is wider than the label, its start is clamped to 0 and the right side runs
            // off the edge.
            final float RIGHT_PADDING = 8 * scale;
            float totalGroupW = leftBlockW + RIGHT_PADDING + rightSectionContentW;
            float groupStartX = (pw - totalGroupW) / 2f;
            if (groupStartX < 0) groupStartX = 0;

            // The buy text is centred over the discount text's width and clamped so it never
            // starts left of the group.
            float buyTextX = groupStartX + (discountW - buyTextW) / 2f;
            if (buyTextX < groupStartX) buyTextX = groupStartX;
            canvas.drawText(buyText, buyTextX, buyTextY, buyPaint);

            float discTextX = groupStartX;
            canvas.drawText(offerDiscount, discTextX, discTextY, discountPaint);

            float rightCenterX = groupStartX + leftBlockW + RIGHT_PADDING
                    + rightSectionContentW / 2f;

            priceMainPaint.setTextAlign(Paint.Align.CENTER);
            priceEachPaint.setTextAlign(Paint.Align.CENTER);
            // The right column starts 0.45 of the discount size below the buy baseline. each
            // follows 0.9 of the price size lower, and the quantity label 0.85 lower again.
            float priceY = discSize * 0.45f + buyTextY;
            canvas.drawText(mainPriceStr, rightCenterX, priceY, priceMainPaint);
            priceY += priceMainSize * 0.9f;
            canvas.drawText("each", rightCenterX, priceY, priceEachPaint);

            if (hasQuantityLabel) {
                priceY += priceMainSize * 0.85f;
                String qLabel = "(" + qBaseQty + " " + qBaseUnit + ")";
                canvas.drawText(qLabel, rightCenterX, priceY, priceEachPaint);
            }

        } else {
            boolean blackBg = cfg.isSelBlackBackground();

            Paint priceMainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            priceMainPaint.setColor(blackBg ? 0xFFFFFFFF : 0xFF000000);
            priceMainPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            priceMainPaint.setFakeBoldText(true);
            // Without an offer, the price starts at 70 percent of the available height, about
            // 133.7 for 191. It shrinks by 2 units until the price plus any quantity column fits
            // the width, or until it reaches the name size.
            float priceSize = availHeight * 0.7f;
            priceMainPaint.setTextSize(priceSize);

            final float UNIT_TO_PRICE_GAP = 6 * scale;
            float unitColReservedW = 0;
            Paint qtyPaint = null;
            if (hasQuantityLabel) {
                qtyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                qtyPaint.setColor(blackBg ? 0xFFFFFFFF : 0xFF000000);
                qtyPaint.setTextSize(20 * scale);
                qtyPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                // The quantity column is as wide as the wider of the quantity and the unit at 20
                // units, plus a 6-unit gap, and it is reserved before the price is sized.
                unitColReservedW = Math.max(qtyPaint.measureText(qBaseQty),
                        qtyPaint.measureText(qBaseUnit)) + UNIT_TO_PRICE_GAP;
            }

            while (priceMainPaint.measureText(mainPriceStr) + unitColReservedW > pw
                    && priceSize > nameSize) {
                priceSize -= 2 * scale;
                priceMainPaint.setTextSize(priceSize);
            }

            // The price baseline sits one price size below cursorY, and the barcode position is
            // derived from it.
            block1Y = cursorY + (priceSize);

            // The black bar is drawn before the price so the white text lands on top of it. It
            // runs 16 pixels below both the area top and the price baseline.
            if (blackBg) {
                Paint bgPaint = new Paint();
                bgPaint.setColor(0xFF000000);
                canvas.drawRect(0, cursorY + 16, pw,
                        cursorY + priceSize + 16, bgPaint);
            }

            // For cents prices, the last character of the cents string is removed and a suffix is
            // drawn at 70 percent size right after. For example, 89 leaves 8. A single-digit cents
            // string such as 5 leaves an empty main part.
            if (isBelowOneDollar) {
                String withoutLastChar = mainPriceStr.substring(0, mainPriceStr.length() - 1);
                float wholeW = priceMainPaint.measureText(withoutLastChar);
                Paint suffixPaint = new Paint(priceMainPaint);
                suffixPaint.setTextSize(priceSize * 0.7f);
                float suffixW = suffixPaint.measureText("");
                // The price, the suffix and the quantity column are centred together, so the
                // quantity column sits directly after the suffix.
                float block1Start = (pw - wholeW - suffixW - unitColReservedW) / 2f;
                canvas.drawText(withoutLastChar, block1Start, block1Y, priceMainPaint);
                float suffixStart = block1Start + wholeW;
                canvas.drawText("", suffixStart, block1Y, suffixPaint);
                if (hasQuantityLabel) {
                    float block2Start = suffixStart + suffixW + UNIT_TO_PRICE_GAP;
                    // The quantity and unit stack in two lines, beside the upper middle of the
                    // price: the first baseline is 0.3 of the 24-unit line above the price's
                    // midpoint, and the second is one line lower.
                    float unitSize = 24 * scale;
                    float blockCenterY = cursorY + priceSize * 0.5f;
                    float block2Y = blockCenterY - unitSize * 0.3f;
                    canvas.drawText(qBaseQty, block2Start, block2Y, qtyPaint);
                    canvas.drawText(qBaseUnit, block2Start, block2Y + unitSize, qtyPaint);
                }
            } else {
                float priceW = priceMainPaint.measureText(mainPriceStr);
                // This is the same centring as the cents case, with the full price string in place
                // of the main part and suffix.
                float block1Start = (pw - priceW - unitColReservedW) / 2f;
                canvas.drawText(mainPriceStr, block1Start, block1Y, priceMainPaint);
                if (hasQuantityLabel) {
                    float block2Start = block1Start + priceW + UNIT_TO_PRICE_GAP;
                    float unitSize = 24 * scale;
                    float blockCenterY = cursorY + priceSize * 0.5f;
                    float block2Y = blockCenterY - unitSize * 0.3f;
                    canvas.drawText(qBaseQty, block2Start, block2Y, qtyPaint);
                    canvas.drawText(qBaseUnit, block2Start, block2Y + unitSize, qtyPaint);
                }
            }
        }

        // The barcode is requested at 70 percent of the label width and at the name's text height.
        // It is centred horizontally and placed 24 pixels below the price block.
        int barcodeW = (int) (pw * 0.70f);
        int barcodeH = (int) nameSize;
        try {
            Bitmap barcodeBmp = generateBarcode(barcode, barcodeType, barcodeW, barcodeH);
            int barcodeX = (pw - barcodeBmp.getWidth()) / 2;
            int barcodeY = (int) (block1Y + 24);
            canvas.drawBitmap(barcodeBmp, barcodeX, barcodeY, null);

            // The digits are drawn only for a non-empty barcode. They shrink 1 unit at a time
            // until they fit 90 percent of the width, stopping at 10 units, and are centred under
            // the barcode.
            if (!barcode.isEmpty()) {
                Paint barcodeNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                barcodeNumPaint.setColor(0xFF000000);
                barcodeNumPaint.setTypeface(Typeface.MONOSPACE);
                barcodeNumPaint.setTextAlign(Paint.Align.CENTER);
                float barcodeNumSize = 24 * scale;
                barcodeNumPaint.setTextSize(barcodeNumSize);
                while (barcodeNumPaint.measureText(barcode) > pw * 0.9f
                        && barcodeNumSize > 10 * scale) {
                    barcodeNumSize -= 1 * scale;
                    barcodeNumPaint.setTextSize(barcodeNumSize);
                }
                float barcodeNumY = barcodeY + barcodeH + barcodeNumSize + 2 * scale;
                canvas.drawText(barcode, pw / 2f, barcodeNumY, barcodeNumPaint);
            }
            barcodeBmp.recycle();
        } catch (Exception ex) {
            // A barcode failure is logged and reported under its own tag, but the label is still
            // sent without the barcode.
            android.util.Log.e("PulsarMobile", "SEL: Failed to render barcode", ex);
            try {
                ErrorReporter.reportError(context, ex, "sel_barcode", null);
            } catch (Throwable ignored) {
            }
        }

        if ("ZEBRA_ZPL".equals(cfg.getPrinterModel())) {
            // For Zebra, the label bitmap goes out as ZPL and is recycled straight after, because
            // sendZplBitmap has already turned it into bytes.
            sendZplBitmap(labelBitmap, cfg, context);
            labelBitmap.recycle();
            // The title becomes a separate 30-unit-high bitmap: the text is centred, with a 2-unit
            // rule on each side that is drawn only where there is room. For a 100-dot-wide title
            // on 384 dots, it starts at 142, with rules from 0 to 136 and from 248 to 384.
            if (cfg.getTitle() != null && !cfg.getTitle().trim().isEmpty()) {
                try {
                    int titleW = cfg.getPrinterDotWidth() > 0 ? cfg.getPrinterDotWidth() : 384;
                    float titleScale = titleW / 384f;
                    int titleH = (int) (30 * titleScale);
                    Bitmap titleBmp = Bitmap.createBitmap(titleW, titleH, Bitmap.Config.ARGB_8888);
                    titleBmp.eraseColor(0xFFFFFFFF);
                    Canvas titleCanvas = new Canvas(titleBmp);
                    Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    titlePaint.setColor(0xFF000000);
                    titlePaint.setTextSize(18 * titleScale);
                    titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    String titleStr = cfg.getTitle().trim();
                    float titleTextW = titlePaint.measureText(titleStr);
                    float titleDrawY = 20 * titleScale;
                    float titlePad = 6 * titleScale;
                    float titleStartX = (titleW - titleTextW) / 2f;
                    Paint linePaint = new Paint();
                    linePaint.setColor(0xFF000000);
                    linePaint.setStrokeWidth(2 * titleScale);
                    float lineYPos = titleDrawY - titlePad;
                    if (titleStartX - titlePad > 0)
                        titleCanvas.drawLine(0, lineYPos, titleStartX - titlePad, lineYPos, linePaint);
                    titleCanvas.drawText(titleStr, titleStartX, titleDrawY, titlePaint);
                    float lineRightStart = titleStartX + titleTextW + titlePad;
                    if (lineRightStart < titleW)
                        titleCanvas.drawLine(lineRightStart, lineYPos, titleW, lineYPos, linePaint);
                    sendZplBitmap(titleBmp, cfg, context);
                    titleBmp.recycle();
                } catch (Exception e) {
                    android.util.Log.e("PulsarMobile",
                            Strings.startBuilder("Zebra: title print failed: ")
                                    .append(e.getMessage()).toString());
                }
            }
        } else {
            try {
                // For other models, the label becomes one init, raster and cut job through
                // sendBytes. A failure here is reported both to ErrorReporter and through
                // reportPrinterError.
                byte[] rasterData = PulsarCompatUtils.convertBitmapToRaster(labelBitmap);
                byte[] cutCmd = PulsarCompatUtils.getCutPaperCommand();
                byte[] fullOutput = PulsarCompatUtils.concatByteArrays(
                        PulsarCompatUtils.getInitPrinterCommand(), rasterData, cutCmd);
                labelBitmap.recycle();
                sendBytes(fullOutput, context, cfg);
            } catch (Exception e) {
                try {
                    ErrorReporter.reportError(context, e, "sel_print", null);
                } catch (Throwable ignored) {
                }
                PulsarCompatUtils.reportPrinterError(e, "shelf edge label", context);
            }

            if (cfg.getTitle() != null && !cfg.getTitle().trim().isEmpty()) {
                try {
                    // The number of blank lines fed before the title comes from the configuration,
                    // with a default of 3, and a non-numeric value keeps 3. A negative value makes
                    // the array allocation throw NegativeArraySizeException, which the outer catch
                    // logs, so no title is printed.
                    int titleLines = 3;
                    try {
                        String lineQtyStr = cfg.getLineQuantityOnPrinter();
                        if (lineQtyStr != null && !lineQtyStr.trim().isEmpty()) {
                            titleLines = Integer.parseInt(lineQtyStr.trim());
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    byte[] titleFeed = new byte[titleLines];
                    for (int ti = 0; ti < titleLines; ti++) titleFeed[ti] = 0x0A;

                    int titleW = cfg.getPrinterDotWidth() > 0 ? cfg.getPrinterDotWidth() : 384;
                    float titleScale = titleW / 384f;
                    int titleH = (int) (30 * titleScale);
                    Bitmap titleBmp = Bitmap.createBitmap(titleW, titleH, Bitmap.Config.ARGB_8888);
                    titleBmp.eraseColor(0xFFFFFFFF);
                    Canvas titleCanvas = new Canvas(titleBmp);
                    Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    titlePaint.setColor(0xFF000000);
                    titlePaint.setTextSize(18 * titleScale);
                    titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                    String titleStr = cfg.getTitle().trim();
                    float titleTextW = titlePaint.measureText(titleStr);
                    float titleDrawY = 20 * titleScale;
                    float titlePad = 6 * titleScale;
                    float titleStartX = (titleW - titleTextW) / 2f;

                    Paint linePaint = new Paint();
                    linePaint.setColor(0xFF000000);
                    linePaint.setStrokeWidth(2 * titleScale);
                    float lineYPos = titleDrawY - titlePad;
                    if (titleStartX - titlePad > 0)
                        titleCanvas.drawLine(0, lineYPos, titleStartX - titlePad, lineYPos, linePaint);
                    titleCanvas.drawText(titleStr, titleStartX, titleDrawY, titlePaint);
                    float lineRightStart = titleStartX + titleTextW + titlePad;
                    if (lineRightStart < titleW)
                        titleCanvas.drawLine(lineRightStart, lineYPos, titleW, lineYPos, linePaint);

                    // The title job is init, line feeds and the raster title strip, with no cut
                    // command after it.
                    byte[] titleCmd = PulsarCompatUtils.concatByteArrays(
                            PulsarCompatUtils.getInitPrinterCommand(),
                            titleFeed,
                            PulsarCompatUtils.convertBitmapToRaster(titleBmp)
                    );
                    titleBmp.recycle();
                    sendBytes(titleCmd, context, cfg);
                } catch (Exception e) {
                    android.util.Log.e("PulsarMobile",
                            Strings.startBuilder("Failed to send SEL title after cut: ")
                                    .append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Prints the Epson ePOS version of the label through the Print handle in two layouts chosen by
     * the big-price setting. Each layout sends an optional two-page offer header and then a name
     * page and a body page, each ending in a cut. errorStep is updated before each stage, so any
     * report names the page that failed. A configuration whose printer setup is not ready only
     * shows an error.
     */
    public void printMainLabel(ProductEntity product, Context context) {
        ConfigurationDto cfg = configHolder.getConfiguration();

        if (!cfg.isPrinterSetupReady()) {
            ErrorPresenter.forContext(context).showError("Printer is not ready, please setup your printer!");
            return;
        }

        String errorStep = "openPrinter"; // just to hold context for reporting
        // These are sendData out-parameters shared by every page. Nothing here reads them back.
        int[] rawResult = new int[1];
        int[] printerStatus = new int[1];
        Builder job = null;

        if (cfg.isBigPricePrintout()) {
            // The offer header is two pages. The first is 450x51, holds the first part at 2x2 and
            // ends with a cut. The second is 450x81, holds the second part at 3x4 and has no cut.
            if (cfg.isPrintMixMatch() && product.getMixMatchTypeOneEntity() != null && !product.getMixMatchTypeOneEntity().getName().equals("none")) {
                try {
                    errorStep = "Send MixMatch 1st line";
                    job = new Builder("", 0);
                    job.addPageBegin();
                    job.addPageArea(0, 0, 450, 51);
                    job.addTextLang(0);
                    job.addTextFont(2);
                    job.addTextStyle(0, 0, 0, 1);
                    job.addTextSize(2, 2);
                    String mixMatchLabel = product.getMixMatchTypeOneEntity().getName();
                    String line2 = "";
                    Matcher mixMatcher = java.util.regex.Pattern.compile("").matcher(mixMatchLabel);
                    if (mixMatcher.find()) {
                        mixMatchLabel = mixMatcher.group(1).trim();
                        line2 = mixMatcher.group(2).trim();
                    } else if (mixMatchLabel.length() >= 27) {
                        mixMatchLabel = mixMatchLabel.substring(0, 26);
                    }
                    job.addPagePosition(0, 40);
                    if (!mixMatchLabel.isEmpty()) {
                        if (mixMatchLabel.length() < 27) {
                            job.addText(mixMatchLabel);
                        } else {
                            job.addText(mixMatchLabel.substring(0, 26));
                        }
                    }
                    job.addPageEnd();
                    job.addCut(0);
                    try {
                        printer.sendData(job, 10000, rawResult, printerStatus);
                    } catch (Exception ex) {
                        PulsarCompatUtils.reportPrinterError(ex, errorStep, context);
                    }
                    errorStep = "Send MixMatch 2nd line";
                    job = new Builder("", 0);
                    job.addPageBegin();
                    job.addPageArea(0, 0, 450, 81);
                    job.addTextSize(3, 4);
                    job.addTextFont(1);
                    job.addTextStyle(0, 0, 0, 1);
                    job.addPagePosition(0, 63);
                    // A second part of 27 characters or more is printed as a leading space plus
                    // its first 26 characters.
                    if (!line2.isEmpty()) {
                        if (line2.length() < 27) {
                            job.addText(line2);
                        } else {
                            job.addText(" " + line2.substring(0, 26));
                        }
                    }
                    job.addPageEnd();
                    try {
                        printer.sendData(job, 10000, rawResult, printerStatus);
                    } catch (Exception ex) {
                        PulsarCompatUtils.reportPrinterError(ex, errorStep, context);
                    }
                } catch (EposException e) {
                    DataManager.getInstance().destroyPrinter();
                    PulsarCompatUtils.reportPrinterError(e, errorStep, context);
                }
            }

            try {
                errorStep = "Send main label";
                job = new Builder("", 0);
                job.addPageBegin();
                job.addPageArea(0, 0, 450, 66);
                job.addPagePosition(0, 65);
                job.addTextLang(0);
                job.addTextFont(2);
                job.addTextStyle(0, 0, 0, 1);
                job.addTextSize(2, 2);
                // The name page shows the first 18 characters of the name, with its optional
                // quantity suffix, and is followed by a cut.
                String productName = product.getName();
                if (cfg.isPrintUnitAndQuantity() && product.getUnit() != null && !product.getUnit().equals("each") && product.getQuantityPerUnit() != null) {
                    productName += " " + product.getQuantityPerUnit().toString() + product.getUnit();
                }
                if (productName.length() < 19) {
                    job.addText(productName);
                } else {
                    job.addText(productName.substring(0, 18));
                }
                job.addPageEnd();
                job.addCut(0);
                try {
                    printer.sendData(job, 10000, rawResult, printerStatus);
                } catch (Exception ex) {
                    PulsarCompatUtils.reportPrinterError(ex, errorStep, context);
                }
                // The body page is 270 high, or 300 when the name runs past 18 characters, and
                // characters 18 to 34 are printed at its top.
                int pageArea = 270;
                if (productName.length() > 18) {
                    pageArea = 300;
                }
                job = new Builder("", 0);
                job.addTextLang(0);
                job.addPageArea(0, 0, 450, pageArea);
                job.addPageBegin();
                job.addPagePosition(0, 38);
                // barcodeOffset is 0, or 50 when a second name line was printed, and it pushes
                // down the rotated barcode placed at x 150. The price then sits 118 further down,
                // so with a second line the price is at 168.
                int barcodeOffset = 0;
                if (productName.length() > 18) {
                    job.addTextFont(2);
                    job.addTextStyle(0, 0, 0, 1);
                    job.addTextSize(2, 2);
                    job.addText(productName.substring(18, Math.min(productName.length(), 35)));
                    barcodeOffset = 50;
                }
                job.addPagePosition(150, barcodeOffset);
                int barcodeType;
                if (product.getBarcode().length() == 7 || product.getBarcode().length() == 8) {
                    barcodeType = 4;
                } else if (product.getBarcode().length() == 12 || product.getBarcode().length() == 13) {
                    barcodeType = 2;
                } else {
                    barcodeType = 6;
                }
                job.addPageDirection(3);
                job.addBarcode(product.getBarcode(), barcodeType, 2, 0, 2, 20);
                job.addPageDirection(0);
                barcodeOffset = barcodeOffset + 68 + 50;
                job.addPagePosition(0, barcodeOffset);
                job.addTextFont(1);
                job.addTextStyle(1, 0, 1, 2);
                BigDecimal bigHundred = new BigDecimal(100);
                // Prices of 100 or more print at 6x6 instead of 7x7 so the extra digit fits.
                if (product.getPrice().compareTo(bigHundred) >= 0) {
                    job.addTextSize(6, 6);
                } else {
                    job.addTextSize(7, 7);
                }
                job.addText("" + product.getPrice().toString());
                // The title rule starts 8 units below the price position and the title 50 below
                // that, so with a second name line they land at 176 and 226.
                barcodeOffset = barcodeOffset + 8;
                if (cfg.getTitle() != null && !cfg.getTitle().trim().isEmpty()) {
                    job.addTextFont(2);
                    job.addTextStyle(0, 0, 0, 1);
                    job.addTextSize(2, 2);
                    job.addPagePosition(0, barcodeOffset);
                    job.addText("_____________________");
                    barcodeOffset = barcodeOffset + 50;
                    job.addPagePosition(0, barcodeOffset);
                    job.addText(cfg.getTitle());
                }
                job.addPageEnd();
                job.addCut(0);
                try {
                    printer.sendData(job, 10000, rawResult, printerStatus);
                } catch (Exception ex) {
                    PulsarCompatUtils.reportPrinterError(ex, errorStep, context);
                }
            } catch (Exception e) {
                DataManager.getInstance().destroyPrinter();
                PulsarCompatUtils.reportPrinterError(e, errorStep, context);
            }
        } else {
            // The small layout's offer header is the same two-page sequence as in the big-price
            // layout, with step names prefixed by openPrinter.
            if (cfg.isPrintMixMatch() && product.getMixMatchTypeOneEntity() != null && !product.getMixMatchTypeOneEntity().getName().equals("none")) {
                try {
                    errorStep = "openPrinter - send MixMatch 1st line";
                    job = new Builder("", 0);
                    job.addPageBegin();
                    job.addPageArea(0, 0, 450, 51);
                    job.addTextLang(0);
                    job.addTextFont(2);
                    job.addTextStyle(0, 0, 0, 1);
                    job.addTextSize(2, 2);
                    String mixMatchLabel = product.getMixMatchTypeOneEntity().getName();
                    String line2 = "";
                    Matcher mixMatcher = java.util.regex.Pattern.compile("").matcher(mixMatchLabel);
                    if (mixMatcher.find()) {
                        mixMatchLabel = mixMatcher.group(1).trim();
                        line2 = mixMatcher.group(2).trim();
                    } else if (mixMatchLabel.length() >= 27) {
                        mixMatchLabel = mixMatchLabel.substring(0, 26);
                    }
                    job.addPagePosition(0, 40);
                    if (!mixMatchLabel.isEmpty()) {
                        if (mixMatchLabel.length() < 27) {
                            job.addText(mixMatchLabel);
                        } else {
                            job.addText(mixMatchLabel.substring(0, 26));
                        }
                    }
                    job.addPageEnd();
                    job.addCut(0);
                    try {
                        printer.sendData(job, 10000, rawResult, printerStatus);
                    } catch (Exception ex) {
                        PulsarCompatUtils.reportPrinterError(ex, errorStep, context);
                    }
                    errorStep = "openPrinter - send MixMatch 2nd line";
                    job = new Builder("", 0);
                    job.addPageBegin();
                    job.addPageArea(0, 0, 450, 81);
                    job.addTextSize(3, 4);
                    job.addTextFont(1);
                    job.addTextStyle(0, 0, 0, 1);
                    job.addPagePosition(0, 63);
                    if (!line2.isEmpty()) {
                        if (line2.length() < 27) {
                            job.addText(line2);
                        } else {
                            job.addText(" " + line2.substring(0, 26));
                        }
                    }
                    job.addPageEnd();
                    try {
                        printer.sendData(job, 10000, rawResult, printerStatus);
                    } catch (Exception ex) {
                        PulsarCompatUtils.reportPrinterError(ex, errorStep, context);
                    }
                } catch (EposException e) {
                    DataManager.getInstance().destroyPrinter();
                    PulsarCompatUtils.reportPrinterError(e, errorStep, context);
                }
            }

            try {
                errorStep = "Send main label";
                String quantityStr = "";
                String qtyPerUnitStr = "";
                String labelName = "";
                if (cfg.isPrintUnitAndQuantity()) {
                    if (product.getUnit() != null && !product.getUnit().equals("each") && product.getQuantityPerUnit() != null) {
                        quantityStr = product.getQuantityPerUnit().toString() + product.getUnit();
                    }
                    // A quantity per unit without a unit, or zero at any scale, has no per-unit price
                    if (product.getQuantityPerUnit() != null && product.getQuantityPerUnit().signum() != 0 && product.getUnit() != null) {
                        String unit = Objects.requireNonNull(product.getUnit());
                        // pick the per-100gr / per-100ml conversion for the unit
                        int unitCase;
                        // Units map to case numbers through hash and equals pairs. Only 2 to 7 add
                        // text, so each and unknown units leave the per-unit string empty.
                        switch (unit.hashCode()) {
                            case 0:
                                unitCase = unit.equals("") ? 0 : -1;
                                break;
                            case 3177:
                                unitCase = unit.equals("") ? 6 : -1;
                                break;
                            case 3307:
                                unitCase = unit.equals("") ? 3 : -1;
                                break;
                            case 3420:
                                unitCase = unit.equals("") ? 2 : -1;
                                break;
                            case 3464:
                                unitCase = unit.equals("") ? 5 : -1;
                                break;
                            case 3482:
                                unitCase = unit.equals("") ? 4 : -1;
                                break;
                            case 3487:
                                unitCase = unit.equals("") ? 7 : -1;
                                break;
                            case 3105281:
                                unitCase = unit.equals("each") ? 1 : -1;
                                break;
                            default:
                                unitCase = -1;
                                break;
                        }
                        // For example, in case 7 a price of 1.20 with quantity 2 gives 120.00 / 2
                        // = 60.00, which becomes "60.00 for 100ml)". Results keep the price's
                        // scale.
                        switch (unitCase) {
                            case 2:
                                qtyPerUnitStr += product.getPrice().divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP).divide(BigDecimal.TEN, RoundingMode.HALF_UP);
                                qtyPerUnitStr += " for 100gr)";
                                break;
                            case 3:
                                qtyPerUnitStr += product.getPrice().multiply(BigDecimal.TEN.multiply(BigDecimal.TEN)).divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP);
                                qtyPerUnitStr += " for 100gr)";
                                break;
                            case 4:
                                qtyPerUnitStr += product.getPrice().multiply(BigDecimal.TEN.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN)).divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP);
                                qtyPerUnitStr += " for 100gr)";
                                break;
                            case 5:
                                qtyPerUnitStr += product.getPrice().divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP).divide(BigDecimal.TEN, RoundingMode.HALF_UP);
                                qtyPerUnitStr += " for 100ml)";
                                break;
                            case 6:
                                qtyPerUnitStr += product.getPrice().multiply(BigDecimal.TEN).divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP);
                                qtyPerUnitStr += " for 100ml)";
                                break;
                            case 7:
                                qtyPerUnitStr += product.getPrice().multiply(BigDecimal.TEN.multiply(BigDecimal.TEN)).divide(product.getQuantityPerUnit(), RoundingMode.HALF_UP);
                                qtyPerUnitStr += " for 100ml)";
                                break;
                            default:
                                break;
                        }

                    }
                }
                if (qtyPerUnitStr.equals("")) qtyPerUnitStr = "";

                // Names under 21 characters carry the quantity on the name page. Longer names move
                // it in front of the per-unit text, and names over 26 characters are cut to 26.
                if (product.getName().length() < 21) {  // we fit on 1 line
                    labelName = product.getName() + " " + quantityStr;
                } else if (product.getName().length() > 20 && product.getName().length() < 27) {
                    labelName = product.getName();
                    qtyPerUnitStr = quantityStr + " " + qtyPerUnitStr;
                } else if (product.getName().length() > 26) {
                    labelName = product.getName().substring(0, 26);
                    qtyPerUnitStr = quantityStr + " " + qtyPerUnitStr;
                } else {
                    qtyPerUnitStr = "";
                }

                // The name page is 450x66 with its text at y 65, and it ends with a cut, like the
                // big layout's name page.
                job = new Builder("", 0);
                job.addPageArea(0, 0, 450, 66);
                job.addPageBegin();
                job.addPagePosition(0, 65);
                job.addTextLang(0);
                job.addTextFont(2);
                job.addTextStyle(0, 0, 0, 1);
                job.addTextSize(2, 2);
                job.addText(labelName);
                job.addPageEnd();
                job.addCut(0);
                try {
                    printer.sendData(job, 10000, rawResult, printerStatus);
                } catch (Exception ex) {
                    PulsarCompatUtils.reportPrinterError(ex, errorStep, context);
                }

                // The body page grows to 300 when there is second-line text. For names of 21
                // characters or more that text always includes at least the joining space, so
                // those names always get 300.
                int pageArea = 270;
                if (!qtyPerUnitStr.isEmpty()) {
                    pageArea = 300;
                }
                job = new Builder("", 0);
                job.addTextLang(0);
                job.addPageArea(0, 0, 450, pageArea);
                job.addPageBegin();
                job.addTextFont(2);
                job.addTextStyle(0, 0, 0, 1);
                job.addTextSize(2, 2);
                job.addPagePosition(0, 40);
                job.addText(qtyPerUnitStr);
                int barcodeType;
                if (product.getBarcode().length() == 7 || product.getBarcode().length() == 8) {
                    barcodeType = 4;
                } else if (product.getBarcode().length() == 12 || product.getBarcode().length() == 13) {
                    barcodeType = 2;
                } else {
                    barcodeType = 6;
                }
                // The barcode sits at y 130. Prices of 100 or more go at x 240 in 3x4, and smaller
                // ones at x 210 in 4x4.
                job.addPagePosition(0, 130);
                job.addBarcode(product.getBarcode(), barcodeType, 2, 0, 2, 65);
                BigDecimal bigHundred = new BigDecimal(100);
                if (product.getPrice().compareTo(bigHundred) >= 0) {
                    job.addTextSize(3, 4);
                    job.addPagePosition(240, 130);
                } else {
                    job.addTextSize(4, 4);
                    job.addPagePosition(210, 130);
                }
                job.addTextFont(1);
                job.addTextStyle(1, 0, 1, 1);
                // The price is padded with leading spaces to five characters: 2.50 gets one space,
                // and prices of five or more characters get none.
                StringBuilder priceBuffer = new StringBuilder();
                for (int k = 0; k < 5 - product.getPrice().toString().length(); k++) {
                    priceBuffer.append(" ");
                }
                job.addText(priceBuffer.toString() + "" + product.getPrice());

                // The title rule and the title sit at fixed positions, 170 and 220, on this body
                // page.
                if (cfg.getTitle() != null && !cfg.getTitle().trim().isEmpty()) {
                    job.addTextFont(2);
                    job.addTextStyle(0, 0, 0, 1);
                    job.addTextSize(2, 2);
                    job.addPagePosition(0, 170);
                    job.addText("________________________");
                    job.addPagePosition(0, 220);
                    job.addText(cfg.getTitle());
                }
                job.addPageEnd();
                job.addCut(0);
                try {
                    printer.sendData(job, 10000, rawResult, printerStatus);
                } catch (Exception ex) {
                    PulsarCompatUtils.reportPrinterError(ex, errorStep, context);
                }
            } catch (EposException e) {
                DataManager.getInstance().destroyPrinter();
                PulsarCompatUtils.reportPrinterError(e, errorStep, context);
            }
        }

        // Only the builder last assigned has its command buffer cleared, and any error from that
        // call is ignored.
        if (job != null) {
            try {
                job.clearCommandBuffer();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Handles mobile printers. With the mobile-printer option on, it delegates to the shelf-edge
     * bitmap label. Otherwise it picks a generateBarcode type from the barcode length and prints
     * the big-price or standard ESC/POS label. An UnsupportedEncodingException from either label
     * is reported rather than thrown.
     */
    public void printMobileLabel(ProductEntity product, Context context) {
        final ConfigurationDto cfg = configHolder.configuration;

        if (cfg.isMobilePrinterOn()) {
            printShelfEdgeLabel(product, context);
            return;
        }

        final String barcode = product.getBarcode() == null ? "" : product.getBarcode();
        final int barcodeType;
        // These are the same length rules as printShelfEdgeLabel, so the same barcode gets the
        // same symbology in every bitmap layout.
        if (barcode.length() == 13) {
            barcodeType = 2;
        } else if (barcode.length() == 12) {
            barcodeType = 0;
        } else if (barcode.length() == 7 || barcode.length() == 8) {
            barcodeType = 3;
        } else {
            barcodeType = 4;
        }

        try {
            if (cfg.isBigPricePrintout()) {
                printBigPriceLabel(product, context, cfg, barcode, barcodeType);
            } else {
                printStandardLabel(product, context, cfg, barcode, barcodeType);
            }
        } catch (UnsupportedEncodingException e) {
            PulsarCompatUtils.reportPrinterError(e, "printer", context);
        }
    }

    /**
     * Sends one ESC/POS job. The literal model goes to printRawEscPos. Every other model connects
     * the shared BluetoothPrinter to the configured address before each write. After a failed
     * write it disconnects, reconnects and retries once, and a second failure is reported rather
     * than thrown.
     */
    public final void sendBytes(byte[] data, Context context, ConfigurationDto cfg) {
        if ("".equals(cfg.getPrinterModel())) {
            try {
                PulsarCompatUtils.printRawEscPos(context, data);
            } catch (Exception e) {
                PulsarCompatUtils.reportPrinterError(e, "pax_printer", context);
            }
        } else {
            BluetoothPrinter.connect(context, cfg.getPrinterAddress());
            try {
                BluetoothPrinter.write(data);
            } catch (Exception e) {
                // The disconnect comes before the reconnect so the retry starts from a fresh
                // connection rather than the one that just failed.
                BluetoothPrinter.disconnect(context);
                BluetoothPrinter.connect(context, cfg.getPrinterAddress());
                try {
                    BluetoothPrinter.write(data);
                } catch (Exception e2) {
                    PulsarCompatUtils.reportPrinterError(e2, "printer", context);
                }
            }
        }
    }

    /**
     * Sends the configured title as its own ESC/POS job: init, the configured number of line
     * feeds, an underscore rule and the title, all at 2x2 with emphasis, and no cut. Any failure,
     * including a negative feed count from the configuration, is only logged.
     */
    public final void printTitleAfterCut(ConfigurationDto cfg, Context context) {
        if (cfg.getTitle() != null && !cfg.getTitle().trim().isEmpty()) {
            try {
                // determine how many newlines to insert – default 3
                int lines = 3;
                try {
                    String qty = cfg.getLineQuantityOnPrinter();
                    if (qty != null && !qty.trim().isEmpty()) {
                        lines = Integer.parseInt(qty.trim());
                    }
                } catch (NumberFormatException ignored) {
                }
                // Each feed byte is 0x0A, the line-feed character, so the count from the
                // configuration is the number of blank lines before the title.
                byte[] feed = new byte[lines];
                for (int i = 0; i < lines; i++) {
                    feed[i] = 0x0A;
                }

                byte[] titleCmd = PulsarCompatUtils.concatByteArrays(
                        PulsarCompatUtils.getInitPrinterCommand(),
                        feed,
                        PulsarCompatUtils.getCharacterSizeCommand(2, 2),
                        PulsarCompatUtils.getEmphasisCommand(),
                        "________________".getBytes(""),
                        new byte[]{},
                        cfg.getTitle().getBytes(""),
                        new byte[]{}
                );
                sendBytes(titleCmd, context, cfg);
            } catch (Exception e) {
                android.util.Log.e("PulsarMobile",
                        Strings.startBuilder("Failed to send title after cut: ").append(e.getMessage()).toString());
            }
        }
    }

    /**
     * Converts the bitmap to one bit per pixel, most significant bit first, then writes the bytes
     * as hex into a ZPL command with the height, the total byte count (twice) and the bytes per
     * row. The result is sent over the shared BluetoothPrinter, and connection or write failures
     * are reported under zebra_printer.
     */
    public final void sendZplBitmap(Bitmap bitmap, ConfigurationDto cfg, Context context) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Rows are padded to whole bytes. For example, 384 pixels give 48 bytes per row, and 390
        // give 49, with the last byte holding 6 pixels and two zero bits.
        int bytesPerRow = (w + 7) / 8;
        int totalBytes = bytesPerRow * h;
        byte[] rasterData = new byte[totalBytes];
        for (int y = 0; y < h; y++) {
            for (int byteX = 0; byteX < bytesPerRow; byteX++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = byteX * 8 + bit;
                    // Padding bits past the row's end stay 0, which leaves them blank.
                    if (px >= w) continue;
                    int pixel = bitmap.getPixel(px, y);
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    // A pixel counts as black when the plain average of red, green and blue is
                    // below 128, so 0x7F7F7F prints and 0x808080 does not. Alpha is ignored, which
                    // suits the opaque bitmaps the callers build.
                    int luma = (r + g + b) / 3;
                    if (luma < 128) {
                        value |= (1 << (7 - bit));
                    }
                }
                rasterData[y * bytesPerRow + byteX] = (byte) value;
            }
        }
        // The buffer is sized up front at two characters per raster byte, for the hex digits
        // appended below.
        StringBuilder hex = new StringBuilder(totalBytes * 2);
        for (int i = 0; i < totalBytes; i++) {
            hex.append(String.format("", rasterData[i] & 0xFF));
        }
        String zpl = Strings.startBuilder("")
                .append(h).append("")
                .append(totalBytes).append(",")
                .append(totalBytes).append(",")
                .append(bytesPerRow).append(",")
                .append(hex.toString())
                .append("")
                .toString();
        try {
            // The command is encoded as UTF-8 before writing. The log line records the bitmap size
            // and both the encoded and the raw byte counts.
            byte[] zplBytes = zpl.getBytes("UTF-8");
            android.util.Log.i("PulsarMobile",
                    Strings.startBuilder("Zebra: Sending ZPL bitmap ")
                            .append(w).append("")
                            .append(h).append(" (")
                            .append(zplBytes.length).append(" bytes, raw=")
                            .append(totalBytes).append(")").toString());
            BluetoothPrinter.connect(context, cfg.getPrinterAddress());
            BluetoothPrinter.write(zplBytes);
        } catch (Exception e) {
            PulsarCompatUtils.reportPrinterError(e, "zebra_printer", context);
        }
    }
}
