/*
 * Maps one rate row of the incentive_node_master table to a JPA entity, tied to a single node by
 * its id and NodeType. Each row is scoped by incentive type, subtype, onboarding type and pilot
 * id, and holds a numeric rate and a text expression valid between the activation and expiry
 * timestamps. Lombok generates the accessors, constructors and builder, so instances are usually
 * made with the builder or filled field by field before saving.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.incentive;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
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
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Entity class to store node rates
 */
@Table(name = "incentive_node_master")
@Entity
@Getter
@Setter
@ToString(includeFieldNames = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IncentiveNodeRate extends AbstractEntity {

  private static final long serialVersionUID = 1654060144727L;

  /**
   * The database assigns the identity on insert, so the id stays null on a new instance until it
   * is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "node_id")
  private Long nodeId;

  /**
   * EnumType.STRING stores the constant name, so renaming a NodeType constant makes rows already
   * stored with the old name fail to load.
   */
  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "type")
  @Enumerated(EnumType.STRING)
  private IncentiveType incentiveType;

  @Column(name = "sub_type")
  @Enumerated(EnumType.STRING)
  private IncentiveSubType incentiveSubType;

  @Column(name = "on_boarding_type")
  @Enumerated(EnumType.STRING)
  private OnBoardingType onBoardingType;

  /**
   * Boxed Long, so the column may hold null where no pilot id is set.
   */
  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "activation_timestamp")
  private DateTime activationTimestamp;

  @Column(name = "expiry_timestamp")
  private DateTime expiryTimestamp;

  /**
   * Boxed Float, so a missing rate reads back as null rather than zero.
   */
  @Column(name = "rate")
  private Float rate;

  @Column(name = "expression")
  private String expression;
}
