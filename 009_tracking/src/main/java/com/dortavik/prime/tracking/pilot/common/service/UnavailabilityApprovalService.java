/*
 * Declares approval runs, either over a default window or over a given time window, plus a check
 * of whether a window at a given node can be approved.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import org.joda.time.DateTime;

public interface UnavailabilityApprovalService {
    void run();

    void run(DateTime startTime, DateTime endTime);

    boolean canBeApproved(DateTime startTime, DateTime endTime, NodeDto nominationBookedAtDto);
}
