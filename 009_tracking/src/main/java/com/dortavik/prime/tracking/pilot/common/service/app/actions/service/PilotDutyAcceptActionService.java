/*
 * Binds PilotActionBaseService to the duty-accept screen DTOs, so getActionData takes
 * DutyAcceptScreenInputData and returns DutyAcceptScreenOutputData.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyAcceptScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyAcceptScreenOutputData;

public interface PilotDutyAcceptActionService extends PilotActionBaseService<DutyAcceptScreenInputData, DutyAcceptScreenOutputData> {
}
