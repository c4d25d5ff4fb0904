/*
 * Maps one row of variable_bonus_master, holding a bonus type, a calculation ratio and parameter,
 * a hub list, a pilot role and a start and end timestamp. No logic here reads or applies these
 * values. Unlike TripBonus, the class has no @Audited, so Envers keeps no history of its changes.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Class to map variable_bonus_master table
 */
@Entity
@Table(name = "variable_bonus_master")
@ToString
@NoArgsConstructor
public class VariableBonusMaster extends AbstractEntity {

  private static final long serialVersionUID = 1654060144765L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Getter
  @Setter
  private Long id;

  @Column(name = "hub_list")
  @Getter
  @Setter
  private String hubList;

  @Column(name = "bonus_type")
  @Getter
  @Setter
  private String bonusType;

  /**
   * A Float holds the ratio in binary floating point, so a value such as 0.1 is stored only
   * approximately.
   */
  @Column(name = "bonus_calculation_ratio")
  @Getter
  @Setter
  private Float bonusCalculationRatio;

  @Column(name = "bonus_calculation_param")
  @Getter
  @Setter
  private String bonusCalculationParam;

  @Column(name = "pilot_role")
  @Getter
  @Setter
  @Enumerated(EnumType.STRING)
  private PilotRole pilotRole;

  @Column(name = "start_timestamp")
  @Getter
  @Setter
  private Long startTimestamp;

  @Column(name = "end_timestamp")
  @Getter
  @Setter
  private Long endTimestamp;
}
