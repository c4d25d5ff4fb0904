/*
 * Maps od_pair_pilot_buffer. Each row names a start node and an end node, each by id plus
 * NodeType, and holds an integer count of buffer pilots for that pair.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation;

import com.dortavik.athena.utility.enums.NodeType;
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

@Entity
@Table(name = "od_pair_pilot_buffer")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OdPairPilotBuffer extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Both ends use an id plus a NodeType stored by constant name, so renaming a NodeType constant
   * would leave existing rows unreadable.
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

  /**
   * bufferPilots is a nullable Integer, so reading it into an int throws when the column is null.
   */
  @Column(name = "buffer_pilots")
  private Integer bufferPilots;

}
