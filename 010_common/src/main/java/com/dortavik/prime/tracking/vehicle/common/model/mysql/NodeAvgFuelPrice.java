/*
 * JPA entity for the node_avg_fuel_price table, where each row holds a fuel price, its normalized
 * form and a distance for one vehicle type at one node. A node is stored both by numeric id and by
 * code. Lombok generates the getters, setters, builder and both constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "node_avg_fuel_price")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class NodeAvgFuelPrice extends AbstractEntity {

  private static final long serialVersionUID = 610785651102207379L;

  /**
   * AUTO leaves the key strategy to the persistence provider, so new instances should be built
   * with id left null.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "vehicle_type")
  private String vehicleType;

  /**
   * Repository lookups match on this column, not on nodeCode.
   */
  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "node_code")
  private String nodeCode;

  @Column(name = "fuel_price")
  private Double fuelPrice;

  @Column(name = "normalized_fuel_price")
  private Double normalizedFuelPrice;

  @Column(name = "node_distance")
  private Double nodeDistance;

}
