/*
 * Models a device described by the platform's JSON: the constructor reads every field from
 * jsonRepresentation, and most reads sit in try blocks, so a missing or malformed key falls back
 * to null or an unknown enum value. The object type code and the first byte of the VID select
 * ObjectType and TransmitterType. Those two values drive the capability flags, the label, the
 * image URL and the drawable. Nested enums turn the platform codes for battery, technical status,
 * signal and geofences into strings, colors and drawables through the application instance.
 * identification stores a Bluetooth requester in requester when communicationData allows it;
 * otherwise notifyError marks the object offline and posts a ProductEvent on the default EventBus.
 */
package fr.quamedex.patv_mobile.Models

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng

import fr.quamedex.patv_mobile.R
import fr.quamedex.patv_mobile.com.ble.FrameManager
import fr.quamedex.patv_mobile.com.events.ProductEvent
import fr.quamedex.patv_mobile.com.requesters.BluetoothRequester
import fr.quamedex.patv_mobile.com.requesters.Requester
import fr.quamedex.patv_mobile.http_requests.WebConstants

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * When jsonRepresentation is non-null, it must contain id, type and vid. Those three getString
 * calls have no try, so a missing key throws JSONException out of the constructor. A null
 * jsonRepresentation is accepted: every ?. read then yields null, and each field gets its
 * fallback.
 */
open class ConnectedObject(open val jsonRepresentation: JSONObject?) {

    // ########### PROPERTIES ###########

    val remoteIdentifier = jsonRepresentation?.getString("id")

    /**
     * from returns unknown for null or for any code not listed in ObjectType, so type is never
     * null.
     */
    val type = ObjectType.from(jsonRepresentation?.getString("type"))

    val vid = jsonRepresentation?.getString("vid")

    /**
     * Only objects of type transmitter get a family from their VID. Every other type keeps
     * unknown, and so gets false from isCallable, isLocalizable and isAudioMessagesCapable.
     */
    var transmitterType = if (type == ObjectType.transmitter) TransmitterType.from(vid) else TransmitterType.unknown

    var manufacturerData = ManufacturerData()
    /**
     * Chooses how the object is reached: preferredRequester asks it whether the link is Bluetooth,
     * and notifyError marks it offline.
     */
    var communicationData = CommunicationData()
    var generalData = GeneralData()

    /**
     * If jsonRepresentation is null, nothing throws and this holds a DataSet whose fields are all
     * null. null comes only from a missing or non-object data_set, or from a failure inside
     * DataSet such as a data_set without id.
     */
    var dataSet: DataSet? = try { DataSet(jsonRepresentation?.getJSONObject("data_set")) } catch (e: Exception) { null }

    /**
     * Both a missing battery key, which throws and lands in the catch, and a null
     * jsonRepresentation, which passes null to from, end as unknown.
     */
    var batteryState = try { BatteryState.from(jsonRepresentation?.getString("battery")) } catch (e: Exception) { BatteryState.unknown }

    var technicalStatus = try { TechnicalStatus.from(jsonRepresentation?.getString("technical_status")) } catch (e: Exception) { TechnicalStatus.unknown }

    /**
     * As with dataSet, a null jsonRepresentation gives a GpsLocation with empty fields, not null.
     * A last_location without LATITUDE or LONGITUDE throws in GpsLocation's init, and the catch
     * turns that into null.
     */
    var lastLocation: GpsLocation? = try { GpsLocation(jsonRepresentation?.getJSONObject("last_location")) } catch (e: Exception) { null }

    /**
     * Read by supervisionState. A null here shows as SupervisionState.none.
     */
    var seenAt: Date? = try { TimeFormatter.getDate(jsonRepresentation?.getString("seen_at")) } catch (e: Exception) { null }

    /**
     * Starts null, and nothing in this class fills it.
     */
    var gpsLocations: List<GpsLocation>? = null

