/*
 * Records a status for one user over a span bounded by startTimestamp and endTimestamp, as a
 * mutable, buildable Lombok bean.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * Constructor arguments run userId, start, end, status.
 */
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"userId", "startTimestamp", "endTimestamp", "status"})}))
@NoArgsConstructor
@Builder
@Getter
@Setter
@ToString
public class PilotInactiveDto {
  Long userId;
  DateTime startTimestamp;
  DateTime endTimestamp;
  String status;
}
