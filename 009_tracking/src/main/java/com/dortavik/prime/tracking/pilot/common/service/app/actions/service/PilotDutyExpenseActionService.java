/*
 * Binds PilotActionBaseService to the duty-expense screen DTOs, so getActionData takes
 * DutyExpenseScreenInputData and returns DutyExpenseScreenOutputData.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyExpenseScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyExpenseScreenOutputData;

public interface PilotDutyExpenseActionService extends PilotActionBaseService<DutyExpenseScreenInputData,
	DutyExpenseScreenOutputData> {
}
