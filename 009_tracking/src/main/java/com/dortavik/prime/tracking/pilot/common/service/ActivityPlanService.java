/*
 * Declares lookups and writes for pilot activity plans. Lookups go by activity id, tracking id,
 * node sequence or node event type, and many return maps keyed by activity id for batch callers.
 * Other methods create, save, update or delete plans. The rest derive pilot information such as
 * incoming, outgoing and driving pilots or feedback data.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeEventType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotFeedbackDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.DrivingPilotsInfo;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotLookupDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotTripDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ActivityPlanService {

  List<PilotActivityPlan> findAllActivePlanByPilotActivityId(Long activityId);

  List<PilotActivityPlan> findAllActivePlanByPilotActivityIdIn(List<Long> activityId);

  List<PilotActivityPlan> findAllActivePlanByVnt(Long vntId);

  List<PilotActivityPlan> findAllPlanByPilotActivityId(Long pilotActivityId);

  List<PilotActivityPlan> findAllByPilotActivityIdOrderByNodeSequenceDesc(Long pilotActivityId);

  List<PilotLookupDto> lookupOutgoingPilots(List<Long> activityIds);

  List<PilotActivityPlan> getActivityPlansForTrackingIdAndStopSeq0(Long activityId);

  List<PilotActivityPlan> getActivityPlansForTrackingIdListAndStopSeq0(List<Long> trackingId);

  /**
   * Takes a list of tracking ids despite the singular-looking name.
   */
  List<PilotActivityPlan> getActivityPlansForTrackingIdAndSeqIsMaxSeq(List<Long> trackingIds);

  /**
   * Takes activities and plans that are already loaded, not ids, and returns lists of basic pilot
   * info keyed by a Long.
   */
  Map<Long, List<BasicPilotInfoDTO>> createPilotLookupDto(
      List<PilotActivity> activities, List<PilotActivityPlan> plans);

  Map<Long, List<PilotTripDto>> getPilotTripDto(List<Long> tripIds);

  /**
   * isActive is a boxed Boolean, so null is a possible third value besides true and false.
   */
  Map<Long, List<PilotActivityPlan>> getActivityIdToPlanMap(
      Collection<Long> activityIds, Boolean isActive);

  /**
   * Entity-based counterpart of getActivityIdToPlanMap, with no isActive argument.
   */
  Map<Long, List<PilotActivityPlan>> getActivityIdToPlanMapByActivities(Collection<PilotActivity> activities);

  /**
   * The value type is a single plan, so the map can hold at most one plan per activity id.
   */
  Map<Long, PilotActivityPlan> getActivityIdToStartPlanMap(List<Long> activityIds);

  Map<Long, PilotRole> getActivityIdToPilotRoleMap(List<Long> finalActivityIds);

  /**
   * Takes the acting user id, while the updatePlans overloads below do not.
   */
  void deletePlans(List<PilotActivityPlan> activityPlans, Long userId);

  /**
   * Overloaded for one plan or a list; neither returns the stored plans, unlike save.
   */
  void updatePlans(PilotActivityPlan plan);

  void updatePlans(List<PilotActivityPlan> plans);

  List<PilotActivityPlan> getActivityPlansForTrackingIdBasedOnNodeEvent(
      Long trackingId, NodeEventType nodeEventType);

  List<PilotActivityPlan> getActivityPlansForTrackingIdAndNodeSequenceNotMaxSequence(
      Long trackingId);

  PilotActivityPlan getActivityPlanByActivityIdAndTrackingId(Long activityId, Long trackingId);

  List<PilotActivityPlan> getActivityPlanByTrackingIdAndNodeSequence(
      Long vntId, Integer nodeSequence);

  List<PilotActivityPlan> getStartTrackingIdsForActivityIds(List<Long> activityIds);

  List<PilotActivityPlan> getEndTrackingIdsForActivityIds(List<Long> activityIds);

  List<PilotActivityPlan> getActivityPlansForTrackingIdIn(
      Collection<Long> successorVnts);

  List<PilotActivityPlan> save(List<PilotActivityPlan> pilotActivityPlans);

  List<PilotActivityPlan>
      getActivityPlansForTrackingIdAndInProgressActivitiesAndSeqIsMaxSeqAndIsActiveIsFalse(
          List<Long> trackingIds);

  List<Long> getNodeTrackingIdsForActivityIds(List<Long> activityIds);

  /**
   * Overloaded: this single-id form returns a flat list of ids, while the list form below returns
   * a map from activity id to a list of ids.
   */
  List<Long> getIncomingPilots(Long activityId);

  Map<Long, List<BasicPilotInfoDTO>> getIncomingPilotsBasicInfo(List<Long> activityIds);

  /**
   * activityAhead is a primitive boolean and must always be given; values are UserDto lists,
   * unlike the BasicPilotInfoDTO lists from getIncomingPilotsBasicInfo.
   */
  Map<Long, List<UserDto>> getOutGoingPilots(List<Long> activityIds, boolean activityAhead);

  PilotActivityPlan getMaxSequencePlanForActivityId(Long activityId);

  /**
   * sequence is a boxed Integer, and the map holds a single plan per activity id, so several plans
   * for one id cannot be returned.
   */
  Map<Long, PilotActivityPlan> getActivityIdToPlanAndSeq(List<Long> activityIds, Integer sequence);

  Map<Long, List<Long>> getIncomingPilots(List<Long> activityIds);

  List<PilotActivityPlan> getActivityPlansForTrackingsAndSeqNotEqualTo(
      List<Long> trackingIds, Integer sequence);

  Map<Long, List<PilotActivityPlan>> activityPlansWithGivenActivityIds(List<Long> finalActivityIds);

  List<PilotActivityPlan> getMaxSequencePlansForActivityIdIn(List<Long> newAllocationActivityIds);

  List<PilotFeedbackDto> getPilotInfoForFeedbackByVntIds(List<Long> vntIds);

  /**
   * Builds plans for one activity and role from TrackingDto entries; the overload below does the
   * same from NodeDto entries, and both return the created plans.
   */
  List<PilotActivityPlan> createPlansForActivityIdAndVnt(
      Long activityId, PilotRole pilotRole, List<TrackingDto> trackings);

  List<PilotActivityPlan> createPlansForActivityIdAndNodes(
      Long activityId, PilotRole pilotRole, List<NodeDto> nodeDtos);

  void updatePilotRoleOnActivityStart(PilotActivity activity, List<PilotActivity> activities);

  List<Long> getNonDryRunPilotIdsForVntId(Long vntId);

  /**
   * Looks up by tracking id alone; the form below also takes an activity id, and both yield a
   * single DrivingPilotsInfo.
   */
  DrivingPilotsInfo getDrivingPilotInfoForVnt(Long vntId);

  DrivingPilotsInfo getDrivingPilotsInfo(Long activityId, Long vntId);

  /**
   * Start plan (sequence 0) of each activity, keyed by activity id.
   */
  Map<Long, PilotActivityPlan> getActivityIdToStartPlanMapByActivities(List<PilotActivity> activities);

  /**
   * Tracking id of the activity's start plan; null when it has none.
   */
  Long getStartTrackingIdForActivityId(Long activityId);
}
