/*
 * Pairs one duty transaction with its list of component DTOs. It is built with the builder or the
 * all-args constructor and stays mutable through setters.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@AllArgsConstructor
@Getter
@Setter
public class DutyTransactionComponentDto {

  private PilotAppDutyTransactionDto dutyTransactionDto;
  private List<PilotAppComponentDto> componentDtos;
}
