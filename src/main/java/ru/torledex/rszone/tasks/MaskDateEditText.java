package ru.torledex.rszone.tasks;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Ввод даты и времени по маске "dd.MM.yyyy HH:mm": пользователь набирает только цифры, точки,
 * пробел и двоеточие подставляются сами. Extra digits past the twelfth are dropped.
 */
public class MaskDateEditText {
    private static final String MASK = "##.##.#### ##:##";

    private final EditText editText;
    private boolean isUpdating = false;

    public MaskDateEditText(EditText editText) {
        this.editText = editText;
    }

    public void MaskEdit() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder masked = new StringBuilder();
                int i = 0;
                // A separator is written only when a digit follows it, so deleting works naturally.
                for (char m : MASK.toCharArray()) {
                    if (i >= digits.length()) {
                        break;
                    }
                    if (m == '#') {
                        masked.append(digits.charAt(i++));
                    } else {
                        masked.append(m);
                    }
                }
                if (!masked.toString().equals(s.toString())) {
                    isUpdating = true;
                    s.replace(0, s.length(), masked);
                    isUpdating = false;
                }
            }
        });
    }

    public void clearData() {
        editText.setText("");
    }
}
