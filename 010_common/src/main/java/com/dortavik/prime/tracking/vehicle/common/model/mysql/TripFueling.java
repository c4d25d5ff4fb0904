/*
 * Maps one row of the trip_fueling table, which ties a fueling record to a journey by its id and
 * type. Each row also holds a status, the id of whoever acted, and flags and free text for fueling
 * and alerts, and Envers keeps a revision history of each change.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.TripFuelingStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "trip_fueling")
@Getter
@Setter
@ToString
public class TripFueling extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "journey_id")
  private Long journeyId;

  /**
   * Stored as the enum constant's name, so renaming a JourneyType constant stops existing rows
   * from mapping.
   */
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private TripFuelingStatus tripFuelingStatus;

  @Column(name = "fueling_action_by")
  private Long fuelingActionBy;

  /**
   * This Boolean wrapper and the one below can be null, which reads as neither true nor false.
   */
  @Column(name = "fueling_required")
  private Boolean fuelingRequired;

  @Column(name = "is_alert")
  private Boolean isAlert;

  @Column(name = "alert_comment")
  private String alertComment;

  @Column(name = "reason")
  private String reason;
}
