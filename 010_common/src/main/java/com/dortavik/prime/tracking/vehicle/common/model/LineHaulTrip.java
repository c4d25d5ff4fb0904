/*
 * Persists a line-haul trip as a JPA entity that extends the shared AbstractEntity. The provider
 * generates the ids, and Lombok generates the accessors, equals and hashCode. Routes and the
 * indent are held as plain Long ids, so loading a trip never pulls in related rows. Locations use
 * GeoJsonPoint, while every lifecycle moment is a separate nullable Joda timestamp column.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;
import org.springframework.data.mongodb.core.geo.GeoJsonPoint;

/**
 * The persistent class for the "line_haul_trip" database table. Holds a trip's
 * tracking data (trip and client codes, placement and destination locations,
 * client and actual route ids, indent id, vehicle type and number, turn around time)
 * and its lifecycle timestamps. Equality is by id only.
 */
@Entity
@Table(name = "line_haul_trip")
@Getter
@Setter
@EqualsAndHashCode(callSuper = false, of = "id")
public class LineHaulTrip extends AbstractEntity{

	/**
	 * Fixed so that serialized instances stay readable after fields are added or removed.
	 */
	private static final long serialVersionUID = 2988243687777035575L;

	//  Primary Key
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "trip_code")
	private String tripCode;

	@Column(name = "client_code")
	private String clientCode;

	/**
	 * Spring Data MongoDB's GeoJsonPoint keeps longitude as x and latitude as y, following GeoJSON
	 * order.
	 */
	@Column(name = "placement_location")
	private GeoJsonPoint placementLocation;

	@Column(name = "destination_location")
	private GeoJsonPoint destinationLocation;

	/**
	 * Stored as a raw id with no association mapping, so the referenced ClientRoute is never
	 * loaded or checked here.
	 */
	@Column(name = "client_route_id")
	private Long clientRouteId;

	@Column(name = "actual_route_id")
	private Long actualRouteId;

	@Column(name = "indent_id")
	private Long indentId;

	/**
	 * Persisted by constant name, so renaming a VehicleType constant breaks rows that already hold
	 * it.
	 */
	@Column(name = "vehicle_type")
	@Enumerated(EnumType.STRING)
	private VehicleType vehicleType;

	@Column(name = "turn_around_time")
	private Double turnAroundTime;

	/**
	 * Joda DateTime is not a basic JPA type, so these timestamp fields rely on a converter or user
	 * type being registered for it.
	 */
	@Column(name = "placement_timestamp")
	private DateTime placementTimestamp;

	@Column(name = "dispatch_timestamp")
	private DateTime dispatchTimestamp;

	@Column(name = "planned_timestamp")
	private DateTime plannedTimestamp;

	@Column(name = "placement_assurance_dispatch_timestamp")
	private DateTime placementAssuranceDispatchTimestamp;

	@Column(name = "placed_timestamp")
	private DateTime placedTimestamp;

	@Column(name = "departure_timestamp")
	private DateTime departureTimestamp;

	@Column(name = "arrival_timestamp")
	private DateTime arrivalTimestamp;

	@Column(name = "closed_timestamp")
	private DateTime closedTimestamp;

	@Column(name = "vehicle_number")
	private String vehicleNumber;

	@Column(name = "validation_timestamp")
	private DateTime validationTimestamp;


}
