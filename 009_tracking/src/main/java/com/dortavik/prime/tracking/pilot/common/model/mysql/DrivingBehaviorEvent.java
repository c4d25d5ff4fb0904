/*
 * Maps one row of the driving_behavior_event table: a driving behavior reported for a vehicle
 * number, with its handling status, free-text metadata, the pilot and activity ids it ties to, and
 * both the time the event happened and the time it was received.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.enums.app.DrivingEventStatus;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Describes a driving behavior event of a vehicle.
 */
@Entity
@Table(name = "driving_behavior_event")
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class DrivingBehaviorEvent extends AbstractEntity {
  private static final long serialVersionUID = 1654060144663L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * Both enums here are stored by constant name, so renaming a constant breaks rows already
   * written with the old name.
   */
  @Column(name = "driving_behavior")
  @Enumerated(EnumType.STRING)
  private DrivingBehavior drivingBehavior;

  @Column(name = "event_status")
  @Enumerated(EnumType.STRING)
  private DrivingEventStatus eventStatus;

  @Column(name = "metadata")
  private String metadata;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "activity_id")
  private Long activityId;

  /**
   * Time the event occurred, kept apart from eventReceivedTimestamp below, which is when it was
   * taken in.
   */
  @Column(name = "event_timestamp")
  private DateTime eventTimestamp;

  @Column(name = "event_received_timestamp")
  private DateTime eventReceivedTimestamp;
}
