/* Stand-in for FastBle's com.clj.fastble.utils.HexUtil: bytes as lower-case hex. */
package com.clj.fastble.utils;

public class HexUtil {
    public static String formatHexString(byte[] data) {
        // Null gives an empty string here, whereas FastBle's HexUtil returns null for null or
        // empty input.
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
