package com.dortavik.prime.tracking.pilot.common.service.autoAllocation;

import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.OdPairPilotBuffer;

import java.util.Map;

/**
 * Service layer interface for OD pair pilot buffer
 *
 */
public interface OdPairPilotBufferService {

    /**
     * Covers every source-destination pair, with each buffer keyed by a String.
     */
    Map<String, OdPairPilotBuffer> getBufferMapForAllSourceDestinationPair();

}
