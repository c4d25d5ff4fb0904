/*
 * Maps the tds_trip_relation table, where each row links a previous tracking id to a next tracking
 * id and records an execution timestamp; Lombok supplies accessors, constructors and a builder.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

@Data
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "tds_trip_relation")
public class TdsTripRelation {

  /**
   * The database assigns the id on insert, and equality uses the id alone, so two unsaved
   * relations, both with a null id, compare equal.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "previous_tracking_id")
  private Long previousTrackingId;

  @Column(name = "next_tracking_id")
  private Long nextTrackingId;

  @Column(name = "execution_timestamp")
  private DateTime executionTimestamp;

}
