/*
 * Pairs a GPS in time with a GPS out time. Equality compares both fields, and either field may be
 * null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class GpsInOutTimestamps {
  DateTime gpsInTimeStamp;
  DateTime gpsOutTimestamp;
}
