/*
 * Holds the trip advance and trip closure cash amounts plus a CashFlowType for the closure; Lombok
 * provides an empty constructor and a three-argument one whose @ConstructorProperties names follow
 * field order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import com.dortavik.prime.tracking.pilot.common.enums.vehicletracking.cash.CashFlowType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties(
    { "tripAdvanceAmount", "tripClosureAmount", "closureFlowType" }) }))
public class CashHandoverDto {
  // Boxed Doubles, so an absent amount stays null instead of 0.0.
  private Double  tripAdvanceAmount;
  private Double  tripClosureAmount;
  private CashFlowType closureFlowType;
}
