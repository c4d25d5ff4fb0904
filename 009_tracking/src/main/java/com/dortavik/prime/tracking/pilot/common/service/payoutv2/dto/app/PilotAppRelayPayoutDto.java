/*
 * Extends PilotAppPayoutDto with a view split into processed and unprocessed halves, each having
 * an amount block, a transaction list and a block shown when that list is empty.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok's builder sets only fields declared here, so inherited fields need setters after build().
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PilotAppRelayPayoutDto extends PilotAppPayoutDto {

  private PilotAppBlockDto processedAmount;
  private PilotAppBlockDto unprocessedAmount;
  private List<PilotAppRelayTransactionDto> processedList;
  private List<PilotAppRelayTransactionDto> unprocessedList;
  private PilotAppBlockDto emptyProcessedPayoutListErrorMessage;
  private PilotAppBlockDto emptyUnProcessedPayoutListErrorMessage;
}
