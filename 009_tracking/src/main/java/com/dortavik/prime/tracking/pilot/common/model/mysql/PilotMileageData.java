/*
 * Maps the pilot_mileage_data table as a JPA entity. Each row holds one average mileage for a
 * pilot on a start and end node pair, further keyed by vehicle type and commodity nature. Lombok
 * generates the accessors, a builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.beans.ConstructorProperties;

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

/**
 * The names in ConstructorProperties must follow the field declaration order, because Lombok
 * builds the all-args constructor in that order. Adding, removing or reordering a field means
 * editing this list too.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(value = {"id", "pilotId", "hashKey", "startNodeId", "startNodeType", "endNodeId", "endNodeType", "vehicleType", "commodityNature", "avgMileage"})))
@Entity
@Table(name = "pilot_mileage_data")
public class PilotMileageData extends AbstractEntity {

  // This is a fixed serialization version. Changing it stops instances serialized with the old
  // value from deserializing.
  private static final long serialVersionUID = 1654060144674L;

  // The database assigns the key on insert, so id stays null until the entity is persisted.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "start_end_node_hash")
  private String hashKey;

  @Column(name = "start_node_id")
  private Long startNodeId;

  // The enum constant name is stored, not its ordinal. Reordering NodeType is harmless, but
  // renaming a constant breaks rows that already hold the old name.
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

  // This is stored by constant name, as with the node types.
  @Enumerated(EnumType.STRING)
  @Column(name = "commodity_nature")
  private CommodityNature commodityNature;

  @Column(name = "avg_mileage")
  private Double avgMileage;
}
