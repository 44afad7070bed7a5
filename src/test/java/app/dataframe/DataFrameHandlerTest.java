/*
 * Feeds raw bytes to DataFrameHandler.parseFrame and IncomingFrame and checks what each reads. The
 * first byte picks the frame class from 0x80 to 0x88, and multi-byte numbers are little-endian; an
 * unknown type or an empty stream gives null. PlayerProfileFrame reads a field only when its
 * getter runs, so a short frame fails just the getter that runs past its end. BalanceFrame keeps
 * only the entries that are complete.
 */
package app.dataframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import frames.IncomingFrame;

@RunWith(RobolectricTestRunner.class)
public class DataFrameHandlerTest {

    /**
     * Ints keep the bytes readable; a value above 0x7F such as 0xc4 is narrowed to its byte.
     */
    private static DataFrame parse(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return DataFrameHandler.parseFrame(new ByteArrayInputStream(b));
    }

    @Test
    public void parseFrameBuildsTheFrameOfEachType() throws IOException {
        assertTrue(parse(0x80, 1, 0) instanceof ResponseFrame);
        assertEquals(2, ((SessionStartFrame) parse(0x81, 2)).getResult());
        assertTrue(parse(0x82) instanceof EndSessionAckFrame);
        // The amount bytes 0xc4 0x09 0 0 read low byte first: 0x09c4 = 2500.
        FundsTransferFrame transfer = (FundsTransferFrame) parse(0x83, 4, 0xc4, 0x09, 0, 0);
        assertEquals(4, transfer.getStatus());
        assertEquals(2500, transfer.getAmount());
        // fundTag2 comes from the fourth byte after the type, and fundAmount from the four bytes
        // after it, 100 0 0 0.
        PlayerProfileFrame profile = (PlayerProfileFrame) parse(0x84, 1, 0, 7, 8, 100, 0, 0, 0);
        assertEquals(1, profile.getEcashEnabled());
        assertEquals(Byte.valueOf((byte) 8), profile.getFundTag2());
        assertEquals(Integer.valueOf(100), profile.getFundAmount());
        assertArrayEquals(new byte[] {9, 9}, ((HostKeyExchangeFrame) parse(0x85, 9, 9)).getKey());
        assertEquals(0, ((StatusKeyExchangeFrame) parse(0x86, 0)).getStatus());
        assertEquals(1, ((KeepAliveFrame) parse(0x87, 1)).getStatus());
        // Count 2, then per entry one byte and a four-byte amount: (1, 10) and (2, 20).
        BalanceFrame balance = (BalanceFrame) parse(0x88, 2, 1, 10, 0, 0, 0, 2, 20, 0, 0, 0);
        assertEquals(2, balance.entries.size());
        assertEquals(20, balance.entries.get(1).amount);
    }

    @Test
    public void unknownOrEmptyFrameGivesNull() {
        assertNull(parse(0x42, 1));
        assertNull(parse());
    }

    @Test
    public void missingFieldFailsOnlyItsGetter() throws IOException {
        // Parsing succeeds with only the ecash flag present; the missing pin flag throws
        // IOException only from its getter.
        PlayerProfileFrame profile = (PlayerProfileFrame) parse(0x84, 1);
        assertEquals(1, profile.getEcashEnabled());
        try {
            profile.getPinEnabled();
            fail("pin flag is missing");
        } catch (IOException expected) {
        }
        // The count says 2 but the second entry has only its first byte, so one entry is kept and
        // nothing is thrown.
        assertEquals(1, ((BalanceFrame) parse(0x88, 2, 1, 10, 0, 0, 0, 2)).entries.size());
    }

    @Test
    public void incomingFrameReadsHeaderAndPayload() throws IOException {
        // 0x81 marks a P2P ack; the bytes 0x34 0x12 give sequence 0x1234.
        IncomingFrame ack = new IncomingFrame(new byte[] {(byte) 0x81, 0x34, 0x12});
        assertTrue(ack.isP2pAck());
        assertEquals(0x1234, ack.getSequenceNum());
        // 0x01 marks a data frame: sequence 5, then type 0x87, whose payload parses as a
        // KeepAliveFrame.
        IncomingFrame data = new IncomingFrame(new byte[] {0x01, 5, 0, (byte) 0x87, 1});
        assertTrue(data.isDataFrame());
        assertEquals((byte) 0x87, data.getType());
        assertEquals(1, ((KeepAliveFrame) data.getPayload()).getStatus());
    }
}
