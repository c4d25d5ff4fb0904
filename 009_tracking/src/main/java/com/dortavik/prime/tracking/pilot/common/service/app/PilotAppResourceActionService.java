/*
 * Declares lookups of PilotAppResourceAction records by pilot or user id and resource id,
 * optionally narrowed by UserAction. It also declares one update that takes and returns a
 * PilotAppResourceDto.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppResourceDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.UserAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResourceAction;

import java.util.List;

public interface PilotAppResourceActionService {

  /**
   * Returns a single record for the id, resource and action triple; the list overload below takes
   * the same three arguments.
   */
  PilotAppResourceAction getResourceActionByUserIdAndResourceIdAndUserAction(Long pilotId, Long resourceId, UserAction userAction);

  PilotAppResourceDto updateResourceAction(Long pilotId, PilotAppResourceDto dto);

  List<PilotAppResourceAction> getResourceActionsByUserIdAndResourceId(Long pilotId, Long resourceId);

  List<PilotAppResourceAction> getResourceActionsByUserIdAndResourceId(Long pilotId, Long resourceId, UserAction userAction);

  /**
   * Takes a list of resource ids, so records for several resources come back in one call.
   */
  List<PilotAppResourceAction> getResourceActionsByUserIdAndResourceIdIn(
      Long userId, List<Long> resourceIdList);
}
