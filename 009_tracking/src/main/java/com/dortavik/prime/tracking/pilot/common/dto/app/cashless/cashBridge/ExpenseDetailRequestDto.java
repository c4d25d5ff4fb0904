/*
 * Requests one expense's details, identified by duty, trip, pilot and expense ids, plus expense
 * type, vehicle number and journey id; unknown JSON properties are ignored.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.RoundTripAmountRequestDto;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class ExpenseDetailRequestDto {
  private Long dutyId;
  private Long tripId;
  private Long pilotId;
  private Long expenseId;
  private Long expenseTypeId;
  private String expenseType;
  /**
   * Reuses the round-trip amount request from the events package as a nested object.
   */
  private RoundTripAmountRequestDto sectionDetail;
  private String vehicleNumber;
  private String journeyId;
}
