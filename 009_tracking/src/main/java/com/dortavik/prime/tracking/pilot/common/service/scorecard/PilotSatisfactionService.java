package com.dortavik.prime.tracking.pilot.common.service.scorecard;

/**
 * PilotSatisfactionService is responsible for pilot satisfaction score computation
 */
public interface PilotSatisfactionService extends PseScorecardAbstractModelService {
}
