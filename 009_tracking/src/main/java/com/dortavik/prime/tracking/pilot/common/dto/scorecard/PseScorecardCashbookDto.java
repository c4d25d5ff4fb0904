/*
 * Holds one expense entry for a pilot scorecard, pairing the approved amount with the actual
 * amount beside the pilot's identifying details.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ExpenseType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PseScorecardCashbookDto {
    /**
     * These fields are private, so the Lombok getters and setters are the only way in.
     */
    private Long expenseId;
    private ExpenseType expenseType;
    private String expenseName;
    private Double approvedAmount;
    private Double actualAmount;
    private String pilotDetails;
    private String pilotEmpCode;
    private String pilotName;
    private String pilotHomePitstop;
}
