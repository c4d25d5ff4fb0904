/*
 * JPA entity for one row of auto_allocation_pilot_pool_log that records how pilots were grouped
 * for a tracking and activity type. Home, rest and away pilots are each split into eligible and
 * not eligible, and pilots on leave form one more group. Every group is stored as a single string
 * column.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;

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

@Entity
@Table(name = "auto_allocation_pilot_pool_log")
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AutoAllocationPilotPoolLog extends AbstractEntity {

  /**
   * The database assigns the id on insert, so it stays null until the entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "tracking_id")
  private Long trackingId;

  /**
   * Stored by constant name, so renaming an ActivityType constant leaves rows already written
   * without a matching constant.
   */
  @Column(name = "activity_type")
  @Enumerated(EnumType.STRING)
  private ActivityType activityType;

  @Column(name = "home_pilots_available_eligible")
  private String homePilotsAvailableEligible;

  @Column(name = "home_pilots_available_not_eligible")
  private String homePilotsAvailableNotEligible;

  @Column(name = "rest_pilots_eligible")
  private String restPilotsEligible;

  @Column(name = "rest_pilots_not_eligible")
  private String restPilotsNotEligible;

  @Column(name = "away_pilots_eligible")
  private String awayPilotsEligible;

  @Column(name = "away_pilots_not_eligible")
  private String awayPilotsNotEligible;

  /**
   * The field name differs from its column, on_leave, so queries by column must use that name.
   */
  @Column(name = "on_leave")
  private String pilotsOnLeave;
}
