package com.dortavik.prime.tracking.pilot.common.service.scorecard;

/**
 * AveragePitstopWaitingService is responsible for Average PSWT metric computation
 */
public interface AveragePitstopWaitingService extends PseScorecardAbstractModelService{
}
