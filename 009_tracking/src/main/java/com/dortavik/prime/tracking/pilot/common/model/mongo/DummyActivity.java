/*
 * Lombok bean that bundles a run id, one pilot state, a list of vehicle-node tracking roles and a
 * list of dry runs without vehicle. The extra constructor builds it without an id.
 */
package com.dortavik.prime.tracking.pilot.common.model.mongo;

import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotRoleDTO;

import java.math.BigInteger;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * This class stores the process activity i.e. which pilot moved to where etc.
 *
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class DummyActivity {
	BigInteger id;
	String runId;
	PilotStateDTO pilotStateDTO;
	List<VehicleNodeTrackingPilotRoleDTO> vehicleNodeTrackingDTOs;
	List<DryRunWOVDTO> dryRunsWithoutVehicle;

	/**
	 * Assigns through the generated setters and leaves id null. It takes four parameters in field
	 * order minus id, so it does not clash with the five-argument all-args constructor.
	 */
	public DummyActivity(String runId, PilotStateDTO pilotStateDTO,
			List<VehicleNodeTrackingPilotRoleDTO> vehicleNodeTrackingDTOs, List<DryRunWOVDTO> dryRunsWithoutVehicle) {
		setRunId(runId);
		setPilotStateDTO(pilotStateDTO);
		setVehicleNodeTrackingDTOs(vehicleNodeTrackingDTOs);
		setDryRunsWithoutVehicle(dryRunsWithoutVehicle);
	}
}
