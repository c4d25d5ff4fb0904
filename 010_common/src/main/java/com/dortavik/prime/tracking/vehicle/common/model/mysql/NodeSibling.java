/*
 * Read-only JPA mapping of node_sibling that ties a node (id and type) to a cluster id. It does
 * not extend AbstractEntity. With @Immutable, Hibernate does not write changes made through these
 * setters back to the table.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;

import org.hibernate.annotations.Immutable;

@Entity
@Table(name = "node_sibling")
@Immutable
public class NodeSibling {

  /**
   * The primary key column is reference_id, exposed here as nodeId.
   */
  @Id
  @Column(name = "reference_id")
  @Getter
  private Long nodeId;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  @Getter
  private NodeType nodeType;

  @Column(name = "cluster_id")
  @Getter
  private Long clusterId;

  public void setNodeId(Long nodeId) {
    this.nodeId = nodeId;
  }

  public void setNodeType(NodeType nodeType) {
    this.nodeType = nodeType;
  }

  public void setClusterId(Long clusterId) {
    this.clusterId = clusterId;
  }
}
