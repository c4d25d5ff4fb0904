/*
 * Adds no members; the factory returns it for ROUTE_SEQUENCE_VIOLATION.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard;

public interface RouteSequenceViolationService extends PseScorecardAbstractModelService {
}
