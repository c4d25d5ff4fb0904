package com.dortavik.prime.tracking.pilot.common.service.scorecard;

/**
 * PilotHomeReturnTimeService is responsible for returnTime score computation
 */
public interface PilotHomeReturnTimeService extends PseScorecardAbstractModelService
{
}
