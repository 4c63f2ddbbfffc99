/*
 * Checks EditText inputs for blank text, where empty or whitespace-only text counts as blank.
 */
package app.reference;

import android.widget.EditText;

import java.util.List;

public class TextValidator {

    public boolean isTextBlank(EditText editText) {
        // Trimming first means a field holding three spaces has length 0 and counts as blank.
        return editText.getText().toString() == null
                || editText.getText().toString().trim().length() <= 0;

    }

    /**
     * True when any of the inputs is blank.
     */
    public boolean isMandatoryInputEmpty(List<EditText> inputs) {
        // An empty list returns false.
        for (EditText input : inputs) {
            if (isTextBlank(input))
                return true;
        }
        return false;
    }

}
