/*
 * Declares one no-argument query that returns pilot dashboard records as a list.
 */
package com.dortavik.prime.tracking.pilot.common.service.primePro;

import com.dortavik.prime.tracking.pilot.common.dto.PilotDashboardDTO;

import java.util.List;

public interface PilotDashboardService {

  List<PilotDashboardDTO> getAllPilotsForVendor();
}
