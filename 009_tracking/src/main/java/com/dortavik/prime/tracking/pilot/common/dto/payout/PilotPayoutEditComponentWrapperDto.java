/*
 * A Lombok-built holder that wraps a list of payout edit components in one object.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotPayoutEditComponentWrapperDto {
  /**
   * Stays null unless it is set or passed to the builder, because no empty default is given.
   */
  private List<PilotPayoutEditComponentDto> components;
}
