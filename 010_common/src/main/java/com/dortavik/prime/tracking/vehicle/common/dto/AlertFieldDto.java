/*
 * Describes one alert field: its label, the key used to find its value, its data type and the
 * alert states in which it appears.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.AlertState;
import com.dortavik.prime.tracking.pilot.common.enums.DataType;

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
public class AlertFieldDto {

  private String displayString;
  private String lookupKey;
  /**
   * This is a primitive boolean, so it defaults to false with the no-arg constructor or the
   * builder.
   */
  private boolean lookupInMetadata;
  private DataType dataType;
  private List<AlertState> displayInState;

}
