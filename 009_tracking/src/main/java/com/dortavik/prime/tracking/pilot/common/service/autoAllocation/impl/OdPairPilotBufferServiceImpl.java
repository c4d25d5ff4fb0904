/*
 * Loads every active origin-destination pilot buffer from the repository and indexes it by a
 * "startNodeId-endNodeId" key so callers can look up a buffer per node pair.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.OdPairPilotBuffer;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.autoAllocation.OdPairPilotBufferRepository;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.OdPairPilotBufferService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OdPairPilotBufferServiceImpl implements OdPairPilotBufferService {

    private static final Logger log = LoggerFactory.getLogger(OdPairPilotBufferServiceImpl.class);

    @Autowired OdPairPilotBufferRepository pilotBufferRepository;

    @Override public Map<String, OdPairPilotBuffer> getBufferMapForAllSourceDestinationPair() {
        // An empty result gives an empty map, not null.
        List<OdPairPilotBuffer> buffers = pilotBufferRepository.findByIsActiveIsTrue();
        Map<String, OdPairPilotBuffer> pilotBufferMap = new HashMap<>();
        buffers.forEach(x -> {
            // For example, start node 12 and end node 40 give the key "12-40".
            String key = x.getStartNodeId().toString() + "-" + x.getEndNodeId().toString();
            // putIfAbsent keeps the first record the repository returns for a pair, so later
            // active duplicates of the same pair are ignored.
            pilotBufferMap.putIfAbsent(key, x);
        });
        return pilotBufferMap;
    }
}
