package com.dortavik.prime.tracking.pilot.common.service.scorecard;

/**
 * DetentionService is responsible for Detention score computation
 */
public interface DetentionService extends PseScorecardAbstractModelService {
}
