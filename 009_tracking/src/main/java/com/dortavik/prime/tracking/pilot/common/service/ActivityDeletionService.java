/*
 * Declares the operations for removing pilot activities. They cover single removal, deletion with
 * or without later activities, deletion for a leave, bulk deletion, and a check on whether
 * deletion is allowed. Follow-ups include delete notifications, co-pilot updates and handling of a
 * VehicleHoldEvent. Every deletion method except deleteActivities is declared to throw Exception.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityMissReason;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleHoldEvent;

import java.util.List;

public interface ActivityDeletionService {

  /**
   * triggerSource is a String here, while every other method in this interface that takes a
   * trigger source takes a Long.
   */
  PilotActivityDto removePilotActivity(
      Long pilotActivityId,
      ActivityMissReason activityMissReason,
      String remark,
      Long userId,
      String triggerSource)
      throws Exception;

  /**
   * Overloaded three ways: this form takes an activity id and returns a DTO, while the two below
   * take the PilotActivity entity and return an entity.
   */
  PilotActivityDto deleteActivityAndRemoveFutureActivities(
      Long pilotActivityId,
      ActivityMissReason activityMissReason,
      Long userId,
      String remarks,
      Long triggerSource,
      List<BasicPilotInfoDTO> pilots)
      throws Exception;

  PilotActivity deleteActivityAndRemoveFutureActivities(
      PilotActivity activity,
      ActivityMissReason activityMissReason,
      Long userId,
      String remarks,
      Long triggerSource,
      List<BasicPilotInfoDTO> pilots)
      throws Exception;

  /**
   * Widest overload: sendNotification and isDuplicate are boxed and may be null, while
   * removeFutureActivities is a primitive boolean that must always be given.
   */
  PilotActivity deleteActivityAndRemoveFutureActivities(
      PilotActivity activity,
      ActivityMissReason activityMissReason,
      Long userId,
      String remarks,
      Long triggerSource,
      Boolean sendNotification,
      boolean removeFutureActivities,
      List<BasicPilotInfoDTO> pilots,
      Boolean isDuplicate)
      throws Exception;

  /**
   * overridePostCheck is boxed, so a null argument is possible alongside true and false.
   */
  boolean canActivityBeDeleted(PilotActivity activity, Boolean overridePostCheck);

  PilotActivity deleteThisActivity(
      PilotActivity activity,
      ActivityMissReason activityMissReason,
      Long userId,
      String remarks,
      Long triggerSource,
      List<BasicPilotInfoDTO> pilots)
      throws Exception;

  void deleteActivitiesForLeave(PilotLeave leave, Long userId) throws Exception;

  /**
   * type is a free-form String, and this method declares no checked exception.
   */
  void deleteActivities(List<PilotActivity> pilotActivities, String type, Long userId);

  void handleEvent(VehicleHoldEvent vehicleHoldEvent);

  void sendDeleteNotification(PilotActivity pilotActivity);

  void updateCoPilotActivitiesOnActivityDeletion(Long activityId);
}
