/*
 * Holds a vehicle node tracking id, a reason and a creation time through Lombok accessors and
 * constructors, and is not Serializable.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UnallocatedTrackingLogDto {

  Long vehicleNodeTrackingId;
  String reason;
  DateTime creationTimestamp;
}
