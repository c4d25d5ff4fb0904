/*
 * Describes one transfer as amount, time, reference id and a string type, with both an empty and a
 * full constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"amount","transactionTime","refId",
    "transactionType"})}))
@NoArgsConstructor
@ToString
public class PaymentTransferLogDto {

  // Fields are package-private; other packages use the generated getters and setters.
  Double amount;

  Long transactionTime;

  Long refId;

  String transactionType;
}
