/*
 * JPA entity for one row of the fueling_alert table. It records which vehicle and journey an alert
 * belongs to, its type and status, and the time window and closer fields. Lombok supplies the
 * accessors, a builder and both constructors, so the class holds no logic of its own.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.fuel.FuelingAlertStatus;
import com.dortavik.prime.tracking.vehicle.common.enums.fuel.FuelingAlertType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

/**
 * JPA needs the no-argument constructor to build instances when loading rows, and Lombok's builder
 * depends on the all-arguments constructor. That is why all three annotations are present
 * together.
 */
@Entity
@Table(name = "fueling_alert")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FuelingAlert extends AbstractEntity {

  /**
   * IDENTITY leaves the key to the database's auto-increment column, so id stays null until the
   * insert is flushed.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Getter
  @Setter
  private Long id;

  @Column(name = "vnt_id")
  @Getter
  @Setter
  private Long vntId;

  /**
   * STRING storage writes the constant's name into the column, so renaming a JourneyType constant
   * leaves existing rows unreadable.
   */
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private JourneyType journeyType;

  @Column(name = "journey_id")
  @Getter
  @Setter
  private Long journeyId;

  @Column(name = "vehicle_number")
  @Getter
  @Setter
  private String vehicleNumber;

  @Column(name = "fueling_alert_type")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private FuelingAlertType fuelingAlertType;

  /**
   * Like the other enum columns, status stores the constant name, so a rename breaks existing
   * rows.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private FuelingAlertStatus status;

  @Column(name = "start_timestamp")
  @Getter
  @Setter
  private DateTime startTimestamp;

  /**
   * The close fields are plain nullable columns with no constraint tying them to status, so a
   * caller has to set them together.
   */
  @Column(name = "close_timestamp")
  @Getter
  @Setter
  private DateTime closeTimestamp;

  @Column(name = "closed_by")
  @Getter
  @Setter
  private String closedBy;
}
