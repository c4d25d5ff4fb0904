/*
 * Declares the operations on pilot activities that pilot duties are built from: lookups by duty,
 * pilot, vehicle number, vntId, trip and node, optimistic saves, duty actions, argument-free batch
 * methods that return int counts, event creation and handling, and trip metric calculation.
 * PilotActivity and PilotActivityPlan are the types passed between many of the methods, often
 * inside maps keyed by ids or by the activity itself. Start, end and delete events each have a
 * create method and a matching handle overload. Times appear both as Joda DateTime and as Long
 * values, so similar lookups are not interchangeable at the call site.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.DistanceCoveredDto;
import com.dortavik.prime.tracking.pilot.common.dto.InOutDrivingActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityCashbookDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDryRunRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotTripMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActivityCommonDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.VehiclePilotMappingDto;
import com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference.SectionDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityDeleteEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityStartEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ExcessDryRunCreationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PilotInEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

public interface ActivityService {

  PilotActivity getActivityOfDutyStartedAfterTime(Long dutyId, DateTime time);

  /**
   * Takes one status and one end node type for a whole list of duty ids and returns a flat list,
   * so any grouping per duty is left to the caller, unlike getDutyIdToActivityListMap.
   */
  List<PilotActivity> getLatestPilotActivityForDutiesAndActivityStatusAndEndingAtNodeTypeNotIn(
      List<Long> dutyIds, ActivityStatus status, NodeType endNodeType);

  /**
   * Takes no arguments and returns only an int, so which duties it acts on is chosen inside the
   * implementation; the overload taking pilotDutyIds has the same name and result type.
   */
  int extendPilotActivities();

  /**
   * The status list comes first here, while the by-pilot and by-duty variants that follow take the
   * id first and the statuses second, so argument order differs between otherwise similar lookups.
   */
  List<PilotActivity> getPilotActivitiesByStatusAndDutyIdIn(List<ActivityStatus> statuses,
      List<Long> pilotDutyIds);

  List<PilotActivity> getPilotActivitiesByPilotIdAndStatus(Long pilotId,
      List<ActivityStatus> statuses);

  /**
   * Unlike the neighbouring lookups it takes no status list, and it returns
   * PilotActivityCashbookDto objects rather than PilotActivity entities.
   */
  List<PilotActivityCashbookDto> getPilotActivitiesCashbookDtoByPilotIdAndStatus(Long pilotId);

  List<PilotActivity> getPilotActivitiesByDutyAndStatusIn(Long pilotDutyId,
      List<ActivityStatus> statuses);

  List<PilotActivity> getPilotActivitiesByDuty(Long pilotDutyId);

  List<PilotActivity> getPilotActivitiesByDutyOrderByActualStartTime(Long pilotDutyId);

  List<PilotActivity> getAllPilotActivitiesByDuty(Long dutyId);

  List<PilotActivity> getAllAllocatedPilotsByStartHubId(Long startHubId);

  /**
   * The from and to bounds are Long values here, while range lookups such as
   * activitiesTakenByPilotOnThatDate take DateTime; the boxed Integer result would throw
   * NullPointerException if it were null and unboxed to int.
   */
  Integer countActivitiesOfPilotInDates(Long pilotId, Long from, Long to);

  List<PilotActivity> getInProgressPilotActivitiesByEndHubIdAndEndHubType(Long endHubId,
      NodeType endHubType);

  List<PilotActivity> getByIdList(List<Long> activityIds);

  List<PilotActivity> findCompletedActivitiesByIdIn(List<Long> activityIds);

  /**
   * Returns a map from activity id to a list; for an id that is not a key, Map.get gives null
   * rather than an empty list.
   */
  Map<Long, List<PilotActivity>> getActivityIdToSameVehicleActivityMap(
      List<Long> pilotActivityIds);

  PilotActivity getById(Long pilotActivityId);

  PilotActivity getByIdAndIsActive(Long pilotActivityId);

  /**
   * The single-entity overload returns a PilotActivity, while the list overload returns void, so
   * nothing from a list save comes back through a return value.
   */
  PilotActivity saveOptimistic(PilotActivity pilotActivity);

  void saveOptimistic(List<PilotActivity> pilotActivities);

  List<PilotActivity> getActivitiesForPlans(List<PilotActivityPlan> pilotActivityPlans);

  List<TrackingDto> getTrackingsForActivityPlanV2(List<TrackingDto> trackingDtos, Long dutyId);

  /**
   * Returns a boxed Boolean, as do isPilotActivityFrozen, sentBonusNotification,
   * autoBeatExtendForPilotDuty and isdoneMtrfDuty; a null result would throw NullPointerException
   * when used directly in a condition, unlike the primitive boolean methods.
   */
  Boolean isTripLegClosed(List<VehicleNodeTrackingDto> legs);

  Map<Long, PilotActivity> getIdToActivityMap(Collection<Long> activityIds);

  /**
   * Declares InvalidActionException, so callers must handle a refused action; isPrimary is a
   * primitive boolean and cannot be passed as null, and the updated PilotDuty is the return value.
   */
  PilotDuty modifyPilotActivity(User currentUser, PilotDuty pilotDuty,
      HistoryTriggerSource source, PilotActionRequestDTO modifyPilotRequestDTO, boolean isPrimary)
      throws InvalidActionException;

  /**
   * Takes the same user, duty, source and request types as modifyPilotActivity but has no
   * isPrimary flag and declares no exception.
   */
  PilotDuty otherPilotActions(User currentUser, PilotDuty pilotDuty, HistoryTriggerSource source,
      PilotActionRequestDTO pilotActionRequestDTO);

  void updateActivityPlanAndHistory(PilotActivity pilotActivity,
      PilotActionRequestDTO modifyPilotRequestDTO, HistoryTriggerSource source);

  void removeActiveActivities(PilotDuty pilotDuty, HistoryTriggerSource source);

  List<PilotActivity> getActivitiesByVehicleNumberAndActualStartTimeBetweenAndStatusIn(
      String vehicleNo, DateTime startTime, DateTime endTime, List<ActivityStatus> status);

  /**
   * Starts from tracking ids; the next method builds the same map shape from plans plus an
   * id-to-activity map, which matches the type getIdToActivityMap returns.
   */
  Map<Long, List<PilotActivity>> getTrackingIdToPilotActivityMap(List<Long> trackingIds);

  Map<Long, List<PilotActivity>> createTrackingIdToPilotActivityMap(
      List<PilotActivityPlan> plans, Map<Long, PilotActivity> idToActivityMap);

  /**
   * Receives both the old and the new ActivityStatus, so an implementation can act on the
   * transition itself rather than only on the final state; it returns nothing to the caller.
   */
  void afterActivityStateChangeAsync(PilotActivity activity, ActivityStatus oldStatus,
      ActivityStatus newStatus);

  List<PilotActivity> getPilotActivitiesByDutyIdIn(List<Long> dutyIds);

  /**
   * Returns void, so any order it applies can reach the caller only through the list passed in; a
   * list that rejects modification, such as one from List.of, cannot be reordered that way.
   */
  void sortPilotActivityByExpectedStartTime(List<PilotActivity> activities);

  List<PilotActivity> getActivityIdsWithoutProperPlan();

  /**
   * Its list argument is vehicle numbers, not duty ids, with a status list and a single start node
   * id; it returns pilot ids rather than activities.
   */
  List<Long> getPilotIdsWithActivityStatusInAndPilotIdAndDutyIdInAndStartNodeId(
      List<String> vehicleNumbers, List<ActivityStatus> activityStatusList, Long startNodeId);

  PilotActivity getActivityByDutyIdAndStartNode(Long dutyId, NodeDto startNode);

  PilotActivity getFirstActivity(Long dutyId);

  /**
   * Takes the status as a String, whereas
   * getLatestPilotActivityForDutiesAndActivityStatusAndEndingAtNodeTypeNotIn uses the
   * ActivityStatus enum.
   */
  List<PilotActivity> getLatestPilotActivityForDutiesAndStatus(List<Long> dutyIds, String status);

  /**
   * Returns one VehiclePilotMappingDto for the whole list of vntIds rather than a map keyed by
   * each id.
   */
  VehiclePilotMappingDto getVehicleToPilotMap(List<Long> vntIds);

  List<PilotActivity> getByStartHubIdInAndStatusInAndActualStartTimeBetween(List<Long> hubIds,
      List<ActivityStatus> status, DateTime from, DateTime to);

  int autoCheckInPrimaryPilotOnNode();

  int autoCheckoutPrimaryPilotFromNode();

  PilotActivity getPrimaryActivityOnVnt(Long vntId);

  /**
   * Returns the common User model, while getAssociatedPilotOnVehicleAtTime returns pilot UserDto
   * objects, so two different user types come out of this interface.
   */
  User getPrimaryPilotOnVnt(Long vntId, NodeType nodeType);

  int autoBeatExtendForVendorPilots();

  /**
   * Takes a single duty id and returns a boxed Boolean, whereas autoBeatExtendForVendorPilots
   * takes nothing and returns an int.
   */
  Boolean autoBeatExtendForPilotDuty(Long dutyId);

  int extendPilotActivities(List<Long> pilotDutyIds);

  boolean isPilotActivityInProgressOrPlannedForVehicleNumber(Long pilotId, String vehicleNumber);

  PilotActivity getActivityByPilotIdAndVntId(Long userId, Long nodeTrackingId);

  PilotActivity getActivityByPilotIdAndVntIdAndStopSeqNeither0NorMax(Long userId,
      Long nodeTrackingId);

  PilotActivity getActivityByVehicleNodeTrackingId(Long vntId);

  List<PilotActivity> getActivityByPilotIdAndStatus(Long pilotId, ActivityStatus status);

  PilotActivity getActivityByPilotIdAndStatusAndStartNodeIdAndStartNodeType(Long pilotId,
      ActivityStatus status, Long startNodeId, NodeType startNodeType);

  PilotActivity getActivityByPilotIdAndStatusAndEndNodeIdAndEndNodeType(Long pilotId,
      ActivityStatus status, Long endNodeId, NodeType endNodeType);

  PilotActivity getLatestActivityByPilotIdAndStatus(Long pilotId, ActivityStatus status);

  List<PilotActivity> getActivityByPilotTripId(Long pilotTripId);

  Map<PilotActivity, List<PilotActivityPlan>> getActivityToPlanMap(List<Long> activityIds);

  /**
   * Callers can leave out checkPrime entirely, giving an empty array; a lone null second argument
   * binds to the array itself, so checkPrime then arrives as null rather than as a one-element
   * array.
   */
  PilotTripMetricsDto calculatePilotMetricsFromActivityForSameVehicleWithoutChangeover(
      PilotActivity activity, Boolean... checkPrime);

  /**
   * This overload takes its lookups from the caller: idToNodeTrackingMap keyed by Long, and
   * activityToPlanMap in the same type that fetchRelevantActivityToPlanMapForMetricCalculation
   * returns, so the two can be chained.
   */
  PilotTripMetricsDto calculatePilotMetricsFromActivityForSameVehicleWithoutChangeover(
      PilotActivity activity, Boolean includedLatestCompletedVnt, Boolean includingAwaitedVnts,
      Map<Long, VehicleNodeTrackingDto> idToNodeTrackingMap,
      Map<PilotActivity, List<PilotActivityPlan>> activityToPlanMap);

  Map<PilotActivity, List<PilotActivityPlan>> fetchRelevantActivityToPlanMapForMetricCalculation(
      PilotActivity activity);

  //Optimized method to calculate pilot metric for the given activity,
  //need to send all activities taken by pilot on that vehicle.
  //This method will ignore activities not taken on that vehicle for that pilot.

  PilotTripMetricsDto calculatePilotMetricsOptimized(
      PilotActivity activity, List<PilotActivity> relevantActivities);

  /**
   * Takes a preFetchedActivityToPlanMap of the same type as its result, so a map from an earlier
   * call can be passed back in; both maps are keyed by PilotActivity, so lookups depend on that
   * class's equals and hashCode.
   */
  Map<PilotActivity, List<PilotActivityPlan>> fetchRelevantActivityToPlanMapForMetricCalculation(
      PilotActivity activity, Map<PilotActivity, List<PilotActivityPlan>> preFetchedActivityToPlanMap);

  /**
   * Takes an activity together with its plan list, the shape of one entry in the map returned by
   * getActivityToPlanMap.
   */
  Boolean isPilotActivityFrozen(PilotActivity activity, List<PilotActivityPlan> activityPlans);

  boolean isActivityStartingRecently(PilotActivity activity);

  /**
   * Accepts any Collection of duty ids, such as a Set, where many other lookups here require a
   * List.
   */
  Map<Long, List<PilotActivity>> getDutyIdToActivityListMap(Collection<Long> dutyIds);

  Boolean sentBonusNotification(PilotDuty duty);

  /**
   * Reports its outcome as an int rather than a boolean or an exception.
   */
  int validateActivity(PilotActivityDto pilotActivityDto, PilotDuty duty);

  List<PilotActivity> getPilotActivities(List<Long> activityIds);

  /**
   * activityIdsTakenByPilotsOnThatDate returns ids, activitiesTakenByPilotsOnThatDate returns
   * lists grouped under Long keys for the same DateTime pair, and activitiesTakenByPilotOnThatDate
   * narrows the range lookup to one pilot.
   */
  List<Long> activityIdsTakenByPilotsOnThatDate(DateTime from, DateTime to);

  List<PilotActivity> activitiesCompletedBetweenThatDate(DateTime from, DateTime to);

  Map<Long, List<PilotActivity>> activitiesWithGivenTripIds(List<Long> tripIds);

  List<PilotActivity> getPilotActivitiesByDutyIdInIgnoreIsActive(List<Long> dutyIds);

  Map<Long, List<PilotActivity>> activitiesTakenByPilotsOnThatDate(DateTime from, DateTime to);

  List<PilotActivity> activitiesTakenByPilotOnThatDate(Long pilotId, DateTime from, DateTime to);

  Map<Long, List<PilotActivity>> getActivitiesForDutyIdsIn(List<Long> pilotDutyIds);

  int shiftActivityTimeWithVehicleInput();

  void setPilotTripIdNullForActivityIds(List<Long> activityIds);

  /**
   * The handle overloads are chosen by the argument's declared type at compile time, not its
   * runtime class.
   */
  void handle(PilotInEvent pilotInEvent);

  void handle(ExcessDryRunCreationEvent event);

  void handleDryRunCreationEvent(DateTime actionTime, NodeDto startNode, NodeDto endNode);

  void createAssignableActivitiesFromMatching(NodeDto startNode, DateTime time);

  /**
   * Returns, per vntId, an Integer for each ActivityType; Map.get on a type missing from an inner
   * map gives null rather than zero.
   */
  Map<Long, Map<ActivityType, Integer>> getVntIdToAllocatedPilotCountMap(
      List<Long> vntIds);

  /**
   * Returns Optional, unlike getLatestActivity(ActivityType, Long, NodeDto, NodeType), which
   * returns PilotActivity directly.
   */
  Optional<PilotActivity> getLatestActivity(List<PilotActivity> activities);

  Optional<PilotActivity> getLastActivityEndingAtNode(List<PilotActivity> activities,
      NodeDto nodeDto);

  List<PilotActivity> getAssociatedPilotActivitiesAtTime(String vehicleNumber, DateTime time);

  /**
   * The time is a Long here but a DateTime in getAssociatedPilotActivitiesAtTime; isPrime is a
   * boxed Boolean, so null is a legal argument.
   */
  List<UserDto> getAssociatedPilotOnVehicleAtTime(String vehicleNumber, Long time,
      Boolean isPrime);

  List<PilotActivity> getByVehicleNumberAndActivityStatusIsCompletedOrInProgressAndInTime(
      String vehicleNumber, Long time);

  PilotActivity getPreviousLatestCompletedActivityByVehicleNumberAndTime(String vehicleNumber,
      Long time, Boolean getLatest);

  PilotActivity getNextActivityByVehicleNumberAndTime(String vehicleNumber,
      Long time, Boolean getEarliest);

  /**
   * Overloads getPilotActivities(List), this time selecting by a DateTime range, start and end
   * NodeDto and one status instead of ids.
   */
  List<PilotActivity> getPilotActivities(DateTime from, DateTime to, NodeDto startNodeDto,
      NodeDto endNodeDto, ActivityStatus status);

  DetentionType getCwhActivityType(Long activityId);

  void handle(ActivityEndEvent activityEndEvent);

  void handle(ActivityStartEvent event);

  void handle(ActivityDeleteEvent event);

  /**
   * Returns nothing on success; a rejected manual action is reported through
   * InvalidActionException.
   */
  void validateManualActionForActivity(String vehicleNumber, Long pilotId,
      PilotDutyActionType action) throws InvalidActionException;

  Map<PilotActivity, List<PilotActivityPlan>> getActivityToPlanListMap(Long trackingId);

  /**
   * The end event takes both an end time and a completion time, while the delete and start
   * creators take one time each.
   */
  void createActivityEndEvent(PilotActivity activity, DateTime endTime, DateTime completionTime);

  void createActivityDeleteEvent(PilotActivity activity, DateTime deleteTime);

  /**
   * Lombok inserts its NonNull null check only into methods with a body, so on this abstract
   * declaration the annotation marks the requirement without enforcing it.
   */
  void createActivityStartEvent(@NonNull PilotActivity activity, DateTime actionTimeLong);

  Boolean isdoneMtrfDuty(List<PilotActivity> activities);

  void createDryRunWovFromDryRunRequestDto(PilotDryRunRequestDto requestDto);

  List<SectionDto> getSectionsOfActivitiesCompletedInBewteen(Long id, Long id2);

  List<PilotActivity> findByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndActualCompletionTimeBetweenAndIsActiveIsTrue(Long startNodeId, NodeType startNodeType, Long endNodeId,
      NodeType endNodeType, DateTime from, DateTime to);

  List<PilotActivity> getDryRunWoVActivitiesFromNode(DateTime from, DateTime to, NodeDto startNodeDto);

  PilotActivityCommonDto convertToActivityDto(PilotActivity activity, PilotRole inOnly);

  InOutDrivingActivityDto getInOutDrivingActivity(Long vntId);

  List<PilotActivity> getIncomingPilotsOnVnt(Long vntId);

  boolean isPilotEmergencyAdvanceAllowed(Long pilotId, String vehicleNumber);

  PilotActivity getLatestActivity(ActivityType activityType, Long pilotId, NodeDto nodeDto,
      NodeType nodeType);

  PilotActivity getPreviousActivity(Long pilotId, Long plannedStartTime, ActivityStatus activityStatus);

  /**
   * Uses the commons-lang3 Pair, each holding two NodeDto values, with a list of them under each
   * Long key.
   */
  Map<Long, List<Pair<NodeDto, NodeDto>>> getTripIdToSectionListMap(
      List<PilotActivity> todaysDryRunActivities);

  boolean checkForScrapTyreDialog(PilotDuty duty);

  PilotActivity getLastCompletedActivity(PilotDuty duty);

  void publishEventToCashBook(PilotActivity activity, Long time);

  List<ActivityInfoDto> getRecentActivities(Integer limit, DateTime dateTime, SectionDto sectionDto);

  void createAllocationChangeEvent(Long dutyId);

  Map<Long, PilotActivity> getPlanIdToActivityMap(List<PilotActivityPlan> plans);

  /**
   * The project's own util Pair is written out in full because the simple name Pair is already
   * bound to the commons-lang3 import; the two Pair types are not interchangeable.
   */
  Set<com.dortavik.prime.tracking.pilot.common.util.Pair<DetentionType, Long>> getDetentionTypeForPilotTrip(List<Long> tripIds);

  Boolean isCwhDutyChargeToBePaid(List<PilotActivity> relevantActivities);

  List<PilotActivity> getInactiveActivitiesForDutyId(Long dutyId);

  PilotActivity getFirstPlannedActivity(Long dutyId);

  DistanceCoveredDto getDistanceCoveredOnActivity(PilotActivity activity);

  /**
   * The list overload returns only a Double per Long key, whereas the single-activity form returns
   * a DistanceCoveredDto.
   */
  Map<Long, Double> getDistanceCoveredOnActivity(List<PilotActivity> activities);

  Long getStartVntOfActivity(Long activityId);

  String getActivitySequenceFromPilotActivity(PilotActivity pilotActivity);

  String getNodeNameFromNodeTypeAndNodeId(NodeType nodeType, Long nodeId);

  Boolean isPilotOnVehicleAtTime(Long pilotId, String vehicleNumber, DateTime dateTime);

  /**
   * Takes a status list but returns a single PilotActivity, not a list.
   */
  PilotActivity findByPilotDutyIdAndPilotIdAndActivityStatusIn(Long dutyId, Long pilotId, List<ActivityStatus> activityStatusList);

  PilotActivity getPrimaryPilotActivity(Long pilotId);

  /**
   * Active activities of the duties in one of the statuses whose expected start is after
   * startTime (epoch millis).
   */
  List<PilotActivity> getPilotActivitiesByStatusInAndDutyIdInAndExpectedStartTimeGreaterThan(
      List<ActivityStatus> activityStatuses, List<Long> dutyIds, Long startTime);

  /**
   * For each activity id of the duty map, the activity of the same duty, in one of the statuses,
   * that ends at that activity's start node before it starts (the latest such); activities not
   * in activityIdToActivityMap or without such a predecessor are left out.
   */
  Map<Long, PilotActivity> getPilotActivitiesEndingAtNodeForDutyIds(
      Map<Long, PilotDuty> activityIdToDutyMap, List<String> activityStatuses,
      Map<Long, PilotActivity> activityIdToActivityMap);

  /**
   * The duty's active activity in the status starting at the node with the earliest expected
   * start; null when there is none.
   */
  PilotActivity findFirstActivityByDutyIdAndStartNodeAndStatus(Long dutyId, NodeDto startNode,
      ActivityStatus activityStatus);

  /**
   * Sets the trip's pilots (as a manual allocation does) with the given placement dry-run flag.
   */
  void updateTripPilots(PilotManagementTripDto pilotManagementTripDto,
      boolean isTripPlacementDryRun) throws Exception;

}
