/*
 * Holds the stateless helpers shared by the app's screens, product form and printers. The screen
 * and login helpers read the saved configuration or a private preferences file. The product
 * helpers convert between the local ProductEntity graph and the API's V10Product: toApiProduct on
 * the way out, applyProductToEntity on the way back. The printing helpers build ESC/POS byte
 * sequences, which callers join with concatByteArrays and send through printRawEscPos or a
 * Bluetooth link. No state is kept, so the methods can be called in any order.
 */
package app.pulsar.compat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import app.printer2.BackClickListener;
import app.reference.DataManager;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.entity.CountryEntity;
import com.synetia.plugin.data.domain.entity.DepartmentEntity;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.plugin.data.domain.entity.ProductClassEntity;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.plugin.data.domain.entity.StockEntity;
import com.synetia.plugin.data.domain.entity.TaxTableEntity;

import app.mobile.MobileApiHelper;

import java.math.BigDecimal;

/**
 * Static helpers shared by the screens, the product form and the printers.
 */
public final class PulsarCompatUtils {

    /**
     * Private, so the class is used only through its static methods.
     */
    private PulsarCompatUtils() {
    }

    // ---- screens -----------------------------------------------------------------------------

    /** Puts a Back button on the action bar unless the saved configuration turns it off. */
    public static void addBackButton(Activity activity) {
        ConfigurationDto configuration = DataManager.instance.getConfigStore().loadConfiguration(activity);
        ActionBar actionBar = activity.getActionBar();
        // A missing configuration still shows the button. Only an activity without an action bar,
        // or a saved configuration with isShowBackButton false, hides it.
        if (actionBar == null || (configuration != null && !configuration.isShowBackButton())) {
            return;
        }
        // Built with the action bar's themed context so the button matches the bar. setCustomView
        // replaces any custom view already set on the bar.
        Button backButton = new Button(actionBar.getThemedContext());
        backButton.setText("Back");
        backButton.setOnClickListener(new BackClickListener(activity));
        actionBar.setCustomView(backButton);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    // ---- login -------------------------------------------------------------------------------

    /** Keeps the user name and a SHA-256 hash of the password for offline login. */
    public static void saveCredentials(Context context, String username, String password) {
        // Overwrites the single stored pair, so only the last saved user can sign in offline.
        // apply writes in the background.
        context.getSharedPreferences("local_credential", Context.MODE_PRIVATE).edit()
                .putString("username", username)
                .putString("password_hash", hashPassword(password))
                .apply();
    }

    public static boolean checkCredentials(Context context, String username, String password) {
        SharedPreferences prefs = context.getSharedPreferences("local_credential", Context.MODE_PRIVATE);
        String savedHash = prefs.getString("password_hash", null);
        // Both the stored name and the hash must match. With nothing saved, savedHash is null and
        // the check fails before any hashing. username must not be null, because equals is called
        // on it.
        return savedHash != null && username.equals(prefs.getString("username", null))
                && savedHash.equals(hashPassword(password));
    }

    /**
     * Hex-encodes the SHA-256 digest of the password's UTF-8 bytes. The 32 digest bytes become 64
     * lowercase characters, each padded to two digits by %02x, so equal passwords always give
     * equal strings.
     */
    private static String hashPassword(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- product form ------------------------------------------------------------------------

    /** True for the spinners' prompt rows ("Select ...") and for a row without a name. */
    public static boolean isSelectQuery(String name) {
        // The test is a case-sensitive prefix match, so "Selection" also counts as a prompt while
        // "select" does not.
        return name == null || name.startsWith("Select");
    }

    /** The field's number, or null when it is blank or not a number. */
    public static BigDecimal getDecimalText(EditText field) {
        // The text is trimmed first, so " 2.50 " gives 2.50. An empty field, "1,5" or "abc" all
        // give null.
        String text = field.getText().toString().trim();
        try {
            return text.isEmpty() ? null : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The product as the API takes it. The form's price also goes into bufferPrice, the field an
     * update sends for a price change. References go only with an id: one without, such as the
     * "none" mix &amp; match, is left out, which clears the link on update.
     */
    public static MobileV10Api.V10Product toApiProduct(ProductEntity product) {
        // A null product maps to null, not to an empty V10Product.
        if (product == null) {
            return null;
        }
        MobileV10Api.V10Product v = new MobileV10Api.V10Product();
        v.id = product.getId();
        v.bssId = product.getBssId();
        v.barcode = product.getBarcode();
        v.name = product.getName();
        v.longname = product.getLongname();
        v.price = product.getPrice();
        // bufferPrice always equals price here, so an update sends the form's price through both
        // fields.
        v.bufferPrice = product.getPrice();
        v.secondPrice = product.getSecondPrice();
        v.costPrice = product.getCostPrice();
        v.minStock = product.getStockMinimum();
        // Stock is read from the linked stock entity; without one the field stays null.
        v.stock = product.getStockEntity() != null ? product.getStockEntity().getQuantity() : null;
        v.weighable = product.getWeighTable();
        v.unit = product.getUnit();
        v.itemQuantity = product.getQuantityPerUnit();
        v.boxQuantity = product.getBoxQuantity();
        // The entity's Integer margin is widened to BigDecimal, and applyProductToEntity narrows
        // it back with intValue.
        v.profitMargin = product.getProfitMargin() != null ? BigDecimal.valueOf(product.getProfitMargin()) : null;
        v.a4print = product.getA4print();
        CountryEntity country = product.getCountry();
        // A reference without an id is omitted entirely rather than sent with a null id.
        if (country != null && country.getId() != null) {
            v.country = new MobileV10Api.V10Country();
            v.country.id = country.getId();
            v.country.name = country.getName();
        }
        ProductClassEntity productClass = product.getProductClass();
        if (productClass != null && productClass.getId() != null) {
            v.productClass = new MobileV10Api.V10ProductClass();
            v.productClass.id = productClass.getId();
            v.productClass.name = productClass.getName();
        }
        DepartmentEntity department = product.getDepartment();
        if (department != null && department.getId() != null) {
            v.department = new MobileV10Api.V10Department();
            v.department.id = department.getId();
            v.department.name = department.getName();
            // The department carries its own tax table, converted by the same id rule as the
            // product's tax table below.
            v.department.taxTable = toApiTaxTable(department.getTaxTable());
        }
        v.taxTable = toApiTaxTable(product.getTaxTable());
        MixMatchTypeOneEntity mixMatch = product.getMixMatchTypeOneEntity();
        if (mixMatch != null && mixMatch.getId() != null) {
            v.mixMatch = new MobileV10Api.V10MixMatch();
            v.mixMatch.id = mixMatch.getId();
            v.mixMatch.name = mixMatch.getName();
        }
        return v;
    }

    private static MobileV10Api.V10TaxTable toApiTaxTable(TaxTableEntity taxTable) {
        // A tax table without an id yields null, so that field is left out of the request.
        if (taxTable == null || taxTable.getId() == null) {
            return null;
        }
        MobileV10Api.V10TaxTable v = new MobileV10Api.V10TaxTable();
        v.id = taxTable.getId();
        v.name = taxTable.getName();
        v.rate = taxTable.getRate();
        return v;
    }

    /**
     * Copies the API product onto target, or onto a new entity when target is null. The price
     * shown is the buffered one while the server holds one. The entity always gets a stock entry
     * and a long name (the name when the server has none).
     */
    public static ProductEntity applyProductToEntity(MobileV10Api.V10Product source, ProductEntity target) {
        // A null source returns target untouched, and target may itself be null.
        if (source == null) {
            return target;
        }
        // Every field of target listed below is overwritten with the source's value, nulls
        // included.
        ProductEntity entity = target != null ? target : new ProductEntity();
        entity.setId(source.id);
        entity.setBssId(source.bssId);
        entity.setBarcode(source.barcode);
        entity.setName(source.name);
        // A null long name falls back to the name, so the entity has a long name whenever the
        // server sends a name.
        entity.setLongname(source.longname != null ? source.longname : source.name);
        // The buffered price wins when present. toApiProduct writes the same value to both fields,
        // so a round trip keeps the price.
        entity.setPrice(source.bufferPrice != null ? source.bufferPrice : source.price);
        entity.setSecondPrice(source.secondPrice);
        entity.setCostPrice(source.costPrice);
        entity.setStockMinimum(source.minStock);
        // A new StockEntity always replaces the target's stock. With no server stock, its quantity
        // keeps StockEntity's default.
        StockEntity stock = new StockEntity();
        if (source.stock != null) {
            stock.setQuantity(source.stock);
        }
        entity.setStockEntity(stock);
        entity.setWeighTable(source.weighable);
        entity.setUnit(source.unit);
        entity.setQuantityPerUnit(source.itemQuantity);
        entity.setBoxQuantity(source.boxQuantity);
        // intValue drops the fraction, so a margin of 12.7 becomes 12.
        entity.setProfitMargin(source.profitMargin != null ? source.profitMargin.intValue() : null);
        entity.setA4print(source.a4print);
        CountryEntity country = null;
        // Unlike toApiProduct, a reference is copied whenever present, even with a null id. An
        // absent reference clears the target's link.
        if (source.country != null) {
            country = new CountryEntity();
            country.setId(source.country.id);
            country.setName(source.country.name);
            country.setCode(source.country.code);
        }
        entity.setCountry(country);
        ProductClassEntity productClass = null;
        if (source.productClass != null) {
            productClass = new ProductClassEntity();
            productClass.setId(source.productClass.id);
            productClass.setName(source.productClass.name);
        }
        entity.setProductClass(productClass);
        DepartmentEntity department = null;
        if (source.department != null) {
            department = new DepartmentEntity();
            department.setId(source.department.id);
            department.setName(source.department.name);
            department.setTaxTable(toTaxTableEntity(source.department.taxTable));
        }
        entity.setDepartment(department);
        entity.setTaxTable(toTaxTableEntity(source.taxTable));
        // Mix and match conversion is handed to MobileApiHelper, and a null source clears the
        // link.
        entity.setMixMatchTypeOneEntity(source.mixMatch != null ? MobileApiHelper.toMixMatchEntity(source.mixMatch) : null);
        return entity;
    }

    private static TaxTableEntity toTaxTableEntity(MobileV10Api.V10TaxTable source) {
        // Null in gives null out. There is no id check here, unlike toApiTaxTable.
        if (source == null) {
            return null;
        }
        TaxTableEntity taxTable = new TaxTableEntity();
        taxTable.setId(source.id);
        taxTable.setName(source.name);
        taxTable.setRate(source.rate);
        return taxTable;
    }

    // ---- printing ----------------------------------------------------------------------------

    public static byte[] concatByteArrays(byte[]... parts) {
        // Works in two passes: sum the lengths, then copy each part at the running offset. For
        // parts of 2, 3 and 3 bytes, the result has 8 bytes, with the parts starting at offsets 0,
        // 2 and 5. A null part throws NullPointerException.
        int length = 0;
        for (byte[] part : parts) length += part.length;
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    public static byte[] getInitPrinterCommand() {
        return new byte[]{0x1B, 0x40}; // ESC @
    }

    public static byte[] getAlignLeftCommand() {
        return new byte[]{0x1B, 0x61, 0x00}; // ESC a 0
    }

    public static byte[] getResetPrintModeCommand() {
        return new byte[]{0x1B, 0x21, 0x00}; // ESC ! 0
    }

    public static byte[] getCutPaperCommand() {
        return new byte[]{0x1D, 0x56, 0x00}; // GS V 0, full cut
    }

    public static byte[] createNewlines(int count) {
        // Returns count line-feed bytes; zero gives an empty array and a negative count throws
        // NegativeArraySizeException. printReceipt feeds three before the cut.
        byte[] feed = new byte[count];
        java.util.Arrays.fill(feed, (byte) 0x0A);
        return feed;
    }

    /**
     * Each value is reduced by one and masked to three bits, so width 2 and height 3 give (1 << 4)
     * | 2 = 0x12. Values outside 1..8 wrap: 0 acts as 8 and 9 acts as 1.
     */
    public static byte[] getCharacterSizeCommand(int width, int height) {
        // GS ! n: magnification 1..8, width in the high nibble, height in the low one
        return new byte[]{0x1D, 0x21, (byte) ((((width - 1) & 0x07) << 4) | ((height - 1) & 0x07))};
    }

    public static byte[] getEmphasisCommand() {
        return new byte[]{0x1B, 0x45, 0x01}; // ESC E 1
    }

    public static byte[] convertBitmapToRaster(Bitmap bitmap) {
        // GS v 0, normal mode: one bit a pixel, set for a dark one, rows padded to whole bytes
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Rows round up to whole bytes. A width of 385 needs (385 + 7) / 8 = 49 bytes a row, and
        // the last seven bits of each row stay clear.
        int bytesPerRow = (w + 7) / 8;
        // Eight header bytes come before the pixel data.
        byte[] raster = new byte[8 + bytesPerRow * h];
        raster[0] = 0x1D;
        raster[1] = 0x76;
        raster[2] = 0x30;
        raster[3] = 0x00;
        // Width in bytes and height in dots follow as 16-bit values, low byte first. For 49 bytes
        // and 300 rows the header reads 49, 0, 44, 1.
        raster[4] = (byte) (bytesPerRow & 0xFF);
        raster[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        raster[6] = (byte) (h & 0xFF);
        raster[7] = (byte) ((h >> 8) & 0xFF);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Brightness is the plain average of red, green and blue. Alpha is ignored, so a
                // transparent pixel is judged by its colour values alone.
                int luma = (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) / 3;
                if (luma < 128) {
                    // The leftmost pixel of each group of eight takes the high bit. For example, x
                    // = 10 sets 0x80 >> 2 = 0x20 in the row's second byte.
                    raster[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return raster;
    }

    public static void printText(Context context, String text) {
        // Delegates straight to BuiltInPrinter.instance, as printBitmap and printRawEscPos also
        // do.
        stubs.printer.BuiltInPrinter.instance.printText(text);
    }

    public static void printBitmap(Context context, Bitmap bitmap) {
        stubs.printer.BuiltInPrinter.instance.printBitmap(bitmap);
    }

    public static void printRawEscPos(Context context, byte[] data) {
        // The bytes go to the built-in printer unchanged. printReceipt takes this route when the
        // printer model is empty.
        stubs.printer.BuiltInPrinter.instance.sendRawData(data);
    }

    public static void reportPrinterError(Throwable error, String step, Context context) {
        // Logs the error first, then passes it to ErrorReporter under the "printer" category, with
        // step recorded as the "action" extra.
        android.util.Log.e("PulsarMobile", "Printer error at " + step, error);
        java.util.HashMap<String, String> extra = new java.util.HashMap<>();
        extra.put("action", step);
        app.printer.ErrorReporter.reportError(context, error, "printer", extra);
    }
}
