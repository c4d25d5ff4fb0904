/*
 * Pairs two pilot amounts, payToPilot and paidToPilot, as nullable Doubles that can be set through
 * constructors, setters or the Lombok builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.cash;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PayToPilotDTO {

  private Double payToPilot;

  private Double paidToPilot;
}
