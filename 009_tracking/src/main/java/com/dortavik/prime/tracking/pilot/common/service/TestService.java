/*
 * Contract with a single method returning a list of PilotLeave records.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;

import java.util.List;

public interface TestService {

    List<PilotLeave> findAll();
}
