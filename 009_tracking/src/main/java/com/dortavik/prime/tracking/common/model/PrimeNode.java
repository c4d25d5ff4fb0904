/*
 * Maps one prime_node row with Lombok accessors. id is the row's own key, while nodeType with
 * nodeId names the source record it copies; PrimeNodeService keys its maps by that pair as
 * "TYPE:nodeId".
 */
package com.dortavik.prime.tracking.common.model;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import org.locationtech.jts.geom.Point;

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
 * One row per node of any type (warehouse, pitstop, fuel pump), replicated from its master.
 */
@Entity
@Table(name = "prime_node")
@Getter
@Setter
@ToString
@NoArgsConstructor
public class PrimeNode extends AbstractEntity {

  /**
   * Assigned by the database on insert (IDENTITY), so it stays null until the row is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "node_id")
  private Long nodeId;

  /**
   * Stored as the constant's name, so renaming a NodeType constant leaves existing rows
   * unreadable, while reordering constants does not.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "node_type")
  private NodeType nodeType;

  @Column(name = "node_code")
  private String nodeCode;

  @Column(name = "display_name")
  private String displayName;

  @Column(name = "coordinate")
  private Point coordinate;

  @Column(name = "address")
  private String address;

  @Column(name = "responsible_pitstop_id")
  private Long responsiblePitstopId;
}
