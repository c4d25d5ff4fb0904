/*
 * Persists a client's named route between two warehouse endpoints, tied to a route id. The
 * creation and update timestamps default to the current epoch milliseconds when an instance is
 * constructed. cloneForRoute copies a route's client-facing details onto another route id.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "client_route")
@Getter
@Setter
public class ClientRoute {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "client_id")
  private Long clientId;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "route_id")
  private Long routeId;

  @Column(name = "client_route_name")
  private String clientRouteName;

  @Column(name = "start_point_id")
  private Long startClientWarehouseId;

  @Column(name = "end_point_id")
  private Long endClientWarehouseId;

  @Column(name = "is_active")
  private Boolean isActive;

  /**
   * A plain int column rather than a flag type; cloneForRoute sets it to 1 for copies.
   */
  @Column(name = "auto_created")
  private int autoCreated;

  @Column(name = "created_by")
  protected String createdBy;

  /**
   * Set by the field initializer at construction time, so a newly built or cloned object always
   * carries the current time rather than a copied value.
   */
  @Column(name = "created_date")
  protected Long createdAt = DateTime.now().getMillis();

  @Column(name = "last_updated_date")
  protected Long lastUpdatedAt = DateTime.now().getMillis();

  /**
   * Copies the client, name, endpoints and active flag onto the new route id. The id is left null,
   * so persisting the copy inserts a new row. autoCreated is forced to 1 and createdBy is the
   * caller's value, while both timestamps come from construction time.
   */
  public ClientRoute cloneForRoute(Long newRouteId, String createdBy) {
    ClientRoute newClientRoute = new ClientRoute();
    newClientRoute.clientId = this.clientId;
    newClientRoute.clientCode = this.clientCode;
    newClientRoute.routeId = newRouteId;
    newClientRoute.clientRouteName = this.clientRouteName;
    newClientRoute.startClientWarehouseId = this.startClientWarehouseId;
    newClientRoute.endClientWarehouseId = this.endClientWarehouseId;
    newClientRoute.isActive = this.isActive;
    newClientRoute.autoCreated = 1;
    newClientRoute.createdBy = createdBy;
    return newClientRoute;
  }
}
