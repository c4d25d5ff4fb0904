/*
 * Mutable Lombok holder for one banking transaction upload, made by builder or either constructor,
 * with a free-text status.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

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
@AllArgsConstructor
@NoArgsConstructor
public class BankingTransactionUploadDto {

  /**
   * Typed as a single Long, so it carries one number rather than a structured object.
   */
  private Long paymentDetails;

  private Long sentByDateTime;

  private String status;

}
