/*
 * Describes one node on a vehicle's route: which node it is, its stop sequence, arrival and
 * departure as Joda DateTime values, an address and the pilots assigned.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class VehicleNodeHistoryDTO {

	private String nodeDisplayName;
	private Long vehicleNodeTrackingId;
	private NodeType nodeType;
	private Long nodeId;
	private Integer stopSequence;
	private DateTime arrival;
	private DateTime departure;
	/**
	 * etat, atat and eta are raw Long values whose units this class does not fix.
	 */
	private Long etat;
	private Long atat;
	private Long eta;
	private String address;
	private List<BasicPilotInfoDTO> assignedPilots;
}
