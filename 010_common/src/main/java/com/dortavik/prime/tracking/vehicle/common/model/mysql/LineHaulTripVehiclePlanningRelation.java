/*
 * Maps a link row that ties a line-haul trip id to a vehicle planning id, held as plain ids rather
 * than entity associations; Lombok supplies the getters and setters.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "line_haul_trip_vehicle_planning_relation")
@Getter
@Setter
public class LineHaulTripVehiclePlanningRelation implements Serializable {

  private static final long serialVersionUID = 2988243687777036875L;

  /**
   * AUTO lets the persistence provider choose how the key is generated.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "line_haul_trip_id")
  private Long lineHaulTripId;

  @Column(name = "vehicle_planning_id")
  private Long vehiclePlanningId;

}
