/*
 * Static wrappers around Android Base64 with DEFAULT flags, so encoded output contains line
 * breaks.
 */
package app.ble2;

import android.util.Base64;

public class Base64Utils {
    public static byte[] decodeBase64(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
