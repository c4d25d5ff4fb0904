/*
 * Describes one component inside a relay incentive: which payout component it is, whether it
 * counts, its integer amount and a name.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class RelayCategoryDetailDto {
    private ComponentName componentName;
    private Boolean valid;
    private Integer amount;
    private String name;
}
