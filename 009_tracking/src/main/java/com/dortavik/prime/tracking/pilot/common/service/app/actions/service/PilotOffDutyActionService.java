/*
 * Binds PilotActionBaseService to the off-duty screen DTOs, so getActionData takes
 * PilotOffDutyScreenInputData and returns PilotOffDutyScreenOutputData.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.PilotOffDutyScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.PilotOffDutyScreenOutputData;

public interface PilotOffDutyActionService extends PilotActionBaseService<PilotOffDutyScreenInputData, PilotOffDutyScreenOutputData> {
}
