/*
 * Declares one entry point that takes a duty record and allocates a vehicle.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

public interface EventBasedAllocationService {

    void allocateVehicleOnDutyReport(PilotDuty violatedDuty);
}
