/*
 * Maps the platform's notification codes to enum constants and chooses a display icon for each.
 * from looks codes up in a map built once from every constant's platformRepresentation.
 * displayIcon loads the matching drawable from the application context on every access and tints
 * it with the primary color. NotificationCategory pairs each category with a string value.
 */
package fr.quamedex.patv_mobile.Models

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import fr.quamedex.patv_mobile.R

enum class NotificationType(val platformRepresentation: String) {
    unknown (""),
    good ("CAVA"),
    serviceRequired ("CART"),
    badSociability ("SOCBAD"),
    goodSociability ("SOCBON"),
    goodSleep ("SOMBON"),
    badSleep ("SOMBAD"),
    coordination ("CONSANI"),
    bad ("CAVAPAS"),
    goodAppetite ("APPBON"),
    badAppetite ("APPBAD"),
    notHere ("PASLA"),
    backHome ("RELA"),
    badMood ("MORBAD"),
    goodMood ("MORBON"),
    other ("AUT"),
    photoAdded ("ADDPHOTO"),
    noMovement1 ("NOMOVE1"),
    emergencyCall ("URG"),
    laPosteServiceRequest ("LPSRVREQ"),
    announcement ("INTERMED"),
    prevention ("PREV"),
    followUpBook ("CBO"),
    conciergeryCall ("CAR"),
    lunaMobileAlert ("ALERT"),
    alertGeofencing ("ALERTGFC"),
    locationRequest ("REQUEST_LOCATION"),
    supervisionLost ("SUPERVISION_LOST"),
    supervisionOk ("SUPERVISION_OK"),
    battery ("BAT"),
    deviceOff ("OFF_DEVICE"),
    deviceOn ("STARTED_DEVICE"),
    incomingCall ("IN"),
    outgoingCall ("OUT");

    companion object {
        /**
         * Keys are the codes as they stand, and the empty code of unknown is a key too, so
         * from("") also returns unknown.
         */
        private val map = NotificationType.values().associateBy(NotificationType::platformRepresentation)
        /**
         * Lookup is exact and case-sensitive: "CAVA" gives good, while "cava" or any unlisted code
         * falls back to unknown.
         */
        fun from(platformRepresentation: String): NotificationType = map[platformRepresentation]
                ?: unknown
    }

    enum class NotificationCategory(val stringValue: String) {
        all("all_notifications"), devices("sensors_notifications"),
        followUp("for_caregivers_notifications"), location("locations_notifications");
    }

    val displayIcon: Drawable? get() {
        // Several types share one icon, for example both sleep types use sommeil; unknown, other
        // and any type not listed here fall to the else branch.
        val iconDrawableId = when (this) {
            serviceRequired ->
                R.drawable.notification_service_needed
            good ->
                R.drawable.smiley1
            badSociability, goodSociability ->
                R.drawable.notification_social
            goodSleep, badSleep ->
                R.drawable.sommeil
            coordination ->
                R.drawable.recommandation
            bad ->
                R.drawable.smiley2
            notHere ->
                R.drawable.pasla
            badAppetite, goodAppetite ->
                R.drawable.appetit
            backHome ->
                R.drawable.rela
            badMood, goodMood ->
                R.drawable.moral
            photoAdded ->
                R.drawable.photo_upload
            noMovement1 ->
                R.drawable.no_movement_notification
            emergencyCall, conciergeryCall, lunaMobileAlert ->
                R.drawable.emergency_call_notification
            laPosteServiceRequest ->
                R.drawable.logo_app
            announcement ->
                R.drawable.annonce
            prevention ->
                R.drawable.prevention
            followUpBook ->
                R.drawable.follow_up_book
            incomingCall, outgoingCall ->
                R.drawable.phone_call
            alertGeofencing, locationRequest ->
                R.drawable.location_pin
            supervisionLost ->
                R.drawable.supervision_ko
            supervisionOk ->
                R.drawable.supervision_ok
            battery ->
                R.drawable.battery_fully_charged
            deviceOff, deviceOn ->
                R.drawable.on_off
            else ->
                R.drawable.autre
        }

        val displayIcon = ContextCompat.getDrawable(App.getInstance(), iconDrawableId)
        // The emergency icon, shared by emergencyCall, conciergeryCall and lunaMobileAlert, keeps
        // its own colors, while every other icon gets the tint.
        if (iconDrawableId != R.drawable.emergency_call_notification) {
            // mutate gives this drawable its own state, so the color filter does not carry over to
            // other drawables loaded from the same resource.
            displayIcon?.mutate()?.setColorFilter(
                    ContextCompat.getColor(App.getInstance(), R.color.primary),
                    PorterDuff.Mode.SRC_ATOP)
        }
        // When getDrawable returns null, the safe calls skip the tint and null is returned.
        return displayIcon
    }
}
