/*
 * Request body carrying an entity code, an entity row code and free-form field values, filled by
 * copying the three matching fields off a stored CompassRequest through from().
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.model.mongo.CompassRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class CompassIntegrationRequestDTO {

  private String entityCode;
  private String entityRowCode;
  /**
   * Declared as Object with package access, so a value of any shape passes through; Lombok still
   * generates its getter, setter and builder step.
   */
  Object fieldValues;


  /**
   * A null argument throws NullPointerException at the first getter call; the copied values are
   * not checked.
   */
  public static CompassIntegrationRequestDTO from(CompassRequest compassRequest) {
    return CompassIntegrationRequestDTO.builder()
        .entityCode(compassRequest.getEntityCode())
        .entityRowCode(compassRequest.getEntityRowCode())
        .fieldValues(compassRequest.getFieldValues())
        .build();
  }

}
