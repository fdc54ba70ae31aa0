/*
 * Turns the byte frames a connected object sends back over BLE into Android Bundles and error
 * codes, and holds the command codes and checksum helpers used to talk to it. getResultBundle is
 * the main entry point. It clears the shared info bundle, status bundle and error list, and runs
 * checkAnswer over every frame to collect NACK errors. Only if none were found does it run
 * manageAnswer, which picks an identification parser from the response code (request code plus
 * one) and the part index in byte 2. checkAlert builds on getResultBundle to compare the parsed
 * software version and Bluetooth key with the values the ConnectedObject already holds. The
 * parsers share state through the info bundle and, for the V6 name, an instance field, so the
 * order of frames in the list matters.
 */
package fr.quamedex.patv_mobile.com.ble;

import android.os.Bundle;

import fr.quamedex.patv_mobile.Models.ConnectedObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/** Parses the frames received over BLE from a connected object
 */
public class FrameManager
{
    // Error managing
    public static final int FRAME_MANAGER_NO_ALERT = 5001;
    /**
     * Result codes of checkAlert: NO_ALERT when nothing differs, PROTOCOL_CHANGE when the parsed
     * major software version is 3, 5 or 6 and differs from the stored one.
     */
    public static final int FRAME_MANAGER_PROTOCOL_CHANGE = 5002;

    /**
     * Unsigned value of the part-index byte that marks a negative acknowledgement; the byte after
     * it holds the error code. As a signed Java byte this is -16, which is how
     * isLastAnswerForCommand tests it.
     */
    private static final int ERROR_NACK = 240;

    /**
     * A NACK with this code is ignored only when it answers CMD_RESET_VALVE_IS; for any other
     * command it is reported.
     */
    private static final byte ERR_UNKNOWN_CMD = 4;
    /**
     * A NACK with this code is never reported as an error.
     */
    private static final byte ERR_INVENTORY = 50;
    /**
     * Recorded as the string "-1" when manageAnswer catches an exception while parsing a frame.
     */
    private static final byte ERR_PARSING = -1;
    /**
     * Assigned after the version check in checkAlert, so it wins over PROTOCOL_CHANGE when both
     * apply.
     */
    public static final int FRAME_MANAGER_BLUETOOTH_KEY_CHANGE = 5021;
    /**
     * Returned by checkAlert as soon as any frame is a NACK with code 20; this test runs before
     * any parsing, so no other alert can replace it.
     */
    public static final int FRAME_MANAGER_PROTOCOL_LORA_BUSY = 5020;

    /**
     * checkAlert reads the stored major software version and Bluetooth key from this object.
     */
    public ConnectedObject mConnectedObject;
    /**
     * Both are cleared at the start of every getResultBundle call; the identification parsers
     * write into the info bundle under keys such as "adressemac", "software" and "numeroserie".
     */
    private Bundle mInfoBundle, mStatusBundle;
    /**
     * Holds decimal strings, either NACK error codes from checkAnswer or "-1" from manageAnswer.
     */
    private ArrayList<String> mErrorsArray;

