package keys;

import app.ble2.LittleEndianUtils;

/** Builds the P2P-accepted message: [0x81][sequence number, little endian]. */
public class KeyGenerator {
    public byte[] generate(short sequenceNum) {
        byte[] seq = LittleEndianUtils.shortToBytes(sequenceNum);
        return new byte[] { (byte) 0x81, seq[0], seq[1] };
    }
}
