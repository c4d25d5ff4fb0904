/*
 * Movement event that adds a temporary start timestamp to the shared base type.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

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

  private DateTime tempStartTimestamp;

  public VehicleMovementEventDto(MovementEventDto movementEventDto) {
    // Spring copies each property whose name matches on both objects, using the source's getters
    // and this object's setters.
    BeanUtils.copyProperties(movementEventDto,this);
  }
}
