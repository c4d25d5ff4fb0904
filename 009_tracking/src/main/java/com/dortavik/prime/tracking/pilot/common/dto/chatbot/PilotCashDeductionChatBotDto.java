/*
 * Summarises cash deductions over a start-to-end window as a frequency, a total value and one
 * detail entry per deduction.
 */
package com.dortavik.prime.tracking.pilot.common.dto.chatbot;

import java.util.List;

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
public class PilotCashDeductionChatBotDto {

  Long startTime;
  Long endTime;
  Integer frequency;
  Integer totalValue;
  List<CashDeductionDetailDto> details;

}
