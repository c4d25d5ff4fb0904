/*
 * Maps the sectional_away_pitstops table. Each row pairs a start hub and an end hub with an
 * allowed away wait time, all stored as Long values, and Lombok supplies the accessors, builder
 * and constructors.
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

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "sectional_away_pitstops")
public class SectionalAwayPitStops extends AbstractEntity {

  private static final long serialVersionUID = 1654060144761L;

  /**
   * IDENTITY relies on the database's auto-increment column, so a new entity's id stays null until
   * the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "start_hub")
  private Long startHub;
  @Column(name = "end_hub")
  private Long endHub;
  @Column(name = "allowed_away_wait_time")
  private Long allowedAwayWaitTime;
}
