/*
 * Working replacement for DJI's WPMZ library (not served to these machines; see README).
 * generateKMZFile writes a KMZ: a zip holding wpmz/template.kml, a KML document whose wpml
 * elements carry the mission times, its config, the template's coordinate and flight settings,
 * and one Placemark per waypoint with the action groups that start there.
 */
package com.dji.wpmzsdk.manager

import android.content.Context
import android.util.Xml
import com.dji.wpmzsdk.common.data.Template
import dji.sdk.wpmz.value.mission.WaylineMission
import dji.sdk.wpmz.value.mission.WaylineMissionConfig
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.xmlpull.v1.XmlSerializer

class WPMZManager private constructor() {
    /** Nothing to set up: the writer needs no native library. */
    fun init(context: Context) = Unit

    fun generateKMZFile(path: String, mission: WaylineMission, config: WaylineMissionConfig, template: Template) {
        ZipOutputStream(FileOutputStream(path)).use { zip ->
            zip.putNextEntry(ZipEntry("wpmz/template.kml"))
            val xml = Xml.newSerializer()
            xml.setOutput(zip, "UTF-8")
            xml.startDocument("UTF-8", null)
            xml.setPrefix("", KML)
            xml.setPrefix("wpml", WPML)
            xml.startTag(KML, "kml").startTag(KML, "Document")
            xml.value("createTime", mission.createTime.toLong())
            xml.value("updateTime", mission.updateTime.toLong())
            xml.startTag(WPML, "missionConfig")
            xml.value("flyToWaylineMode", config.flyToWaylineMode)
            xml.value("finishAction", config.finishAction)
            xml.value("exitOnRCLost", config.exitOnRCLostBehavior)
            xml.value("executeRCLostAction", config.exitOnRCLostType)
            if (config.securityTakeOffHeightSet) xml.value("takeOffSecurityHeight", config.securityTakeOffHeight)
            xml.value("globalTransitionalSpeed", config.globalTransitionalSpeed)
            xml.endTag(WPML, "missionConfig")
            xml.startTag(KML, "Folder")
            template.coordinateParam?.let {
                xml.startTag(WPML, "waylineCoordinateSysParam")
                xml.value("coordinateMode", it.coordinateMode)
                if (it.waylinePositioningTypeSet) xml.value("positioningType", it.positioningType)
                xml.value("heightMode", it.altitudeMode)
                xml.endTag(WPML, "waylineCoordinateSysParam")
            }
            xml.value("autoFlightSpeed", template.autoFlightSpeed)
            val info = template.waypointInfo
            if (info != null) {
                if (info.globalFlightHeightSet) xml.value("globalHeight", info.globalFlightHeight)
                if (info.templateGlobalTurnModeSet) xml.value("globalWaypointTurnMode", info.globalTurnMode)
                val groupsByStart = info.actionGroups.groupBy { it.startIndex }
                for (waypoint in info.waypoints) {
                    xml.startTag(KML, "Placemark").startTag(KML, "Point").startTag(KML, "coordinates")
                    xml.text("${waypoint.location?.longitude},${waypoint.location?.latitude}")
                    xml.endTag(KML, "coordinates").endTag(KML, "Point")
                    xml.value("index", waypoint.waypointIndex)
                    xml.value("height", waypoint.height)
                    xml.value("waypointSpeed", waypoint.speed)
                    xml.value("gimbalPitchAngle", waypoint.gimbalPitchAngle)
                    for (group in groupsByStart[waypoint.waypointIndex].orEmpty()) {
                        xml.startTag(WPML, "actionGroup")
                        xml.value("actionGroupId", group.groupId)
                        xml.value("actionGroupStartIndex", group.startIndex)
                        xml.value("actionGroupEndIndex", group.endIndex)
                        xml.startTag(WPML, "actionTrigger")
                        xml.value("actionTriggerType", group.trigger?.triggerType)
                        xml.endTag(WPML, "actionTrigger")
                        group.actions.forEachIndexed { actionId, action ->
                            xml.startTag(WPML, "action")
                            xml.value("actionId", actionId)
                            xml.value("actionActuatorFunc", action.actionType)
                            action.takePhotoParam?.let {
                                xml.startTag(WPML, "actionActuatorFuncParam")
                                xml.value("payloadPositionIndex", it.payloadPositionIndex)
                                xml.value("fileSuffix", it.fileSuffix)
                                xml.endTag(WPML, "actionActuatorFuncParam")
                            }
                            xml.endTag(WPML, "action")
                        }
                        xml.endTag(WPML, "actionGroup")
                    }
                    xml.endTag(KML, "Placemark")
                }
            }
            xml.endTag(KML, "Folder").endTag(KML, "Document").endTag(KML, "kml")
            xml.endDocument()
            zip.closeEntry()
        }
    }

    /** One wpml element holding the value's text; a value never set is left out. */
    private fun XmlSerializer.value(name: String, value: Any?) {
        if (value == null) return
        startTag(WPML, name).text(value.toString()).endTag(WPML, name)
    }

    companion object {
        private const val KML = "http://www.opengis.net/kml/2.2"
        private const val WPML = "http://www.dji.com/wpmz/1.0.2"
        private val instance = WPMZManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
