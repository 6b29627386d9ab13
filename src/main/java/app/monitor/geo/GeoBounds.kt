package app.monitor.geo

/**
 * A geofence: a centre and its half-extents, in degrees.
 */
data class GeoBounds(val centerLat: Double, val centerLon: Double, val radiusLat: Double, val radiusLon: Double)
