/*
 * JPA entity for a client_route row that ties a client to a route, with start and end warehouse
 * ids and an active flag; all links are plain ids rather than mapped associations.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "client_route")
public class ClientRoute{

	@Id
	private Long id;

	@Column(name = "client_id")
	private Long clientId;

	@Column(name = "route_id")
	private Long routeId;

	@Column(name = "start_point_id")
	private Long startClientWarehouseId;

	@Column(name = "end_point_id")
	private Long endClientWarehouseId;

	@Column(name = "is_active")
	private Boolean isActive;
}
