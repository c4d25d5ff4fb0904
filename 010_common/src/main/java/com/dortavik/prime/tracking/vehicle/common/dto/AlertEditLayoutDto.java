/*
 * Carries an alert edit layout, made of field names, a display string and per-column field
 * descriptors, and can be built through Lombok's builder or either constructor.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.dto.AlertFieldDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class AlertEditLayoutDto {

  private List<String> fields;
  private String displayString;
  private List<AlertFieldDto> alertColumnDtoList;

}
