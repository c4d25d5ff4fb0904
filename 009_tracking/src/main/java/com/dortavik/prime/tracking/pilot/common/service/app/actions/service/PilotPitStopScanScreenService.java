/*
 * Binds PilotActionBaseService to the duty-start screen DTOs, so getActionData takes
 * DutyStartScreenInputData and returns DutyStartScreenOutputData.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyStartScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyStartScreenOutputData;

public interface PilotPitStopScanScreenService extends PilotActionBaseService<DutyStartScreenInputData, DutyStartScreenOutputData> {
}
