package com.dormeren.vvmclient.android.util;

import android.text.TextUtils;

import java.util.Arrays;

public class StringUtil {

    /**
     * Check if a string is empty
     * 
     * @param text String to check
     * @return true or false
     */
    public static boolean isEmpty(String text) {
        // Text made only of whitespace counts as empty, e.g. "  " gives true.
        return text == null || TextUtils.isEmpty(text.trim());
    }

    /**
     * Get string length
     * 
     * @param text String to check
     * @return 0 if String is empty else its length
     */
    public static int getStringLength(String text) {
        // "  " gives 0, but " a " gives 3, because the length is taken before trimming.
        return StringUtil.isEmpty(text) ? 0 : text.length();
    }

    /**
     * Capitalize first letter of a String
     * 
     * @param text String
     * @return String with first letter in upper case
     */
    public static String capitalizeFirstLetter(String text) {

        if (text != null && text.length() > 0) {
            // Only the first char changes and the rest is kept as is. Null and "" are returned
            // unchanged.
            return Character.toUpperCase(text.charAt(0)) + text.substring(1);
        } else {
            return text;
        }

    }

    /**
     * check if all Words have same Chars.
     * 
     * @param text String to check
     * @return true if every char equals the first one, false for null or empty text
     */
    public static boolean sameChars(String text) {

        if ((text == null) || (text.length() == 0)) {
            return false;
        }

        // Fill an char array with first char of the text.
        char[] sameChar = new char[text.length()];
        // For example, "aaa" gives true, and a single char always gives true.
        Arrays.fill(sameChar, text.charAt(0));

        return text.equals(String.valueOf(sameChar));
    }

    /**
     * check if a word is consecutive chars.
     * 
     * @param text String to check
     * @return true if chars ascend or descend by one, false for null or empty text
     */
    public static boolean consecutiveChars(String text) {

        if ((text == null) || (text.length() == 0)) {
            return false;
        }

        char preCh = text.charAt(0);

        // if the first difference is > 0, then sign = 1
        // otherwise sign = -1
        int sign = 0;

        for (int i = 1; i < text.length(); i++) {
            final char currCh = text.charAt(i);

            if (sign == 0) {
                // The direction is fixed by the first step. A zero step sets -1, and the check
                // below then fails, so "aa" gives false.
                sign = ((currCh - preCh) > 0) ? 1 : -1;
            }

            // Every step must be exactly +1 or exactly -1. "123" and "cba" pass, "135" fails, and
            // one char skips the loop and passes.
            if (sign != (currCh - preCh)) {
                return false;
            }

            // save the obtained char
            preCh = currCh;
        }

        return true;
    }
}
