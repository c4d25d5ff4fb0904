/*
 * Pairs a trip id with its claimed amount.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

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
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"tripId","claimedAmount"})}))
public class TripLevelExpenseDto {

  private Long tripId;
  private Double claimedAmount;

}
