/*
 * JPA entity for table node_adjacency_mileage_data, holding one mileage figure for a directed
 * start-to-end node pair, qualified by vehicle type, commodity nature and mileage bucket. Lombok
 * generates the getters, setters and toString, and nothing here computes or validates a field.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;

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
import lombok.ToString;

@Getter
@Setter
@ToString
@Entity
@Table(name = "node_adjacency_mileage_data")
public class NodeAdjacencyMileageData {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  /**
   * This column has the same name as the key NodeHop.getStartEndNodeHash builds, but no code here
   * fills it, so whoever saves a row must set it to match the node fields.
   */
  @Column(name = "start_end_node_hash")
  private String hashKey;

  @Column(name = "start_node_id")
  private Long startNodeId;

  /**
   * The enums are stored by constant name, so renaming a NodeType or CommodityNature constant
   * would stop existing rows from loading.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "start_node_type")
  private NodeType startNodeType;

  @Column(name = "end_node_id")
  private Long endNodeId;

  @Enumerated(EnumType.STRING)
  @Column(name = "end_node_type")
  private NodeType endNodeType;

  @Column(name = "vehicle_type")
  private String vehicleType;

  @Enumerated(EnumType.STRING)
  @Column(name = "commodity_nature")
  private CommodityNature commodityNature;

  @Column(name = "mileage_bucket")
  private String mileageBucket;

  @Column(name = "mileage_value")
  private Double mileageValue;
}