    var batteryLastUpdatedAt: Date? = try { TimeFormatter.getDate(jsonRepresentation?.getString("battery_last_updated_at")) } catch (e: Exception) { null }

    var cellularSignalQuality: CellularSignalQuality? = try { CellularSignalQuality(jsonRepresentation?.getJSONObject("csq")) } catch (e: Exception) { null }

    /**
     * Set by identification before the requester is used, so notifyError can read its phase. It
     * stays null until then.
     */
    open var requester: Requester?= null

    var frameManager: FrameManager = FrameManager(this)

    /**
     * Only the two lunaMobile families are callable. isLocalizable below uses the same two
     * families.
     */
    val isCallable get() = when(transmitterType) {
        TransmitterType.lunaMobile, TransmitterType.lunaMobileDATI -> true
        else -> false
    }

    val isLocalizable get() = when(transmitterType) {
        TransmitterType.lunaMobile, TransmitterType.lunaMobileDATI -> true
        else -> false
    }

    /**
     * Decided by transmitter family, so a non-transmitter object is never audio-capable.
     */
    val isAudioMessagesCapable get() = when(transmitterType){
        TransmitterType.luna4, TransmitterType.luna4US, TransmitterType.lunaIP, TransmitterType.luna3G, TransmitterType.luna3GUS -> true
        else -> false
    }

    /**
     * Decided by object type rather than transmitter family: only lunaMedia objects handle photos.
     */
    val isPhotosCapable get() = when(type) {
        ObjectType.lunaMedia -> true
        else -> false
    }

    /**
     * Resolved on each access from string resources. Transmitters are named by family, and each US
     * variant shares its base family's string. unknown, luna4DL and lunaVoip fall back to the
     * generic transmitter string. universalSensorOther joins two strings with " - ", and an
     * unknown object type is labelled as gear.
     */
    val label get() = when(type) {
        ObjectType.transmitter -> when (transmitterType) {
            TransmitterType.lunaMobile -> App.getInstance().getString(R.string.lunaMobile)
            TransmitterType.lunaMobileDATI -> App.getInstance().getString(R.string.lunaDATI)
            TransmitterType.lunaIP -> App.getInstance().getString(R.string.lunaIP)
            TransmitterType.luna3G, TransmitterType.luna3GUS -> App.getInstance().getString(R.string.luna3G)
            TransmitterType.luna3GSL, TransmitterType.luna3GSLUS -> App.getInstance().getString(R.string.luna3GSL)
            TransmitterType.luna4, TransmitterType.luna4US -> App.getInstance().getString(R.string.luna4)
            TransmitterType.luna4D -> App.getInstance().getString(R.string.luna4D)
            TransmitterType.luna4D_4G -> App.getInstance().getString(R.string.luna4D_4G)
            TransmitterType.lunaRTC -> App.getInstance().getString(R.string.lunaRTC)
            else -> App.getInstance().getString(R.string.transmitter)
        }
        ObjectType.locket -> App.getInstance().getString(R.string.locket)
        ObjectType.cordAlertSystem -> App.getInstance().getString(R.string.cordAlertSystem)
        ObjectType.smokeDetector -> App.getInstance().getString(R.string.smokeDetector)
        ObjectType.CODetector -> App.getInstance().getString(R.string.CODetector)
        ObjectType.lunaNight -> App.getInstance().getString(R.string.lunaNight)
        ObjectType.badge -> App.getInstance().getString(R.string.badge)
        ObjectType.motionDetector -> App.getInstance().getString(R.string.motionDetector)
        ObjectType.lunaMedia -> App.getInstance().getString(R.string.lunaMedia)
        ObjectType.lunaAudio -> App.getInstance().getString(R.string.lunaAudio)
        ObjectType.pillbox -> App.getInstance().getString(R.string.pillbox)
        ObjectType.universalSensor -> App.getInstance().getString(R.string.universalSensor)
        ObjectType.universalSensorOther -> "${App.getInstance().getString(R.string.universalSensor)} - ${App.getInstance().getString(R.string.other)}"
        ObjectType.lunaWatch -> App.getInstance().getString(R.string.lunaWatch)
        ObjectType.fallDetector -> App.getInstance().getString(R.string.fallDetector)
        ObjectType.lunaLED -> App.getInstance().getString(R.string.lunaLED)
        ObjectType.lunaComfort -> App.getInstance().getString(R.string.lunaComfort)
        ObjectType.lunaChip -> App.getInstance().getString(R.string.lunaChip)
        ObjectType.lunaHomeBLE -> App.getInstance().getString(R.string.lunaHomeBLE)
        ObjectType.lunaHomeRF -> App.getInstance().getString(R.string.lunaHomeRF)
        ObjectType.lunaDoorBLE -> App.getInstance().getString(R.string.lunaDoorBLE)
        ObjectType.lunaDoorRF -> App.getInstance().getString(R.string.lunaDoorRF)
        else -> App.getInstance().getString(R.string.gear)
    }

