package com.dortavik.prime.tracking.pilot.common.service.scorecard;

/**
 * PilotUtilizationService is responsible for pilot utilization score computation
 */
public interface PilotUtilizationService extends PseScorecardAbstractModelService {
}
