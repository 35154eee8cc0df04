/*
 * Working replacement for DJI's WPMZ library (not served to these machines; see README): the
 * route template MissionKmzBuilder fills.
 */
package com.dji.wpmzsdk.common.data

import dji.sdk.wpmz.value.mission.WaylineCoordinateParam
import dji.sdk.wpmz.value.mission.WaylineTemplateWaypointInfo

class Template {
    var waypointInfo: WaylineTemplateWaypointInfo? = null
    var coordinateParam: WaylineCoordinateParam? = null
    var useGlobalTransitionalSpeed = false
    var autoFlightSpeed = 0.0
    var payloadParam: List<Any> = emptyList()
}
