/*
 * Holds one cashbook debit as an incident date, a vehicle number and an Integer amount, filled
 * through the Lombok builder or setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class ChatbotCashbookDebitDto {
    private DateTime incidentDate;
    private String   vehicleNumber;
    private Integer  debitAmount;
}
