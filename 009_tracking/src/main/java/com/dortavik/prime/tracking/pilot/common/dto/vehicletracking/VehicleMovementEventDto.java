/*
 * Extends MovementEventDto with tempStartTimestamp. Lombok's all-args constructor takes only that
 * field, not the inherited ones.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicletracking;

import com.dortavik.athena.utility.dto.MovementEventDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class VehicleMovementEventDto extends MovementEventDto {

  private static final long serialVersionUID = 1654060144656L;

  private DateTime tempStartTimestamp;

  /**
   * Spring's copyProperties copies same-named properties shallowly, so nested objects stay shared
   * with dto.
   */
  public VehicleMovementEventDto(MovementEventDto dto) {  // for quick mapping of received dto
    BeanUtils.copyProperties(dto, this);
  }
}
