package com.dortavik.prime.tracking.vehicle.common.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Id of a line_haul_trip_AUD row: the trip id and the revision.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class LineHaulAuditEmbeddedKey implements Serializable {

  private Long id;
  private Long rev;
}
