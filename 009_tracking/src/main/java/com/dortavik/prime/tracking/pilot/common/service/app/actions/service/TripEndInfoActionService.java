/*
 * Binds PilotActionBaseService to the trip-end DTOs, so getActionData takes TripEndInputData and
 * returns TripEndOutputData.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.TripEndInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.TripEndOutputData;

public interface TripEndInfoActionService extends PilotActionBaseService<TripEndInputData, TripEndOutputData> {
}
