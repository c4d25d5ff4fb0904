/*
 * Describes one relay incentive line in a bonus amount: its display name, value, whether it adds
 * to the payout, and the component details behind it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RelayIncentiveDetailDto {
    private String displayName;
    private Integer value;
    private boolean isAddComponent;
    private List<RelayCategoryDetailDto> relayCategoryDetailDtos;
}
