/*
 * Stand-in for the DJI SDK and its aircraft (see README): flight-controller values.
 */
package dji.sdk.keyvalue.value.flightcontroller

enum class GPSSignalLevel { LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, UNKNOWN }

enum class RemoteControllerFlightMode { P, S, T }
