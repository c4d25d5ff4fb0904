/*
 * JPA entity for the lht_distance_analysis table. Each row compares planned, cwh_to_cwh and vc
 * distances for one lht_id, with a string sequence column for each measure. The class declares no
 * constructor, so JPA uses Java's implicit no-argument one.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "lht_distance_analysis")
public class LhtDistanceAnalysis {

  /**
   * The key has no generator, so the caller must set lhtId before persisting.
   */
  @Id
  @Column(name = "lht_id")
  @Getter
  @Setter
  private Long lhtId;

  @Column(name = "vehicle_number")
  @Getter
  @Setter
  private String vehicleNumber;

  @Column(name = "trip_code")
  @Getter
  @Setter
  private String tripCode;

  @Column(name = "planned_distance")
  @Getter
  @Setter
  private Double plannedDistance;

  @Column(name = "cwh_to_cwh_distance")
  @Getter
  @Setter
  private Double cwhToCwhDistance;

  @Column(name = "vc_distance")
  @Getter
  @Setter
  private Double vcDistance;

  /**
   * The sequence columns are free-form strings that this class never parses or checks against the
   * distance totals.
   */
  @Column(name = "planned_sequence")
  @Getter
  @Setter
  private String plannedSequence;

  @Column(name = "planned_distance_sequence")
  @Getter
  @Setter
  private String plannedDistanceSequence;

  @Column(name = "vc_distance_sequence")
  @Getter
  @Setter
  private String vcDistanceSequence;

  @Column(name = "cwh_to_cwh_distance_sequence")
  @Getter
  @Setter
  private String cwhToCwhDistanceSequence;

  /**
   * Nullable Joda DateTime with no status field beside it.
   */
  @Column(name = "closed_timestamp")
  @Getter
  @Setter
  private DateTime closedTimestamp;
}
