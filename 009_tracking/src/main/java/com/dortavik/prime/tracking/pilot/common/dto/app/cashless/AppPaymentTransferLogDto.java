/*
 * One transfer entry as held in the grouped lists of AppBankStatementResponseDto: an amount, a
 * time value, display blocks for reference and type, and an icon URL.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppPaymentTransferLogDto {

  /**
   * Amount and time are boxed Long values, so either can be null when the input leaves it out.
   */
  private Long amount;
  private Long transactionTime;
  private PilotAppBlockDto refId;
  private PilotAppBlockDto transactionType;
  private String iconUrl;

}
