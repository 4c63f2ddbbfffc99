/*
 * Holds the device settings the app keeps for its server connection, identity and printing:
 * address fields, the printer's model, address and device type, and receipt and label layout
 * flags. Fields are public and also reachable through getter and setter pairs, so either route
 * reads and writes the same state. Field initializers give a new instance its defaults, and
 * isPrinterSetupReady combines three printer fields into one readiness check.
 */
package com.synetia.plugin.data.domain.dvo;

public class ConfigurationDto {

    public String imei;
    public String title;
    public String server;
    public String port;
    public String ip;
    public String printerModel;
    public String printerAddress;
    public String printerDeviceType;
    public String lineQuantityOnPrinter;

    // Globale Spannenberechnung
    public Integer globalProfitMargin;

    // Kamera-Scanner aktiv
    public boolean cameraScannerActive = true;

    // MixMatch-Angaben auf der Quittung drucken
    public boolean printMixMatch = true;

    // Einheit und Menge auf der Quittung drucken
    public boolean printUnitAndQuantity = false;

    // Preis groß drucken
    public boolean bigPricePrintout = true;

    // Druckbreite in Dots
    public int printerDotWidth = 384;

    // Quittungszeichen pro Zeile
    public int receiptCharsPerLine = 0;

    // Währungscodierung für den Drucker
    public String currencyEncoding = "none";

    // Terminal-ID für die Kartenzahlung
    public String cardBridgeTid;

    // Regaletikett mit schwarzem Hintergrund
    public boolean selBlackBackground = false;

    // Zurück-Button anzeigen
    public boolean showBackButton = true;

    /**
     * Has no initializer, so a new instance starts with the mobile printer off, while four of the
     * other boolean flags start as true.
     */
    public boolean mobilePrinterOn;

    public boolean isSelBlackBackground() {
        return selBlackBackground;
    }

    public void setSelBlackBackground(boolean val) {
        selBlackBackground = val;
    }

    public boolean isShowBackButton() {
        return showBackButton;
    }

    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    public String getCardBridgeTid() {
        return cardBridgeTid;
    }

    public void setCardBridgeTid(String cardBridgeTid) {
        this.cardBridgeTid = cardBridgeTid;
    }

    /**
     * Starts as the string "none" rather than null; the setter accepts any value, including null.
     */
    public String getCurrencyEncoding() {
        return currencyEncoding;
    }

    public void setCurrencyEncoding(String val) {
        currencyEncoding = val;
    }

    public int getReceiptCharsPerLine() {
        return receiptCharsPerLine;
    }

    /**
     * No range is enforced, so zero and negative values are stored as given; zero is also the
     * starting value.
     */
    public void setReceiptCharsPerLine(int val) {
        receiptCharsPerLine = val;
    }

    /**
     * Starts at 384 until a setter or direct field write changes it; no bounds are checked.
     */
    public int getPrinterDotWidth() {
        return printerDotWidth;
    }

    public void setPrinterDotWidth(int printerDotWidth) {
        this.printerDotWidth = printerDotWidth;
    }

    public boolean isBigPricePrintout() {
        return bigPricePrintout;
    }

    public void setBigPricePrintout(boolean val) {
        bigPricePrintout = val;
    }

    public boolean isPrintUnitAndQuantity() {
        return printUnitAndQuantity;
    }

    public void setPrintUnitAndQuantity(boolean b) {
        this.printUnitAndQuantity = b;
    }

    public boolean isCameraScannerActive() {
        return cameraScannerActive;
    }

    public void setCameraScannerActive(boolean cameraScannerActive) {
        this.cameraScannerActive = cameraScannerActive;
    }

    public boolean isPrintMixMatch() {
        return printMixMatch;
    }

    public void setPrintMixMatch(boolean printMixMatch) {
        this.printMixMatch = printMixMatch;
    }

    /**
     * Boxed Integer, so a new instance returns null here, unlike the primitive settings that
     * always hold a value.
     */
    public Integer getGlobalProfitMargin() {
        return globalProfitMargin;
    }

    public void setGlobalProfitMargin(Integer globalProfitMargin) {
        this.globalProfitMargin = globalProfitMargin;
    }

    /**
     * Returns the stored String as is, with no parsing or check that it holds a number.
     */
    public String getLineQuantityOnPrinter() {
        return lineQuantityOnPrinter;
    }

    public void setLineQuantityOnPrinter(String lineQuantityOnPrinter) {
        this.lineQuantityOnPrinter = lineQuantityOnPrinter;
    }

    public String getPrinterAddress() {
        return printerAddress;
    }

    public void setPrinterAddress(String printerAddress) {
        this.printerAddress = printerAddress;
    }

    public String getPrinterDeviceType() {
        return printerDeviceType;
    }

    public void setPrinterDeviceType(String printerDeviceType) {
        this.printerDeviceType = printerDeviceType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public boolean isMobilePrinterOn() {
        return mobilePrinterOn;
    }

    public String getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }

    /**
     * Only null checks are made, so an empty string in any of the three fields still counts as
     * ready, and mobilePrinterOn is not consulted, so setup can be ready while the printer is
     * switched off.
     */
    public boolean isPrinterSetupReady() {
        return getPrinterAddress() != null && getPrinterDeviceType() != null && getPrinterModel() != null;
    }

    public void setMobilePrinterOn(boolean mobilePrinterOn) {
        this.mobilePrinterOn = mobilePrinterOn;
    }

    @Override
    public String toString() {
        // Includes only ip, port and imei, so printer settings and flags never appear in text
        // built from toString; a null field prints as the word null.
        return "ConfigurationDto{" +
                "ip='" + getIp() + '\'' +
                ", port='" + getPort() + '\'' +
                ", imei='" + getImei() + '\'' +
                '}';
    }
}
