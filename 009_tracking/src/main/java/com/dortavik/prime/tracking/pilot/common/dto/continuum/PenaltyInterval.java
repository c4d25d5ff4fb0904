/*
 * An AbstractInterval marked as a penalty: getIntervalType always returns PENALTY, and Lombok's
 * equals and hashCode compare only penaltyType, ignoring inherited fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PenaltyInterval extends AbstractInterval {

  private static final long serialVersionUID = 1L;

  private PenaltyType penaltyType;

  @Override
  public PCIntervalType getIntervalType() {
    return PCIntervalType.PENALTY;
  }

}
