/*
 * Carries one duty's expense summary: its advance amount, amounts keyed by string, a list of trip
 * expenses and timer info. Both constructors exist, and the @ConstructorProperties names map the
 * all-args parameters, in order, to these properties for deserializers that read that annotation.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(
    onConstructor = @__({@ConstructorProperties({"dutyId", "advanceAmount",
        "claimedAmountStatusMap", "tripExpenseDtoList", "timerInfoDto"})}))
public class DutyExpenseSummaryDto {
    private Long dutyId;
    private Double advanceAmount;

    private Map<String, Double> claimedAmountStatusMap;
    private List<TripExpenseDto> tripExpenseDtoList;
    private TimerInfoDto timerInfoDto;
}
