/*
 * Describes one driver audit record: the driver, a start and end DateTime, a single property name
 * with its string value, the user id and the audit id; unknown JSON properties are ignored.
 */
package com.dortavik.prime.tracking.pilot.common.dto.external;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Builder
@AllArgsConstructor(onConstructor = @__({
        @ConstructorProperties({ "driverId", "startTime", "endTime", "property", "value", "userId", "auditId" }) }))
@NoArgsConstructor
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverAuditDto {
  private Long     driverId;

  private DateTime startTime;

  private DateTime endTime;

  // property and value are plain strings, so each record holds one name and value pair.
  private String   property;

  private String   value;

  private Long     userId;

  private Long     auditId;
}
