/*
 * Carries a trip's cash position as JSON. It holds expense lists for the current and next trip
 * section, the approved, given, expense and collected totals, collections, the pilot payout,
 * emergency advances and the duty id. Lombok generates the accessors, builder and constructors,
 * and the only hand-written logic sums the emergency advances.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.cash.EmergencyAdvanceCashDTO;
import com.dortavik.prime.tracking.pilot.common.dto.cash.FAVCollectionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.cash.PayToPilotDTO;
import com.dortavik.prime.tracking.vehicle.common.pojo.TripExpense;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Unknown JSON properties are skipped when reading, so payloads with extra fields still map.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TripCashDTO {

    private List<TripExpense> tripExpenseList;
    private String currentTripSectionName;
    private List<TripExpense> nextTripAdvanceExpenseList;
    private String nextTripSectionName;
    private Boolean isNextTripExpensesApplicable;
    private Double totalApprovedAmount;
    private Double totalAmountGiven;
    private Double totalExpenseAmount;
    private Double totalCollectedAmount;
    private Map<String, String> via;
    private List<FAVCollectionDTO> favCollectionAmount;
    /**
     * The FALSE initializer applies only through the no-argument constructor; the Lombok builder
     * leaves it null unless a value is given.
     */
    private Boolean isCompleted = Boolean.FALSE;
    private PayToPilotDTO payToPilot;
    private String tripAdvanceOrCancelContextUniqueId;
    private String tripClosureContextUniqueId;
    private List<EmergencyAdvanceCashDTO> emergencyAdvanceData;
    private Long dutyId;

    // Sums the cash amounts of all emergency advances, skipping entries without an amount
    public Double getEmergencyAdvanceReceivedAmount() {
        // A missing list totals to zero instead of failing in the stream.
        if (null == emergencyAdvanceData) {
            return 0d;
        }
        // Entries with null amounts are dropped before unboxing, so amounts 100, null and 50 give
        // 150, and an empty list gives 0.
        return emergencyAdvanceData.stream().filter(emergencyAdvance -> null != emergencyAdvance.getCashAmount())
                .mapToDouble(emergencyAdvance -> emergencyAdvance.getCashAmount()).sum();
    }
}