    // commands
    public static final byte
                        CMD_ID = 0x01,
                        CMD_ID_V2 = 0x0F,
                        CMD_ID_V6 = -121,
                        CMD_ID_LRMB = -127,
                        CMD_WRITE_NAME = 0x0B,
                        CMD_MANUAL = 0x05,
                        CMD_MANUAL_V5 = 0x31,
                        CMD_MANUAL_9_12 = 0x2b,
                        CMD_STATUT = 0x0d,
                        CMD_STATUT_V5 = 0x3B,
                        CMD_STATUT_9_12 = 0x29,
                        CMD_WRITE_CONFIG_NR = 0x07,
                        CMD_READ_CONFIG_NR = 0x09,
                        CMD_WRITE_CONFIG_IP_IS = 0x11,
                        CMD_READ_CONFIG_IP_IS = 0x13,
                        CMD_RESET_VALVE_IS = 0x19,
                        CMD_MODE_NR = 0x27,
                        CMD_SET_TIME = 0x03,
                        CMD_SET_TIME_V6 = 0x1F,
                        CMD_RD_OL = 0x17,
                        CMD_WR_OL = 0x15,
                        CMD_RD_STAT_OL = 0x1b,
                        CMD_MAN_OL = 0x1d,
                        CMD_WR_PRG_V5 = 55,
                        CMD_RD_PRG_V5 = 57,
                        CMD_WR_PRG_NAME = 47,
                        CMD_WR_OUTPUT_NAME_V5 = 51,
                        CMD_RD_OUTPUT_NAME_V5 = 53,
                        CMD_WR_POOL_OUTPUT_NAME = -65,
                        CMD_RD_POOL_OUTPUT_NAME = -63,
                        CMD_WR_POOL_PROGRAM = -61,
                        CMD_RD_POOL_PROGRAM = -59,
                        CMD_WR_POOL_CONFIGURATION = -73,
                        CMD_RD_POOL_CONFIGURATION = -71,
                        CMD_WR_POOL_AUXILIARY_CONFIGURATION = -69,
                        CMD_RD_POOL_AUXILIARY_CONFIGURATION = -67,
                        CMD_RD_POOL_STATUS = -57,
                        CMD_WR_POOL_STATE = -75,
                        CMD_RD_POOL_OUTPUT_STATUS = -79,
                        CMD_WR_POOL_MANUAL_COMMAND = -77,
                        CMD_MODE_INSTALL = -11,
                        CMD_MODE_PRODUCTION = -5,
                        CMD_INSTALL_CODE = -9,
                        CMD_INSTALL_NAME = -13,
                        CMD_INSTALL_NAME_V6 = -17,
                        CMD_INSTALL_END = -7,
                        CMD_FACTORY_RESET = 0x59,
                        CMD_SENSOR_CALIBRATION = 0x63,
                        CMD_SENSOR_CALIBRATION_MULTI = -85,
                        CMD_RESET_SENSOR_DATA = 0x4D,
                        CMD_SENSOR_PRE_FEED = 0x4F,
                        CMD_GET_INVENTORY = -117,
                        CMD_SELECT_DEVICE = -115,
                        CMD_MAN_BRUM = 33,
                        CMD_WR_CONFIG_BRUM = 35,
                        CMD_RD_CONFIG_BRUM = 37,
                        CMD_OUT_STATUT_V5 = 71,
                        CMD_RD_CMD_MAN = 73;
    /**
     * Codes above 0x7F are written as negative Java bytes; for example, -101 is 0x9B on the wire.
     * An answer carries the request code plus one in its first byte.
     */
    public static final byte CMD_RD_NETWORK_CONFIG = -101,
                        CMD_WR_NETWORK_CONFIG = -105,
                        CMD_RD_CELLULAR_CONFIG = -97,
                        CMD_WR_CELLULAR_CONFIG = -99,
                        CMD_RD_LORAWAN_CONFIG = -89,
                        CMD_RD_SENSOR = 97,
                        CMD_WR_CODE = -31,
                        CMD_WR_LORAWAN_CONFIG = 95;
    public static final byte
                        CMD_RD_CARAC = 65,
                        CMD_WR_CARAC = 63,
                        CMD_RD_RAW_DATA = 69,
                        CMD_WR_RAW_DATA = 67,
                        CMD_RD_LORA_CONFIG = 83,
                        CMD_WR_LORA_CONFIG = 81,
                        CMD_WR_NM_V6 = 75,
                        CMD_LORA_STATUS = 85,
                        CMD_RD_POWER_SOURCE_TYPE = 121,
                        CMD_WR_POWER_SOURCE_TYPE = 123,
                        CMD_RD_INPUTS_ALERTS = 113,
                        CMD_WR_INPUTS_ALERTS = 115,
                        CMD_RD_INPUTS_THRESHOLDS = 105,
                        CMD_WR_INPUTS_THRESHOLDS = 107,
                        CMD_CELLULAR_STATUS = -91,
                        CMD_CELLULAR_MAINTENANCE = -95,
                        CMD_RD_IPX_INVENTORY = -19,
                        CMD_WR_IPX_INVENTORY = -21,
                        CMD_RD_INPUTS_CONFIGURATION = 101,
                        CMD_WR_INPUTS_CONFIGURATION = 103,
                        CMD_HOTSPOTS = -125,
                        CMD_HOTSPOTS_SCAN = -119,
                        CMD_WR_LRMB_CONFIG = -123,
                        CMD_RD_UUID = -29,
                        CMD_BOOTLOADER = -15,
                        CMD_RD_LIGHTING_PGM_MODE_V5 = -81,
                        CMD_WR_LIGHTING_PGM_MODE_V5 = -83,
        // Only for Gateway
                        CMD_GW_PING = 0x57, // 'W'
                        CMD_GW_LIST = 0x59, // 'Y'
                        CMD_GW_BOND = 0x5b, // '['
                        CMD_GW_DISSOCIATE = 0x5d,
                        CMD_GW_WR_WEB_CONFIG = -111,
                        CMD_GW_GET_RADIO = -113,
                        CMD_GW_POST_INVENTORY = -109,
                        CMD_END_MODE_PRODUCTION = 0x71;
    /**
     * Frame layout used below: byte 0 is the response code, byte 2 selects which part of the
     * answer the frame carries (or is 240 for a NACK), and data starts at byte 3.
     */
    protected static final int ENCAP_LENGTH = 5;
    private static final int INDEX_CODE = 0;
    private static final int INDEX_LENGTH = 1;
    private static final int INDEX_IT = 2;
    private static final int INDEX_DATA = 3;
    /**
     * Only isLastAnswerForCommand reads this position, as a second end marker next to INDEX_DATA.
     */
    private static final int INDEX_DATA_IPX = 4;

