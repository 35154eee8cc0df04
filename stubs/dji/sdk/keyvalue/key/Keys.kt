/*
 * Stand-in for the DJI SDK and its aircraft (see README): the keys the app reads, sets and runs.
 * A key info names one value or action of one part of the aircraft; a key adds the component.
 */
package dji.sdk.keyvalue.key

import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.common.Velocity3D
import dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel
import dji.sdk.keyvalue.value.flightcontroller.RemoteControllerFlightMode
import dji.sdk.keyvalue.value.product.ProductType

/** Compared by identity, so two parts' keys of the same name stay apart. */
class DJIKeyInfo<T>(val name: String)

data class DJIKey<T>(val info: DJIKeyInfo<T>, val index: ComponentIndexType)

object KeyTools {
    @JvmStatic
    fun <T> createKey(info: DJIKeyInfo<T>): DJIKey<T> = createKey(info, ComponentIndexType.LEFT_OR_MAIN)

    @JvmStatic
    fun <T> createKey(info: DJIKeyInfo<T>, index: ComponentIndexType): DJIKey<T> = DJIKey(info, index)
}

object FlightControllerKey {
    val KeyConnection = DJIKeyInfo<Boolean>("Connection")
    val KeyGPSSatelliteCount = DJIKeyInfo<Int>("GPSSatelliteCount")
    val KeyGPSSignalLevel = DJIKeyInfo<GPSSignalLevel>("GPSSignalLevel")
    val KeyRemoteControllerFlightMode = DJIKeyInfo<RemoteControllerFlightMode>("RemoteControllerFlightMode")
    val KeyAircraftLocation3D = DJIKeyInfo<LocationCoordinate3D>("AircraftLocation3D")
    val KeyHomeLocation = DJIKeyInfo<LocationCoordinate2D>("HomeLocation")
    val KeyAltitude = DJIKeyInfo<Double>("Altitude")
    val KeyCompassHeading = DJIKeyInfo<Double>("CompassHeading")
    val KeyAircraftVelocity = DJIKeyInfo<Velocity3D>("AircraftVelocity")
    val KeyGoHomeHeight = DJIKeyInfo<Int>("GoHomeHeight")
    val KeyMultipleFlightModeEnabled = DJIKeyInfo<Boolean>("MultipleFlightModeEnabled")
    val KeyStartTakeoff = DJIKeyInfo<Unit>("StartTakeoff")
    val KeyStartAutoLanding = DJIKeyInfo<Unit>("StartAutoLanding")
    val KeyConfirmLanding = DJIKeyInfo<Unit>("ConfirmLanding")
    val KeyStartGoHome = DJIKeyInfo<Unit>("StartGoHome")
    val KeyStopGoHome = DJIKeyInfo<Unit>("StopGoHome")
}

object RemoteControllerKey {
    val KeyConnection = DJIKeyInfo<Boolean>("Connection")
}

object ProductKey {
    val KeyProductType = DJIKeyInfo<ProductType>("ProductType")
}

object BatteryKey {
    val KeyChargeRemainingInPercent = DJIKeyInfo<Int>("ChargeRemainingInPercent")
}

object AirLinkKey {
    val KeySignalQuality = DJIKeyInfo<Int>("SignalQuality")
}