    /**
     * Server-relative paths appended to WebConstants.getDomain(). Only the two lunaMobile families
     * have their own transmitter picture. Any other transmitter, and an unknown object type, use
     * st4.png.
     */
    open val imageUrl get() = WebConstants.getDomain() + when(type) {
        ObjectType.transmitter ->  when(transmitterType) {
            TransmitterType.lunaMobile -> "/images/default/luna-mobile.png"
            TransmitterType.lunaMobileDATI -> "/images/default/luna-mobile-dati-reel.png"
            else -> "/images/default/st4.png"
        }
        ObjectType.locket -> "/images/default/medaillon-reel.png"
        ObjectType.cordAlertSystem -> "/images/default/tirette-reel.png"
        ObjectType.smokeDetector -> "/images/default/capteur-fumee-reel.png"
        ObjectType.CODetector -> "/images/default/capteur-co-reel.png"
        ObjectType.lunaNight -> "/images/default/prise-reel.png"
        ObjectType.badge -> "/images/default/badge-reel.png"
        ObjectType.motionDetector -> "/images/default/capteur-mouvement-reel.png"
        ObjectType.lunaMedia -> "/images/default/luna-media-reel.png"
        ObjectType.lunaAudio -> "/images/default/audio-deporte.png"
        ObjectType.pillbox -> "/images/default/pilulier-carousel-reel.png"
        ObjectType.universalSensor -> "/images/default/capteur-universel-reel.png"
        ObjectType.universalSensorOther -> "/images/default/capteur-universel-reel.png"
        ObjectType.lunaWatch -> "/images/default/luna-mobile-reel.png"
        ObjectType.fallDetector -> "/images/default/detecteur-chute-reel.png"
        ObjectType.lunaLED -> "/images/default/ampoule-reel.png"
        ObjectType.lunaComfort -> "/images/default/capteur-temperature-humidite-reel.png"
        ObjectType.lunaChip -> "/images/default/luna-chip-reel.png"

        ObjectType.lunaHomeBLE -> "/images/default/luna-presence-reel.png"
        ObjectType.lunaHomeRF -> "/images/default/luna-presence-rf-reel.png"
        ObjectType.lunaDoorBLE -> "/images/default/luna-door-reel.png"
        ObjectType.lunaDoorRF -> "/images/default/luna-door-rf-reel.png"
        else -> "/images/default/st4.png"
    }

    /**
     * Only a lunaMobile transmitter has a bundled drawable. Every other case, including
     * lunaMobileDATI, returns null. Subclasses may override this property.
     */
    open val image: Drawable? get() {
        when (type) {
            ObjectType.transmitter -> when (transmitterType) {
                TransmitterType.lunaMobile -> {
                    return ContextCompat.getDrawable(App.getInstance(), R.drawable.luna_mobile)
                }
                else -> {}
            }
            else -> {}
        }
        return null
    }

