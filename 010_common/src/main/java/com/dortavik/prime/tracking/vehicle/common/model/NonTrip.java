/*
 * Persists a vehicle journey that is not a line-haul trip and exposes it through IJourney, which
 * reports JourneyType.NON_TRIP and uses the entity's own id as the journey id. Scheduled and
 * actual timestamps for placement, departure and arrival are held side by side, next to the plain
 * dispatch, planned, departure and arrival columns. Derived values are marked JsonIgnore, so they
 * stay out of serialized output. One helper picks scheduled placement and falls back to scheduled
 * departure, and another orders journeys by scheduled placement. A new instance starts in PLANNED
 * status.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.interfaces.IJourney;
import com.dortavik.prime.tracking.vehicle.common.enums.NonTripStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.vividsolutions.jts.geom.Point;

import java.util.Comparator;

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

/**
 * The persistent class for the "non_trip" table. Each entry contains
 * id,
 * vehicleNumber,
 * vehicleDutyType,
 * vehicleRequestId,
 * vehicleType,
 * placementLocation,
 * destinationLocation,
 * dispatchTimestamp,
 * plannedTimestamp,
 * departureTimestamp,
 * arrivalTimestamp.
 * Equality is by id only.
 */
@Entity
@Table(name = "non_trip")
@Getter
@Setter
@EqualsAndHashCode(callSuper = false, of = "id")
public class NonTrip extends AbstractEntity implements IJourney {

	private static final long serialVersionUID = 2988243687777035575L;

	//  Primary Key
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "vehicle_number")
	private String vehicleNumber;

	@Column(name = "vehicle_duty_type")
	@Enumerated(EnumType.STRING)
	private VehicleDutyType vehicleDutyType;

	/**
	 * Uses a JTS geometry Point, a different type from the GeoJsonPoint on LineHaulTrip, so the
	 * two location fields cannot be assigned to each other.
	 */
	@Column(name = "placement_location")
	private Point placementLocation;

	@Column(name = "destination_location")
	private Point destinationLocation;

	@Column(name = "vehicle_request_id")
	private Long vehicleRequestId;

	@Column(name = "vehicle_type")
	@Enumerated(EnumType.STRING)
	private VehicleType vehicleType;

	@Column(name = "dispatch_timestamp")
	private DateTime dispatchTimestamp;

	@Column(name = "planned_timestamp")
	private DateTime plannedTimestamp;

	@Column(name = "departure_timestamp")
	private DateTime departureTimestamp;

	@Column(name = "arrival_timestamp")
	private DateTime arrivalTimestamp;

	@Column(name = "sch_departure_timestamp")
	private DateTime schDepartureTimestamp;

	@Column(name = "act_departure_timestamp")
	private DateTime actDepartureTimestamp;

	@Column(name = "sch_placement_timestamp")
	private DateTime schPlacementTimestamp;

	@Column(name = "act_placement_timestamp")
	private DateTime actPlacementTimestamp;

	@Column(name = "sch_arrival_timestamp")
	private DateTime schArrivalTimestamp;

	@Column(name = "act_arrival_timestamp")
	private DateTime actArrivalTimestamp;

	/**
	 * The PLANNED default applies only to newly built instances; when a row is loaded, the stored
	 * constant name replaces it.
	 */
	@Column(name = "trip_status")
	@Enumerated(EnumType.STRING)
	private NonTripStatus tripStatus = NonTripStatus.PLANNED;

	/**
	 * Scheduled placement, or scheduled departure when no placement is set.
	 */
	@JsonIgnore
	public DateTime getSchPlacementOrSchDepartureTime() {
		// Falls back only when scheduled placement is null, and returns null when both are unset.
		// For example, with no placement and a departure at 10:00, the result is 10:00.
		return schPlacementTimestamp != null ? schPlacementTimestamp : schDepartureTimestamp;
	}

	@Override
	@JsonIgnore
	public JourneyType getJourneyType() {
		return JourneyType.NON_TRIP;
	}

	@Override
	@JsonIgnore
	public Long getJourneyId() {
		// Returns the generated primary key, so it is null until the provider assigns an id on
		// persist.
		return getId();
	}

	/**
	 * Ascending by scheduled placement time, which must be set on both.
	 */
	public static Comparator<NonTrip> getPlacementTimeComparator() {
		// Each call builds a new stateless comparator, so any instance gives the same ordering.
		return new Comparator<NonTrip>() {
			@Override
			public int compare(NonTrip t1, NonTrip t2) {
				// Compares epoch milliseconds, so time zones do not affect the order. A null
				// scheduled placement on either side throws a NullPointerException. For example,
				// values of 1000 and 2000 give a negative result, which puts the first journey
				// ahead.
				return Long.compare(t1.getSchPlacementTimestamp().getMillis(),
						t2.getSchPlacementTimestamp().getMillis());
			}
		};
	}
}
