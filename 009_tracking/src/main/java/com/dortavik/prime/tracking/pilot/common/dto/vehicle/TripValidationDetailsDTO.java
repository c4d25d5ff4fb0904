/*
 * Mutable holder tying a journey to its client, commodity, current temperature and validation
 * state; Lombok supplies accessors, a builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TripValidationDetailsDTO {

  private Long journeyId;
  private JourneyType journeyType;
  private Long clientId;
  private String clientCode;
  private Long commodityId;
  private String commodityName;
  private Float currentTemperature;
  /**
   * Boxed Boolean, so it can be null as well as true or false.
   */
  private Boolean isTripValidated;
  private String tripCode;
  private UserDto verifiedBy;
}