    // Not seen for 24 hours or more counts as a supervision failure
    val supervisionState get()  = seenAt?.let {
        val hoursBetweenDates = ((Date().time - it.time) / 1000 / 3600).toInt()
        if(hoursBetweenDates >= 24) SupervisionState.ko else SupervisionState.ok
    } ?: SupervisionState.none

    /**
     * Subclasses override this. The base version only reports failure, and that also marks the
     * object offline.
     */
    open fun configure() { notifyError() }

    /**
     * A getter, so each read builds a new BluetoothRequester. It is null whenever
     * communicationData says the link is not Bluetooth.
     */
    private val preferredRequester: Requester? get() = if(communicationData.isByBluetooth()) BluetoothRequester(this) else null

    // ########### ACTIONS ###########

    fun identification() {
        // The requester is read once and saved in requester before identification runs, so a later
        // notifyError can report its phase.
        this.preferredRequester?.let {
            requester = it
            it.identification()
        } ?: run {
            notifyError()
        }
    }

    /**
     * Side effect first: the object is set offline before the event is posted. The bundle gets a
     * "phase" entry only when a requester was already assigned; otherwise the bundle is posted
     * empty.
     */
    protected fun notifyError() {
        val bundle = Bundle()
        communicationData.setOffLine()
        requester?.let {
            bundle.putInt("phase", it.getPhase())
        }
        // The event carries this object, the value 1 and the bundle.
        EventBus.getDefault().post(ProductEvent(this, 1, bundle))
    }

    // ########### CLASSES ###########

    enum class ObjectType(val platformType: String) {
        /**
         * Each constant carries the code the platform sends in the type field. The codes must stay
         * distinct, because the lookup map is keyed by them.
         */
        unknown("unknown"), transmitter("TW"), lunaMedia("CTV"), motionDetector("CMO"), smokeDetector("CFU"),
        pillbox("PIL"), badge("BAD"), lunaAudio("ADP"), locket("MED"), lunaNight("PLU"), cordAlertSystem("TIR"),
        universalSensor("UNI"), universalSensorOther("UNO"), lunaWatch("WAT"), fallDetector("CHU"),
        CODetector("CCO"), lunaLED("LIG"), lunaComfort("CLI"), lunaChip("CHI"), lunaHomeBLE("PRE"), lunaHomeRF("PRF"), lunaDoorBLE("DOR"), lunaDoorRF("DRF");
        companion object {
            /**
             * Built once, when the companion is initialised. from is a single map lookup, and a
             * null or unlisted code returns unknown.
             */
            private val map = ConnectedObject.ObjectType.values().associateBy(ConnectedObject.ObjectType::platformType)
            fun from(platformType: String?) = map[platformType] ?: unknown
        }
    }

    /**
     * Only ko has its own picto and color. ok and none share the green pictogram and color.
     */
    enum class SupervisionState {
        ko, ok, none;

        val picto get() = when(this) {
            ko -> ContextCompat.getDrawable(App.getInstance(), R.drawable.supervision_ko)
            else -> ContextCompat.getDrawable(App.getInstance(), R.drawable.supervision_ok)
        }

        val color get() = when(this) {
            ko -> ContextCompat.getColor(App.getInstance(), R.color.primary_orange)
            else -> ContextCompat.getColor(App.getInstance(), R.color.primary_green)
        }
    }

