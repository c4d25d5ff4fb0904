/*
 * Stores one pilot's mileage result over a time window, with its rating, percentile and a text
 * column of action data. Lombok supplies a builder and an all-args constructor for code, and the
 * no-args constructor JPA needs to load rows.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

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

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "mileage_ustaad")
@Builder
public class MileageUstaad extends AbstractEntity {

  private static final long serialVersionUID = 1_654_060_144_668L;

  /**
   * The database assigns the id on insert, so it stays null on a built instance until persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "start_timestamp")
  private DateTime startTimestamp;

  @Column(name = "end_timestamp")
  private DateTime endTimestamp;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "mileage")
  private Double mileage;

  @Column(name = "rating")
  private Double rating;

  @Column(name = "percentile")
  private Double percentile;

  @Column(name = "pilot_action_data")
  private String pilotActionData;

}
