/*
 * Checks a training creation request before it is sent on: the title, description and icon URL
 * must each be non-null, and failures are reported through Validator with the listed messages.
 * Empty strings pass these checks.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.validations;

import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ValidatePilotTraining {

  public void validateCreateTraining(TrainingRequestDto trainingRequestDto){
    Validator.of(trainingRequestDto, true)
        .validate(t -> t.getTitle() != null, "Training title cannot be null")
        .validate(t -> t.getDescription() != null, "Training should have some description")
        .validate(t -> t.getIconUrl() != null,"Training should have some icon mapped to it").get();
  }

}
