/*
 * Contract that fills warehouse details into pilot bonus report rows.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;

import java.util.List;

public interface DetentionBonusReportService {

    List<PilotBonusDTO> populateDetentionBonusFieldsForReport(List<PilotBonusDTO> pilotBonusList);
}
