/*
 * Persists one preference per row in section_wise_pilot_preference_v1: for a client code, the
 * section running from a start node to an end node is paired with a preferred node. Each node is
 * stored as an id column plus a NodeType column, and the convenience constructor fills both
 * columns from a NodeDto.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "section_wise_pilot_preference_v1")
public class SectionWisePilotPreference extends AbstractEntity {

  private static final long serialVersionUID = 1654060144720L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "start_node_id")
  private Long startNodeId;

  /**
   * The type is stored by enum name, so renaming a NodeType constant leaves existing rows
   * unreadable; the same holds for the end and preferred node types.
   */
  @Column(name = "start_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType startNodeType;

  @Column(name = "end_node_id")
  private Long endNodeId;

  @Column(name = "end_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType endNodeType;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "preferred_node_id")
  private Long preferredNodeId;

  @Column(name = "preferred_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType preferredNodeType;

  /**
   * Leaves id null so the database identity column assigns it on insert; a null NodeDto argument
   * throws NullPointerException.
   */
  public SectionWisePilotPreference(NodeDto startNode, NodeDto endNode, String clientCode,
                                    NodeDto preferredNode) {
    setStartNodeId(startNode.getNodeId());
    setStartNodeType(startNode.getNodeType());
    setEndNodeId(endNode.getNodeId());
    setEndNodeType(endNode.getNodeType());
    setClientCode(clientCode);
    setPreferredNodeId(preferredNode.getNodeId());
    setPreferredNodeType(preferredNode.getNodeType());
  }

}
