/*
 * Hourly form of the payout response, with duty and trip counts, processed and unprocessed
 * amounts, a transaction list for each, and a message block for each list to show when that list
 * is empty.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's builder and all-args constructor take only the fields declared here, so the inherited
 * payoutType and totalAmount must be set through setters.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
public class PilotAppHourlyPayoutDto extends PilotAppPayoutDto {

  private PilotAppBlockDto dutyCount;
  private PilotAppBlockDto tripCount;
  private PilotAppBlockDto processedAmount;
  private PilotAppBlockDto unprocessedAmount;
  private List<PilotAppHourlyTransactionDto> processedList;
  private List<PilotAppHourlyTransactionDto> unprocessedList;
  private PilotAppBlockDto emptyProcessedPayoutListErrorMessage;
  private PilotAppBlockDto emptyUnProcessedPayoutListErrorMessage;
}
