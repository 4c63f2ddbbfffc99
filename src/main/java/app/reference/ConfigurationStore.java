/*
 * Persists the app configuration in one private SharedPreferences file and rebuilds a
 * ConfigurationDto from it. saveConfiguration writes each field under a fixed key, and
 * loadConfiguration reads the same keys back, with defaults for keys never saved. loadUserId reads
 * a user id stored either as a long or as a string. The key strings must match between the
 * methods, or a saved value reads back as its default.
 */
package app.reference;

import android.content.Context;
import android.content.SharedPreferences;

import com.synetia.plugin.data.domain.dvo.ConfigurationDto;

public class ConfigurationStore {
    public ConfigurationStore() {
    }

    public ConfigurationDto loadConfiguration(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pulsarmobileConfiguration",
                Context.MODE_PRIVATE);
        String restoredIp = prefs.getString("ip", null);
        String restoredPort = prefs.getString("port", null);
        String restoredImei = prefs.getString("imei", null);

        // Address, port and imei are required: if any is missing, or the address or port is empty,
        // no configuration is returned and callers get null rather than a half-filled object. An
        // empty imei string is still accepted.
        if (restoredIp == null || restoredIp.isEmpty() || restoredPort == null || restoredPort.isEmpty() || restoredImei == null)
            return null;

        ConfigurationDto conf = new ConfigurationDto();
        // restore from local
        conf.setIp(restoredIp);
        conf.setPort(restoredPort);
        conf.setImei(restoredImei);

        // restore from local
        conf.setPrinterModel(prefs.getString("printerModel", null));
        conf.setPrinterAddress(prefs.getString("printerAddress", null));
        conf.setPrinterDeviceType(prefs.getString("printerDeviceType", null));
        conf.setLineQuantityOnPrinter(prefs.getString("lineQuantityOnPrinter", null));
        conf.setTitle(prefs.getString("title", null));
        // These defaults apply only to keys never written. For example, a fresh install reads back
        // a profit margin of 40, a printer dot width of 384 and the mobile printer switched off.
        conf.setMobilePrinterOn(prefs.getBoolean("mobilePrinterOn", false));
        conf.setPrintMixMatch(prefs.getBoolean("printMixMatch", true));
        conf.setBigPricePrintout(prefs.getBoolean("bigPricePrintout", true));
        conf.setPrintUnitAndQuantity(prefs.getBoolean("printUnitAndQuantity", false));
        conf.setGlobalProfitMargin(prefs.getInt("globalProfitMargin",40));
        conf.setCameraScannerActive(prefs.getBoolean("cameraScannerActive", true));
        conf.setServer(prefs.getString("server", "pulsar"));
        conf.setPrinterDotWidth(prefs.getInt("printerDotWidth", 384));
        conf.setReceiptCharsPerLine(prefs.getInt("receiptCharsPerLine", 0));
        conf.setCurrencyEncoding(prefs.getString("currencyEncoding", "none"));
        conf.setCardBridgeTid(prefs.getString("cardBridgeTid", null));
        conf.setSelBlackBackground(prefs.getBoolean("selBlackBackground", false));
        conf.setShowBackButton(prefs.getBoolean("showBackButton", true));

        return conf;
    }

    public Long loadUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pulsarmobileConfiguration",
                Context.MODE_PRIVATE);
        // Returns null when no id was ever saved, so the getLong default of 0 is never taken for a
        // real id.
        if (!prefs.contains("userId"))
            return null;
        try {
            // getLong throws ClassCastException when the stored value is a string, so that case
            // falls through to the string parse below.
            return prefs.getLong("userId", 0);
        } catch (ClassCastException ce) {
            // do nothing
        }
        try {
            String s = prefs.getString("userId", null);
            if (s != null && s.trim().length() > 0) {
                // A stored string such as " 42 " is trimmed and parsed to 42. Anything unparseable
                // is swallowed and yields null.
                return Long.parseLong(s.trim());
            }
        } catch (Throwable th) {
            // do nothing
        }
        return null;
    }
    public void saveConfiguration(Context context, ConfigurationDto conf) {
        SharedPreferences prefs = context.getSharedPreferences("pulsarmobileConfiguration",
                Context.MODE_PRIVATE);

        // All puts go into one editor and are written together by apply, which saves to disk
        // asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ip", conf.getIp());
        editor.putString("port", conf.getPort());
        editor.putString("imei", conf.getImei());

        editor.putString("printerDeviceType", conf.getPrinterDeviceType());
        editor.putString("printerModel", conf.getPrinterModel());
        editor.putString("printerAddress", conf.getPrinterAddress());
        editor.putString("lineQuantityOnPrinter", conf.getLineQuantityOnPrinter());
        editor.putBoolean("mobilePrinterOn", conf.isMobilePrinterOn());
        editor.putBoolean("printMixMatch", conf.isPrintMixMatch());
        editor.putBoolean("bigPricePrintout", conf.isBigPricePrintout());
        editor.putBoolean("printUnitAndQuantity", conf.isPrintUnitAndQuantity());

        editor.putString("title", conf.getTitle());
        editor.putBoolean("cameraScannerActive", conf.isCameraScannerActive());

        editor.putInt("printerDotWidth", conf.getPrinterDotWidth());
        editor.putInt("receiptCharsPerLine", conf.getReceiptCharsPerLine());
        // A null encoding is stored as "none", the same default that loadConfiguration uses.
        editor.putString("currencyEncoding", conf.getCurrencyEncoding() != null ? conf.getCurrencyEncoding() : "none");

        editor.putString("server", conf.getServer());
        // putInt cannot take a null Integer, so a null margin, like a null card bridge id, is
        // skipped and the stored value stays in place.
        if (conf.getGlobalProfitMargin() != null)
            editor.putInt("globalProfitMargin", conf.getGlobalProfitMargin());

        if (conf.getCardBridgeTid() != null)
            editor.putString("cardBridgeTid", conf.getCardBridgeTid());
        editor.putBoolean("selBlackBackground", conf.isSelBlackBackground());
        editor.putBoolean("showBackButton", conf.isShowBackButton());
        // finally apply all
        editor.apply();
    }
}
