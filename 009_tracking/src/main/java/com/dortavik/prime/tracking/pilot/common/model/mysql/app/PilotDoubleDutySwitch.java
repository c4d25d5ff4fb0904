/*
 * Maps pilot_double_duty_switch_data rows, each tying a pilot and an activity to a start and end
 * time. Unlike its sibling entities it has no builder, declares no constructors and does not
 * extend AbstractEntity.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Entity
@Table(name = "pilot_double_duty_switch_data")
public class PilotDoubleDutySwitch {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "activity_id")
  private Long activityId;

  /**
   * JPQL queries must use the field names, not the start_time and end_time column names.
   */
  @Column(name = "start_time")
  private DateTime startTimestamp;

  @Column(name = "end_time")
  private DateTime endTimestamp;
}
