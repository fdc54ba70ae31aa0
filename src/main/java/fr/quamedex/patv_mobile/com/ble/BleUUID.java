/*
 * Maps a device type to the UUIDs of its read and write characteristics, and lists service UUIDs
 * to discover. Both characteristic getters go through getUUIDSolemPatternForType and differ only
 * in the digit formatted into its pattern, with a UUID built from two zero longs when the pattern
 * is empty.
 */
package fr.quamedex.patv_mobile.com.ble;

import java.util.ArrayList;
import java.util.UUID;

public class BleUUID {
//===== Constants =====
    public static final String UUID_IBEACON_CONFIGURATION   = "0000fa0%s-0000-1000-8000-00805f9B34fb";
    public static final String UUID_EDDYSTONE_CONFIGURATION = "a3c8750%s-8ed3-4bdf-8a39-a01bebede295";
    public static final String UUID_IBKS                    = "0000feaa-0000-1000-8000-00805f9B34fb";
    public static final UUID   UUID_SOLEM_DFU               = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID   UUID_SECURED_DFU             = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");

    private String eddystoneConfigurationUUID = "a3c8750%s-8ed3-4bdf-8a39-a01bebede295";
    private String iBeaconConfigurationUUID = "0000fa0%s-0000-1000-8000-00805f9B34fb";
    private String iBKSUUID = "0000feaa-0000-1000-8000-00805f9B34fb";
    
    public BleUUID(int clientId) {
    }

    /**
     * Only the value 1 yields a list, holding the single UUID parsed from iBKSUUID; any other
     * value yields an empty list.
     */
    public ArrayList<UUID> getServiceUUIDs(int rfServiceToDiscover) {
        ArrayList<UUID> uuids = new ArrayList<>();
        if (rfServiceToDiscover == 1) {
            UUID uuidIBKS = UUID.fromString(iBKSUUID);
            uuids.add(uuidIBKS);
        }
        return uuids;
    }
    /**
     * Fills the pattern's single placeholder with 2: for a pattern shaped like
     * eddystoneConfigurationUUID, the %s becomes 2, giving a3c87502-....
     */
    public UUID getReadCharacteristicUUID(int type) {
        UUID uuid;
        String pattern = getUUIDSolemPatternForType(type);
        if (!pattern.isEmpty()) {
            uuid = UUID.fromString(String.format(pattern, 2));
        } else {
            uuid = new UUID(0, 0);
        }
        return uuid;
    }
    /**
     * Same as the read getter but formats 3, so the read and write UUIDs of one type differ only
     * at that position.
     */
    public UUID getWriteCharacteristicUUID(int type) {
        UUID uuid;
    	String pattern = getUUIDSolemPatternForType(type);
        if (!pattern.isEmpty()) {
            uuid = UUID.fromString(String.format(pattern, 3));
        } else {
            uuid = new UUID(0, 0);
        }
        return uuid;
    }

    public String getUUIDSolemPatternForType(int type) {
        String UUIDPattern = "";
        return UUIDPattern;
    }
}
