/*
 * Equality and hash code cover both the journey id and the type, so instances with the same pair
 * match as map keys or set entries.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * <pre>
 * This class wraps a journey id and its {@link JourneyType}.
 * </pre>
 */
@Getter
@Setter
@EqualsAndHashCode
@Builder
@NoArgsConstructor
public class JourneyIdTypeDto implements Serializable {

  private static final long serialVersionUID = 9053480064530984652L;

  private Long journeyId;

  private JourneyType journeyType;

  /**
   * The Lombok builder creates its instances through this two-argument constructor.
   */
  public JourneyIdTypeDto(Long journeyId, JourneyType journeyType) {
    this.journeyId = journeyId;
    this.journeyType = journeyType;
  }

}
