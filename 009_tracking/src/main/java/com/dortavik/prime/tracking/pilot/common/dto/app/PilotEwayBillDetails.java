/*
 * Groups the e-way bills a pilot has uploaded with the action to take on them and a destination
 * city. It is built through Lombok's builder or constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.PilotAppEwayBillResponseDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.EwayAction;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PilotEwayBillDetails {
  /**
   * Stays null when the builder or no-arg constructor leaves it unset.
   */
  private List<PilotAppEwayBillResponseDto> uploadedEBNs;
  private EwayAction ewayAction;
  private String cwhDestinationCity;
}
