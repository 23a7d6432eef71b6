package util;

/**
 * Hex text conversions for single bytes, 16-bit words and digits.
 */
public class Hex {

    private final static String DIGITS = "0123456789ABCDEF";

    public static String byte2hex(byte b) {
        // The mask drops the sign extension: (byte)0xAB >> 4 is -6, and masked it is 10, giving
        // 'A'.
        return "" + DIGITS.charAt((b >> 4) & 0x0f) + DIGITS.charAt(b & 0x0f);
    }

    public static String word2hex(int w) {
        return byte2hex((byte)(w >> 8)) + byte2hex((byte)w);
    }

    /**
     * Upper and lower case digits give the same value.
     */
    public static int hex2nibble(char c) {
        // Gives -1 for a character that is not a hex digit.
        return Character.digit(c, 16);
    }
}
