/*
 * Checks whether text is an optionally negative run of at least one digit, with surrounding
 * whitespace trimmed; text must be non-null.
 */
package com.talletia.zdm.download.description;

import java.util.regex.Pattern;

public class NumberUtils {
    public static boolean isNumeric(String text) {
        if (text.startsWith("-")) {
            text = text.substring(1);
        }
        Pattern pattern = Pattern.compile("^\\d*[0-9]\\d*$");
        return pattern.matcher(text.trim()).matches();
    }
}
