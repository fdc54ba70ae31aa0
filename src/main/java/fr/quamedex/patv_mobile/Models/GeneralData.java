/*
 * Holds the common state of one device (name, parent and install identifiers, web settings,
 * Bluetooth key, signal level, battery and power information, location, status timestamps and mode
 * flags) and moves it to and from JSON in two layouts. jsonEncode and jsonDecode use the full
 * local key set, and jsonIJCEncode and jsonIJCDecode use a shorter key set in which some keys
 * differ. The constructor and both decoders share sentinel defaults: empty strings, a null battery
 * voltage, and Double.MAX_VALUE for coordinates, which isLocationSet reads as "no location".
 * copyFieldsTo pushes values into another instance through its setters, so any checks in those
 * setters also apply to the copy.
 */
package fr.quamedex.patv_mobile.Models;

import android.location.Address;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralData {

    /**
     * Compared by isNameDifferent with String.equals, so case and whitespace count as differences.
     */
    private String mName;

    private String mSsidInstall;
    private String mParentSN;
    private int mParentMajorVSoft;
    /**
     * Boxed so that "no reading" can be null; both encoders write null as JSONObject.NULL so the
     * key is always present.
     */
    private Integer mBatteryVoltage;
    private String mDateHeureCourante;
    private int mWebSrv;
    private String mWebURL;
    private String mWebGID;
    private String mWebSite;
    private boolean mAlarmeHeure;
    private int mBluetoothKey;
    /**
     * Only setRssi checks the range, and it keeps 0..CtesWFBL.MAX_RSSI_LEVEL; the decoders assign
     * any integer directly.
     */
    private int mRssi;
    private String updatedAt;
    private String sentAt;
    private String seenAt; // Device last date of event/status transmission to the server
    private String programmingUpdatedAt; // Device last programming status
    private String programmingSentAt; // Device last programming special date of event/status transmission to the server (even if not modif)
    private String locationLabel; // String for address label or location GPS description
    /**
     * Double.MAX_VALUE here and in longitude marks an unset position, as set by the constructor
     * and by both decoders when the key is absent.
     */
    private double latitude;
    private double longitude;
    private boolean justCreated;
    private boolean automaticWaterBudget;
    // Entity is put in wintering mode
    private boolean wintered;
    // Entity is put in Frost free mode
    private boolean isFrostFreeEnabled;
    // Power related fields
    private int powerMode;
    // Extra info : current PowerSource of the system
    public enum PowerSourceType {
        /**
         * Each constant carries the numeric code that the encoders write under "powerSourceType"
         * and that fromIntValue maps back, so changing a code changes how stored JSON is read.
         */
        undefined(0xFF),
        nineVolts(0x01),
        tripleA(0x02),
        alternativeCurrent24V(0x03),
        directCurrent12V(0x04),
        directCurrent24V(0x05),
        solarPanel(0x06),
        lithium7V2(0x07),
        lead4V2(0x08),
        lithium3V6(0x09),
        alternativeCurrent220V(0x0A),
        lithiumSaft3V65(0x0B);

        /**
         * Set once by the constructor; fromIntValue matches against this field, not against the
         * ordinal.
         */
        private int intValue;

        PowerSourceType(int value) {
            intValue = value;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Gives a display label; any constant without its own case falls to "undefined".
         */
        @Override
        public String toString() {
            switch(this) {
                case nineVolts:                 return "9V";
                case tripleA:                   return "AAA";
                case alternativeCurrent24V:     return "AC 24V";
                case directCurrent12V:          return "DC 12V";
                case directCurrent24V:          return "DC 24V";
                case solarPanel:                return "solarPanel";
                case lithium7V2:                return "Lithium 7.2V";
                case lead4V2:                   return "Lead 4.2V";
                case lithium3V6:                return "Lithium 3.6V";
                case alternativeCurrent220V:    return "AC 220V";
                case lithiumSaft3V65:           return "Lithium 3.6V";
                case undefined:
                default:                        return "undefined";
            }
        }

        /**
         * Scans values() in declaration order and returns the first constant with a matching code,
         * or undefined when none matches. For example, 0x03 gives alternativeCurrent24V, and 0
         * (what optInt returns for a missing key) gives undefined.
         */
        public static PowerSourceType fromIntValue(int value) {
            PowerSourceType[] sourceTypeValues = PowerSourceType.values();
            for( PowerSourceType mode : sourceTypeValues) {
                if(mode.intValue == value) {
                    return mode;
                }
            }
            return undefined;
        }

        /**
         * Returns a new list each call. CtesWFBL.MTYPE_JORO adds nineVolts and tripleA and then
         * falls into the default break, and every other product type gets an empty list.
         */
        public static ArrayList<PowerSourceType> getAvailableSourceTypes(int productType) {
            ArrayList<PowerSourceType> availableSourceTypes = new ArrayList<PowerSourceType>();
            switch(productType){
                case CtesWFBL.MTYPE_JORO:
                    availableSourceTypes.add(PowerSourceType.nineVolts);
                    availableSourceTypes.add(PowerSourceType.tripleA);
                default: // Default, return empty list
                    break;
            }
            return availableSourceTypes;
        }
    }
    /**
     * Starts as undefined. jsonIJCEncode leaves the key out in that case, and a missing key
     * decodes back to undefined.
     */
    private PowerSourceType powerSourceType;
    // Extra info : current Power status
    public final static int CHARGING = 1;
    public final static int NOT_CHARGING = 0;
    public final static int CHARGED = 2;
    private int powerState;
    private boolean waitingForStatusUpdate;
    private boolean isAgriculturalModuleGroupMasterValve;

    /**
     * Keys for the full local layout used by jsonEncode and jsonDecode; renaming any of them makes
     * previously stored JSON unreadable for that field.
     */
    public static final String JSON_CTES_G_NAME = "gname";
    public static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    public static final String JSON_CTES_SENT_AT = "sentAt";
    public static final String JSON_CTES_SEEN_AT = "seenAt";
    public static final String JSON_CTES_PROGRAMMING_UPDATED_AT = "programmingUpdatedAt";
    public static final String JSON_CTES_PROGRAMMING_SENT_AT = "programmingSentAt";
    public static final String JSON_CTES_LOCATIONLABEL = "address";
    public static final String JSON_CTES_LATITUDE = "latitude";
    public static final String JSON_CTES_LONGITUDE = "longitude";
    public static final String JSON_CTES_JUSTCREATED = "justCreated";
    public static final String JSON_CTES_AUTOMATIC_WATER_BUDGET = "automaticWaterBudget";
    public static final String JSON_CTES_WINTERING_STATE = "winteringState";
    public static final String JSON_CTES_FROST_FREE_ENABLED = "isFrostFreeEnabled";
    public static final String JSON_CTES_POWER_SOURCE_TYPE = "powerSourceType";
    public static final String JSON_CTES_POWER_STATE = "powerState";
    public static final String JSON_CTES_WEBSRV = "websrv";
    public static final String JSON_CTES_WEBURL = "weburl";
    public static final String JSON_CTES_WEBGID = "webgid";
    public static final String JSON_CTES_WEBSITE = "website";
    public static final String JSON_CTES_BLUETOOTHKEY = "bluetoothkey";
    public static final String JSON_CTES_RSSI = "rssi";
    public static final String JSON_CTES_PARENTSN = "ParentSN";
    public static final String JSON_CTES_PARENTMJORVSOFT = "ParentMajorVSoft";
    public static final String JSON_CTES_BATTERY_VOLTAGE = "batteryVoltage";
    public static final String JSON_CTES_SSIDINSTALL = "SsidInstall";
    public static final String JSON_CTES_MASTER_VALVE = "masterValve";
    //IJC
    public static final String JSON_CTES_WEB_NAME = "name";
    public static final String JSON_CTES_WEB_BATTERY_VOLTAGE = "batteryVoltage";
    public static final String JSON_CTES_WEB_POWER_STATE = "powerState";
    public static final String JSON_CTES_WEB_MASTER_VALVE = "masterValve";
    public static final String JSON_CTES_WEB_RSSI = "rssi";
    public static final String JSON_CTES_WEB_BLUETOOTHKEY = "securityKey";
    /**
     * Written only by jsonEncode, but read by both decoders with optBoolean, so its absence means
     * false.
     */
    public static final String JSON_CTES_WAITING_FOR_STATUS_UPDATE = "waitingForStatusUpdate";

    /**
     * Ascending thresholds in raw RSSI units; RssiRawToLevel turns a raw value into the number of
     * thresholds it reaches, giving a level from 0 to 4.
     */
    private final static int[] RSSILEVELS = new int[]{-100, -90, -80, -50};

    /**
     * Sets every field to a neutral value so that the getters never return null except for the
     * battery voltage.
     */
    public GeneralData() {
        mName = "";
        mSsidInstall = "";
        mParentSN = "";
        mParentMajorVSoft = 0;
        mBatteryVoltage = null;
        mDateHeureCourante = "";
        mWebSrv = 0;
        mWebURL = "";
        mWebGID = "";
        mWebSite = "";
        mAlarmeHeure = false;
        mBluetoothKey = 0;
        mRssi = 0;
        updatedAt = "";
        sentAt = "";
        seenAt = "";
        programmingUpdatedAt = "";
        programmingSentAt = "";
        locationLabel = "";
        // These sentinels must match the optDouble defaults in the decoders and the checks in
        // isLocationSet.
        latitude = Double.MAX_VALUE;
        longitude = Double.MAX_VALUE;
        justCreated = false;
        automaticWaterBudget = false;
        wintered = false;
        isFrostFreeEnabled = false;
        powerMode = 0;
        // Starts as NOT_CHARGING, the same fallback the decoders use when the power-state key is
        // missing.
        powerState = NOT_CHARGING;
        powerSourceType = PowerSourceType.undefined;
        waitingForStatusUpdate = false;
        isAgriculturalModuleGroupMasterValve = false;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public Integer getBatteryVoltage() {
        return mBatteryVoltage;
    }

    public void setBatteryVoltage(Integer batteryVoltage) {
        this.mBatteryVoltage = batteryVoltage;
    }

    public String getSsidInstall() {
        return mSsidInstall;
    }

    public void setSsidInstall(String ssidInstall) {
        this.mSsidInstall = ssidInstall;
    }

    public String getParentSN() {
        return mParentSN;
    }

    public void setParentSN(String parentSN) {
        this.mParentSN = parentSN;
    }

    public int getParentMajorVSoft() {
        return mParentMajorVSoft;
    }

    public void setParentMajorVSoft(int parentMajorVSoft) {
        this.mParentMajorVSoft = parentMajorVSoft;
    }

    public String getDateHeureCourante() {
        return mDateHeureCourante;
    }

    public void setDateHeureCourante(String dateHeureCourante) {
        this.mDateHeureCourante = dateHeureCourante;
    }

    public Boolean getAlarmeHeure() {
        return mAlarmeHeure;
    }

    public void setAlarmeHeure(boolean alarmeHeure) {
        this.mAlarmeHeure = alarmeHeure;
    }

    public int getWebSrv() {
        return mWebSrv;
    }

    public void setWebSrv(int webSrv) {
        this.mWebSrv = webSrv;
    }

    public String getWebURL() {
        return mWebURL;
    }

    public void setWebURL(String webURL) {
        this.mWebURL = webURL;
    }

    public String getWebGID() {
        return mWebGID;
    }

    public void setWebGID(String webGID) {
        this.mWebGID = webGID;
    }

    public String getWebSite() {
        return mWebSite;
    }

    public void setWebSite(String webSite) {
        this.mWebSite = webSite;
    }

    public int getBluetoothKey() {
        return mBluetoothKey;
    }

    public void setBluetoothKey(int bluetoothKey) {
        this.mBluetoothKey = bluetoothKey;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * Values outside 0..CtesWFBL.MAX_RSSI_LEVEL are dropped silently and the previous value stays,
     * so a negative raw dBm reading must be converted before it is passed in.
     */
    public void setRssi(int rssi) {
        if(rssi >= 0 && rssi <= CtesWFBL.MAX_RSSI_LEVEL) {
            this.mRssi = rssi;
        }
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String date) {
        updatedAt = date;
    }

    public String getSeenAt() {
        return seenAt;
    }

    public void setSeenAt(String date) {
        seenAt = date;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String date) {
        sentAt = date;
    }

    public String getProgrammingUpdatedAt() {
        return programmingUpdatedAt;
    }

    public void setProgrammingUpdatedAt(String date) {
        programmingUpdatedAt = date;
    }

    public String getProgrammingSentAt() {
        return programmingSentAt;
    }

    public void setProgrammingSentAt(String date) {
        programmingSentAt = date;
    }

    public String getLocationLabel() {
        return locationLabel;
    }

    public void setLocationLabel(String locationLabel) {
        this.locationLabel = locationLabel;
    }

    /**
     * Autoboxes the primitive field, so callers comparing against Double.MAX_VALUE with == get a
     * numeric comparison only when one side is a primitive, as in isLocationSet.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public static String getLocationString(Address address) {
        String location = "";

        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            location = location + address.getAddressLine(i);
            if (i < address.getMaxAddressLineIndex()) {
                location = location + ", ";
            }
        }

        return location;
    }

    /**
     * Give the same string as getLocationString but ignore the first line.
     * This is a way to use only country, region and city.
     *
     * Considering : line0 = Number and street
     *               line1 = city, region & postal code
     *               line2 = country
     * @param address Android address object
     * @return The address string without the first line.
     */
    public static String getLocationStringWithoutFirst(Address address) {
        String location = "";

        // Starts at index 1, so an address with only one line, or with none, yields an empty
        // string. Lines "A", "B", "C" give "B, C".
        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
            location = location + address.getAddressLine(i);
            if (i < address.getMaxAddressLineIndex()) {
                location = location + ", ";
            }
        }

        return location;
    }

    /**
     * Replaces the label and both coordinates together, which makes isLocationSet true as long as
     * neither coordinate equals Double.MAX_VALUE.
     */
    public void setLocation(Address address) {
        setLocationLabel(getLocationString(address));
        setLatitude(address.getLatitude());
        setLongitude(address.getLongitude());
    }


    /**
     * Returns true only when both latitude and longitude differ from the Double.MAX_VALUE
     * sentinel. A position with a real latitude but a sentinel longitude is still treated as
     * unset.
     */
    public boolean isLocationSet()
    {
        // Determine if location was set
        if(getLatitude() == Double.MAX_VALUE)
            return false;
        else {
            if(getLongitude() == Double.MAX_VALUE)
                return false;
            else
                return true;
        }
    }


    public void setAutomaticWaterBudget(boolean autoWaterBudget) {
        this.automaticWaterBudget = autoWaterBudget;
    }
    public boolean isUsingAutomaticWaterBudget() { return this.automaticWaterBudget; }

    public PowerSourceType getPowerSourceType() { return powerSourceType;}
    public void setPowerSourceType(PowerSourceType psType) { this.powerSourceType = psType;}

    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    public boolean isWintered() {
        return wintered;
    }

    public void setWintered(boolean wintered) {
        this.wintered = wintered;
    }

    public boolean isFrostFreeEnabled() {
        return isFrostFreeEnabled;
    }

    public void setFrostFreeEnabled(boolean frostFreeEnabled) {
        isFrostFreeEnabled = frostFreeEnabled;
    }

    public boolean isWaitingForStatusUpdate() { return waitingForStatusUpdate; }
    public void setWaitingForStatusUpdate(boolean waiting) { this.waitingForStatusUpdate = waiting; }

    public void setAgriculturalModuleGroupMasterValve(boolean masterValve) {
        isAgriculturalModuleGroupMasterValve = masterValve;
    }

    public boolean isAgriculturalModuleGroupMasterValve() {
        return isAgriculturalModuleGroupMasterValve;
    }

    /**
     * Converts both timestamps with WFBLUtils.getDateMillis and treats the data as sent when the
     * sent time is equal to or later than the update time, so equal timestamps count as already
     * sent.
     */
    public boolean hasBeenSent() {
        long updatedDateMillis = WFBLUtils.getDateMillis(updatedAt);
        long sentDateMillis = WFBLUtils.getDateMillis(sentAt);
        return sentDateMillis >= updatedDateMillis;
    }

    /**
     * Goes through the target's setters, so an out-of-range mRssi is refused by setRssi and the
     * copy keeps its own previous value. Strings and the battery Integer are assigned by
     * reference.
     */
    public void copyFieldsTo(GeneralData copy) {
        copy.setName(mName);
        copy.setSsidInstall(mSsidInstall);
        copy.setParentSN(mParentSN);
        copy.setParentMajorVSoft(mParentMajorVSoft);
        copy.setBatteryVoltage(mBatteryVoltage);
        copy.setDateHeureCourante(mDateHeureCourante);
        copy.setWebSrv(mWebSrv);
        copy.setWebURL(mWebURL);
        copy.setWebGID(mWebGID);
        copy.setWebSite(mWebSite);
        copy.setBluetoothKey(mBluetoothKey);
        // Passes through the setRssi range check described above.
        copy.setRssi(mRssi);
        copy.setLocationLabel(locationLabel);
        copy.setLatitude(latitude);
        copy.setLongitude(longitude);
        copy.setUpdatedAt(updatedAt);
        copy.setSentAt(sentAt);
        copy.setSeenAt(seenAt);
        copy.setAutomaticWaterBudget(automaticWaterBudget);
        copy.setPowerMode(powerMode);
        copy.setPowerState(powerState);
        copy.setProgrammingUpdatedAt(programmingUpdatedAt);
        copy.setProgrammingSentAt(programmingSentAt);
        copy.setWintered(wintered);
        copy.setFrostFreeEnabled(isFrostFreeEnabled);
        copy.setPowerSourceType(powerSourceType);
        copy.setWaitingForStatusUpdate(waitingForStatusUpdate);
        copy.setAgriculturalModuleGroupMasterValve(isAgriculturalModuleGroupMasterValve);
    }

    /**
     * Writes the full local layout into the caller's object, overwriting existing keys with the
     * same names. The try block stops at the first put that throws, so later keys may be left
     * unwritten and the caller is not told.
     */
    public void jsonEncode(JSONObject jsonObject) {
        try {
            jsonObject.put(JSON_CTES_UPDATED_AT, updatedAt);
            jsonObject.put(JSON_CTES_SENT_AT, sentAt);
            jsonObject.put(JSON_CTES_PROGRAMMING_UPDATED_AT, programmingUpdatedAt);
            jsonObject.put(JSON_CTES_PROGRAMMING_SENT_AT, programmingSentAt);
            // Record the location text and coordinates in the JSON object
            jsonObject.put(JSON_CTES_LOCATIONLABEL, locationLabel);
            // Coordinates are written even when they still hold Double.MAX_VALUE; that value is
            // finite, so put accepts it and decoding returns the same sentinel.
            jsonObject.put(JSON_CTES_LATITUDE, latitude);
            jsonObject.put(JSON_CTES_LONGITUDE, longitude);
            jsonObject.put(JSON_CTES_G_NAME, mName);
            jsonObject.put(JSON_CTES_SSIDINSTALL, mSsidInstall);
            jsonObject.put(JSON_CTES_PARENTSN, mParentSN);
            jsonObject.put(JSON_CTES_PARENTMJORVSOFT, mParentMajorVSoft);
            // A null voltage becomes JSON null rather than being left out, and jsonDecode reads it
            // back as null through isNull.
            jsonObject.put(JSON_CTES_BATTERY_VOLTAGE, (mBatteryVoltage == null ? JSONObject.NULL : mBatteryVoltage));
            jsonObject.put(JSON_CTES_POWER_STATE, powerState);
            jsonObject.put(JSON_CTES_SEEN_AT, seenAt);
            jsonObject.put(JSON_CTES_WEBSRV, mWebSrv);
            jsonObject.put(JSON_CTES_WEBURL, mWebURL);
            jsonObject.put(JSON_CTES_WEBGID, mWebGID);
            jsonObject.put(JSON_CTES_WEBSITE, mWebSite);
            jsonObject.put(JSON_CTES_BLUETOOTHKEY, mBluetoothKey);
            jsonObject.put(JSON_CTES_RSSI, mRssi);
            jsonObject.put(JSON_CTES_JUSTCREATED, justCreated);
            jsonObject.put(JSON_CTES_AUTOMATIC_WATER_BUDGET, automaticWaterBudget);
            jsonObject.put(JSON_CTES_WINTERING_STATE, wintered);
            jsonObject.put(JSON_CTES_FROST_FREE_ENABLED, isFrostFreeEnabled);
            // Stored as the enum's numeric code, not its name or ordinal.
            jsonObject.put(JSON_CTES_POWER_SOURCE_TYPE, powerSourceType.getIntValue());
            jsonObject.put(JSON_CTES_WAITING_FOR_STATUS_UPDATE, waitingForStatusUpdate);
            jsonObject.put(JSON_CTES_MASTER_VALVE, isAgriculturalModuleGroupMasterValve);
        } catch (JSONException ignored) {}
    }

    /**
     * Writes only the subset of fields used by the IJC layout. The power source key is left out
     * while the type is undefined, and the IJC decoder maps a missing key back to undefined.
     */
    public void jsonIJCEncode(JSONObject jsonObject) {
        try {
            jsonObject.put(JSON_CTES_WEB_NAME, mName);
            jsonObject.put(JSON_CTES_WEB_BATTERY_VOLTAGE, (mBatteryVoltage == null ? JSONObject.NULL : mBatteryVoltage));
            jsonObject.put(JSON_CTES_WEB_POWER_STATE, powerState);
            jsonObject.put(JSON_CTES_WEB_BLUETOOTHKEY, mBluetoothKey);
            jsonObject.put(JSON_CTES_WEB_RSSI, mRssi);
            // Uses the same key as the local layout, since no separate web key exists for this
            // flag.
            jsonObject.put(JSON_CTES_FROST_FREE_ENABLED, isFrostFreeEnabled);
            if(powerSourceType != PowerSourceType.undefined)
                jsonObject.put(JSON_CTES_POWER_SOURCE_TYPE, powerSourceType.getIntValue());
        } catch (JSONException ignored) {}
    }

    /**
     * Mixes optional and required reads. getString and getInt throw when their key is missing or
     * the wrong type, and the exception is swallowed, so every field assigned before the failing
     * read is updated while every later field keeps its previous value. For example, a missing
     * "SsidInstall" key updates the four timestamps and the name and leaves everything from
     * mSsidInstall onward unchanged. The order of these lines therefore decides which fields
     * survive a partial object.
     */
    public void jsonDecode(JSONObject jsonObject) {
        try {
            // optString returns an empty string for a missing key, which matches the constructor's
            // default.
            updatedAt = jsonObject.optString(JSON_CTES_UPDATED_AT);
            sentAt = jsonObject.optString(JSON_CTES_SENT_AT);
            programmingUpdatedAt = jsonObject.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
            programmingSentAt = jsonObject.optString(JSON_CTES_PROGRAMMING_SENT_AT);
            mName = jsonObject.getString(JSON_CTES_G_NAME);
            mSsidInstall = jsonObject.getString(JSON_CTES_SSIDINSTALL);
            mParentSN = jsonObject.getString(JSON_CTES_PARENTSN);
            mParentMajorVSoft = jsonObject.getInt(JSON_CTES_PARENTMJORVSOFT);
            // isNull is true both for a missing key and for an explicit JSON null, and either case
            // gives a null voltage. A non-numeric value is read by optInt as 0.
            mBatteryVoltage = (jsonObject.isNull(JSON_CTES_BATTERY_VOLTAGE) ? null : jsonObject.optInt(JSON_CTES_BATTERY_VOLTAGE));
            powerState = jsonObject.optInt(JSON_CTES_POWER_STATE, NOT_CHARGING);
            seenAt = jsonObject.optString(JSON_CTES_SEEN_AT);
            mWebSrv = jsonObject.getInt(JSON_CTES_WEBSRV);
            mWebURL = jsonObject.getString(JSON_CTES_WEBURL);
            mWebGID = jsonObject.getString(JSON_CTES_WEBGID);
            mWebSite = jsonObject.getString(JSON_CTES_WEBSITE);
            mBluetoothKey = jsonObject.getInt(JSON_CTES_BLUETOOTHKEY);
            // Assigned without the range check that setRssi applies.
            mRssi = jsonObject.getInt(JSON_CTES_RSSI);
            locationLabel = jsonObject.getString(JSON_CTES_LOCATIONLABEL);
            // The fallback is the same Double.MAX_VALUE sentinel, so a missing coordinate keeps
            // isLocationSet false.
            latitude = jsonObject.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
            longitude = jsonObject.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
            automaticWaterBudget = jsonObject.optBoolean(JSON_CTES_AUTOMATIC_WATER_BUDGET, false);
            justCreated = jsonObject.optBoolean(JSON_CTES_JUSTCREATED);
            wintered = jsonObject.optBoolean(JSON_CTES_WINTERING_STATE);
            isFrostFreeEnabled = jsonObject.optBoolean(JSON_CTES_FROST_FREE_ENABLED);
            // A missing key becomes 0, which matches no code, so fromIntValue returns undefined.
            powerSourceType = PowerSourceType.fromIntValue(jsonObject.optInt(JSON_CTES_POWER_SOURCE_TYPE));
            waitingForStatusUpdate = jsonObject.optBoolean(JSON_CTES_WAITING_FOR_STATUS_UPDATE);
            isAgriculturalModuleGroupMasterValve = jsonObject.optBoolean(JSON_CTES_MASTER_VALVE, false);
        }
        catch(JSONException ignored) {}
    }

    /**
     * Uses only optional getters, so it never throws. Each absent key resets its field to an empty
     * string, 0, false or the stated default, rather than keeping the current value. Fields that
     * have no key in this layout (mSsidInstall, mParentSN, mParentMajorVSoft, the web settings and
     * justCreated) are not touched.
     */
    public void jsonIJCDecode(JSONObject jsonObject) {
        mName = jsonObject.optString(JSON_CTES_WEB_NAME);
        // Reads the local battery key, which holds the same string as the web battery key.
        mBatteryVoltage = (jsonObject.isNull(JSON_CTES_BATTERY_VOLTAGE) ? null : jsonObject.optInt(JSON_CTES_BATTERY_VOLTAGE));
        powerState = jsonObject.optInt(JSON_CTES_WEB_POWER_STATE, NOT_CHARGING);
        // Reads "securityKey", so a Bluetooth key written by jsonEncode under "bluetoothkey" is
        // not found here and decodes as 0.
        mBluetoothKey = jsonObject.optInt(JSON_CTES_WEB_BLUETOOTHKEY);
        updatedAt = jsonObject.optString(JSON_CTES_UPDATED_AT);
        sentAt = jsonObject.optString(JSON_CTES_SENT_AT);
        seenAt = jsonObject.optString(JSON_CTES_SEEN_AT);
        programmingUpdatedAt = jsonObject.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
        programmingSentAt = jsonObject.optString(JSON_CTES_PROGRAMMING_SENT_AT);
        // Assigned without the setRssi range check.
        mRssi = jsonObject.optInt(JSON_CTES_WEB_RSSI);
        locationLabel = jsonObject.optString(JSON_CTES_LOCATIONLABEL);
        latitude = jsonObject.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
        longitude = jsonObject.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
        automaticWaterBudget = jsonObject.optBoolean(JSON_CTES_AUTOMATIC_WATER_BUDGET, false);
        wintered = jsonObject.optBoolean(JSON_CTES_WINTERING_STATE, false);
        isFrostFreeEnabled = jsonObject.optBoolean(JSON_CTES_FROST_FREE_ENABLED, false);
        powerSourceType = PowerSourceType.fromIntValue(jsonObject.optInt(JSON_CTES_POWER_SOURCE_TYPE));
        waitingForStatusUpdate = jsonObject.optBoolean(JSON_CTES_WAITING_FOR_STATUS_UPDATE);
        isAgriculturalModuleGroupMasterValve = jsonObject.optBoolean(JSON_CTES_MASTER_VALVE, false);
    }

    /**
     * Counts how many thresholds the raw value reaches and stops at the first one it falls below.
     * For example, -85 is not below -100 or -90 but is below -80, giving level 2. A value of -40
     * passes all four thresholds and gives 4, while -120 gives 0.
     */
    public static int RssiRawToLevel(int rawRssi) {
        int level;
        for(level = 0; level < RSSILEVELS.length; level++) {
            if(rawRssi < RSSILEVELS[level])
                break;
        }
        return level;
    }

    /**
     * A null argument makes equals return false, so it counts as different.
     */
    public boolean isNameDifferent(String device_name) {
        return !( getName().equals(device_name));
    }

    public int getPowerMode() {
        return powerMode;
    }

    /**
     * Stored as given; it is copied by copyFieldsTo but is not written by either encoder.
     */
    public void setPowerMode(int powerMode) {
        this.powerMode = powerMode;
    }

    public int getPowerState() {
        return powerState;
    }

    /**
     * Accepts any int; the CHARGING, NOT_CHARGING and CHARGED constants are expected but not
     * enforced.
     */
    public void setPowerState(int powerState) {
        this.powerState = powerState;
    }
}
