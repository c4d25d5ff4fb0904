/*
 * Validates pilot app actions for relay pilots, on top of the inherited checks of
 * ActionValidationService. The relay checks apply to pilots who are not marked primary. Two Prime
 * properties gate them, and both default to false. One requires the pilot's tracked location to be
 * near a pitstop when starting or ending an activity there. The other requires a start away from
 * home to follow an activity of the same duty that ended at that node. A failed check throws
 * InvalidActionException with a specific error code.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.ProcessedSensorData;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.beans.ConstructorProperties;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Qualifier(value = "relayPilotActionValidationServiceImpl")
public class RelayPilotActionValidationServiceImpl extends ActionValidationService {

  private static final Logger log = LoggerFactory
      .getLogger(RelayPilotActionValidationServiceImpl.class);
  private final PrimePropertyService primePropertyService;
  private final ChronosService chronosService;
  private final ActivityService activityService;
  private final PilotPoolCacheService pilotPoolCacheService;

  @Override
  public void validatePilotActivityAction(PilotDutyActionType actionType, User pilot,
      PilotDuty duty, PilotActionRequestDTO actionRequestDTO) throws InvalidActionException {
    // Logging and the relay checks happen only after the inherited validateActionDto returns true.
    // A false result ends validation without an error.
    if (validateActionDto(actionType, pilot, duty, actionRequestDTO)) {
      logActionInfo(pilot, actionRequestDTO);
      validateTripActivityForRelayPilot(actionType, pilot, duty, actionRequestDTO);
    }
  }

  /*
  For non-primary pilots: starting or ending an activity at a pitstop requires being near it
  (unless it is a system created dry run), and starting an activity away from the home node
  requires an earlier activity of the duty that ended at that node.
   */
  private void validateTripActivityForRelayPilot(PilotDutyActionType actionType, User pilot,
      PilotDuty duty, PilotActionRequestDTO actionDto) throws InvalidActionException {
    // BooleanUtils.isNotTrue treats a null primary flag like false. Pilots with no flag set are
    // therefore checked as relay pilots, while primary pilots skip both checks.
    if (BooleanUtils.isNotTrue(pilot.getIsPrimaryPilot())) {
      if (primePropertyService
          .getBoolean(PrimePropertyName.VALIDATE_PRIME_PANEL_TRIP_ACTIVITY, false)) {
        log.info("Validation for prime panel trip activity is true");
        if (PilotDutyActionType.ACTIVITY_START.equals(actionType)
            || PilotDutyActionType.ACTIVITY_END.equals(actionType)) {
          log.info("Activity type is eligible for checking {}", pilot.getId());
          // The location comes from the pilot id on the duty, not from the acting user. The check
          // goes on only when the inherited validateProcessedSensorData accepts that location;
          // otherwise the location rule is skipped rather than failed.
          ProcessedSensorData processedSensorData = chronosService
              .getPilotLocationDetails(duty.getPilotId());
          if (validateProcessedSensorData(processedSensorData)) {
            log.info("Location fetched for {}", pilot.getId());
            if (actionDto.getNodeType().equals(NodeType.PITSTOP)) {
              log.info("Location type is pitstop {}", duty.getId());
              PilotActivity activity = activityService.getById(actionDto.getActivityId());

              // A dry run created by the system user is exempt from the distance check. Any other
              // activity at a pitstop must pass isLocationNearPitstop with the 0.6 threshold
              // against the requested node, or the action is rejected as an invalid location.
              if (!(ActivityType.DRY_RUN.equals(activity.getActivityType()) &&
                      Constants.SYSTEM_USER.equals(activity.getCreatedBy()))) {
                log.info("Activity is not system created dry run {}",
                        activity.getId());
                if (!chronosService.isLocationNearPitstop(processedSensorData.getLatitude(),
                        processedSensorData.getLongitude(), actionDto.getNodeId(),
                        actionDto.getNodeType(), 0.6)) {
                  //Invalid Location
                  throw new InvalidActionException(ErrorCode.INVALID_ACTION_LOCATION_INVALID);
                }
              }
            }
          }
        }
      }
      // This check runs after the location check, so an action that fails both reports the
      // location error. It needs the pilot's cached entry and that entry's home node to be
      // present.
      if (primePropertyService.getBoolean(PrimePropertyName.VALIDATE_PRIME_PANEL_AWAY_TRIP,
          false) && PilotDutyActionType.ACTIVITY_START.equals(actionType)) {
        PilotCacheObject pilotCacheObject = pilotPoolCacheService
            .get(duty.getPilotId(), true);
        // Starting at the home node needs no prior trip. Away from it, some activity of the duty
        // must end at the requested node. With home node 5 and a start at node 9, a duty whose
        // activities end at 3 and 9 passes, while one ending only at 3 throws
        // INVALID_PREVIOUS_TRIP. A duty with no activities passes, and every listed activity needs
        // a non-null end node id for the equals call.
        if (!actionDto.getNodeId().equals(pilotCacheObject.getHomeNode().getNodeId())) {
          List<PilotActivity> pilotActivityList = activityService
              .getAllPilotActivitiesByDuty(duty.getId());
          if (!CollectionUtils.isEmpty(pilotActivityList)) {
            pilotActivityList.stream()
                .filter(pilotActivity -> pilotActivity.getEndNodeId().equals(actionDto.getNodeId()))
                .findAny()
                .orElseThrow(() -> new InvalidActionException(ErrorCode.INVALID_PREVIOUS_TRIP));
          }
        }
      }
    }
  }

  @ConstructorProperties({"primePropertyService", "chronosService", "activityService",
      "pilotPoolCacheService"})
  @Autowired
  public RelayPilotActionValidationServiceImpl(final PrimePropertyService primePropertyService,
      final ChronosService chronosService, final ActivityService activityService,
      final PilotPoolCacheService pilotPoolCacheService) {
    this.primePropertyService = primePropertyService;
    this.chronosService = chronosService;
    this.activityService = activityService;
    this.pilotPoolCacheService = pilotPoolCacheService;
  }
}