    enum class TechnicalStatus {
        unknown, up, rescue, down, off;
        companion object {
            /**
             * Translates the platform's short codes. Any other string, or null, is unknown.
             */
            fun from(platformRepresentation: String?): TechnicalStatus {
                return when (platformRepresentation) {
                    "UP" -> up
                    "RES" -> rescue
                    "DOW" -> down
                    "OFF" -> off
                    else -> unknown
                }
            }
        }
        val textRepresentation get() = when(this) {
            unknown -> App.getInstance().getString(R.string.unknown)
            up -> App.getInstance().getString(R.string.operating)
            off -> App.getInstance().getString(R.string.off)
            rescue -> App.getInstance().getString(R.string.problemDetected)
            down -> App.getInstance().getString(R.string.unavailable)
        }
        /**
         * unknown has no status color and is drawn black. Its picto below is null.
         */
        val color get() = when(this) {
            up -> ContextCompat.getColor(App.getInstance(), R.color.primary_green)
            off, rescue, down -> ContextCompat.getColor(App.getInstance(), R.color.primary_orange)
            else -> Color.BLACK
        }
        val picto get() = when(this) {
            up -> ContextCompat.getDrawable(App.getInstance(), R.drawable.technical_status_up)
            off -> ContextCompat.getDrawable(App.getInstance(), R.drawable.on_off)
            rescue, down -> ContextCompat.getDrawable(App.getInstance(), R.drawable.emergency_call_notification)
            else -> null
        }
    }

    enum class TransmitterType {
        unknown, luna4, luna4D, luna4D_4G, lunaMobile, lunaRTC, lunaIP, luna3G, luna3GSL, luna4US, luna3GUS, luna3GSLUS, luna4DL, lunaVoip, lunaMobileDATI;
        companion object {
            // The first byte of the VID, in hexadecimal, gives the transmitter family
            fun from(vid: String?): TransmitterType {
                var transmitterRawValue = if(vid?.length ?: 0 >= 2) vid!!.substring(0, 2) else return unknown
                val rawValue = Integer.parseInt(transmitterRawValue, 16)
                return when {
                    rawValue == 0x05 -> luna4
                    rawValue in 0x10..0x13 -> luna4D
                    rawValue in 0x14..0x17 -> luna4D_4G
                    rawValue in 0x18..0x1B -> luna4DL
                    rawValue in 0x1C..0x1F -> lunaVoip
                    rawValue in 0x20..0x27 -> lunaMobile
                    rawValue in 0x28..0x2B -> lunaMobileDATI
                    rawValue in 0x30..0x39 -> lunaRTC
                    rawValue in 0x40..0x49 -> lunaIP
                    rawValue in 0x70..0x79 -> luna3G
                    rawValue in 0x80..0x89 -> luna3GSL
                    rawValue in 0x90..0x99 -> luna4US
                    rawValue in 0xA0..0xA9 -> luna3GUS
                    rawValue in 0xB0..0xB9 -> luna3GSLUS
                    else -> unknown
                }
            }
        }
    }

    /**
     * remoteIdentifier uses getString without a try, so a data_set lacking id throws. The catch in
     * ConnectedObject then makes dataSet null.
     */
    data class DataSet(val jsonRepresentation: JSONObject?) {
        val remoteIdentifier = jsonRepresentation?.getString("id")
        var phoneNumber: String? = try { jsonRepresentation?.getString("phone_number") } catch (e: Exception) { null }
        /**
         * Any failure inside Fencing, such as a missing enable key or a bad geofence, is caught
         * here and leaves fencing null. The rest of the DataSet is kept.
         */
        var fencing: Fencing? = try { Fencing(jsonRepresentation?.getJSONObject("fencing")) } catch (e: Exception) { null }
    }

    data class Fencing(val jsonRepresentation: JSONObject?) {
        var enabled = false
        var geofences = ArrayList<Geofence>()

        init {
            // getBoolean throws when enable is absent, and that failure ends in the catch at the
            // fencing field. The ?: false applies only when jsonRepresentation is null.
            enabled = jsonRepresentation?.getBoolean("enable") ?: false
            // optJSONArray returns null when geofences is absent, which leaves the list empty. The
            // local name shadows the property, which is why the loop writes through
            // this.geofences.
            val geofences = jsonRepresentation?.optJSONArray("geofences")
            if (geofences != null) {
                for (i in 0 until geofences.length()) {
                    val geofence = Geofence(geofences.optJSONObject(i))
                    this.geofences.add(geofence)
                }
            }
        }
    }

