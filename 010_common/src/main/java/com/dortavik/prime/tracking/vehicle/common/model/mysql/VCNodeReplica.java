/*
 * Read-only JPA entity over vc_node_replica, linking a vc node id to the node, given by type and
 * id, that it stands for.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Immutable;

/**
 * Read-only replica of a vehicle-context node: the node a VCReplica row stands at.
 */
@Entity
@Immutable
@Table(name = "vc_node_replica")
@Getter
@Setter
public class VCNodeReplica {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vc_node_id")
  private Long vcNodeId;

  /**
   * Read together with nodeType, since the same id can name nodes of different types.
   */
  @Column(name = "node_id")
  private Long nodeId;

  /**
   * Stored as the constant's name rather than its ordinal.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "node_type")
  private NodeType nodeType;
}
