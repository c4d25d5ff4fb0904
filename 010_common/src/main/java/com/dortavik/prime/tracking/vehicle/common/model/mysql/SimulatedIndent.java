/*
 * Maps one row of the simulated_indent table as a JPA entity, with Lombok generating getters,
 * setters, a builder, toString and both constructors. Its columns hold a client order and client
 * code, an activation and expiry time window, recurrence and return-trip flags, and the route,
 * lane and placement or dispatch time expressions for a one-way leg and a return leg. It also
 * holds vehicle type, commodity, vehicle count, approval, demand and run references.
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
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "simulated_indent")
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SimulatedIndent extends AbstractEntity {


  private static final long serialVersionUID = -8199965639465267649L;

  /**
   * With IDENTITY the database assigns the key on insert, so a newly built instance keeps a null
   * id until it has been persisted and flushed.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "client_order_id")
  private String clientOrderId;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "activation_timestamp")
  private DateTime activationTimestamp;

  @Column(name = "expiry_timestamp")
  private DateTime expiryTimestamp;


  /**
   * The boxed Boolean lets this column read as null as well as true or false, as with the other
   * Boolean columns here.
   */
  @Column(name = "is_recurring")
  private Boolean isRecurring;


  @Column(name = "has_return_trip")
  private Boolean hasReturnTrip;


  @Column(name = "one_way_placement_time_expression")
  private String oneWayPlacementTimeExpression;


  @Column(name = "one_way_dispatch_time_expression")
  private String oneWayDispatchTimeExpression;


  @Column(name = "one_way_client_route_id")
  private Long oneWayClientRouteId;


  @Column(name = "one_way_dortavik_route_id")
  private Long oneWayDortavikRouteId;


  @Column(name = "one_way_lane_id")
  private Long oneWayLaneId;


  @Column(name = "return_lane_id")
  private Long returnLaneId;


  @Column(name = "return_placement_time_expression")
  private String returnPlacementTimeExpression;


  @Column(name = "return_dispatch_time_expression")
  private String returnDispatchTimeExpression;


  @Column(name = "return_client_route_id")
  private Long returnClientRouteId;


  @Column(name = "vehicle_type")
  private String vehicleType;


  @Column(name = "commodity_id")
  private Long commodityId;


  @Column(name = "number_of_vehicles")
  private Integer numberOfVehicles;

  @Column(name = "is_approved")
  private Boolean isApproved;

  @Column(name = "demand_id")
  private Long demandId;

  @Column(name = "run_id")
  private Long runId;

  /**
   * The initializer gives 0 through the no-args constructor; without Builder.Default, Lombok's
   * builder ignores that initializer, but an unset int is also 0, so every construction path
   * starts at 0.
   */
  @Column(name = "record_version_number")
  private int recordVerserionNumber = 0;


}
