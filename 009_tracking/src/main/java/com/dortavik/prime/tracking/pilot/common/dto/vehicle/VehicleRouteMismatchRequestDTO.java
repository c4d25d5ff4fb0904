/*
 * Describes a route mismatch request at one node and hub, stamped with the Joda-Time moment the
 * request was made.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class VehicleRouteMismatchRequestDTO {

  private Long nodeId;
  private String hubCode;
  private DateTime requestTimestamp;
}
