/*
 * Maps detention_data_for_cwh rows, each linking a cwh id and a pilot trip id to a millisecond
 * value and a status string. Lombok supplies a builder, an all-args constructor and the no-args
 * constructor JPA needs.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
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
@Table(name = "detention_data_for_cwh")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class DetentionDataForCwh extends AbstractEntity {

  private static final long serialVersionUID = 1654060144744L;

  /**
   * Build new rows without an id; the database fills it from its identity column on insert.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "cwh_id") private Long cwhId;
  @Column(name = "pilot_trip_id") private Long pilotTripId;
  /**
   * Kept as a raw long count of milliseconds, with no date type conversion.
   */
  @Column(name = "lul_time_in_millis") private Long lulTimeInMillis;
  /**
   * A plain string rather than an enum, so any status value is accepted.
   */
  @Column(name = "detention_status") private String detentionStatus;
}
