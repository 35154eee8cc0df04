/*
 * Stand-in for the DJI SDK and its aircraft (see README): the stages SDKManager.init reports.
 */
package dji.v5.common.register

enum class DJISDKInitEvent { START_TO_INITIALIZE, INITIALIZE_COMPLETE }
