/*
 * afterTextChanged strips everything but ASCII digits, regroups, and writes back only when that
 * changes the text. It detaches itself around setText so its own edit does not call it again.
 */
package ir.calvinor.apl.Utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Rewrites the number in editText with its digits grouped in threes by the separator "،"
 * ("1250000" shows as "1،250،000") and keeps the cursor at the end. Callers strip the separator
 * before sending the value.
 */
public class NumberTextWatcherForThousand implements TextWatcher {
    private static final String SEPARATOR = "،";

    private final EditText editText;

    public NumberTextWatcherForThousand(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String current = s.toString();
        // \\D also removes the separator itself, so grouped text regroups to itself. Persian
        // numerals, minus signs and decimal points are removed as well.
        String grouped = group(current.replaceAll("\\D", ""));
        if (grouped.equals(current)) return;
        editText.removeTextChangedListener(this);
        editText.setText(grouped);
        // The caret always goes to the end, even after an edit in the middle.
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(this);
    }

    private static String group(String digits) {
        StringBuilder out = new StringBuilder();
        // This is the length of the first group: 7 digits give 1, so separators go before indexes
        // 1 and 4. For 6 digits the remainder is 0, which becomes 3.
        int first = digits.length() % 3;
        if (first == 0) first = 3;
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (i - first) % 3 == 0) out.append(SEPARATOR);
            out.append(digits.charAt(i));
        }
        return out.toString();
    }
}
