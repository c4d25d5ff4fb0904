package com.dortavik.prime.tracking.pilot.common.dto.trip;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.util.CollectionUtils;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PrevVehicleNodeTrackingsResponse {

	VehicleNodeTrackingDto requestTracking;
	// For port to port, If request tracking is migration node or on-going pit stop node then add list of last port to port trackings
	// For pit stop from last to first port to port and for migration node first only
	// If request tracking is first port to port then add null
	List<VehicleNodeTrackingDto> prevTrackings;

	/**
	 * Never returns null. When the list is null or empty, a new empty list is returned, and
	 * additions to it are not stored.
	 */
	public List<VehicleNodeTrackingDto> getPrevTrackings() {
		if (CollectionUtils.isEmpty(prevTrackings)) {
			return new ArrayList<>();
		}
		return prevTrackings;
	}

	/**
	 * Returns the first element. For pit stops the list runs from last to first, so this is the
	 * most recent tracking. Returns null when there is none.
	 */
	public VehicleNodeTrackingDto getLastPitstopTracking() {
		if (CollectionUtils.isEmpty(prevTrackings)) {
			return null;
		}
		return prevTrackings.get(0);
	}
}
