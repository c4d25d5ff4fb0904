/*
 * Holds transaction lists grouped under String keys, plus display blocks for a wallet balance, a
 * header and an empty-list message.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;

import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * With no no-arg constructor, instances come only from the builder or the all-args constructor.
 */
@Setter
@Getter
@AllArgsConstructor
@Builder
public class PilotAppSecurityDto {

  private Map<String, List<PilotAppSecurityTransactionDto>> transactionDtos;
  private PilotAppBlockDto emptyListErrorMessage;
  private PilotAppBlockDto walletBalance;
  private PilotAppBlockDto headerName;
}
