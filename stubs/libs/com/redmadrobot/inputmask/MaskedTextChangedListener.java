// Stand-in for com.redmadrobot.inputmask.MaskedTextChangedListener (input-mask library, not served by Maven
// Central): a TextWatcher that puts the digits typed into a mask such as "+7 ([000]) [000] [00] [00]"
// ([0] a required digit, everything else literal), and on focus shows the mask's leading literals.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class MaskedTextChangedListener implements TextWatcher, View.OnFocusChangeListener {

    public interface ValueListener {
        /** maskFilled: every digit place is filled; extractedValue: the digits in those places. */
        void onTextChanged(boolean maskFilled, String extractedValue);
    }

    /** The mask, one char per place: DIGIT for a digit place, any other char a literal. */
    private final String mask;
    private static final char DIGIT = '\0';
    private final boolean autocomplete;
    private final EditText field;
    private final TextWatcher listener;
    private final ValueListener valueListener;
    private boolean deleting;
    private boolean formatting;

    public MaskedTextChangedListener(String format, boolean autocomplete, EditText field, TextWatcher listener,
                                     ValueListener valueListener) {
        StringBuilder m = new StringBuilder();
        boolean inBrackets = false;
        for (char c : format.toCharArray()) {
            if (c == '[') inBrackets = true;
            else if (c == ']') inBrackets = false;
            else m.append(inBrackets && c == '0' ? DIGIT : c);
        }
        this.mask = m.toString();
        this.autocomplete = autocomplete;
        this.field = field;
        this.listener = listener;
        this.valueListener = valueListener;
    }

    /** The mask as a hint: each digit place shown as 0. */
    public String placeholder() {
        return mask.replace(DIGIT, '0');
    }

    /**
     * Walks text and mask together: a literal in the text that matches the mask is kept, a missing literal is
     * put in, a digit fills the next digit place, anything else is dropped. With complete, the literals
     * after the last digit are added up to the next digit place.
     */
    private String format(CharSequence text, boolean complete, StringBuilder digits) {
        StringBuilder out = new StringBuilder();
        int m = 0;
        for (int i = 0; i < text.length() && m < mask.length(); ) {
            char c = text.charAt(i), place = mask.charAt(m);
            if (place == DIGIT) {
                if (Character.isDigit(c)) {
                    out.append(c);
                    digits.append(c);
                    m++;
                }
                i++;
            } else {
                out.append(place);
                m++;
                if (c == place) i++;
            }
        }
        if (complete) {
            while (m < mask.length() && mask.charAt(m) != DIGIT) out.append(mask.charAt(m++));
        }
        return out.toString();
    }

    private int digitPlaces() {
        int n = 0;
        for (int i = 0; i < mask.length(); i++) if (mask.charAt(i) == DIGIT) n++;
        return n;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (listener != null) listener.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!formatting) deleting = count < before;
        if (listener != null) listener.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        StringBuilder digits = new StringBuilder();
        String text = format(s, autocomplete && !deleting, digits);
        if (!text.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), text);
            formatting = false;
            field.setSelection(s.length());
        }
        if (listener != null) listener.afterTextChanged(s);
        if (valueListener != null) valueListener.onTextChanged(digits.length() == digitPlaces(), digits.toString());
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && autocomplete) {
            String text = format(field.getText(), true, new StringBuilder());
            if (!text.equals(field.getText().toString())) field.setText(text);
            field.setSelection(field.getText().length());
        }
    }
}
