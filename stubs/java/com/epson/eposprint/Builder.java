// Stand-in for the Epson ePOS-Print SDK's Builder (the SDK is not served by a registry): it only
// records each command it is given, in order, as "name(arg, ...)".
package com.epson.eposprint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Builder {
    public final String model;
    public final int lang;
    public final List<String> commands = new ArrayList<>();

    public Builder(String model, int lang) {
        this.model = model;
        this.lang = lang;
    }

    /**
     * Arguments are never checked, so nothing here throws EposException, unlike the Epson SDK,
     * which throws it for invalid parameter values.
     */
    private void add(String name, Object... args) {
        String list = Arrays.toString(args);
        commands.add(name + "(" + list.substring(1, list.length() - 1) + ")");
    }

    public void addPageBegin() throws EposException { add("addPageBegin"); }

    public void addPageEnd() throws EposException { add("addPageEnd"); }

    public void addPageArea(int x, int y, int width, int height) throws EposException { add("addPageArea", x, y, width, height); }

    public void addPagePosition(int x, int y) throws EposException { add("addPagePosition", x, y); }

    public void addPageDirection(int direction) throws EposException { add("addPageDirection", direction); }

    public void addPageLine(int x1, int y1, int x2, int y2, int style) throws EposException { add("addPageLine", x1, y1, x2, y2, style); }

    public void addTextLang(int lang) throws EposException { add("addTextLang", lang); }

    public void addTextFont(int font) throws EposException { add("addTextFont", font); }

    public void addTextStyle(int reverse, int underline, int emphasis, int color) throws EposException { add("addTextStyle", reverse, underline, emphasis, color); }

    public void addTextSize(int width, int height) throws EposException { add("addTextSize", width, height); }

    public void addTextPosition(int x) throws EposException { add("addTextPosition", x); }

    public void addText(String text) throws EposException { add("addText", text); }

    public void addFeedUnit(int unit) throws EposException { add("addFeedUnit", unit); }

    public void addBarcode(String data, int symbol, int hri, int font, int width, int height) throws EposException { add("addBarcode", data, symbol, hri, font, width, height); }

    public void addCut(int type) throws EposException { add("addCut", type); }

    public void clearCommandBuffer() {
        commands.clear();
    }
}
