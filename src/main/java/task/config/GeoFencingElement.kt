/*
 * Describes a geofence as a center point and per-axis radii, where -1.0 marks a value as unset.
 */
package task.config

import app.monitor.geo.GeoBounds

data class GeoFencingElement(
    val centerLat: Double = -1.0,
    val centerLon: Double = -1.0,
    val radiusLat: Double = -1.0,
    val radiusLon: Double = -1.0,
) {
    /**
     * Builds a new GeoBounds on every access.
     */
    val geoBounds
        get() = GeoBounds(centerLat, centerLon, radiusLat, radiusLon)

    /**
     * Any single -1.0 makes this false; for example, centerLat 0.0 with the default radii still
     * returns false.
     */
    fun isSet() = centerLat != -1.0 && centerLon != -1.0 && radiusLat != -1.0 && radiusLon != -1.0
}
