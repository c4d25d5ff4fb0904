package com.dortavik.prime.tracking.pilot.common.service.scorecard;

/**
 * Placement Assurance service is responsible for placement assurance metric computation
 */
public interface PlacementAsssuranceService extends PseScorecardAbstractModelService {
}
