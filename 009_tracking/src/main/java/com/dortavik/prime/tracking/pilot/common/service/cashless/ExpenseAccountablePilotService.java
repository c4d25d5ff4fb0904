/*
 * Declares how the pilot held accountable for expenses on a vntId is allocated, removed, looked up
 * and compared, and what runs after allocation changes or edits.
 */
package com.dortavik.prime.tracking.pilot.common.service.cashless;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.AccountablePilotsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ExpenseAccountablePilot;

import java.util.List;
import java.util.Map;

public interface ExpenseAccountablePilotService {

  ExpenseAccountablePilot allocatePilotOnVnt(Long vntId, Long pilotId);

  ExpenseAccountablePilot deAllocatePilotOnVnt(Long vntId, Long pilotId);

  /**
   * Batch lookup over several vntIds at once, returned as a Long-to-Long map.
   */
  Map<Long, Long> getAccountablePilotsForVntIds(List<Long> vntIds);

  void handleAllocationChangeEvent(Long vntId);

  UserDto getAccountablePilotForVntId(Long vntId);

  AccountablePilotsDto getPilotAccountabilityForVnt(Long vntId, Long pilotId);

  boolean compareAccountablePilot(Long vntId, Long pilotId);

  void postAllountablePilotEdit(Long vntId);
}
