/*
 * Binds PilotActionBaseService to the document DTOs, so getActionData takes
 * DocumentActionInputData and returns DocumentActionOutputData.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DocumentActionInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DocumentActionOutputData;

public interface DocumentActionService extends PilotActionBaseService<DocumentActionInputData, DocumentActionOutputData> {
}
