/*
 * Holds the id, flags and billing trip type of an indent, built either empty and then filled by
 * setters, or all at once.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({"id", "isRecurring", "isActive",
    "hasReturnTrip", "billingTripType"})))
@NoArgsConstructor
public class IndentDto {
  private Long id;
  // Boxed Booleans allow null, so an unset flag stays distinct from false.
  private Boolean isRecurring;
  private Boolean isActive;
  private Boolean hasReturnTrip;
  private String billingTripType;
}
