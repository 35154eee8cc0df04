package com.priratra.arcadastral

/**
 * A WGS84 position in degrees, as read from a boundary file and used for the survey plan.
 */
data class GeoPoint(val latitude: Double, val longitude: Double)
