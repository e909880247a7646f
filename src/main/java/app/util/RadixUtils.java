/*
 * Small character helpers: a radix range check that accepts 2 to 36, a case-insensitive char
 * comparison, and a broad whitespace test.
 */
package app.util;

import kotlin.ranges.IntRange;
import text.StringFormats;

public abstract class RadixUtils {
    public static void checkRadix(int radix) {
        if (2 > radix || radix >= 37) {
            StringBuilder message = StringFormats.concat(radix, "radix ", " was not in valid range ");
            message.append(new IntRange(2, 36));
            throw new IllegalArgumentException(message.toString());
        }
    }

    public static final boolean charsEqualIgnoreCase(char first, char second, boolean ignoreCase) {
        // It also compares the lowercase of the uppercase forms, which catches pairs whose
        // uppercase differ but fold together; with ignoreCase, 'a' and 'A' match.
        if (first != second && (!ignoreCase || (Character.toUpperCase(first) != Character.toUpperCase(second) && Character.toLowerCase(Character.toUpperCase(first)) != Character.toLowerCase(Character.toUpperCase(second))))) {
            return false;
        }
        return true;
    }

    public static final boolean isWhitespaceOrSpace(char ch) {
        // Includes no-break space, which isSpaceChar accepts but isWhitespace does not.
        if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
            return false;
        }
        return true;
    }
}