    /**
     * Every area section is parsed in its own try. A bad color, center, bounds or path leaves only
     * that property at its default, and the rest is kept.
     */
    data class Geofence(val jsonRepresentation: JSONObject) {
        var shape = Geofence.GeofenceShape.unknown
        var color = ContextCompat.getColor(App.getInstance(), R.color.primary)
        var bounds = ArrayList<LatLng>()
        var path = ArrayList<LatLng>()
        var radius: Double? = null
        var center: LatLng? = null

        init {
            // A geofence without area fails with IllegalArgumentException. That failure propagates
            // out of Fencing's init and is caught where fencing is read, so the whole fencing
            // becomes null.
            require(jsonRepresentation.has("area"))
            val area = jsonRepresentation.optJSONObject("area")
            if (area != null) {
                // optString yields an empty string for a missing shape, and GeofenceShape.from
                // maps it to unknown.
                val rawShape = area.optString("shape")
                shape = Geofence.GeofenceShape.from(rawShape)
                // org.json's optDouble returns NaN, not null, when radius is absent. So a missing
                // radius is NaN here.
                radius = area.optDouble("radius")
                try {
                    val rawColor = area.getString("color")
                    // The color arrives as a name that is resolved to a hex string and then
                    // parsed. Any failure in the lookup or the parse keeps the default primary
                    // color.
                    val geoFenceColor = Geofence.GeoFenceColor.from(rawColor)
                    color = Color.parseColor(geoFenceColor.hexValue)
                } catch (e: Exception) {}
                val center = area.optJSONObject("center")
                try {
                    // A missing center gives null from optJSONObject. The call then fails inside
                    // the try, and center stays null.
                    this.center = LatLng(center.getDouble("latitude"), center.getDouble("longitude"))
                } catch (e: Exception) {}
                val bounds = area.optJSONObject("bounds")
                // Corners are added only after all four edges are read, so a missing edge leaves
                // bounds empty rather than partial. They are added in the ring order NW, NE, SE,
                // SW. Example: south 1, west 2, north 3, east 4 give (3,2), (3,4), (1,4), (1,2).
                try {
                    val south = bounds.getDouble("south")
                    val west = bounds.getDouble("west")
                    val north = bounds.getDouble("north")
                    val east = bounds.getDouble("east")
                    val northWest = LatLng(north, west)
                    val northEast = LatLng(north, east)
                    val southEast = LatLng(south, east)
                    val southWest = LatLng(south, west)
                    this.bounds.add(northWest)
                    this.bounds.add(northEast)
                    this.bounds.add(southEast)
                    this.bounds.add(southWest)
                } catch (e: Exception) {}
                try {
                    // Path points use the keys lat and lng, whereas center uses latitude and
                    // longitude. If an element fails partway through, the points already added are
                    // kept.
                    val path = area.getJSONArray("path")
                    for (i in 0 until path.length()) {
                        val pathPoint = path.getJSONObject(i)
                        val lat = pathPoint.getDouble("lat")
                        val lng = pathPoint.getDouble("lng")
                        val point = LatLng(lat, lng)
                        this.path.add(point)
                    }
                } catch (e: Exception) { }
            }
        }



        enum class GeoFenceColor(val hexValue: String) {
            unknown(""), black("#000000"), brown("#A52A2A"), green("#008000"), purple("#800080"),
            yellow("#FFFF00"), blue("#0000FF"), gray("#808080"), orange("#FFA500"), red("#FF0000"), white("#FFFFFF");
            companion object {
                /**
                 * The match is against the constant's name, case-sensitive: "blue" gives #0000FF,
                 * but "Blue" gives unknown. An empty string returns unknown at once.
                 */
                fun from(stringValue: String): GeoFenceColor {
                    if(stringValue.count() == 0) {
                        return unknown
                    }
                    return values().find { stringValue == it.toString() } ?: unknown
                }
            }
        }
        enum class GeofenceShape {
            unknown, circle, rectangle, polygon;
            companion object {
                fun from(platformRepresentation: String) = when(platformRepresentation) {
                    "circle" -> circle
                    "rectangle" -> rectangle
                    "polygon" -> polygon
                    else -> unknown
            }
            }
        }
    }

