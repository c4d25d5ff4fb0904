package com.dortavik.prime.tracking.pilot.common.service.scorecard;

/**
 * Auto allocation adherance service is responsible for auto allocation compliance metric computation
 */
public interface AutoAllocationAdheranceService extends PseScorecardAbstractModelService {
}
