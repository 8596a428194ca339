/*
 * Static string helpers for UTF-8 encoding, padding, truncation, hex and human-readable byte
 * sizes. toPaddedHex builds on padLeft, which builds on repeatChar. HEX_VALUES is filled once at
 * class load from HEX_DIGITS as a reverse lookup. No state is kept besides these tables.
 */
package app.util2;

import java.util.Arrays;

public class TextUtils {

    public static byte[] toUtf8Bytes(String s) {
        if (s == null) {
            return null;
        }

        byte[] b;

        // If the platform encoder throws, a manual encoder takes over. Its first pass counts bytes
        // so the array is sized exactly.
        try {
            b = s.getBytes("UTF-8");
        } catch (Throwable t) {
            char[] chars = s.toCharArray();

            int count = 0;

            for (char c : chars) {
                if (c < 0x0080) {
                    count++;
                } else if (c < 0x0800) {
                    count += 2;
                } else {
                    // Each char from 0x0800 up, surrogate halves included, takes three bytes.
                    count += 3;
                }
            }

            b = new byte[count];

            int pos = 0;

            for (char c : chars) {
                if (c < 0x0080) {
                    // 0xxxxxxx
                    b[pos++] = (byte) c;
                } else if (c < 0x0800) {
                    // 110xxxxx 10xxxxxx
                    b[pos++] = (byte) (0xC0 | (0x1F & (c >> 6)));
                    // Example: 'é' (0xE9) gives 0xC0 | 3 = 0xC3, then 0x80 | 0x29 = 0xA9.
                    b[pos++] = (byte) (0x80 | (0x3F & c));
                } else {
                    // 1110xxxx 10xxxxxx 10xxxxxx
                    b[pos++] = (byte) (0xE0 | (0x0F & (c >> 12)));
                    b[pos++] = (byte) (0x80 | (0x3F & (c >> 6)));
                    b[pos++] = (byte) (0x80 | (0x3F & c));
                }
            }
        }

        return b;
    }

    public static String repeatChar(char c, int count) {
        // Zero or negative counts return an empty string instead of reaching a negative array
        // size.
        if (count <= 0) {
            return "";
        } else {
            char[] carr = new char[count];
            Arrays.fill(carr, c);
            return new String(carr);
        }
    }

    public static String padLeft(String s, char c, int minSize) {
        // Example: padLeft("7", '0', 3) gives "007". Strings already at minSize or longer come
        // back unchanged and are never cut.
        return s.length() < minSize ? repeatChar(c, minSize - s.length()) + s : s;
    }

    public static String abbreviate(String s, int maxSize) {
        // Null is treated as the text "null". Longer strings keep maxSize - 3 chars plus "...", so
        // abbreviate("abcdefgh", 6) gives "abc...". Below 4 the ellipsis cannot fit, so the string
        // is only cut.
        return s == null ? abbreviate("null", maxSize) : s.length() <= maxSize ? s : maxSize < 4 ? s.substring(0, maxSize) :
                (s.substring(0, maxSize - 3) + "...");
    }

    public static String toPaddedHex(int value, int numDigits) {
        // Integer.toHexString gives lowercase digits and reads negatives as unsigned. For example,
        // toPaddedHex(255, 4) is "00ff", and -1 yields "ffffffff" for any numDigits up to 8.
        return padLeft(Integer.toHexString(value), '0', numDigits);
    }


    public static final char[] HEX_DIGITS = new char[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static final int[] HEX_VALUES;

    static {
        // 103 slots reach index 102, which is 'f', the highest char stored. Other non-hex chars
        // below that read as 0, and higher chars fall outside the array.
        HEX_VALUES = new int[103];
        int value = 0;

        for (char c : HEX_DIGITS) {
            HEX_VALUES[Character.toUpperCase(c)] = value;
            HEX_VALUES[Character.toLowerCase(c)] = value;
            value++;
        }
    }

    private static final char[] BINARY_UNITS = "kMGTPE".toCharArray();

    public static String humanReadableSize(long size) {
        // Sizes under 1024, negatives included, are returned as plain digits with no unit.
        if (size < 1024) {
            return "" + size;
        }

        int i = 0;

        // Each shift moves up one unit, leaving size between 1024 and 1048575 of the current unit.
        // temp is then the next unit's value times 1000. Example: 1536 gives temp 1500, which
        // becomes 1505 after rounding and prints "1.50k". 1048576 shifts once and prints "1.00M".
        while (size >= 1048576L) {
            size >>>= 10;
            i++;
        }

        long temp = ((1000L * size) >>> 10);

        // Three or more integer digits round to a whole number: temp 123456 gives "123k". Two
        // digits keep one decimal and one digit keeps two, each rounded by adding half of the last
        // shown place.
        if (temp >= 100000L) {
            return "" + ((temp + 500L) / 1000L) + BINARY_UNIT_CHARS[i];
        } else if (temp >= 10000L) {
            temp += 50L;
            return "" + (temp / 1000L) + "." + ((temp / 100L) % 10L) + BINARY_UNIT_CHARS[i];
        } else {
            temp += 5L;
            return "" + (temp / 1000L) + "." + ((temp / 100L) % 10L) + ((temp / 10L) % 10L) + BINARY_UNIT_CHARS[i];
        }
    }

    private static final String[] ORDINAL_SUFFIXES = new String[]{ "th", "st", "nd", "rd" };

    private static final char[] BINARY_UNIT_CHARS = new char[]{ 'k', 'M', 'G', 'T', 'P', 'E' };
}
