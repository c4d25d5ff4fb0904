/*
 * Binds PilotActionBaseService to the scrap-tyre dialog DTOs, so getActionData takes
 * ScrapTyreDialogInputData and returns ScrapTyreDialogOutputData.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.ScrapTyreDialogInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.ScrapTyreDialogOutputData;

public interface ScrapTyreDialogActionService extends PilotActionBaseService<ScrapTyreDialogInputData, ScrapTyreDialogOutputData> {
}
