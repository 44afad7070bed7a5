package app.dataframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** HOST KEY EXCHANGE (0x85): the reader's public key, X.509 encoded. */
public class HostKeyExchangeFrame extends DataFrame {
    public HostKeyExchangeFrame(ByteArrayInputStream inputStream) {
        super(inputStream);
    }

    public byte[] getKey() throws IOException {
        if (getBytes().length == 0) {
            throw new IOException("frame has no key");
        }
        return getBytes();
    }
}
