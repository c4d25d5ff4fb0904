package com.dortavik.prime.tracking.pilot.common.service.scorecard;

/**
 * CashBookDeviationService is responsible for Cashbook Deviation computation
 */
public interface CashbookDeviationService extends PseScorecardAbstractModelService {
}
