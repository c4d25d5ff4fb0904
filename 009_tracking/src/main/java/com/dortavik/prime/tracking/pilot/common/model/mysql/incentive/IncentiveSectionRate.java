/*
 * Maps one row of incentive_section_master to a JPA entity describing a section that runs from a
 * start node to an end node, each named by its id and NodeType. Each row is tagged with an
 * incentive type and subtype and bounded by activation and expiry timestamps. Unlike the node rate
 * entity, it stores no rate or expression columns. Lombok supplies the accessors, constructors and
 * builder.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.incentive;

import com.dortavik.athena.utility.enums.NodeType;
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
 * Entity class to store sectional rates
 */
@Table(name = "incentive_section_master")
@Entity
@Getter
@Setter
@ToString(includeFieldNames = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IncentiveSectionRate extends AbstractEntity {

  private static final long serialVersionUID = 1654060144728L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Start and end fields are protected rather than private, so subclasses and classes in this
   * package can read them directly.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "start_node_type")
  protected NodeType startNodeType;

  @Column(name = "start_node_id")
  protected Long startNodeId;

  @Enumerated(EnumType.STRING)
  @Column(name = "end_node_type")
  protected NodeType endNodeType;

  @Column(name = "end_node_id")
  protected Long endNodeId;

  /**
   * Stored as the enum constant's name, so a stored value must match an existing IncentiveType
   * constant to load.
   */
  @Column(name = "type")
  @Enumerated(EnumType.STRING)
  private IncentiveType incentiveType;

  @Column(name = "sub_type")
  @Enumerated(EnumType.STRING)
  private IncentiveSubType incentiveSubType;

  @Column(name = "activation_timestamp")
  private DateTime activationTimestamp;

  @Column(name = "expiry_timestamp")
  private DateTime expiryTimestamp;
}
