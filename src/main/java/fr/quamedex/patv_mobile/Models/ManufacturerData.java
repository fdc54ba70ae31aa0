/*
 * Holds a product's identity as plain fields. Setters turn a null string into "", so the string
 * getters never return null, and the numeric fields start at 0.
 */
package fr.quamedex.patv_mobile.Models;

/**
 * Identity of a product: serial number, BLE address, platform id, type and firmware version.
 * Strings are never null.
 */
public class ManufacturerData {

    private String SN = "";
    private String bleAddress = "";
    private String idIJC = "";
    private int type = 0;
    private int majorVSoft = 0;

    public String getSN() {
        return SN;
    }

    public void setSN(String SN) {
        // Storing "" instead of null lets callers compare or concatenate the result without a null
        // check.
        this.SN = (SN != null) ? SN : "";
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = (bleAddress != null) ? bleAddress : "";
    }

    public String getIdIJC() {
        return idIJC;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMajorVSoft() {
        return majorVSoft;
    }

    public void setMajorVSoft(int majorVSoft) {
        this.majorVSoft = majorVSoft;
    }
}
