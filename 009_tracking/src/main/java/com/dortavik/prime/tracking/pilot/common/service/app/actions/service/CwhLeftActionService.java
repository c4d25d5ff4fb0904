/*
 * Binds PilotActionBaseService to the CwhLeft DTOs, so getActionData takes CwhLeftActionInputData
 * and returns CwhLeftActionOutputData.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.CwhLeftActionInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.CwhLeftActionOutputData;

public interface CwhLeftActionService extends PilotActionBaseService<CwhLeftActionInputData, CwhLeftActionOutputData> {
}
