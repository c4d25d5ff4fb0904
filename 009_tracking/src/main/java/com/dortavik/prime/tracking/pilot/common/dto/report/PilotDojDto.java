/*
 * Holds a pilot's driver id, user id, employee code and doj as a mutable, buildable Lombok bean.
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
 * The named parameters follow field order, so positional calls must pass driverId, userId,
 * empCode, doj.
 */
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"driverId", "userId", "empCode", "doj"})}))
@NoArgsConstructor
@Builder
@Getter
@Setter
@ToString
public class PilotDojDto {
  Long driverId;
  Long userId;
  String empCode;
  DateTime doj;
}
