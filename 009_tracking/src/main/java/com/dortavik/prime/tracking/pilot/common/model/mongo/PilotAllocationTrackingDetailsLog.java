/*
 * Lombok bean that pairs one vehicle-node tracking with lists of home and away pilot states and a
 * creation time.
 */
package com.dortavik.prime.tracking.pilot.common.model.mongo;

import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class PilotAllocationTrackingDetailsLog {

    VehicleNodeTrackingDTO tracking;
    List<PilotStateDTO> homePilots;
    List<PilotStateDTO> awayPilots;
    DateTime createdTimestamp;

	/**
	 * Keeps the given lists by reference without copying them, and stamps createdTimestamp with
	 * Joda's current time in the default zone. The no-args constructor leaves that field null.
	 */
	public PilotAllocationTrackingDetailsLog(VehicleNodeTrackingDTO tracking, List<PilotStateDTO> homePilots,
			List<PilotStateDTO> awayPilots) {
		this.tracking = tracking;
		this.homePilots = homePilots;
		this.awayPilots = awayPilots;
		this.createdTimestamp = new DateTime();
	}
}
