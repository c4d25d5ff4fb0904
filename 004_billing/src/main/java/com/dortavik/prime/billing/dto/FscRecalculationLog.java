/*
 * Holds one trip book's old and new diesel rate, charge and total values as strings; Lombok @Data
 * generates accessors, equality and toString.
 */
package com.dortavik.prime.billing.dto;

import lombok.Data;

@Data
public class FscRecalculationLog {

  private String tripBookId;

  private String journeyId;

  private String routeCode;

  private String oldBillingDieselRate;

  private String newBillingDieselRate;

  private String oldFscCharge;

  private String newFscCharge;

  private String oldTotalCharge;

  private String newTotalCharge;
}
