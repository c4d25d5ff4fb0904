/*
 * Pairs a driving behaviour event type with an Integer count, with Lombok builder, constructors,
 * accessors and toString. Both fields stay null until set.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.athena.utility.enums.DrivingBehaviourEventType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class DrivingBehaviourCountDto {
  private DrivingBehaviourEventType drivingBehaviourEventType;
  private Integer count;
}
