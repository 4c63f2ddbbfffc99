package app.printer;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting number lies between the two bounds inclusive, given in
 * either order.
 */
public class RangeInputFilter implements InputFilter {
    public int minValue;
    public int maxValue;

    /**
     * Throws NumberFormatException for bounds that are not integers.
     */
    public RangeInputFilter(String minStr, String maxStr) {
        this.minValue = Integer.parseInt(minStr);
        this.maxValue = Integer.parseInt(maxStr);

    }



    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The text as it will be after the edit: the typed characters replace dest's range
            // dstart to dend
            String newVal = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            // Clearing the field is always allowed
            if (newVal.isEmpty()) {
                return null;
            }

            // Convert to a number
            int input = Integer.parseInt(newVal);

            // Calculate the orientation and check the limits
            boolean ascending = this.maxValue > this.minValue;
            // With min 10 and max 1 the accepted range is still 1 to 10.
            boolean inRange = ascending ? (input >= this.minValue && input <= this.maxValue) : (input >= this.maxValue && input <= this.minValue);

            // If input is valid - return null
            if (inRange) {
                // Returning null keeps the edit; returning "" drops it. Text beyond int range
                // fails parsing and is dropped.
                return null;
            }
        } catch (NumberFormatException nfe) {
            // If input is not a number - return empty string
        }

        // Reject anything else
        return "";
    }

}
