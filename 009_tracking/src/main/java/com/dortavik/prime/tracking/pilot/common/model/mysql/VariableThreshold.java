/*
 * Maps a row of measured_entity_variable_threshold: a threshold, a benchmark and an allowed breach
 * count for one measured entity type. Each row is scoped by a start node, an end node, a vehicle
 * type and a client group. Envers auditing records every change to a row in revision tables beside
 * the main table. Lombok supplies the accessors, a builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.MeasuredEntityType;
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

import org.hibernate.envers.Audited;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
@ToString
@Audited
@Table(name = "measured_entity_variable_threshold")
@Entity
public class VariableThreshold extends AbstractEntity {

  private static final long serialVersionUID = 1654060144691L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Each end is stored as an id column paired with a NodeType column holding the enum constant's
   * name.
   */
  @Column(name = "start_node_id")
  private Long startNodeId;

  @Column(name = "start_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType startNodeType;

  @Column(name = "end_node_id")
  private Long endNodeId;

  @Column(name = "end_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType endNodeType;

  @Column(name = "vehicle_type")
  private String vehicleType;

  @Column(name = "client_group_id")
  private Long clientGroupId;

  /**
   * The Java field name differs from the column entity_type, so JPQL queries must use
   * measuredEntityType.
   */
  @Column(name = "entity_type")
  @Enumerated(EnumType.STRING)
  private MeasuredEntityType measuredEntityType;

  @Column(name = "threshold")
  private Float threshold;

  @Column(name = "benchmark")
  private Float benchmark;

  @Column(name = "max_breach")
  private Integer maxBreach;
}
