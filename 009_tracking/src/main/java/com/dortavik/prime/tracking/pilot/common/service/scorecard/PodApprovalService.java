package com.dortavik.prime.tracking.pilot.common.service.scorecard;

/**
 * PodApprovalService is responsible for Pod approval Score computation
 */
public interface PodApprovalService extends PseScorecardAbstractModelService{
}
