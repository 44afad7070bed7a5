/*
 * Maps single protocol bytes to readable names for logging: command ids (requests below 0x80,
 * responses from 0x80 up, plus three 0x4x data ids) and, separately, message types. Unknown bytes
 * are logged as errors and named UNKNOWN, so callers never get null. getAckTypes lists the
 * response ids 0x81 to 0x88.
 */
package app.command;

import android.util.Log;

import logging.Logger;

public class CommandDefinitions
{

    public CommandDefinitions()
    {
    }

    // Command ids of the responses, from SESSION START ACK to GET BALANCE ACK
    public static byte[] getAckTypes()
    {
        // A new array is built on each call, so a caller may change its copy without affecting
        // later calls.
        return new byte[] {
                (byte) 0x81, (byte) 0x82, (byte) 0x83, (byte) 0x84,
                (byte) 0x85, (byte) 0x86, (byte) 0x87, (byte) 0x88
        };
    }

    public static String getCommandName(byte b)
    {
        // Java matches cases by value, so placing default first changes nothing. Bytes are signed,
        // so ids from 0x80 up need the (byte) casts; for example, 0x81 is -127.
        switch (b) {
            default:
                Log.e("CommandDefinitions", "Unknown Command Id");
                return "UNKNOWN";


            case 0x10 :
                return "GET_SUPPOTED_PROTOCOL_VERSION";

            case 0x11 :
                return "SESSION_START";

            case 0x12 :
                return "SESSION_END";

            case 0x13 :
                return "TRANSFER FUNDS";

            case 0x15 :
                return "INITIATE_KEY_EXCHANGE";

            case 0x16 :
                return "CLIENT_KEY_EXCHANGE";

            case 0x17 :
                return "SESSION KEEP ALIVE";

            case 0x19 :
                return "VALIDATE_KEY";

            case 0x18 :
                return "GET BALANCE";

            case (byte) 0x80 :
                return "VERSION_INFO_RESPONSE";

            case (byte) 0x81 :
                return "SESSION START ACK";

            case (byte) 0x82 :
                return "SESSION END ACK";

            case (byte) 0x83 :
                return "FUND TRANSFER STATUS";

            case (byte) 0x84 :
                return "PLAYER PROFILE";

            case (byte) 0x85 :
                return "HOST KEY EXCHANGE";

            case (byte) 0x86 :
                return "STATUS KEY EXCHANGE";

            case (byte) 0x87 :
                return "SESSION KEEP ALIVE ACK";

            case (byte) 0x88 :
                return "GET BALANCE ACK";

            case 0x41 :
                return "DIGITAL_ID_DATA_1";

            case 0x42 :
                return "DIGITAL_ID_DATA_2";

            case 0x43 :
                return "ENCRYPTED_KEYS_SIGNATURE";
        }

    }

    /**
     * Message types form their own space: 0x81 and 0x82 here name P2P replies, not the SESSION
     * START ACK and SESSION END ACK commands that share those bytes in getCommandName.
     */
    public static String getMessageTypeName(byte b)
    {
        switch (b) {
            default:
                Logger.error("CommandDefinitions", "Unknown command type");
                return "UNKNOWN";

            case 0x01 :
                return "P2P MESSAGE";

            case (byte) 0x81 :
                return "P2P ACCEPTED";

            case (byte) 0x82 :
                return "P2P NOT ACCEPTED";
        }

    }
}
