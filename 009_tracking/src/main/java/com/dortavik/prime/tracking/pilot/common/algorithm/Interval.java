package com.dortavik.prime.tracking.pilot.common.algorithm;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * A time span with a priority and a type (the id of the raw interval it comes from), merged by
 * PriorityIntervalMerge.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Interval {

  private DateTime startTime;

  private DateTime endTime;

  private int priority;

  private String type;

  /** Two intervals are similar when they carry the same type and priority, so they may be merged. */
  public boolean isSimilarTo(Interval other) {
    return other != null && priority == other.priority && Objects.equals(type, other.type);
  }
}
