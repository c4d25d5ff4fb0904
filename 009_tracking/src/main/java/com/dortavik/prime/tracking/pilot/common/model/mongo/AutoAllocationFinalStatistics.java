/*
 * Lombok generates getters, setters, toString and both constructors for this bean. It groups a
 * tracking id and DTO with pilot counts, a key, and source and destination nodes.
 */
package com.dortavik.prime.tracking.pilot.common.model.mongo;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AutoAllocationFinalStatistics {

	/**
	 * The order of these fields sets the parameter order of the all-args constructor, so
	 * reordering them changes that signature.
	 */
	Long trackingId;
	VehicleNodeTrackingDto trackingDto;
	int pilotsRequired;
	int found;
	int homePilots;
	int awayPilots;
	int dryRunPilotsForHome;
	int dryRunPilotsForTrip;
	NodeDto sourceNodeDto;
	NodeDto destinationNodeDto;
	String key;
}
