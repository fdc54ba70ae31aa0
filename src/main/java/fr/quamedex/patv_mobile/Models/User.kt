package fr.quamedex.patv_mobile.Models

import org.json.JSONObject

/**
 * Derives a user's beacon permissions from their JSON.
 */
class User(val jsonRepresentation: JSONObject) {

    val hasBeaconsRights: Boolean
        get() {
            return jsonRepresentation.optBoolean("is_admin_beacons")
        }

    val canManageBeacons: Boolean
        get() {
            val customerId = jsonRepresentation.optString("customer")

            // A missing or empty customer, or a missing is_admin_beacons (read as false), denies
            // management.
            return !customerId.isEmpty() && hasBeaconsRights
        }
}
