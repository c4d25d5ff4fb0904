/*
 * Mutable description of one trip expense: its name, FastTag flag, charge type, payment mode and
 * challan rule type, each possibly null.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class TripExpenseInformation {
    private String name;
    private Boolean fastTag;
    private String chargeType;
    private String paymentMode;
    private String challanRuleType;
}
