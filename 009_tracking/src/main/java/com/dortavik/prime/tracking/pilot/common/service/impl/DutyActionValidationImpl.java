/*
 * Validates pilot duty actions and related requests, throwing InvalidActionException or failing a
 * Validator chain when a rule is broken. validateAction checks that the duty belongs to the pilot
 * and is active, then chooses its rules by action type using checkHasConfirmed, checkHasStarted
 * and checkHasEnded. DUTY_START also needs pilotDutyTemperatureCheck, and DUTY_END needs
 * validateDutyEnd. The temperature check, auto check-in, duty creation and temperature saving read
 * their limits from PrimePropertyService, with Constants as fallbacks, and other services supply
 * leave, covid-detail and cache data.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotManagementPermission;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotCovidDetails;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.pojo.AllocationValidationContext;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAutoCheckInEvent;
import com.dortavik.prime.tracking.pilot.common.service.PilotCovidDetailsService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserProfileService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DutyActionValidationImpl implements DutyActionValidation {

  private static final Logger log = LoggerFactory.getLogger(DutyActionValidationImpl.class);

  @Autowired
  ActivityService activityService;

  @Autowired
  ActivityActionValidation activityActionValidation;

  @Autowired
  private UserProfileService userProfileService;

  @Autowired
  private DriverErpService driverErpService;

  @Autowired
  private PilotPoolCacheService pilotPoolCacheService;

  @Autowired
  private LeaveService leaveService;

  @Autowired
  private PrimePropertyService primePropertyService;

  @Autowired
  private HubService hubService;

  @Autowired
  private PilotCovidDetailsService pilotCovidDetailsService;

  /**
   * Returns true or throws, so callers only ever see true. The pilot and duty arguments are
   * dereferenced without checks.
   */
  @Override
  public boolean validateAction(User pilot, PilotDuty duty, PilotActionRequestDTO actionDto)
      throws InvalidActionException {
    // Checked before the log line, because logging reads actionDto.getActionType().
    if (null == actionDto) {
      throw new InvalidActionException(ErrorCode.INVALID_ACTION);
    }
    log.info("validateAction called for pilot {}, duty {}, actionDto {}", pilot.getId(),
        duty.getId(), actionDto
            .getActionType());
    // A pilot may act only on a duty assigned to their own id.
    if (!pilot.getId().equals(duty.getPilotId())) {
      throw new InvalidActionException(ErrorCode.INVALID_USER);
    }
    if (!duty.getIsActive()) {
      throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_DELETED);
    }

    // DUTY_ACCEPT , DUTY_START , DUTY_END
    if (actionDto.getActionType() == PilotDutyActionType.DUTY_ACCEPT) {
      // The nested checks set which error is reported first: confirmed, then started, then ended.
      // For example, a duty that is both confirmed and started fails with ACCEPTED_ALREADY.
      if (checkHasConfirmed(duty) || checkHasStarted(duty) || checkHasEnded(duty)) {
        if (checkHasConfirmed(duty)) {
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_ACCEPTED_ALREADY);
        }
        if (checkHasStarted(duty)) {
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_START_ALREADY);
        }
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_END_ALREADY);
      }
    } else if (actionDto.getActionType() == PilotDutyActionType.DUTY_START) {
      // A missing temperature is reported ahead of the state errors. On failure the temperature
      // check runs twice, and each run repeats the property and covid-detail lookups.
      if (!pilotDutyTemperatureCheck(duty) || checkHasStarted(duty) || checkHasEnded(duty)) {
        if (!pilotDutyTemperatureCheck(duty)) {
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_TEMPERATURE_NOT_RECORDED);
        }
        if (checkHasStarted(duty)) {
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_START_ALREADY);
        }
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_END_ALREADY);
      }
    } else if (actionDto.getActionType() == PilotDutyActionType.DUTY_END) {
      // Ending needs a started duty that has not already ended, and then also needs every trip to
      // be finished.
      if (!checkHasStarted(duty) || checkHasEnded(duty)) {
        if (!checkHasStarted(duty)) {
          throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_NOT_START);
        }
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_END_ALREADY);
      }
      validateDutyEnd(pilot, duty);
    } else {
      // Any other action type is rejected here, including activity-level actions.
      throw new InvalidActionException(ErrorCode.INVALID_ACTION);
    }
    return true;
  }

  @Override
  public boolean checkHasConfirmed(PilotDuty duty) {
    // Both the flag and the confirmation timestamp must be set for the duty to count as confirmed.
    return duty.getIsConfirmed() && null != duty.getReportingConfirmedTimestamp();
  }

  @Override
  public boolean checkHasStarted(PilotDuty duty) {
    // Any one of these three signals marks the duty as started. A duty in COMPLETED state with no
    // report timestamps counts as not started, so DUTY_END on it gives DUTY_NOT_START.
    return (null != duty.getPilotAppReportTimestamp() ||
        null != duty.getPseReportTimestamp() || duty.getDutyState() == PilotDutyState.IN_PROGRESS);
  }

  @Override
  public boolean checkHasEnded(PilotDuty duty) {
    // Mirrors checkHasStarted, using completion timestamps or the COMPLETED state.
    return (null != duty.getPilotAppCompletionTimestamp() ||
        null != duty.getPseCompletionTimestamp() || duty.getDutyState() == PilotDutyState.COMPLETED);
  }

  /**
   * Only activities in PLANNED, IN_PROGRESS or COMPLETED are loaded. Any of them that
   * activityActionValidation does not consider ended blocks the duty end, so a still-PLANNED trip
   * also blocks it. Returns true or throws.
   */
  public boolean validateDutyEnd(User pilot, PilotDuty duty) throws InvalidActionException {
    List<PilotActivity> activities = activityService
        .getPilotActivitiesByDutyAndStatusIn(duty.getId(),
            Arrays.asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS,
                ActivityStatus.COMPLETED));
    for (PilotActivity activity : activities) {
      if (!activityActionValidation.checkHasEnded(activity)) {
        throw new InvalidActionException(ErrorCode.INVALID_ACTION_DUTY_END_ACTIVE_TRIPS);
      }
    }
    return true;
  }

  @Override
  public boolean pilotDutyTemperatureCheck(PilotDuty duty) {
    log.info("pilotDutyTemperatureCheck: duty: {}", duty.getId());
    // An empty or missing hub-code set turns the check off for every duty, and the method returns
    // true.
    Set<String> pitstopsMandatoryForTemperatureCheck = primePropertyService
        .getSetOrDefault(PrimePropertyName.PITSTOPS_MANDATORY_FOR_TEMPERATURE_CHECK, new HashSet<>(),
            String.class);
    if (CollectionUtils.isEmpty(pitstopsMandatoryForTemperatureCheck)) {
      log.warn("pilotDutyTemperatureCheck: prime-property empty {}", pitstopsMandatoryForTemperatureCheck);
      return true;
    }
    Long pilotId = duty.getPilotId();
    Hub reportingHub = hubService.findByHubId(duty.getReportingNodeId());
    // These are the _FOR_DUTY bounds. They are separate properties from the bounds that
    // validateSaveTemperatureForDuty uses when a reading is stored.
    Double lowerBoundForDuty = primePropertyService
        .getValueOrDefault(PrimePropertyName.ALLOWED_PILOT_TEMPERATURE_LOWER_BOUND_FOR_DUTY,
            Constants.ALLOWED_PILOT_TEMPERATURE_LOWER_BOUND_FOR_DUTY, Double.class);
    Double upperBoundForDuty = primePropertyService
        .getValueOrDefault(PrimePropertyName.ALLOWED_PILOT_TEMPERATURE_UPPER_BOUND_FOR_DUTY,
            Constants.ALLOWED_PILOT_TEMPERATURE_UPPER_BOUND_FOR_DUTY, Double.class);
    // Only duties whose reporting hub code is in the configured set need a reading. All other hubs
    // pass.
    if (pitstopsMandatoryForTemperatureCheck.contains(reportingHub.getCode())) {
      PilotCovidDetails details = pilotCovidDetailsService
          .getCovidDetails(duty.getId(), "DUTY", pilotId);
      Double temperature = null != details ? details.getTemperature() : null;
      log.info("duty: {} - temperature  : {}", duty.getId(), temperature);
      // Passes only if a DUTY covid record exists for this duty and pilot and its temperature lies
      // inclusively between the bounds. With hypothetical bounds of 97.0 and 99.5, a reading of
      // 99.5 passes and 99.6 fails.
      return null != details && (null != temperature && temperature >= lowerBoundForDuty
          && temperature <= upperBoundForDuty);
    } else {
      log.info("duty: {} no temperature check on hub: {}", duty.getId(), reportingHub.getId());
      return true;
    }
  }

  @Override
  public void validateAutoCheckInDuty(PilotDuty duty, NodeDto nodeDto) {
    // Rejected up front, since every check below reads fields of the duty.
    if (duty == null) {
      throw new IllegalArgumentException("duty is null");
    }

    // The duty must be PLANNED, have an expected report time, be confirmed, report at the node
    // being checked into (compared with equals), and pass the temperature check.
    Validator
        .of(duty, true)
        .validate(Function.identity(), t -> PilotDutyState.PLANNED.equals(t.getDutyState()),
            "duty is not in planned state")
        .validate(Function.identity(), t -> null != t.getExpectedReportTimestamp(),
            "ert is not provided")
        .validate(Function.identity(), t -> t.getIsConfirmed(), "duty not confirmed!")
        .validate(Function.identity(), t -> t.getReportingNode().equals(nodeDto),
            "reporting node not same as check in node")
        .validate(Function.identity(), this::pilotDutyTemperatureCheck, "pilot temperature check failed")
        .get();
  }

  @Override
  public void validateAutoCheckIn(PilotAutoCheckInEvent event) {
    // The lambdas read the captured event rather than t. Both refer to the same object.
    Validator
        .of(event, true)
        .validate(Function.identity(),
            t -> Objects.nonNull(event.getPilotId()), "Pilot id provided is null")
        .validate(Function.identity(),
            t -> Objects.nonNull(event.getNodeDto()), "node provided is null")
        .get();
  }

  @Override
  public void validateDutyCreationPermission(Long pilotId) {
    // The pilot's temp status is fetched from the ERP service so that the permission rule can tell
    // temp pilots from others.
    Map<Long, Boolean> isTempMap = driverErpService.isTemp(Collections.singletonList(pilotId));

    PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotId, true);
    log.info("validateDutyCreationPermission pilotCacheObject {}", pilotCacheObject);
    // The permission metadata comes from the pilot's home node in the pool cache.
    // TEMP_PILOT_ALLOCATION is checked against a context holding just this pilot id, an empty
    // second set and the temp map.
    Validator
        .of(userProfileService.getMetadata(pilotCacheObject.getHomeNode().getNodeId()), true)
        .validate(Function.identity(),
            m -> PilotManagementPermission.TEMP_PILOT_ALLOCATION.validate(
                new AllocationValidationContext(m,
                    new HashSet<>(Collections.singletonList(pilotId)), new HashSet<>(), isTempMap)),
            "Unauthorized request. Reset of temp pilot is restricted.")
        .get();
  }

  @Override
  public void validateDutyCreation(Long pilotId, DateTime expectedReportTime) {
    // Creation fails when leaveService reports the pilot on leave at the expected report time.
    Validator.of(leaveService.isPilotOnLeave(expectedReportTime, pilotId), true)
        .validate(Function.identity(), onLeave -> !onLeave,
            "Duty cannot be created as ert overlaps with leave")
        .get();
  }

  @Override
  public void validateSaveTemperatureForDuty(Double temperature, PilotDuty duty) {
    Objects.requireNonNull(duty, "No duty against which temperature can be saved");
    // Only one DUTY temperature record is allowed per duty, so an existing record fails here. This
    // check comes before the null-temperature check, so a duplicate with a null reading reports
    // the duplicate.
    Validator.of(duty, true)
        .validate(
            t -> null == pilotCovidDetailsService
                .getCovidDetails(duty.getId(), "DUTY", duty.getPilotId()),
            "Already Existing Temperature Details On Duty")
        .get();

    Objects.requireNonNull(temperature, "Null temperature not accepted");
    Double lowerBound = primePropertyService
        .getValueOrDefault(PrimePropertyName.ALLOWED_PILOT_TEMPERATURE_LOWER_BOUND,
            Constants.ALLOWED_PILOT_TEMPERATURE_LOWER_BOUND, Double.class);
    Double upperBound = primePropertyService
        .getValueOrDefault(PrimePropertyName.ALLOWED_PILOT_TEMPERATURE_UPPER_BOUND,
            Constants.ALLOWED_PILOT_TEMPERATURE_UPPER_BOUND, Double.class);

    // The bounds are inclusive, and %f prints them with six decimals in the message.
    Validator
        .of(temperature, true)
        .validate(t -> t >= lowerBound && t <= upperBound,
            String.format("Temperature outside range, must be between %fF, and %fF", lowerBound,
                upperBound))
        .get();
  }

}
