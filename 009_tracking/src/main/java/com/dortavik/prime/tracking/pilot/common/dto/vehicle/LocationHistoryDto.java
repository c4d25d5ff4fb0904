/*
 * Describes one stop in a vehicle's location history: its pitstop, node tracking id and type, Joda
 * arrival and departure times, address, and two Long values etat and atat.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class LocationHistoryDto {
	private String pitstop;
	private Long vehicleNodeTrackingId;
	private NodeType nodeType;
	private DateTime arrival;
	private DateTime departure;
	private Long etat;
	private Long atat;
	private String address;
}
