/*
 * Maps one row of the double_driver_pair table, a route rule for two-driver vehicles: source and
 * destination node ids with their node types, vehicle type, state code, via nodes,
 * origin-destination pitstop pairs and a single-driver flag. Each list field sits in one column
 * through its own attribute converter, and the two node helpers rebuild NodeDto values from the
 * stored id and type pairs.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.converter.JpaConverterJson;
import com.dortavik.prime.tracking.pilot.common.converter.NodePairListConverterJson;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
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

/**
 * Describes the configuration to use for 2 driver pair vehicles. Configuration params include
 * source & destination nodes with their node types.
 */
@Entity
@Table(name = "double_driver_pair")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DoubleDriverPair extends AbstractEntity {
  private static final long serialVersionUID = 1654060144662L;

  /**
   * The database assigns the id on insert, so it stays null on a new instance until it is
   * persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "source_node_id")
  private Long sourceNodeId;

  /**
   * Stored as the enum constant name, so renaming a NodeType constant breaks rows written with the
   * old name.
   */
  @Column(name = "source_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType sourceNodeType;

  @Column(name = "destination_node_id")
  private Long destinationNodeId;

  @Column(name = "destination_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType destinationNodeType;

  @Column(name = "vehicle_type")
  private String vehicleType;

  /**
   * The whole list is held in the single via column; the converter turns it to and from that
   * column value.
   */
  @Column(name = "via")
  @Convert(converter = JpaConverterJson.class)
  private List<NodeDto> viaNodes;

  @Column(name = "origin_destination_pitstop")
  @Convert(converter = NodePairListConverterJson.class)
  private List<Pair<String, String>> odPairNodes;

  @Column(name = "state_code")
  private String stateCode;

  @Column(name = "single_driver_allowed")
  private Boolean singleDriverAllowed;

  public NodeDto getSourceNodeDto() {
    return new NodeDto(this.getSourceNodeId(), this.getSourceNodeType());
  }

  public NodeDto getDestinationNodeDto() {
    return new NodeDto(this.getDestinationNodeId(), this.getDestinationNodeType());
  }
}
