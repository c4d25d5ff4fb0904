/*
 * Pairs a Joda DateTime with an arrival flag for one node; since the all-args constructor is
 * package-private, code elsewhere creates instances through the builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class NodeTimestampDto {

  @Getter
  @Setter
  private DateTime timestamp;

  @Getter
  @Setter
  private boolean hasArrived;
}
