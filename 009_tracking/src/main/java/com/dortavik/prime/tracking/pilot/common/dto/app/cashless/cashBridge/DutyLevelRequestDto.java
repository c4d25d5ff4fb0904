/*
 * Pairs a duty id with a list of trip ids; unlike its sibling DTOs it has no builder and no
 * setting to ignore unknown properties.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class DutyLevelRequestDto {
  private Long dutyId;
  private List<Long> tripIds;
}
