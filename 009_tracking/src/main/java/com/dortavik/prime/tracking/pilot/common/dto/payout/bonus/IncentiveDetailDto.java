/*
 * Describes one incentive line for display: its name, its category, whether it is valid and its
 * integer value, with Lombok supplying accessors, both constructors and a text form for logging.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class IncentiveDetailDto {
    private String displayName;
    private CategoryDto categoryDto;
    private Boolean valid;
    private Integer value;
}
