/*
 * Lombok-generated data holder for one expense charge; Jackson skips unknown JSON properties
 * instead of failing.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.vehicletracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@Builder
@ToString
public class CwhExpense {
    private String cwhChargeType;
    private String unitName;
    private String chargeType;
    /**
     * Boxed, so charge stays null when the input omits it.
     */
    private Double charge;
}
