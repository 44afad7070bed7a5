/*
 * Formats bytes as hex text and decodes UTF-8 bytes, returning null after a warning if the charset
 * is unavailable.
 */
package app.ble2;

import java.io.UnsupportedEncodingException;

import logging.Logger;

public class HexStringUtils {
    public static String formatHexByte(byte b, boolean bare) {
        // Masking avoids sign extension: byte -1 gives f and f, so "0xff", or "ff" when bare.
        char high = Character.forDigit((b & 0xf0) >> 4, 16);
        char low = Character.forDigit(b & 0x0f, 16);
        return String.format((bare ? "" : "0x")+"%1$s%2$s", high, low);
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte aByte : bytes) {
            builder.append(formatHexByte(aByte, true));
            builder.append(" ");
        }
        // Uppercase applies here only, and trim drops the last space: {0x0A, -1} becomes "0A FF";
        // byteToHexString stays lowercase.
        return builder.toString().toUpperCase().trim();
    }

    public static String byteToHexString(byte value) {
        return formatHexByte(value, false);
    }

    public static String decodeUtf8(byte[] bytes) {
        String message;
        try {
            message = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warning("StringUtils", "Unable to convert message bytes to string");
            message = null;
        }
        return message;
    }
}
