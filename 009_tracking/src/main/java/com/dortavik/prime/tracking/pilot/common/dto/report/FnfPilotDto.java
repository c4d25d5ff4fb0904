/*
 * Identifies a pilot by user id together with their last working day; Lombok supplies a builder,
 * toString, accessors, and both an empty and a two-argument constructor.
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

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"userId", "lastWorkingDay"})))
@NoArgsConstructor
public class FnfPilotDto {

    private Long userId;
    private DateTime lastWorkingDay;
}
