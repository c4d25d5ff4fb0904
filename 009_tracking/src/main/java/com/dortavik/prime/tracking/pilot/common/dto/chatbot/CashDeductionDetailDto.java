/*
 * Describes one cash debit, giving the vehicle number, the incident date as a Long and the debited
 * amount, built through the Lombok builder or constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.chatbot;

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
public class CashDeductionDetailDto {

  String vehicleNumber;

  Long incidentDate;

  Integer debitAmount;
}
