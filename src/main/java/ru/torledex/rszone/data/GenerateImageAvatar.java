/*
 * Builds a round text avatar from a display name. The colour comes from a color resource chosen by
 * the name's length, and the text is one or two initials.
 */
package ru.torledex.rszone.data;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.amulyakhare.textdrawable.TextDrawable;

import ru.torledex.rszone.RunningParams;

public class GenerateImageAvatar {
    private static GenerateImageAvatar ourInstance = new GenerateImageAvatar();

    public static GenerateImageAvatar getInstance() {
        return ourInstance;
    }

    @SuppressWarnings("SpellCheckingInspection")
    private GenerateImageAvatar() {
    }

    public static TextDrawable GenerateAvatar(String nameAvatar) {
        // A null name throws NullPointerException here. The length counts the raw name before
        // quotes and brackets are stripped.
        int lengt = nameAvatar.length();
        // A 7-character name looks up Color_7. getIdentifier returns 0 when no such resource
        // exists, which selects the fixed fallback colour.
        String ColorABC_id = "Color_" + Integer.toString(lengt);
        int resID = RunningParams.getMainContext().getResources().getIdentifier(ColorABC_id, "color", RunningParams.getMainContext().getPackageName());
        int color;
        if (resID == 0) {color = Color.parseColor("#669900");} else {color = ContextCompat.getColor(RunningParams.getMainContext(), resID);}

        String fio = nameAvatar.replace("\"", "").replace("(", "").replace(")", "").trim();
        if (fio.isEmpty()) {fio = "G W";}
        String[] splitfio = fio.split(" ");
        String letters;
        if (splitfio.length == 0) {
            letters = "RS";
        } else {
            // Quotes and brackets are removed before trimming, so a name such as "\" Ann" gives
            // "A" and the first part is never empty.
            letters = splitfio[0].substring(0, 1).toUpperCase();
            // A second initial is added only when the second word has more than one character.
            // "Ann Lee" gives "AL", while the empty-name default "G W" gives just "G". "Ann  Lee",
            // with two spaces, splits into "Ann", "", "Lee" and gives only "A".
            if (splitfio.length > 1 && splitfio[1].length() > 1) {
                letters += splitfio[1].substring(0, 1).toUpperCase();
            }
        }
        return TextDrawable.builder().buildRound(letters, color);
    }

}
