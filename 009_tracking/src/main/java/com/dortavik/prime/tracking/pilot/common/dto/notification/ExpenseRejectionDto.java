/*
 * Carries the details of a rejected expense: amount, type, name, section, vehicle number and duty
 * id.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Setter
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"amount", "expenseType",
    "expenseName", "sectionDetails", "vehicleNumber", "dutyId"})))
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpenseRejectionDto {

  private Double amount;
  private String expenseType;
  private String expenseName;
  private String sectionDetails;
  private String vehicleNumber;
  private Long dutyId;
}
