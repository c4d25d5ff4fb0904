/*
 * Checks handover create and update requests before they are processed. Each method chains rule
 * checks through Validator, passing the DTO itself through Function.identity() and returning it
 * from get() when the rules pass.
 */
package com.dortavik.prime.tracking.pilot.common.service.handover;

import com.dortavik.prime.tracking.pilot.common.dto.handover.BaseHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.UpdateHandoverDto;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.util.function.Function;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class VehicleAssetHandOverValidatorServiceV2 {

  /**
   * This method validates given BaseHandoverDto object
   *
   * @param handoverDto
   * @return BaseHandoverDto
   */
  public BaseHandoverDto validateCreateHandoverRequest(BaseHandoverDto handoverDto) {
    // Every predicate ignores its argument and reads handoverDto directly. The null check on the
    // DTO comes first, and the later checks call getFromUser() and getToUser(), so both user
    // objects must be set on the request.
    return Validator.of(handoverDto, true)
        .validate(
            Function.identity(), x -> null != handoverDto,
            "Handover dto getting null")
        .validate(
            Function.identity(), x -> null != handoverDto.getFromUser().getId(),
            "From userId getting null")
        .validate(
            Function.identity(), x -> null != handoverDto.getToUser().getId(),
            "To UserId getting null")
        .validate(
            Function.identity(), x -> !handoverDto.getToUser().equals(handoverDto.getFromUser()),
            "From user does't have handover of this vehicle")
        .get();
  }

  /**
   * This method validates given handover object
   *
   * @param updateHandOver
   * @return UpdateHandoverDto
   */
  public UpdateHandoverDto validateUpdateHandOverDto(UpdateHandoverDto updateHandOver) {
    // A request passes only with a handover id and at least one item. A null or empty item list
    // fails the third rule.
    return Validator.of(updateHandOver, true)
        .validate(
            Function.identity(), x -> null != updateHandOver,
            "Update Handover dto getting null")
        .validate(
            Function.identity(), x -> null != updateHandOver.getHandOverId(),
            "HandOverId getting null")
        .validate(
            Function.identity(), x -> !CollectionUtils.isEmpty(updateHandOver.getItems()),
            "Handover item list getting null or empty")
        .get();
  }

}
