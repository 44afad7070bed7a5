/*
 * Each factory call picks the data for one command id and the constructor wraps it in the message
 * header, reading the sequence number at construction; getPayload is the full message and
 * getDataFrame the data alone.
 */
package keys;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.ble2.Base64Utils;
import app.ble2.ConnectionSettings;
import app.ble2.LittleEndianUtils;
import app.security.KeyUtil;
import config.SecurityKey;
import config.SessionConfig;
import crypto.KeyManager;

/**
 * A P2P message for one command: [0x01][sequence number KeyUtil.getKey(), little endian]
 * [command id][data]. The data depends on the command.
 */
public class KeyMaterial {
    private final byte[] payload;
    private final byte[] dataFrame;

    private KeyMaterial(byte commandId, byte[] dataFrame) {
        this.dataFrame = dataFrame;
        // The sequence number is read here, once per message.
        byte[] seq = LittleEndianUtils.shortToBytes(KeyUtil.getKey());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(seq, 0, seq.length);
        out.write(commandId);
        // E.g. command 0x11 with config name "AB" gives 01, the sequence bytes, 11, 41, 42.
        out.write(dataFrame, 0, dataFrame.length);
        this.payload = out.toByteArray();
    }

    /** Null for a command the app does not send. */
    public static KeyMaterial forCommand(byte commandId) throws Exception {
        // Read before the switch but dereferenced only by 0x19 and 0x41 to 0x43, which therefore
        // need a non-null key from ConnectionSettings.
        SecurityKey securityKey = ConnectionSettings.getSecurityKey();
        switch (commandId) {
            case 0x10:
            case 0x12:
            case 0x15:
            case 0x17:
                return new KeyMaterial(commandId, new byte[0]);
            case 0x11:
                return new KeyMaterial(commandId, utf8(SessionConfig.getInstance().getConfigName()));
            case 0x16:
                // Sends the raw X.509 public key bytes that getPublicKey carries in Base64.
                return new KeyMaterial(commandId, Base64Utils.decodeBase64(KeyManager.getInstance().getPublicKey()));
            case 0x19:
                return new KeyMaterial(commandId, keyProof(securityKey.getKey()));
            case 0x41:
                return new KeyMaterial(commandId, utf8(securityKey.getCardId()));
            case 0x42:
                return new KeyMaterial(commandId, utf8(securityKey.getCardData()));
            case 0x43:
                return new KeyMaterial(commandId, utf8(securityKey.getSignature()));
            default:
                return null;
        }
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getDataFrame() {
        return dataFrame;
    }

    private static byte[] utf8(String text) {
        // A null string becomes empty data rather than an error, so an unset config name or card
        // field sends the command with no data.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /** HMAC-SHA256 of the key exchange's shared secret under the security key. */
    private static byte[] keyProof(String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(utf8(key), "HmacSHA256"));
        byte[] secret = KeyManager.getInstance().getSharedSecret();
        // Before the key exchange has produced a secret, the MAC is taken over empty input.
        return mac.doFinal(secret == null ? new byte[0] : secret);
    }
}