    // indicate last received answer from a command
    private int lastResponseCode = -1;
    // indicate if the received answer is the first from a command
    private boolean isFirstFrame = true;

    public ArrayList<String> getErrorsArray()
    {
        // Returns the same list the checks fill, not a snapshot.
        return mErrorsArray;
    }
    public Bundle getInfoBundle()
    {
        return mInfoBundle;
    }
    public Bundle getStatusBundle()
    {
        return mStatusBundle;
    }

    /**
     * The bundles and error list are created once and reused by every later getResultBundle call.
     */
    public FrameManager(ConnectedObject co)
    {
        mConnectedObject = co;
        mInfoBundle = new Bundle();
        mStatusBundle = new Bundle();
        mErrorsArray = new ArrayList<>(1);
    }

    /**
     * Unboxes each element in order; a null element throws.
     */
    private byte[] arrayListToByteArray(ArrayList<Byte> list)
    {
        byte[] bytesArray = new byte[list.size()];

        for (int i = 0; i < list.size(); i++)
            bytesArray[ i ] = list.get( i );

        return bytesArray;
    }
    /**
     * Packs three bytes, b1 most significant, into an unsigned 24-bit value; for example, (0x01,
     * 0x02, 0x03) gives 0x010203 = 66051.
     */
    private int bytes2bigendian(byte b1, byte b2, byte b3)
    {
        return b3 & 0xff |
                b2 << 8 & 0xff00 |
                b1 << 16 & 0xff0000;
    }

    // types 9 and 12 use their own manual and status commands
    private byte getManualCmd(int objectType)
    {
        // Every other type, including unknown ones, gets the generic CMD_MANUAL code.
        return (objectType == 9 || objectType == 12) ? CMD_MANUAL_9_12 : CMD_MANUAL;
    }
    private byte getStatusCmd(int objectType)
    {
        return (objectType == 9 || objectType == 12) ? CMD_STATUT_9_12 : CMD_STATUT;
    }

    /**
     * Rewrites the checksum of each frame in the list in place.
     */
    private static void updateChecksum(ArrayList<byte[]> list)
    {
        for (byte[] frame : list)
            updateChecksum(frame);
    }
    /**
     * Compares the last two bytes with a freshly computed checksum. The recomputation writes into
     * the array, so on return the last two bytes always hold the correct checksum, even when the
     * method reports false. Arrays of two bytes or fewer return false and are not touched.
     */
    protected static boolean isChecksumValid(byte[] command)
    {
        if ( command.length > 2 )
        {
            byte chk_lo = command[ command.length -2 ];
            byte chk_hi = command[ command.length -1 ];

            updateChecksum( command );

            if ( chk_lo == command[ command.length -2 ] && chk_hi == command[ command.length -1 ] )
                return true;
        }
        return false;
    }
    /**
     * Sums all bytes except the last two as unsigned values and stores the 16-bit sum low byte
     * first. For example, bytes 0xFF, 0xFF, 0x03 sum to 513, giving a low byte of 1 and a high
     * byte of 2. Only the low 16 bits of the sum survive the byte casts.
     */
    private static void updateChecksum(byte[] command)
    {
        int sum = 0;

        for (int i = 0 ; i < command.length - 2 ; i++)
            sum += command[i] & 0xff;

        command[ command.length -2 ] = (byte)(sum % 256);  // octet de poids faible du checksum
        command[ command.length -1 ] = (byte)(sum / 256);  // octet de poids fort du checksum
    }

