/*
 * An AbstractInterval whose interval type is always ACTIVE; Lombok's @Data adds accessors, equals,
 * hashCode and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;

import lombok.Data;

@Data
public class ActiveInterval extends AbstractInterval {

  private static final long serialVersionUID = 1L;

  @Override
  public PCIntervalType getIntervalType() {
    return PCIntervalType.ACTIVE;
  }
}
