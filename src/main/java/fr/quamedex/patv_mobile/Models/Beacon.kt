/*
 * Represents a beacon as a connected object, parsing its JSON into an optional BeaconData that
 * callers check through isLocationSet. The frame manager is created in init, after beaconData has
 * been parsed, because Kotlin runs property initializers and init blocks in declaration order.
 * configure picks a requester from the inherited communication data. It then installs that
 * requester and hands configuration to it, or reports an error when none applies.
 */
package fr.quamedex.patv_mobile.Models

import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import fr.quamedex.patv_mobile.R
import fr.quamedex.patv_mobile.com.ble.FrameManager
import fr.quamedex.patv_mobile.com.requesters.BluetoothBeaconRequester
import fr.quamedex.patv_mobile.com.requesters.Requester
import fr.quamedex.patv_mobile.http_requests.WebConstants

import org.json.JSONObject

class Beacon(jsonRepresentation: JSONObject?) : ConnectedObject(jsonRepresentation) {

    override val jsonRepresentation = jsonRepresentation
    override val imageUrl: String get()
            = WebConstants.getDomain() + "/images/default/beacon.png"
    override val image: Drawable? get()
            = ContextCompat.getDrawable(App.getInstance(), R.drawable.location_pin)

    /**
     * Any exception from BeaconData, such as a missing UUID, TYPE or ROOM key on a non-null
     * object, leaves beaconData null instead of failing construction.
     */
    var beaconData: BeaconData? = try {
        BeaconData(jsonRepresentation)
    } catch (error: Exception) {
        null
    }

    init {
        frameManager = FrameManager(this)
    }

    fun isLocationSet(): Boolean {
        // All three must be present, so latitude and longitude without an address still give
        // false.
        return beaconData != null && beaconData!!.latitude != null && beaconData!!.longitude != null
                && beaconData!!.address != null
    }

    data class BeaconData(val jsonRepresentation: JSONObject?) {
        enum class BeaconType(val stringValue: String) {
            unknown("unknown"), iBeacon("IBeacon"), eddystone("Eddystone");
            companion object {
                /**
                 * Matching is exact and case-sensitive, so "IBeacon" gives iBeacon while "ibeacon"
                 * or null gives unknown.
                 */
                fun from(platformRepresentation: String?): BeaconType
                        = when (platformRepresentation) {
                            iBeacon.stringValue -> iBeacon
                            eddystone.stringValue -> eddystone
                            else -> unknown
                }
            }
        }
        var uuid: String? = jsonRepresentation?.getString("UUID")
        var type: BeaconType = BeaconType.from(jsonRepresentation?.getString("TYPE") ?: "unknown")
        var room: String? = jsonRepresentation?.getString("ROOM")
        /**
         * Coordinates and address are optional: a missing or non-numeric value becomes null
         * without discarding the other fields.
         */
        var latitude: Double? = try {
            jsonRepresentation?.getDouble("LATITUDE")
        } catch (error: Exception) {
            null
        }
        var longitude: Double? = try {
            jsonRepresentation?.getDouble("LONGITUDE")
        } catch (error: Exception) {
            null
        }
        var address: String? = try {
            jsonRepresentation?.getString("ADDRESS")
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Bluetooth is the only transport handled here; any other communication mode yields null.
     */
    private fun getPreferredRequester(): Requester? {
        if (this.communicationData.isByBluetooth) {
            return BluetoothBeaconRequester(this)
        }
        return null
    }

    override fun configure() {
        val preferredRequester = getPreferredRequester()

        if (preferredRequester != null) {
            this.requester = preferredRequester
            preferredRequester.configure()
        } else {
            this.notifyError()
        }
    }
}