    /**
     * Returns true for every command, whatever its contents.
     */
    static boolean isResponseExpected(byte[] command)
    {
        return true;
    }
    /**
     * Lists the commands whose answer may span several frames; isLastAnswerForCommand applies its
     * end-of-answer test only to these codes.
     */
    private static boolean isNewGenCommand(int cmdR1)
    {
        switch ( cmdR1  )
        {
            case CMD_ID_V2:
            case CMD_STATUT_V5:
            case CMD_ID_LRMB:
            case CMD_RD_LORA_CONFIG:
            case CMD_RD_INPUTS_ALERTS:
            case CMD_RD_INPUTS_THRESHOLDS:
            case CMD_HOTSPOTS:
            case CMD_GET_INVENTORY:

            case CMD_RD_IPX_INVENTORY:
            case CMD_RD_INPUTS_CONFIGURATION:
            case CMD_RD_PRG_V5:
            case CMD_RD_NETWORK_CONFIG:
            case CMD_RD_CELLULAR_CONFIG:
            case CMD_RD_LORAWAN_CONFIG:
            case CMD_ID_V6:
            case CMD_RD_OUTPUT_NAME_V5:
            case CMD_MANUAL_V5:
            case CMD_RD_CARAC:
                return true;
            default:
                return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // ANSWERS MANAGING
    ////////////////////////////////////////////////////////////////////////

    protected void manageAnswer(byte[] cmdBuffer)
    {
        try
        {
            // The first byte holds the request code plus one; for example, an answer starting with
            // 0x02 is dispatched as CMD_ID. A first byte set to 0 by checkAnswer gives -1, which
            // matches no case.
            int command = cmdBuffer[0] - 1;

            if ( lastResponseCode != command )
                isFirstFrame = true; // not used

            lastResponseCode = command;

            // Only the three identification answers are parsed; frames with any other code leave
            // the bundles unchanged.
            switch (command)
            {
                case CMD_ID:
                    identificationAnswer( cmdBuffer );
                    break;
                case CMD_ID_V6:
                    identificationAnswerV6( cmdBuffer );
                    break;
                case CMD_ID_V2:
                    identificationAnswerV5(cmdBuffer);
                    break;
            }
        }
        catch (Exception e)
        {
            // identificationAnswerV6 has no catch of its own, so a short frame or a missing first
            // name part ends up here as "-1". The V1 and V5 parsers swallow their exceptions and
            // add nothing.
            getErrorsArray().add(String.format(Locale.FRANCE, "%d", ERR_PARSING));
        }

    }
    boolean isLastAnswerForCommand(byte[] frame)
    {
        // Commands outside isNewGenCommand always count as complete after one frame.
        int cmdR = frame[0]-1;
        if (FrameManager.isNewGenCommand( cmdR ))
            if (frame.length > INDEX_IT+1 && byteValue( frame[INDEX_IT]) == ERROR_NACK)
                return true;
            else
            if (  frame.length > INDEX_IT && frame[INDEX_IT] != 0 &&
                    (frame.length > INDEX_IT+1 && frame[INDEX_IT+1] != -16 ||
                    frame.length > INDEX_DATA_IPX && frame[INDEX_DATA_IPX] != -16) )
                return false;

        return true;
    }

    Bundle getResultBundle(ArrayList<byte[]> frames)
    {
        // The result holds "erreurs" alone when a NACK was found. Otherwise it holds
        // "informations" and "statut", plus "erreurs" if parsing failed.
        Bundle result = new Bundle();

        getInfoBundle().clear();
        getStatusBundle().clear();

        getErrorsArray().clear();

        // Resets the tracking of the previous response code so that the first frame of this batch
        // is never compared with a frame from an earlier call.
        lastResponseCode = -1;
        isFirstFrame = true;

        // All frames are checked before any is parsed, so a single NACK anywhere suppresses
        // parsing of the whole list.
        for (byte[] frame : frames)
            checkAnswer(frame);

        if (getErrorsArray().size() != 0)
            result.putStringArrayList("erreurs", getErrorsArray());
        else
        {
            // Frames are parsed in list order. V1 part 2 reads the serial number written by part
            // 0, and V6 part 0 needs the name half stored by part 1, so reordering the list
            // changes the result.
            for (byte[] frame : frames)
                manageAnswer(frame);

            if (getErrorsArray().size() != 0)
                result.putStringArrayList("erreurs", getErrorsArray());
            result.putBundle("informations", getInfoBundle());
            result.putBundle("statut", getStatusBundle());
        }

        return result;
    }

    int checkAlert(ArrayList<byte[]> frames)
    {
        int result = FRAME_MANAGER_NO_ALERT;

        byte error = 0;

        for (byte[] frame : frames)
        {
            // error keeps the code of the last NACK seen while the loop moves on; frames shorter
            // than four bytes are not examined.
            if (frame.length > INDEX_IT + 1 && byteValue( frame[INDEX_IT]) == ERROR_NACK)
                error = frame[INDEX_IT + 1];

            if (error == 20)
            {
                result = FRAME_MANAGER_PROTOCOL_LORA_BUSY;
                break;
            }
        }

        if (result != FRAME_MANAGER_NO_ALERT)
            return result;

        // This call also clears and refills the shared bundles and error list as a side effect.
        Bundle readBundle = getResultBundle(frames);

        // The informations bundle is absent when checkAnswer reported errors, and the method then
        // returns NO_ALERT.
        if (readBundle.getBundle("informations") != null)
        {
            String software = readBundle.getBundle("informations").getString("software");
            if (software != null)
            {
                // Takes the text before the first dot; for example, "5.2.1" from a V5 or V6 answer
                // gives a major version of 5, and "3.12" from a V1 answer gives 3.
                int majorVersion = Integer.valueOf(software.split("\\.")[0]);

                int storedMajorVersion = mConnectedObject.getManufacturerData().getMajorVSoft();
                if ((storedMajorVersion != majorVersion) && (majorVersion == 3 || majorVersion==5 || majorVersion==6))
                    result = FRAME_MANAGER_PROTOCOL_CHANGE;
            }
            // -1 stands for "no key parsed", so a key only counts when the informations bundle
            // really carries one that differs from the stored value.
            int newBluetoothKey = readBundle.getBundle("informations").getInt("bluetoothkey", -1);
            if (newBluetoothKey != -1 && mConnectedObject.getGeneralData().getBluetoothKey() != newBluetoothKey)
            {
                result = FRAME_MANAGER_BLUETOOTH_KEY_CHANGE;
            }
        }
        return result;
    }
    private int checkAnswer(byte[] frame)
    {
        byte error = 0;

        // Requires at least four bytes, so both the marker and the error code byte exist.
        if (frame.length > 2 + FrameManager.INDEX_LENGTH && byteValue( frame[FrameManager.INDEX_IT]) == ERROR_NACK)
        {
            // Read as a signed byte, so codes above 0x7F are reported as negative numbers; for
            // example, 0xC8 is recorded as "-56".
            error = frame[FrameManager.INDEX_IT + 1];

            if (error == ERR_UNKNOWN_CMD)
            {
                // The code after subtracting one is compared, as in manageAnswer.
                if (frame[0]-1 == CMD_RESET_VALVE_IS)
                {
                    error = 0;
                    frame[0] = 0; // pour eviter l'interpretation comme une reponse d'une commande inconnue
                }
            }
            else
            if (error == ERR_INVENTORY)
                error = 0;
        }

        if ( error != 0 )
            getErrorsArray().add( String.format(Locale.FRANCE, "%d", error) );

        return error;
    }

    /**
     * Reads a byte as unsigned; for example, (byte) -16 gives 240.
     */
    private static int byteValue(byte b)
    {
        return (b & 0xFF);
    }
    /**
     * Combines two bytes, high byte first, into an unsigned 16-bit value; for example, (0x01,
     * 0x02) gives 258.
     */
    private static int intValue(byte bigend, byte littleend)
    {
        return (littleend & 0xFF) | ((bigend << 8) & 0xFF00 );
    }
    /**
     * Same as bytes2bigendian: second is the most significant of the three bytes.
     */
    private static int int3Value(byte second, byte third, byte fourth)
    {
        return (fourth & 0xFF) | ((third << 8) & 0xFF00 ) | ((second << 16) & 0xFF0000 );
    }
    /**
     * Combines four bytes with first as the most significant byte; for example, (0x00, 0x01, 0x02,
     * 0x03) gives 66051.
     */
    private static long long4Value(byte first, byte second, byte third, byte fourth)
    {
        return fourth & 0xFFl | ((third << 8) & 0xFF00 ) | ((second << 16) & 0xFF0000 ) | ((first << 24) & 0xFF000000 );
    }

    /////////////////////////////
    ///////FRAMEAnswer///////////
    /////////////////////////////


    private byte[] firstPartOfConnectedObjectName;

    private void identificationAnswer(byte[] answer)
    {
        Bundle bundle = getInfoBundle();
        try
        {
            String macAdrr, hardwareVer, softwareVer, serialNum;
            byte[] nameByteArray;

            // The part byte chooses the content: 0 carries identity and versions, 1 the name, 2 a
            // block whose size depends on the serial number.
            switch( answer[ FrameManager.INDEX_IT ] )
            {
                case 0:
                    // %02X on a negative Byte prints its unsigned value, so every byte gives
                    // exactly two hex digits and the MAC is always 12 characters.
                    macAdrr = String.format("%02X%02X%02X%02X%02X%02X", answer[ FrameManager.INDEX_DATA ], answer[ FrameManager.INDEX_DATA + 1], answer[ FrameManager.INDEX_DATA + 2]
                            , answer[ FrameManager.INDEX_DATA + 3], answer[ FrameManager.INDEX_DATA + 4], answer[ FrameManager.INDEX_DATA + 5]);
                    bundle.putString("adressemac", macAdrr);

                    int mainReleaseHw = byteValue( answer[ FrameManager.INDEX_DATA + 6] );                       // Poids fort
                    int addReleaseHw = byteValue( answer[ FrameManager.INDEX_DATA + 7] );                            // Poids faible
                    // The hardware revision is one byte shown as an upper-case character.
                    hardwareVer = String.format("%C", answer[ FrameManager.INDEX_DATA + 8]);

                    bundle.putString("hardware", hardwareVer);

                    // Each version byte is printed as a signed decimal; for example, 3 and 12 give
                    // "3.12".
                    softwareVer = String.format("%s.%s", answer[ FrameManager.INDEX_DATA + 9], answer[ FrameManager.INDEX_DATA + 10]);
                    bundle.putString("software", softwareVer);

                    // The serial number is the two hardware bytes in hex, the last six hex digits
                    // of the MAC, then data bytes 12 and 11 in that order. For example, 0x22,
                    // 0x09, MAC "001122AABBCC", byte 11 = 0x34 and byte 12 = 0x12 give
                    // "2209AABBCC1234".
                    serialNum = String.format("%02X%02X%s%02X%02X", mainReleaseHw, addReleaseHw, macAdrr.substring(6), answer[ FrameManager.INDEX_DATA + 12], answer[ FrameManager.INDEX_DATA + 11]);
                    bundle.putString("numeroserie", serialNum);
                    break;
                case 1:
                    // the name ends at the first zero byte, 15 bytes at most
                    int nameLength = 0;
                    // A frame too short to hold 15 name bytes without a zero throws here; the
                    // outer catch drops the name silently.
                    for (int i = FrameManager.INDEX_DATA; i < FrameManager.INDEX_DATA + 15 && answer[i] != 0; i++)
                        nameLength++;
                    nameByteArray = new byte[nameLength];
                    System.arraycopy(answer, FrameManager.INDEX_DATA, nameByteArray, 0, nameLength);
                    try { bundle.putString("nom", new String(nameByteArray, "UTF-8")); }
                    catch (UnsupportedEncodingException unsupEx) { }
                    break;
                case 2:
                    int requiredLength;

                    serialNum = bundle.getString("numeroserie");
                    // Needs part 0 to have been parsed earlier in the same batch. With no serial
                    // number, parseInt(null, 16) throws and the part is skipped.
                    int typeM = Integer.parseInt( serialNum != null ? serialNum.substring(0, 2) : null, 16);
                    int typeO = Integer.parseInt( serialNum != null ? serialNum.substring(2, 4) : null, 16);

                    // For example, serial "2209…" gives typeM 0x22 and typeO 0x09, so 7 bytes are
                    // copied; "4201…" gives 9 bytes.
                    if ( typeM == 0x42 || typeM == 0x47 || typeM == 0x4F )
                        requiredLength = 9;
                    else
                    if ( typeM == 0x22 && ( typeO == 0x09 || typeO == 0x0C ) )
                        requiredLength = 7;
                    else
                        requiredLength = 6;

                    byte[] pulse = new byte[ requiredLength ];
                    System.arraycopy(answer, FrameManager.INDEX_DATA, pulse, 0, pulse.length);
                    break;
            }
        }
        catch (Exception e) { }
    }
    private void identificationAnswerV3(byte[] answer)
    {
        Bundle bundle = getInfoBundle();

        try
        {
            String serialNum, macAdrr, hardwareVer, softwareVer;
            byte[] nameByteArray;

            // Same layout as identificationAnswer for parts 0 and 1; part 1 also carries a byte
            // stored as "tmv", and part 2 is always 8 bytes long.
            switch( answer[ INDEX_IT ] )
            {
                case 0:
                    macAdrr = String.format("%02X%02X%02X%02X%02X%02X",
                        answer[ INDEX_DATA ], answer[ INDEX_DATA + 1], answer[ INDEX_DATA + 2],
                        answer[ INDEX_DATA + 3], answer[ INDEX_DATA + 4], answer[ INDEX_DATA + 5]);
                    bundle.putString("adressemac", macAdrr);

                    int mainReleaseHw = byteValue(answer[INDEX_DATA + 6]);       // Poids fort
                    int addReleaseHw = byteValue(answer[INDEX_DATA + 7]);            // Poids faible
                    hardwareVer = String.format("%C", answer[INDEX_DATA + 8]);

                    bundle.putString("hardware", hardwareVer);

                    softwareVer = String.format("%s.%s", answer[INDEX_DATA + 9], answer[INDEX_DATA + 10]);
                    bundle.putString("software", softwareVer);

                    serialNum = String.format("%02X%02X%s%02X%02X",
                        mainReleaseHw, addReleaseHw, macAdrr.substring(6), answer[INDEX_DATA + 12], answer[INDEX_DATA + 11]);
                    bundle.putString("numeroserie", serialNum);
                    break;
                case 1:
                    // the name ends at the first zero byte, 15 bytes at most
                    int nameLength = 0;
                    for (int i = INDEX_DATA; i < INDEX_DATA + 15 && answer[i] != 0; i++)
                        nameLength++;
                    nameByteArray = new byte[nameLength];
                    System.arraycopy(answer, INDEX_DATA, nameByteArray, 0, nameLength);

                    // throws when no valid serial number is known yet
                    serialNum = bundle.getString("numeroserie");
                    Integer.parseInt( serialNum != null ? serialNum.substring(0, 2) : null, 16);

                    // Data byte 15 is read as a signed value, so the frame must have at least 19
                    // bytes; a shorter frame throws, and neither "tmv" nor "nom" is stored.
                    bundle.putInt("tmv", answer[INDEX_DATA + 15]);

                    try { bundle.putString("nom", new String(nameByteArray, "UTF-8")); }
                    catch (UnsupportedEncodingException unsupEx) { }
                    break;
                case 2:
                    // throws when no valid serial number is known yet
                    serialNum = bundle.getString("numeroserie");
                    // A null serial number throws a NullPointerException here, which the outer
                    // catch swallows.
                    Integer.parseInt(serialNum.substring(0, 2), 16);
                    Integer.parseInt(serialNum.substring(2, 4), 16);

                    byte[] pulse = new byte[8];
                    System.arraycopy(answer, INDEX_DATA, pulse, 0, 8);
                    break;
            }
        }
        catch (Exception e) { }
    }
    private void identificationAnswerV5(byte[] answer)
    {
        Bundle bundle = getInfoBundle();
        try
        {
            String macAdrr, hardwareVer, softwareVer, serialNum;
            byte[] nameByteArray;

            // The parts are ordered differently from V1: part 0 is the name and part 1 is the
            // identity.
            switch( answer[ FrameManager.INDEX_IT ] )
            {
                case 0 :
                    // the name ends at the first zero byte, 15 bytes at most
                    int nameLength = 0;
                    for (int i = FrameManager.INDEX_DATA; i < FrameManager.INDEX_DATA + 15 && answer[i] != 0; i++)
                        nameLength++;
                    nameByteArray = new byte[nameLength];
                    System.arraycopy( answer, FrameManager.INDEX_DATA, nameByteArray, 0, nameLength);
                    try {   bundle.putString("nom", new String(nameByteArray, "UTF-8")); } catch (UnsupportedEncodingException unsupEx) { }

                    break;
                case 1:
                    macAdrr = String.format("%02X%02X%02X%02X%02X%02X",
                            answer[ FrameManager.INDEX_DATA ], answer[ FrameManager.INDEX_DATA + 1], answer[ FrameManager.INDEX_DATA + 2],
                            answer[ FrameManager.INDEX_DATA + 3], answer[ FrameManager.INDEX_DATA + 4], answer[ FrameManager.INDEX_DATA + 5]);
                    bundle.putString("adressemac", macAdrr);

                    int mainReleaseHw = byteValue( answer[ FrameManager.INDEX_DATA + 6]);                 // Poids fort
                    int addReleaseHw = byteValue( answer[ FrameManager.INDEX_DATA + 7]);                      // Poids faible
                    hardwareVer = String.format("%C", answer[ FrameManager.INDEX_DATA + 8]);

                    bundle.putString("hardware", hardwareVer);

                    // The software version has three parts here, so the serial number's trailing
                    // bytes move to data bytes 13 and 12.
                    softwareVer = String.format("%s.%s.%s", answer[ FrameManager.INDEX_DATA + 9], answer[ FrameManager.INDEX_DATA + 10], answer[ FrameManager.INDEX_DATA + 11]);
                    bundle.putString("software", softwareVer);

                    serialNum = String.format("%02X%02X%s%02X%02X", mainReleaseHw, addReleaseHw, macAdrr.substring(6), answer[ FrameManager.INDEX_DATA + 13], answer[ FrameManager.INDEX_DATA + 12]);
                    bundle.putString("numeroserie", serialNum);
                    break;
            }
        }
        catch (Exception e) { }
    }

    /**
     * Builds the request list with a single two-byte frame asking for V6 identification.
     */
    public ArrayList<byte[]> identificationV6()
    {
        ArrayList<byte[]> frames = new ArrayList<>();

        frames.add(new byte[]{CMD_ID_V6, 0} );

        return frames;
    }
    private void identificationAnswerV6(byte[] answer)
    {
        Bundle bundle = getInfoBundle();

        String macAdrr, hardwareVer, softwareVer, serialNum;
        byte[] nameByteArray;
        int nameLength;

        // No try block here, so any exception propagates to manageAnswer and is recorded as "-1".
        switch( answer[ INDEX_IT ] )
        {
            case 0 :
                // second part of the name, ends at the first zero byte, 16 bytes at most
                nameLength = 0;
                // Up to 16 bytes per half, stopping at the first zero byte.
                for (int i = INDEX_DATA; i < INDEX_DATA + 16 && answer[i] != 0; i++)
                    nameLength++;
                nameByteArray = new byte[nameLength];
                System.arraycopy( answer, INDEX_DATA, nameByteArray, 0, nameLength);
                // Requires part 1 to have been handled first; otherwise the stored first half is
                // null and this line throws. getResultBundle does not reset that field, so a first
                // half kept from an earlier call is reused.
                byte[] nameByteArraybis = new byte[firstPartOfConnectedObjectName.length+nameByteArray.length];
                for (int i = 0; i < nameByteArraybis.length; i++)
                {
                    nameByteArraybis[i] = (i < firstPartOfConnectedObjectName.length) ? firstPartOfConnectedObjectName[i]:nameByteArray[i-firstPartOfConnectedObjectName.length];
                }
                try {   bundle.putString("nom", new String(nameByteArraybis, "UTF-8")); } catch (UnsupportedEncodingException unsupEx) { }

                break;
            case 1:
                // first part of the name, ends at the first zero byte, 16 bytes at most
                nameLength = 0;
                for (int i = INDEX_DATA; i < INDEX_DATA + 16 && answer[i] != 0; i++)
                    nameLength++;
                nameByteArray = new byte[nameLength];
                System.arraycopy( answer, INDEX_DATA, nameByteArray, 0, nameLength);
                // Kept in an instance field until part 0 arrives and joins it with the second
                // half.
                firstPartOfConnectedObjectName = nameByteArray;
                break;
            case 2:
                // Three embedded software versions, each built from three signed bytes, for
                // example "1.4.0".
                String sw1 = String.format("%s.%s.%s", answer[INDEX_DATA], answer[INDEX_DATA + 1], answer[INDEX_DATA + 2]);
                bundle.putString("EmbeddedSoftware1", sw1);

                String sw2 = String.format("%s.%s.%s", answer[INDEX_DATA + 3], answer[INDEX_DATA + 4], answer[INDEX_DATA + 5]);
                bundle.putString("EmbeddedSoftware2", sw2);

                String sw3 = String.format("%s.%s.%s", answer[INDEX_DATA + 6], answer[INDEX_DATA + 7], answer[INDEX_DATA + 8]);
                bundle.putString("EmbeddedSoftware3", sw3);

                break;
            case 3:
                macAdrr = String.format("%02X%02X%02X%02X%02X%02X", answer[INDEX_DATA], answer[INDEX_DATA + 1], answer[INDEX_DATA + 2], answer[INDEX_DATA + 3], answer[INDEX_DATA + 4], answer[INDEX_DATA + 5]);
                bundle.putString("adressemac", macAdrr);

                int mainReleaseHw = byteValue(answer[INDEX_DATA + 6]);                 // Poids fort
                int middleReleaseHw = byteValue(answer[INDEX_DATA + 7]);
                int mlowReleaseHw = byteValue(answer[INDEX_DATA + 8]);
                hardwareVer = String.format("%C", answer[INDEX_DATA + 9]);

                bundle.putString("hardware", hardwareVer);

                softwareVer = String.format("%s.%s.%s", answer[INDEX_DATA + 10], answer[INDEX_DATA + 11], answer[INDEX_DATA + 12]);
                bundle.putString("software", softwareVer);

                // The hardware version takes three bytes here, so the serial number gets six
                // leading hex digits; for example, 0x22, 0x09, 0x01, MAC ending "AABBCC", byte 13
                // = 0x34 and byte 14 = 0x12 give "220901AABBCC1234".
                serialNum = String.format("%02X%02X%02X%s%02X%02X", mainReleaseHw, middleReleaseHw, mlowReleaseHw, macAdrr.substring(6), answer[INDEX_DATA + 14], answer[INDEX_DATA + 13]);
                bundle.putString("numeroserie", serialNum);

                break;
        }
    }

    /**
     * Each action except Id owns one bit of a byte; Ipx uses the top bit, written as -128 (0x80).
     */
    public enum RadioAction
    {
        Cfg((byte) 1),
        Pgm((byte) 2),
        Thr((byte) 4),
        Tech((byte) 8),
        Sstat((byte) 16),
        Cmd((byte) 32),
        Stat((byte) 64),
        Ipx((byte) -128),
        Id((byte) 0);

        byte byteValue;

        RadioAction(byte byteValue)
        {
            this.byteValue = byteValue;
        }

        @Override
        public String toString()
        {
            // Maps each constant to a lower-case label, for example Sstat to "sstat".
            switch (this)
            {
                case Cfg:
                    return "cfg";
                case Pgm:
                    return "pgm";
                case Thr:
                    return "thr";
                case Tech:
                    return "tech";
                case Sstat:
                    return "sstat";
                case Cmd:
                    return "cmd";
                case Stat:
                    return "stat";
                case Ipx:
                    return "ipx";
                case Id:
                    return "id";
                default:
                    return "Unknown";
            }
        }

        /**
         * Looks for an exact match only, so a byte combining several bits, such as 3, returns
         * null, as does any value with no matching constant.
         */
        public static RadioAction fromByteValue(byte value)
        {
            for (RadioAction action : values())
            {
                if (action.byteValue == value)
                    return action;
            }
            return null;
        }
    }
}
