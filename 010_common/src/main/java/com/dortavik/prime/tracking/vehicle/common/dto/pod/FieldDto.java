/*
 * Extends PodDigitizeTracking with minInTime and maxOutTime, and can be filled from an existing
 * tracking record; Lombok's all-args constructor takes only these two added fields.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodDigitizeTracking;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldDto extends PodDigitizeTracking {

  private DateTime minInTime;

  private DateTime maxOutTime;

  /**
   * BeanUtils.copyProperties copies each matching readable property into this object without deep
   * copying; minInTime and maxOutTime stay null unless the argument's runtime class also has them.
   */
  public FieldDto(PodDigitizeTracking podDigitizeTracking){
    BeanUtils.copyProperties(podDigitizeTracking, this);
  }
}
