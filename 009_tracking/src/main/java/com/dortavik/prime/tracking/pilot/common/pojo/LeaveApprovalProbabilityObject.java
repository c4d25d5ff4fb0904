/*
 * Mutable holder of an approval probability, a colour code and an unavailability percent, all
 * printed by toString.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class LeaveApprovalProbabilityObject {

    private Double approvalProbability;

    private String colorCode;

    private Float unavailabilityPercent;
}
