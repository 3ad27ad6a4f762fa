/*
 * Builds a readable device name from the platform's manufacturer and model strings: getDeviceName
 * picks which strings to use, and capitalizeWords uppercases the first letter of each word.
 */
package com.sx.sxtrainer.chart;

import android.os.Build;
import android.text.TextUtils;

public final class DeviceName {
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A model that already starts with the manufacturer (case-sensitive) is used alone so the
        // brand isn't repeated; otherwise the model keeps its casing after the capitalized
        // manufacturer.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        }
        return capitalizeWords(manufacturer) + " " + model;
    }

    private static String capitalizeWords(String s) {
        if (!TextUtils.isEmpty(s)) {
            boolean capitalizeNext = true;

            String result = "";
            for (char c : s.toCharArray()) {
                // Non-letters don't reset the flag; only whitespace does, so "1abc def" becomes
                // "1Abc Def".
                if (capitalizeNext && Character.isLetter(c)) {
                    result += Character.toUpperCase(c);
                    capitalizeNext = false;
                } else {
                    if (Character.isWhitespace(c))
                        capitalizeNext = true;
                    result += c;
                }
            }
            return result;
        }
        return s;
    }
}
