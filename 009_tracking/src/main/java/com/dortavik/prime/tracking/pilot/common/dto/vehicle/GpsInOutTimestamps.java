package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
public class GpsInOutTimestamps {
  DateTime gpsInTimeStamp;
  DateTime gpsOutTimestamp;
}
