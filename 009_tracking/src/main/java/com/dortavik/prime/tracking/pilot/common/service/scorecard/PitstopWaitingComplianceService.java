package com.dortavik.prime.tracking.pilot.common.service.scorecard;

/**
 * PitstopWaitingComplianceService is responsible for PSWT Compliance Score computation
 */
public interface PitstopWaitingComplianceService extends PseScorecardAbstractModelService {
}
