/*
 * Stand-in for the DJI SDK and its aircraft (see README): the common values its keys carry.
 */
package dji.sdk.keyvalue.value.common

enum class ComponentIndexType { LEFT_OR_MAIN, RIGHT, UP, FPV, UNKNOWN }

class LocationCoordinate2D(val latitude: Double, val longitude: Double)

class LocationCoordinate3D(val latitude: Double, val longitude: Double, val altitude: Double)

/** Metres per second north (x), east (y) and down (z). */
class Velocity3D(val x: Double = 0.0, val y: Double = 0.0, val z: Double = 0.0)