    enum class BatteryState {
        unknown, charged, pluggedIn, full, middle, low, critic, off;
        companion object {
            /**
             * Maps the platform's battery codes. null or any other code gives unknown.
             */
            fun from(platformRepresentation: String?) = when(platformRepresentation) {
                "CHD" -> charged
                "CRI" -> critic
                "FUL" -> full
                "LOW" -> low
                "MID" -> middle
                "OFF" -> off
                "SEC" -> pluggedIn
                else -> unknown
            }
        }
        /**
         * Each level has a vertical and a horizontal drawable. The exceptions are pluggedIn, which
         * has one drawable for both, critic and off, which share the empty battery, and unknown,
         * which returns null.
         */
        fun getPicto(vertical: Boolean) = when(this) {
            charged -> ContextCompat.getDrawable(App.getInstance(), if(vertical) R.drawable.vertical_battery_fully_charged else R.drawable.battery_fully_charged)
            full -> ContextCompat.getDrawable(App.getInstance(), if(vertical) R.drawable.vertical_battery_full else R.drawable.battery_full)
            pluggedIn -> ContextCompat.getDrawable(App.getInstance(), R.drawable.plugged)
            middle -> ContextCompat.getDrawable(App.getInstance(), if(vertical) R.drawable.vertical_battery_mid else R.drawable.battery_mid)
            low ->  ContextCompat.getDrawable(App.getInstance(), if(vertical) R.drawable.vertical_battery_low else R.drawable.battery_low)
            critic, off -> ContextCompat.getDrawable(App.getInstance(), if(vertical) R.drawable.vertical_battery_empty else R.drawable.battery_empty)
            else -> null
        }
        val color get() = when(this) {
            charged, full, pluggedIn, middle -> ContextCompat.getColor(App.getInstance(), R.color.primary_green)
            low -> ContextCompat.getColor(App.getInstance(), R.color.primary_orange)
            critic, off -> ContextCompat.getColor(App.getInstance(), R.color.primary_red)
            else -> Color.BLACK
        }
    }

    data class CellularSignalQuality(val jsonRepresentation: JSONObject?) {
        /**
         * optInt yields 0 for a missing CSQ, and a null jsonRepresentation also gives 0. Either
         * way the signal shows as bad reception.
         */
        var value = jsonRepresentation?.optInt("CSQ") ?: 0
        var carrierType = try { CellularSignalQuality.CarrierType.from(jsonRepresentation?.getString("TYPE")) } catch(e: Exception) { CellularSignalQuality.CarrierType.unknown }
        var provider = try { jsonRepresentation?.getString("PROVIDER") } catch(e: Exception) { null }
        var updatedAt = try { TimeFormatter.getDate(jsonRepresentation?.getString("DATE")) } catch(e: Exception) { null }

        enum class CarrierType(val stringValue: String) {
            unknown(""), type4G("4G"), type3G("3G"), typeEdge("EDGE"), type2G("2G");
            companion object {
                /**
                 * Accepts the same strings as the constants' stringValue. Anything else, including
                 * null, gives unknown.
                 */
                fun from(platformRepresentation: String?) = when(platformRepresentation) {
                    "4G" -> type4G
                    "3G" -> type3G
                    "EDGE" -> typeEdge
                    "2G" -> type2G
                    else -> unknown
                }
            }
        }

