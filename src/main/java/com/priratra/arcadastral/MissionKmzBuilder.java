/*
 * Turns an ordered list of GeoPoints into a waypoint-mission KMZ through WPMZManager. build checks
 * the inputs and prepares the target path. It then assembles three objects for generateKMZFile:
 * mission timestamps, a mission config for takeoff, RC-loss and finish behaviour, and a template.
 * The template places one waypoint per route point at the same height and speed, with the camera
 * pointed straight down, and gives each waypoint its own single-photo action group. The private
 * helpers are pure builders reached only from build, and they share no state.
 */
package com.priratra.arcadastral;

import android.content.Context;

import com.dji.wpmzsdk.common.data.Template;
import com.dji.wpmzsdk.manager.WPMZManager;

import dji.sdk.wpmz.value.mission.ActionTakePhotoParam;
import dji.sdk.wpmz.value.mission.CameraLensType;
import dji.sdk.wpmz.value.mission.WaylineActionGroup;
import dji.sdk.wpmz.value.mission.WaylineActionInfo;
import dji.sdk.wpmz.value.mission.WaylineActionNodeList;
import dji.sdk.wpmz.value.mission.WaylineActionTreeNode;
import dji.sdk.wpmz.value.mission.WaylineActionTrigger;
import dji.sdk.wpmz.value.mission.WaylineActionTriggerType;
import dji.sdk.wpmz.value.mission.WaylineActionType;
import dji.sdk.wpmz.value.mission.WaylineActionsRelationType;
import dji.sdk.wpmz.value.mission.WaylineAltitudeMode;
import dji.sdk.wpmz.value.mission.WaylineCoordinateMode;
import dji.sdk.wpmz.value.mission.WaylineCoordinateParam;
import dji.sdk.wpmz.value.mission.WaylineDroneInfo;
import dji.sdk.wpmz.value.mission.WaylineExitOnRCLostAction;
import dji.sdk.wpmz.value.mission.WaylineExitOnRCLostBehavior;
import dji.sdk.wpmz.value.mission.WaylineFinishedAction;
import dji.sdk.wpmz.value.mission.WaylineFlyToWaylineMode;
import dji.sdk.wpmz.value.mission.WaylineLocationCoordinate2D;
import dji.sdk.wpmz.value.mission.WaylineLocationCoordinate3D;
import dji.sdk.wpmz.value.mission.WaylineMission;
import dji.sdk.wpmz.value.mission.WaylineMissionConfig;
import dji.sdk.wpmz.value.mission.WaylinePositioningType;
import dji.sdk.wpmz.value.mission.WaylineTemplateWaypointInfo;
import dji.sdk.wpmz.value.mission.WaylineWaypoint;
import dji.sdk.wpmz.value.mission.WaylineWaypointPitchMode;
import dji.sdk.wpmz.value.mission.WaylineWaypointTurnMode;
import dji.sdk.wpmz.value.mission.WaylineWaypointYawMode;
import dji.sdk.wpmz.value.mission.WaylineWaypointYawParam;
import dji.sdk.wpmz.value.mission.WaylineWaypointYawPathMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MissionKmzBuilder {
    private MissionKmzBuilder() {}

    /**
     * The checks must stay ahead of any file work, so that invalid input never deletes an existing
     * KMZ. speedMs is not range-checked here. It reaches the template and every waypoint
     * unchanged, while the config raises only the transitional speed to at least 2: speedMs 1.5
     * gives auto-flight 1.5 and transitional 2.0.
     */
    public static File build(Context context, File kmzFile, List<GeoPoint> routePoints,
                             double altitudeM, double speedMs) throws Exception {
        if (routePoints == null || routePoints.size() < 2) throw new IllegalArgumentException("Mission needs at least 2 photo waypoints");
        if (altitudeM < 20.0 || altitudeM > 200.0) throw new IllegalArgumentException("Mission altitude must be between 20 m and 200 m AGL");
        // This runs after the lower-bound check, so a null list fails with the first message and
        // never reaches size() here.
        if (routePoints.size() > 65_000) throw new IllegalArgumentException("Mission exceeds 65,000 photo waypoints");

        File parent = kmzFile.getParentFile();
        // A kmzFile with no parent, such as a bare relative name, skips folder creation and is
        // written relative to the working directory.
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IllegalStateException("Cannot create mission folder");
        // The old file is removed first, so the existence and length check after generation can
        // only pass on output written by this call.
        if (kmzFile.exists() && !kmzFile.delete()) throw new IllegalStateException("Cannot replace previous mission file");

        WaylineMission mission = new WaylineMission();
        // The millisecond clock is stored as a double, and creation and update times get the
        // identical value.
        double now = System.currentTimeMillis();
        mission.setCreateTime(now);
        mission.setUpdateTime(now);
        WaylineMissionConfig missionConfig = createMissionConfig(altitudeM, speedMs);
        Template template = createTemplate(routePoints, altitudeM, speedMs);

        WPMZManager.getInstance().generateKMZFile(kmzFile.getAbsolutePath(), mission, missionConfig, template);
        // generateKMZFile is not relied on to signal failure by itself, so a missing or
        // zero-length file is turned into an exception here.
        if (!kmzFile.isFile() || kmzFile.length() <= 0L) throw new IllegalStateException("DJI WPML generator did not create the mission KMZ");
        return kmzFile;
    }

    private static WaylineMissionConfig createMissionConfig(double altitudeM, double speedMs) {
        WaylineMissionConfig config = new WaylineMissionConfig();
        config.setFlyToWaylineMode(WaylineFlyToWaylineMode.SAFELY);
        config.setFinishAction(WaylineFinishedAction.GO_HOME);
        config.setDroneInfo(new WaylineDroneInfo());
        // altitudeM is at least 20 after validation, so min(20, altitudeM) is always 20 and the
        // clamp always yields 20. For example, altitude 120 gives min 20, then max(2, 20) = 20.
        config.setSecurityTakeOffHeight(Math.max(2.0, Math.min(20.0, altitudeM)));
        config.setIsSecurityTakeOffHeightSet(true);
        config.setExitOnRCLostBehavior(WaylineExitOnRCLostBehavior.EXCUTE_RC_LOST_ACTION);
        config.setExitOnRCLostType(WaylineExitOnRCLostAction.GO_BACK);
        // Raises slow speeds to a 2 m/s floor: speedMs 5 gives 5, and speedMs 0.5 gives 2.
        config.setGlobalTransitionalSpeed(Math.max(2.0, speedMs));
        config.setPayloadInfo(new ArrayList<>());
        return config;
    }

    private static Template createTemplate(List<GeoPoint> routePoints, double altitudeM, double speedMs) {
        Template template = new Template();
        template.setWaypointInfo(createWaypointInfo(routePoints, altitudeM, speedMs));
        template.setCoordinateParam(createCoordinateParam());
        // With the global transitional speed flag on, the config's clamped value drives transit,
        // while autoFlightSpeed keeps the raw speedMs.
        template.setUseGlobalTransitionalSpeed(true);
        template.setAutoFlightSpeed(speedMs);
        template.setPayloadParam(new ArrayList<>());
        return template;
    }

    private static WaylineCoordinateParam createCoordinateParam() {
        WaylineCoordinateParam param = new WaylineCoordinateParam();
        param.setCoordinateMode(WaylineCoordinateMode.WGS84);
        param.setPositioningType(WaylinePositioningType.GPS);
        param.setIsWaylinePositioningTypeSet(true);
        // Heights are taken relative to the takeoff point, so altitudeM is height above the start
        // point rather than above sea level or the ground under each waypoint.
        param.setAltitudeMode(WaylineAltitudeMode.RELATIVE_TO_START_POINT);
        return param;
    }

    /**
     * Builds two lists in step, waypoints and groupActions. Entry i of groupActions belongs to
     * waypoint i, and createActionGroups relies on that position to set each group's start and end
     * index.
     */
    private static WaylineTemplateWaypointInfo createWaypointInfo(List<GeoPoint> routePoints, double altitudeM, double speedMs) {
        List<WaylineWaypoint> waypoints = new ArrayList<>();
        List<List<WaylineActionInfo>> groupActions = new ArrayList<>();
        for (int i = 0; i < routePoints.size(); i++) {
            GeoPoint point = routePoints.get(i);
            WaylineWaypoint waypoint = new WaylineWaypoint();
            waypoint.setWaypointIndex(i);
            waypoint.setLocation(new WaylineLocationCoordinate2D(point.getLatitude(), point.getLongitude()));
            waypoint.setHeight(altitudeM);
            // Ellipsoid height gets the same number as relative height, and no geoid or terrain
            // correction is applied.
            waypoint.setEllipsoidHeight(altitudeM);
            waypoint.setSpeed(speedMs);
            waypoint.setUseGlobalTurnParam(true);
            // A pitch of -90 points the gimbal straight down at every waypoint. It takes effect
            // because the template pitch mode is set to use point settings.
            waypoint.setGimbalPitchAngle(-90.0);
            WaylineWaypointYawParam yaw = new WaylineWaypointYawParam();
            yaw.setEnableYawAngle(false);
            yaw.setYawAngle(0.0);
            yaw.setYawMode(WaylineWaypointYawMode.FOLLOW_WAYLINE);
            yaw.setYawPathMode(WaylineWaypointYawPathMode.FOLLOW_BAD_ARC);
            yaw.setPoiLocation(new WaylineLocationCoordinate3D(0.0, 0.0, 0.0));
            waypoint.setYawParam(yaw);
            // The per-waypoint yaw param is used instead of the global one, though both are set to
            // follow the wayline.
            waypoint.setUseGlobalYawParam(false);
            waypoint.setIsWaylineWaypointYawParamSet(true);
            waypoints.add(waypoint);
            List<WaylineActionInfo> actions = new ArrayList<>();
            // Each waypoint gets a freshly built action and its own list, so no action instance is
            // shared between groups.
            actions.add(createPhotoAction());
            groupActions.add(actions);
        }

        WaylineTemplateWaypointInfo info = new WaylineTemplateWaypointInfo();
        info.setWaypoints(waypoints);
        info.setActionGroups(createActionGroups(groupActions));
        info.setGlobalFlightHeight(altitudeM);
        info.setIsGlobalFlightHeightSet(true);
        // The aircraft stops at each waypoint and travels in straight lines between them, so each
        // arrival-triggered photo is taken at a defined point.
        info.setGlobalTurnMode(WaylineWaypointTurnMode.TO_POINT_AND_STOP_WITH_DISCONTINUITY_CURVATURE);
        info.setUseStraightLine(true);
        info.setIsTemplateGlobalTurnModeSet(true);
        WaylineWaypointYawParam globalYaw = new WaylineWaypointYawParam();
        globalYaw.setYawMode(WaylineWaypointYawMode.FOLLOW_WAYLINE);
        globalYaw.setPoiLocation(new WaylineLocationCoordinate3D(0.0, 0.0, 0.0));
        info.setGlobalYawParam(globalYaw);
        info.setIsTemplateGlobalYawParamSet(true);
        info.setPitchMode(WaylineWaypointPitchMode.USE_POINT_SETTING);
        return info;
    }

    /**
     * Makes one group per waypoint that has actions and skips null or empty entries. groupId comes
     * from groups.size(), so ids stay contiguous even when entries are skipped. For example,
     * actions only at waypoints 0 and 2 give groups with ids 0 and 1, covering indices 0..0 and
     * 2..2.
     */
    private static List<WaylineActionGroup> createActionGroups(List<List<WaylineActionInfo>> groupedActions) {
        List<WaylineActionGroup> groups = new ArrayList<>();
        for (int waypointIndex = 0; waypointIndex < groupedActions.size(); waypointIndex++) {
            List<WaylineActionInfo> actions = groupedActions.get(waypointIndex);
            if (actions == null || actions.isEmpty()) continue;
            WaylineActionGroup group = new WaylineActionGroup();
            group.setGroupId(groups.size());
            group.setStartIndex(waypointIndex);
            group.setEndIndex(waypointIndex);
            group.setActions(actions);
            WaylineActionTrigger trigger = new WaylineActionTrigger();
            // REACH_POINT fires the group when the aircraft arrives at that group's single
            // waypoint, since start and end index are equal.
            trigger.setTriggerType(WaylineActionTriggerType.REACH_POINT);
            group.setTrigger(trigger);
            List<WaylineActionNodeList> nodeLists = new ArrayList<>();
            WaylineActionNodeList rootList = new WaylineActionNodeList();
            List<WaylineActionTreeNode> rootNodes = new ArrayList<>();
            WaylineActionTreeNode rootNode = new WaylineActionTreeNode();
            // The action tree has two levels. The root list holds one SEQUENCE node whose child
            // count equals the number of actions, so the leaf list that follows must contain
            // exactly that many nodes.
            rootNode.setNodeType(WaylineActionsRelationType.SEQUENCE);
            rootNode.setChildrenNum(actions.size());
            rootNodes.add(rootNode);
            rootList.setNodes(rootNodes);
            nodeLists.add(rootList);
            WaylineActionNodeList leafList = new WaylineActionNodeList();
            List<WaylineActionTreeNode> leafNodes = new ArrayList<>();
            for (int actionIndex = 0; actionIndex < actions.size(); actionIndex++) {
                WaylineActionTreeNode node = new WaylineActionTreeNode();
                node.setNodeType(WaylineActionsRelationType.LEAF);
                // Each leaf points at an action by its position in this group's list, so the
                // actions run in list order: index 0, then 1, and so on.
                node.setActionIndex(actionIndex);
                leafNodes.add(node);
            }
            leafList.setNodes(leafNodes);
            nodeLists.add(leafList);
            group.setNodeLists(nodeLists);
            groups.add(group);
        }
        return groups;
    }

    /**
     * Builds a take-photo action on payload position 0 with an empty lens list.
     */
    private static WaylineActionInfo createPhotoAction() {
        WaylineActionInfo action = new WaylineActionInfo();
        action.setActionType(WaylineActionType.TAKE_PHOTO);

        // An empty lens list is passed through unchanged to the photo parameters.
        List<CameraLensType> retainedLenses = new ArrayList<>();
        ActionTakePhotoParam photoParam = new ActionTakePhotoParam(
                0,
                true,
                retainedLenses,
                "NRMapper");
        // The payload position index is set to 0 through its setter after construction as well.
        photoParam.setPayloadPositionIndex(0);
        action.setTakePhotoParam(photoParam);

        return action;
    }
}
