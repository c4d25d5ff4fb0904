/*
 * Declares the pilot duty lifecycle and lookups over PilotDuty. Queries select duties by pilot
 * ids, duty states, reporting node, windows on reporting, creation, completion or closing time,
 * and earlier or next duties of a pilot. Lifecycle methods create, update, accept, mark out,
 * modify and delete duties, and several handleEvent overloads take creation, auto check-in,
 * reporting, start and end events. Results come as PilotDuty entities, DTOs, maps keyed by Long
 * and an Optional rest Duration.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDutyDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.enums.DutyDeletionReason;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotCovidDetails;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyCreationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyStartEvent;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public interface DutyService {

  List<PilotDuty> getByPilotsOnDutyBetweenAndReportingNode(NodeDto nodeDto,
      List<Long> pilotIdList, DateTime fromTime, DateTime toTime);

  /**
   * Duty states are raw Strings here, while getDutiesByIdInAndStatusIn and the latest-duty lookups
   * take PilotDutyState values.
   */
  List<PilotDuty> getPilotDutiesByPilotIdInAndStatusIn(List<Long> pilotIds, List<String> dutyStates);

  List<PilotDuty> getByDutyStateInAndIsConfirmedAndReportingNodeAndIsActive(
      List<String> dutyStates, Boolean isConfirmed, Long nodeId, Boolean isActive);

  List<PilotDto> getNotAcceptedDutyPilotsAtHub(String nodeCode);

  PilotDuty findOne(Long dutyId);

  PilotDuty getActiveDuty(Long pilotId);

  List<PilotDuty> getPilotDutiesById(List<Long> ids);

  PilotDuty getLatestDutyByUserId(Long pilotId);

  List<PilotDuty> getAllDutyForUserId(Long userId, int offset, int size);

  Boolean updatePilotDutyOnActivityDelete(PilotActivity pilotActivity, String actionReason);

  /**
   * forced is a primitive boolean here, while processDutyAccept takes a boxed Boolean forced that
   * can be null.
   */
  PilotDuty modifyDutyStatus(User user, PilotDuty pilotDuty, PilotActionRequestDTO actionRequest,
      boolean forced) throws InvalidActionException;

  void processDutyAccept(PilotDuty duty, DateTime actionTime, Boolean forced);

  void processDutyOut(PilotDuty duty, DateTime actionTime, String outLocType, Long locationId);

  void correctUnShiftedLeaves(DateTime fromDate, DateTime toDate, List<Long> pilotIds);

  PilotDuty findPreviousCompletedDutyForPilotIdAndRecentCompletedDuty(Long pilotId, Long dutyId);

  PilotDuty createAndSaveNewInProgressPilotDuty(Long pilotId, NodeDto node, DateTime date);

  /**
   * The latest duty per pilot comes in three shapes: a Long-to-Long map here, a list of entities
   * next, and a Long-to-PilotDuty map after that.
   */
  Map<Long, Long> getPilotIdToLatestDutyIdMap(List<Long> pilots, List<PilotDutyState> pilotDutyStates);

  List<PilotDuty> getLatestDutyForPilotIdsAndDutyStates(List<Long> pilotIdList, List<PilotDutyState> dutyStateList);

  Map<Long, PilotDuty> getLatestDutyOfDutyStateForPilotIdIn(
      List<Long> pilotIds, List<PilotDutyState> pilotDutyStates);

  /**
   * Takes one PilotDutyState, while the three lookups above take a list of states.
   */
  PilotDuty getLastDutyByPilotIdAndStatusIn(Long pilotId, PilotDutyState startedState);

  /**
   * vntId and dutyState are Strings here, whereas getAnyPreviousDuty and getPreviousCompletedDuty
   * take vntId as a Long.
   */
  List<PilotDuty> getLatestPilotDutyAndStatus(String vntId, String dutyState);

  List<PilotDuty> getDutiesWithReportingTimeBetweenAndPilotIdAndPilotDutyState(
      DateTime startTime, DateTime endTime, Long pilotId, PilotDutyState startedState);

  List<PilotDuty> findByIdInAndIsActiveIsTrue(List<Long> oldDutyIds);

  List<PilotDuty> getDutiesBetween(DateTime startTime, DateTime endTime);

  List<PilotDuty> getDutiesCompletedBetweenForPilotIds(
      DateTime startTime, DateTime endTime, List<Long> pilotIdList);
  List<PilotDuty> getDutiesBetweenForPilots(DateTime startTime, DateTime endTime, List<Long> pilotIds);

  List<PilotDuty> getDutiesClosedBetween(DateTime startTime, DateTime endTime);

  PilotDuty getLatestDutiesCompletedAfterAndPilotIdnAndStatus(
      DateTime startTime, Long pilotId, PilotDutyState dutyState);

  Map<Long, List<PilotDuty>> getDutiesByCreatedTimestampBetween(
      DateTime startTime, DateTime endTime);

  List<PilotDuty> getDutiesByPilotIdAndCreatedTimestampBetween(
      Long pilotId, DateTime startTime, DateTime endTime);

  List<PilotDuty> getActiveDutiesWithCreatedTimeStampBetweenAndDutyStateIn(
      DateTime timeBeforeDays, DateTime minusDays, List<PilotDutyState> assigned);

  List<PilotDuty> getDutiesForPilotByCreatedTimestampBetween(Long pilotId, DateTime startTime,
      DateTime endTime);

  List<PilotDuty> getAllByPilotIdAndCreatedTimestampAfter(Long pilotId, DateTime startTime);

  List<PilotDuty> findDutiesWithReportingTimeBetween(
      Long pilotId, DateTime startDate, DateTime endDate);

  PilotDuty createDutyAndSendNotifications(DateTime dateTime, Long pilotId, NodeDto node);

  PilotDuty updatePilotDuty(Long pilotId, DateTime date, NodeDto node);

  /**
   * Both deletePilotDuty overloads, by id here and by a loaded entity next, return a PilotDuty and
   * take forceDelete as a boxed Boolean, so null compiles as an argument.
   */
  PilotDuty deletePilotDuty(Long dutyId, Boolean forceDelete, DutyDeletionReason reason);

  PilotDuty deletePilotDuty(PilotDuty pilotDuty, Boolean forceDelete, DutyDeletionReason voltmeterManualDeletion);

  void createDutyCreateEvent(Long pilotId, DateTime date);

  void createPilotInEvent(Long pilotId, NodeDto node, DateTime reportTime);

  /**
   * Java picks among the handleEvent overloads by the static type of the argument at compile time,
   * not by the event's runtime class.
   */
  void handleEvent(DutyCreationEvent event);

  /**
   * Takes a PilotCacheObject and a node along with the creation event, which
   * handleEvent(DutyCreationEvent) does not.
   */
  void handleDutyCreation(DutyCreationEvent dutyCreationEvent, PilotCacheObject pilotCache,
      NodeDto node);

  void deleteActiveDuties(Long pilotId);

  /**
   * PilotAutoCheckInEvent and DutyReportingEvent have no import, so they resolve from this
   * package, unlike the creation, start and end events from service.v2.event.
   */
  void handleEvent(PilotAutoCheckInEvent pilotAutoCheckInEvent);

  void handleEvent(DutyReportingEvent dutyReportingEvent);

  void handleEvent(DutyStartEvent dutyStartEvent);

  void handleEvent(DutyEndEvent dutyEndEvent);

  PilotDuty getNextReportedDutyForPilotAndDuty(
      Long pilotId, Long dutyId);

  void createPilotAutoCheckInEvent(Long pilotId, NodeDto node, DateTime checkInTime);

  /**
   * Returns Optional, so callers must handle an empty result instead of assuming a Duration.
   */
  Optional<Duration> getCompleteRestDuration(Long pilotId, DateTime startDate);

  /**
   * Takes a Long vntId, like getPreviousCompletedDuty, while getPreviousReportedDuty takes a
   * DateTime.
   */
  PilotDuty getAnyPreviousDuty(Long pilotId, Long vntId);

  PilotDuty getPreviousReportedDuty(Long pilotId, DateTime date);

  /**
   * getPreviousDuty has three overloads: from a duty alone, from a pilot and start time with a
   * state, and from a duty with a state.
   */
  PilotDuty getPreviousDuty(PilotDuty pilotDuty);

  PilotDuty getPreviousCompletedDuty(Long pilotId, Long vntId);

  /**
   * The Pair here is the commons-lang3 tuple Pair of a Long and a Boolean, not the util Pair that
   * DoubleDriverService uses.
   */
  Pair<Long, Boolean> verifyIfPilotIsOnDutyOrNot(Long pilotId);

  /**
   * Takes the duty state as a String and the day count as a Long.
   */
  Long getDutyId(Long pilotId, String dutyState, Long numberOfDays);

  List<PilotDuty> getOverlappingActiveDuties(
      Long pilotId, DateTime startTime, DateTime endTime);

  List<PilotDuty> getOverlappingInactiveDutiesByReason(
      Long pilotId, DateTime startTime, DateTime endTime, String inactiveReason);

  PilotDuty getPreviousDuty(Long pilotId, DateTime startTime, PilotDutyState active);

  PilotDuty getPreviousDuty(PilotDuty pilotDuty, PilotDutyState active);

  PilotDutyDto getLatestDutyDetails(Long duty);

  void updatePilotRest(DateTime startTime, DateTime endTime);

  List<Long> getVntIdsForNotClosedDutiesAtNode(Long nodeId, NodeType nodeType);

  PilotCovidDetails getTemperatureForDuty(Long pilotDutyId);

  /**
   * Declares throws Exception, so every caller must catch or rethrow a general checked Exception.
   */
  PilotCovidDetails saveTemperatureForPilotOnLatestDuty(Double temperatureInFahrenheit, Long userId) throws Exception;

  /**
   * Ids of every pilot's latest active duty.
   */
  List<Long> getLatestDutyIds();

  /**
   * Maps each activity id to its duty; activities whose duty is not found map to nothing.
   */
  Map<Long, PilotDuty> getPilotActivityIdToDutyMap(List<PilotActivity> activities);

  /**
   * Takes PilotDutyState values, unlike getPilotDutiesByPilotIdInAndStatusIn, which takes Strings.
   */
  List<PilotDuty> getDutiesByIdInAndStatusIn(List<Long> dutyIds, List<PilotDutyState> dutyStates);

  /**
   * Deletes each duty as the given user, confirmed or not (see deletePilotDuty).
   */
  void deletePilotDuties(List<PilotDuty> pilotDuties, Long userId, DutyDeletionReason reason);
}
