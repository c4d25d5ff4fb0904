/*
 * Carries one planned pilot activity between callers and storage. It is built in one of three
 * ways: from a linehaul trip's node list, from a supplied list of relevant nodes plus basic pilot
 * info, or from a dry-run request that names a start and an end node. Each of these three
 * constructors sets status to PLANNED, marks the activity verified and fills an ordered plan list
 * with one ActivityPlanDto per node. getNewPilotActivity then copies the fields into a fresh
 * PilotActivity entity, taking the start and end nodes from the first and last plan entries.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.ActivityActionUserDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.InputSource;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

/**
 * For the primitive boolean fields named isVerified and isTripPlacementDryRun, Lombok generates
 * the getters isVerified() and isTripPlacementDryRun(), and getNewPilotActivity relies on those
 * names.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class PilotActivityDto {

  Long activityId;

  InputSource inputSource;

  Long associatedUserId;

  ActivityType activityType;

  String vehicleNumber;

  Long pilotId;

  String pilotEmpCode;

  boolean isVerified;

  Long createdBy;

  NodeDto associatedNode;

  String comments;

  DateTime expectedStartTime;

  DateTime expectedCompletionTime;

  DateTime actualStartTime;

  DateTime actualCompletionTime;

  DateTime manualStartTime;

  DateTime manualCompletionTime;

  ActivityActionUserDTO startedBy;

  ActivityActionUserDTO closedBy;

  DateTime previousActivityCompletionTime;

  /**
   * Defaults to false; only the relevant-node constructor sets it, and getNewPilotActivity copies
   * it into the entity's placementDryRun.
   */
  boolean isTripPlacementDryRun = false;

  String reason;

  String startNode;

  Long startNodeId;

  NodeType startNodeType;

  String endNode;

  Long endNodeId;

  NodeType endNodeType;

  ActivityStatus status;

  List<ActivityPlanDto> pilotActivityPlanList;

  Boolean drivingPilot;

  List<TripPilotDTO> coPilots;

  boolean hasStarted = false;

  Long pilotTripId;

  Boolean isETDCalculatedFromCurrentTime = false;

  Boolean isFrozenPilot = Boolean.FALSE;

  Long dutyId;

  /**
   * The trip's node list must be non-empty, since the first and last elements are read without a
   * check; associatedNode stays null in this path.
   */
  public PilotActivityDto(final LinehaulTripDto nonTripDto,
      final PilotDto pilotDto,
      final boolean drivingPilot,
      final Long associatedUserId) {
    this.vehicleNumber = nonTripDto.getVehicleNumber();
    this.pilotId = pilotDto.getId();
    this.pilotEmpCode = pilotDto.getEmpCode();
    this.setAssociatedUserId(associatedUserId);
    // A user id of 1 marks the activity AUTO and any other id marks it MANUAL; a null id leaves
    // inputSource null.
    if (associatedUserId != null) {
      this.inputSource = associatedUserId.equals(1L) ? InputSource.AUTO : InputSource.MANUAL;
    }
    this.activityType = ActivityType.DRY_RUN;
    this.isVerified = true;
    this.expectedStartTime = nonTripDto.getDispatchTimestamp();
    this.expectedCompletionTime = nonTripDto.getSchArrivalTimestamp();
    List<VehicleNodeTrackingDto> vntList = nonTripDto.getNodeList();
    // Sorting by the nodes' natural order lets index 0 serve as the start and the last index as
    // the end. The sort acts on whatever list getNodeList returned.
    Collections.sort(vntList);
    this.startNodeType = vntList.get(0).getNodeType();
    this.startNodeId = vntList.get(0).getNodeId();
    this.endNodeType = vntList.get(vntList.size() - 1).getNodeType();
    this.endNodeId = vntList.get(vntList.size() - 1).getNodeId();
    this.status = ActivityStatus.PLANNED;
    this.drivingPilot = drivingPilot;
    this.hasStarted = false;
    this.pilotActivityPlanList = new ArrayList<>();
    // Plan entries follow the sorted node order, and each one starts as NOT_REACHED with the
    // DRY_RUN role.
    for (VehicleNodeTrackingDto vnt : vntList) {
      ActivityPlanDto apDtop = new ActivityPlanDto();
      apDtop.setNodeStatus(NodeStatus.NOT_REACHED);
      apDtop.setPilotRole(PilotRole.DRY_RUN);
      apDtop.setVehicleNodeTrackingId(vnt.getId());
      apDtop.setNodeType(vnt.getNodeType());
      apDtop.setNodeId(vnt.getNodeId());
      this.pilotActivityPlanList.add(apDtop);
    }
  }

  /**
   * Start, end, associatedNode and the times are set whenever there is at least one node. A single
   * node is both the start and the end.
   */
  public PilotActivityDto(String vehicleNumber, List<VehicleNodeTrackingDto> relevantNodeList,
      BasicPilotInfoDTO pilotInfo, Long associatedUserId, boolean isTripPlacementDryRun) {
    this.status = ActivityStatus.PLANNED;
    if (!CollectionUtils.isEmpty(relevantNodeList)) {
      VehicleNodeTrackingDto firstNode = relevantNodeList.get(0);
      VehicleNodeTrackingDto lastNode = relevantNodeList.get(relevantNodeList.size() - 1);
      this.associatedNode = new NodeDto();
      this.associatedNode.setNodeType(firstNode.getNodeType());
      this.associatedNode.setNodeId(firstNode.getNodeId());
      this.expectedStartTime = firstNode.getEtd();
      // When the first node has no ETD, its ETA is the fallback start time; if both are null, the
      // start stays null.
      if (expectedStartTime == null) {
        expectedStartTime = firstNode.getEta();
      }
      this.actualStartTime = firstNode.getActualOutTimestamp();
      this.expectedCompletionTime = lastNode.getEta();
      this.startNodeId = firstNode.getNodeId();
      this.startNodeType = firstNode.getNodeType();
      this.endNodeId = lastNode.getNodeId();
      this.endNodeType = lastNode.getNodeType();
    }
    if (associatedUserId != null) {
      this.inputSource = associatedUserId.equals(1L) ? InputSource.AUTO : InputSource.MANUAL;
    }
    this.associatedUserId = associatedUserId;
    // A pilot with the DRY_RUN role yields a DRY_RUN activity, and every other role yields TRIP.
    this.activityType = pilotInfo.getPilotRole().equals(PilotRole.DRY_RUN) ? ActivityType.DRY_RUN : ActivityType.TRIP;
    this.vehicleNumber = vehicleNumber;
    this.isTripPlacementDryRun = isTripPlacementDryRun;
    this.pilotId = pilotInfo.getId();
    this.pilotEmpCode = pilotInfo.getEmpCode();
    this.isVerified = true;
    this.pilotActivityPlanList = new ArrayList<>();
    // Unlike the other constructors, the driving flag comes from the pilot info rather than a
    // parameter, so it may be null.
    this.drivingPilot = pilotInfo.getDrivingPilot();
    // The node list must be non-null here even though the block above tolerates null; an empty
    // list leaves the plan list empty.
    for (int i = 0; i < relevantNodeList.size(); i++) {
      VehicleNodeTrackingDto nodeDto = relevantNodeList.get(i);
      this.pilotActivityPlanList.add(new ActivityPlanDto(nodeDto, pilotInfo.getPilotRole()));
    }
  }

  /**
   * Builds a two-node dry run from an explicit start and end node instead of a trip's node list.
   */
  public PilotActivityDto(final PilotDryRunRequestDto dryRunRequest,
      final PilotDto pilotDto,
      final boolean drivingPilot,
      final Long associatedUserId) {
    this.pilotId = pilotDto.getId();
    this.pilotEmpCode = pilotDto.getEmpCode();
    this.setAssociatedUserId(associatedUserId);
    if (associatedUserId != null) {
      this.inputSource = associatedUserId.equals(1L) ? InputSource.AUTO : InputSource.MANUAL;
    }
    this.isVerified = true;
    this.activityType = ActivityType.DRY_RUN;
    this.expectedStartTime = dryRunRequest.getStartTime();
    // Completion is assumed to be four hours after the start, so a 10:00 start gives 14:00
    // expected completion. A null start time throws here.
    this.expectedCompletionTime = dryRunRequest.getStartTime().plusHours(4);

    NodeDto startNode = dryRunRequest.getStartNode();
    NodeDto endNode = dryRunRequest.getEndNode();

    this.startNodeType = startNode.getNodeType();
    this.startNodeId = startNode.getNodeId();
    this.endNodeType = endNode.getNodeType();
    this.endNodeId = endNode.getNodeId();
    this.status = ActivityStatus.PLANNED;
    this.drivingPilot = drivingPilot;
    this.hasStarted = false;
    this.pilotActivityPlanList = new ArrayList<>();
    // The order matters: the start node goes first and the end node last, matching how
    // getNewPilotActivity reads the ends.
    this.pilotActivityPlanList.add(new ActivityPlanDto(startNode, PilotRole.DRY_RUN, NodeStatus.NOT_REACHED));
    this.pilotActivityPlanList.add(new ActivityPlanDto(endNode, PilotRole.DRY_RUN, NodeStatus.NOT_REACHED));
  }

  /**
   * The JsonIgnore keeps serializers from treating this factory method as a property named
   * newPilotActivity.
   */
  @JsonIgnore
  public PilotActivity getNewPilotActivity() {
    PilotActivity pilotActivity = new PilotActivity();
    pilotActivity.setActivityType(this.getActivityType());
    pilotActivity.setActivityStatus(this.getStatus());
    pilotActivity.setIsActive(true);
    pilotActivity.setVerified(this.isVerified());
    pilotActivity.setComments(this.getComments());
    // Each timestamp gets its own DateTime built from expectedStartTime. With Joda's Object
    // constructor, a null start becomes the current time rather than null.
    pilotActivity.setExpectedStartTimestamp(new DateTime(this.getExpectedStartTime()));
    pilotActivity.setExpectedStartTimeAtCreation(new DateTime(this.getExpectedStartTime()));
    pilotActivity.setExpectedCompletionTimestamp(this.getExpectedCompletionTime());
    // Requires associatedNode to be set, which only the relevant-node constructor does when its
    // list is non-empty.
    pilotActivity.setAssociatedNodeId(this.getAssociatedNode().getNodeId());
    // The associated user is recorded as both the creator and the last updater of the new entity.
    pilotActivity.setCreatedBy(this.getAssociatedUserId());
    pilotActivity.setLastUpdatedBy(this.getAssociatedUserId());
    pilotActivity.setInputSource(this.getInputSource());
    pilotActivity.setVehicleNumber(this.getVehicleNumber());
    pilotActivity.setDrivingPilot(this.getDrivingPilot());
    pilotActivity.setPlacementDryRun(this.isTripPlacementDryRun());
    // Start and end come from the plan list rather than the startNodeId/endNodeId fields. An empty
    // or null list leaves them unset on the entity.
    if (!CollectionUtils.isEmpty(this.getPilotActivityPlanList())) {
      ActivityPlanDto startNode = this.getPilotActivityPlanList().get(0);
      ActivityPlanDto endNode = this.getPilotActivityPlanList().get(this.getPilotActivityPlanList().size() - 1);
      pilotActivity.setStartNodeId(startNode.getNodeId());
      pilotActivity.setStartNodeType(startNode.getNodeType());
      pilotActivity.setEndNodeId(endNode.getNodeId());
      pilotActivity.setEndNodeType(endNode.getNodeType());
    }

    return pilotActivity;
  }


}
