/*
 * Builds a metric DTO for one behaviour from an activity-wise behaviour row, using the row's
 * metric name to choose which field gets the value.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.enums.DrivingBehaviourMetric;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ActivityWiseDrivingBehaviour;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@Builder
public class DrivingBehaviourMetricDto {

  private DrivingBehavior drivingBehavior;

  private Integer count;

  private Float percentage;

  private Float score;

  /**
   * Only the percentage or the count is filled, chosen by the metric name. For example, a
   * PERCENTAGE row with value 12.5 gives percentage 12.5 and a null count. Any other metric name
   * leaves both null. drivingBehavior and score always stay null.
   */
  public static DrivingBehaviourMetricDto convertFromActivityWiseDrivingBehaviour(ActivityWiseDrivingBehaviour activityWiseDrivingBehaviour) {
    return DrivingBehaviourMetricDto.builder()
        .percentage(DrivingBehaviourMetric.PERCENTAGE.equals(activityWiseDrivingBehaviour.getMetricName()) ? Float.valueOf(activityWiseDrivingBehaviour.getMetricValue()) : null)
        .count(DrivingBehaviourMetric.COUNT.equals(activityWiseDrivingBehaviour.getMetricName()) ? Integer.valueOf(activityWiseDrivingBehaviour.getMetricValue()) : null)
        .build();
  }

}
