/*
 * Adds no members; the factory returns it for TICKET_ACTION_TIME.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard;

public interface TicketActionTimeService extends PseScorecardAbstractModelService {
}
