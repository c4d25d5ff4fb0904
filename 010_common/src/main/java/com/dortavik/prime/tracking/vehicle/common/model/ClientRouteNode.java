/*
 * JPA entity for one touch point on a client route. Each row places a client warehouse at a
 * sequence position within the route named by clientRouteId, and can be switched off through
 * isActive.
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
@Table(name = "client_route_touch_point_detail")
public class ClientRouteNode{

	@Id
	private Long id;

	@Column(name = "client_route_id")
	private Long clientRouteId;

	@Column(name = "cwh_id")
	private Long clientWarehouseId;

	@Column(name = "sequence")
	private Integer sequence;

	@Column(name = "is_active")
	private Boolean isActive;
}