        /**
         * Bands: 0–9 bad, 10–14 medium, 15–19 good, anything else excellent. Example: a CSQ of 12
         * shows medium reception, signal_2 and orange. A negative value also falls to the else
         * branch.
         */
        val textRepresentation get() = when(value) {
            in 0..9 -> App.getInstance().getString(R.string.badReception)
            in 10..14 -> App.getInstance().getString(R.string.mediumReception)
            in 15..19 -> App.getInstance().getString(R.string.goodReception)
            else -> App.getInstance().getString(R.string.excellentReception)
        }

        val picto get() = when(value){
            in 0..9 -> ContextCompat.getDrawable(App.getInstance(), R.drawable.signal_1)
            in 10..14 -> ContextCompat.getDrawable(App.getInstance(), R.drawable.signal_2)
            in 15..19 -> ContextCompat.getDrawable(App.getInstance(), R.drawable.signal_3)
            else -> ContextCompat.getDrawable(App.getInstance(), R.drawable.signal_4)
        }

        /**
         * Uses only three bands: 15 and above, like any other value outside 0–14, is green.
         */
        val color get() = when(value){
            in 0..9 -> ContextCompat.getColor(App.getInstance(), R.color.primary_red)
            in 10..14 -> ContextCompat.getColor(App.getInstance(), R.color.primary_orange)
            else -> ContextCompat.getColor(App.getInstance(), R.color.primary_green)
        }
    }

    /**
     * Keys are uppercase, unlike the lowercase keys of the outer object. id, LATITUDE and
     * LONGITUDE are read without a try, so a missing one throws out of the constructor.
     */
    data class GpsLocation(val jsonRepresentation: JSONObject?) {
        val remoteIdentifier = jsonRepresentation?.getString("id")
        val index = try { jsonRepresentation?.getInt("INDEX") } catch(e: Exception) { null }
        val accuracy = try { jsonRepresentation?.getInt("ACCURACY") } catch(e: Exception) { null }
        var coordinates: LatLng? = null
        val alarm = try { jsonRepresentation?.getBoolean("ALARME") ?: false } catch(e: Exception) { false }
        /**
         * A missing or unparsable TIME gives Date(0), the Unix epoch, rather than null.
         */
        val date: Date = try { TimeFormatter.getDate(jsonRepresentation?.getString("TIME")) } catch(e: Exception) { Date(0) }

        init {
            val latitude = jsonRepresentation?.getDouble("LATITUDE")
            val longitude = jsonRepresentation?.getDouble("LONGITUDE")
            // coordinates is null only when jsonRepresentation is null. A missing key already
            // threw at the getDouble calls above.
            coordinates = if(latitude != null && longitude != null) LatLng(latitude, longitude) else null
        }

        fun isAlarm() = alarm
    }

    enum class ProductCategory {
        beacon;
        val displayName get() = when(this) {
            beacon -> App.getInstance().getString(R.string.beacons)
        }
        /**
         * Builds a new list on each access. beacon contributes the single CtesWFBL.MTYPE_BEACON
         * type.
         */
        val types: ArrayList<Int> get() {
            var types = ArrayList<Int>()
            when(this) {
                beacon -> types.add(CtesWFBL.MTYPE_BEACON)
            }
            return types
        }
        /**
         * The small flag is not used; beacon always gets location_pin.
         */
        fun getPicture(small: Boolean) = when(this) {
            beacon -> ContextCompat.getDrawable(App.getInstance(), R.drawable.location_pin)
        }
    }

    data class BeaconData(val jsonRepresentation: JSONObject) {
        var uuid = jsonRepresentation.getString("uuid")
        /**
         * valueOf matches the constant names iBeacon and eddystone, not stringValue. Any other
         * type value throws IllegalArgumentException, and any of the three missing keys throws
         * JSONException out of the constructor.
         */
        var type: ConnectedObject.BeaconData.BeaconType? = ConnectedObject.BeaconData.BeaconType.valueOf(jsonRepresentation.getString("type"))
        var location = jsonRepresentation.getString("room")

        enum class BeaconType(val stringValue: String) {
            iBeacon("IBeacon"), eddystone("Eddystone")
        }
    }
}
