/*
 * Carries a credited amount together with the transfer log entries behind it; unknown JSON
 * properties are ignored when it is read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Builder
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BankStatementDto {
  Double amountCredited;
  /**
   * Both fields have package-private access, so code outside this package reaches them only
   * through the Lombok accessors.
   */
  List<PaymentTransferLogDto> paymentTransferLogs;
}
