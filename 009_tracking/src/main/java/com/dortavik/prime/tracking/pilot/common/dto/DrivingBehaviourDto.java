/*
 * Holds one driving behaviour with a count or percentage, display texts and an app resource. It
 * builds that from an ActivityWiseDrivingBehaviour record, and only behaviour, count and
 * percentage are filled there. Tip, title, threshold and resource stay null.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppResourceDto;
import com.dortavik.prime.tracking.pilot.common.enums.DrivingBehaviourMetric;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ActivityWiseDrivingBehaviour;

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
public class DrivingBehaviourDto {

  private DrivingBehavior drivingBehavior;
  private Integer count;
  private Float percentage;
  private String tip;
  private String title;
  private String threshold;
  private PilotAppResourceDto pilotAppResourceDto;

  public static DrivingBehaviourDto convertFromActivityWiseBehaviour(
      ActivityWiseDrivingBehaviour behaviour) {
    // The metric name picks which field the metric value is parsed into: COUNT fills count and
    // PERCENTAGE fills percentage. Any other or null name leaves both null, because equals is
    // called on the constant. For example, metric COUNT with value 7 gives count 7 and percentage
    // null. The behaviour argument must not be null.
    return DrivingBehaviourDto.builder()
        .count(DrivingBehaviourMetric.COUNT.equals(behaviour.getMetricName())
            ? Integer.valueOf(behaviour.getMetricValue())
            : null)
        .percentage(DrivingBehaviourMetric.PERCENTAGE.equals(behaviour.getMetricName())
            ? Float.valueOf(behaviour.getMetricValue())
            : null)
        .drivingBehavior(behaviour.getDrivingBehavior())
        .build();
  }
}
