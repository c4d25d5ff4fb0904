/*
 * JPA entity for the od_simulator_demand table: each row holds a demand value for a lane at a
 * timestamp, tagged with vehicle type, client code, placement millis, route ids and a run id.
 * Lombok generates the builder, both constructors, accessors and toString.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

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
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "od_simulator_demand")
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ODSimulatorDemand {

  /**
   * The database identity column assigns this on insert, so it stays null on a new instance until
   * it is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "lane_id")
  private Long laneId;
  @Column(name = "demand")
  private Double demand;
  @Column(name = "demand_timestamp")
  private DateTime demandTimestamp;
  @Column(name = "vehicle_type")
  private String vehicleType;
  @Column(name = "client_code")
  private String clientCode;
  @Column(name = "placement_millis")
  private Long placementMillis;
  @Column(name = "route_id")
  private Long routeId;
  @Column(name = "client_route_id")
  private Long clientRouteId;
  @Column(name = "run_id")
  private Long runId;
}
