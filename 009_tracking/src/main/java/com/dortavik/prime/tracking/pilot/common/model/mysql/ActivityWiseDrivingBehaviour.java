/*
 * JPA entity for one row of activity_wise_driving_behavior, which ties a pilot and an activity to
 * a driving behaviour, a named metric, the metric's raw value and a score. Lombok generates the
 * builder, both constructors, the accessors and toString, and the builder fills every field
 * through the all-arguments constructor.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.enums.DrivingBehaviourMetric;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Builder
@Table(name = "activity_wise_driving_behavior")
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@ToString
public class ActivityWiseDrivingBehaviour extends AbstractEntity {

  private static final long serialVersionUID = 1654060144661L;

  /**
   * The database identity column assigns the key, so a built instance has a null id until it is
   * persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "activity_id")
  private Long activityId;

  /**
   * Enum columns hold the constant's name, so renaming a DrivingBehavior or DrivingBehaviourMetric
   * constant stops existing rows from loading.
   */
  @Column(name = "driving_behaviour")
  @Enumerated(EnumType.STRING)
  private DrivingBehavior drivingBehavior;

  @Column(name = "metric_name")
  @Enumerated(EnumType.STRING)
  private DrivingBehaviourMetric metricName;

  /**
   * The value is kept as text, so any number or unit must be parsed by the reader.
   */
  @Column(name = "metric_value")
  private String metricValue;

  @Column(name = "score")
  private Float score;

}
