/*
 * Keeps the payload that follows an end-session acknowledgement; no field is parsed, so getBytes
 * is the only view.
 */
package app.dataframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** SESSION END ACK (0x82). */
public class EndSessionAckFrame extends DataFrame {
    public EndSessionAckFrame(ByteArrayInputStream inputStream) {
        super(inputStream);
    }
}
