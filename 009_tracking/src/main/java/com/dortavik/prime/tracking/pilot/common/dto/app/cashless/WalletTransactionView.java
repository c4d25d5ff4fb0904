/*
 * Holds one wallet transaction row for the pilot app, mixing display blocks with raw values;
 * Jackson skips unknown JSON properties, and Lombok supplies accessors, a builder and both
 * constructors.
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

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WalletTransactionView {
  private PilotAppBlockDto dutyOrRefId;
  /**
   * Unlike pendingAmount, this is a plain number rather than a display block.
   */
  private Double amount;
  private PilotAppBlockDto pendingAmount;
  private PilotAppBlockDto transactionType;
  private Long transactionTimeStamp;
  private String iconUrl;
  private Boolean isCreditType;
  private Boolean isHighlighted;
}
