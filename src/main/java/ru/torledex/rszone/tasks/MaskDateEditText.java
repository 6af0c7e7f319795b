package ru.torledex.rszone.tasks;

import android.widget.EditText;

import com.redmadrobot.inputmask.MaskedTextChangedListener;

/**
 * Ввод даты и времени по маске "dd.MM.yyyy HH:mm": пользователь набирает только цифры, точки,
 * пробел и двоеточие подставляются сами. Extra digits past the twelfth are dropped.
 */
public class MaskDateEditText {
    private final EditText editText;

    public MaskDateEditText(EditText editText) {
        this.editText = editText;
    }

    public void MaskEdit() {
        // A separator is written only when a digit follows it, so deleting works naturally.
        editText.addTextChangedListener(new MaskedTextChangedListener("[00].[00].[0000] [00]:[00]", false, editText, null, null));
    }

    public void clearData() {
        editText.setText("");
    }
}
