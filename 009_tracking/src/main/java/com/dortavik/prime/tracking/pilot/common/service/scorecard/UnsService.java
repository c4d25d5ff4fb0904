/*
 * Adds no members; the factory returns it for the UNS metric.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard;

public interface UnsService extends PseScorecardAbstractModelService {
}
