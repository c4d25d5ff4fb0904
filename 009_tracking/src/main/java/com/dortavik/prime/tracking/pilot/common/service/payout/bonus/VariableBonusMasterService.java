/*
 * Looks up active variable bonus masters for a hub, optionally narrowed by pilot role, bonus types
 * and duty month.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.VariableBonusMaster;

import java.util.List;

public interface VariableBonusMasterService {

  List<VariableBonusMaster> getAllActiveVariableBonusList(Long hubId);

  /**
   * Differs from the next method only by the list of bonus type strings.
   */
  List<VariableBonusMaster> getActiveVariableBonusForHubIdPilotRoleBonusType(Long hubId, PilotRole pilotRole, List<String> variableBonusTypeList, Long dutyMonthId);

  List<VariableBonusMaster> getActiveVariableBonusForHubIdPilotRole(Long hubId, PilotRole pilotRole, Long dutyMonthId);

}
