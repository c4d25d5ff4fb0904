/*
 * Checks an incoming driving-behaviour message before it is processed, currently by requiring a
 * vehicle number.
 */
package com.dortavik.prime.tracking.pilot.common.service.drivingBehavior;

import com.dortavik.athena.utility.dto.DrivingBehaviourDto;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.util.function.Function;

import org.springframework.stereotype.Service;

@Service
public class DrivingEventValidatorService {

  /**
   * Wraps the DTO in Validator with the check that the vehicle number is non-null and returns the
   * result of get().
   */
  public DrivingBehaviourDto validateEvent(DrivingBehaviourDto drivingBehaviorEvent) {
    return Validator.of(drivingBehaviorEvent, true)
        .validate(Function.identity(), x -> null != drivingBehaviorEvent.getVehicleNumber(),
            "vehicle number is null ").get();
  }
}
