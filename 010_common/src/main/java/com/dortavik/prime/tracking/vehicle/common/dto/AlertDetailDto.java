/*
 * Lombok data holder for one alert type: its display label plus two AlertFieldDto lists, one for
 * shown columns and one for editable fields.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.AlertType;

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
public class AlertDetailDto {

  private AlertType alertType;
  private String displayString;
  private List<AlertFieldDto> alertColumnDtoList;
  private List<AlertFieldDto> alertEditFieldsDtoList;

}
