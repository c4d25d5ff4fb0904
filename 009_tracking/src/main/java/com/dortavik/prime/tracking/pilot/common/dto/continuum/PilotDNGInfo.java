/*
 * Carries a pilot id, start and end DateTime values, and a previous duty id; Lombok adds
 * accessors, a no-arg constructor, toString and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@NoArgsConstructor
@ToString
public class PilotDNGInfo {

  private Long pilotId;

  private DateTime startTimestamp;

  private DateTime endTimestamp;

  private Long prevDutyId;

  /**
   * The builder calls this constructor in field order. Both timestamps share a type, so reordering
   * fields or parameters alone would silently swap them.
   */
  @ConstructorProperties({"pilotId", "startTimestamp", "endTimestamp", "prevDutyId"})
  public PilotDNGInfo(final Long pilotId, final DateTime startTimestamp, final DateTime endTimestamp,
      final Long prevDutyId) {
    this.pilotId = pilotId;
    this.startTimestamp = startTimestamp;
    this.endTimestamp = endTimestamp;
    this.prevDutyId = prevDutyId;
  }
}
