package app.reference;

import android.widget.EditText;

public class TextValidator {

    /**
     * True when the text is empty or contains only whitespace.
     */
    public boolean isTextBlank(EditText editText) {
        return editText.getText().toString() == null
                || editText.getText().toString().trim().length() <= 0;

    }

}
