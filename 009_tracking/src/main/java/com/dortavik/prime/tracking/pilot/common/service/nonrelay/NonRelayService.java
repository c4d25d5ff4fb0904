/*
 * Declares reading, adding and removing the ids of pilots held in non-relay mode.
 */
package com.dortavik.prime.tracking.pilot.common.service.nonrelay;

import java.util.List;

public interface NonRelayService {

    List<Long> getNonRelayPilots();

    Boolean addNonRelayPilot(Long pilotId);

    Boolean removeNonRelayPilot(Long pilotId);

}
