/*
 * Mirrors a pilot's cached allocation state into the persisted PilotStates row. The row is looked
 * up by pilot id. A null cache object marks an existing row inactive. Otherwise the row is created
 * if missing, filled from the cache and marked active. Nothing is saved when both the row and the
 * cache object are null.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.converter.DisplayPilotStateConverter;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotStates;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotStatesRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotStateService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotStateServiceImpl implements PilotStateService {
    private static final Logger log = LoggerFactory.getLogger(PilotStateServiceImpl.class);
    private PilotStatesRepository pilotStatesRepository;
    private DisplayPilotStateConverter displayPilotStateConverter;

    @Autowired
    public PilotStateServiceImpl(PilotStatesRepository pilotStatesRepository, DisplayPilotStateConverter displayPilotStateConverter) {
        this.pilotStatesRepository = pilotStatesRepository;
        this.displayPilotStateConverter = displayPilotStateConverter;
    }

    @Override
    public void updatePilotStatesTable(Long pilotId, PilotCacheObject pilotCacheObject) {
        PilotStates pilotStates = pilotStatesRepository.findByPilotId(pilotId);
        // A pilot gone from the cache keeps its row but is deactivated rather than deleted.
        if(pilotCacheObject == null && pilotStates != null){
            pilotStates.setIsActive(false);
        }
        else if (pilotCacheObject != null){
            if (pilotStates == null) {
                // A new row starts from the pilot id and the home node id; every other field is
                // then overwritten from the cache.
                pilotStates = new PilotStates(pilotId, pilotCacheObject.getHomeNode().getNodeId());
            }
            pilotStates.setNextAvailableTimestamp(pilotCacheObject.getNextAvailableTimestamp());
            // The allocated-till time is set to the same value as the next available timestamp.
            pilotStates.setAllocatedTillTime(pilotCacheObject.getNextAvailableTimestamp());
            pilotStates.setNextAvailableNodeId(pilotCacheObject.getCurrentNodeDto().getNodeId());
            pilotStates.setNextAvailableNodeType(pilotCacheObject.getCurrentNodeDto().getNodeType());
            pilotStates.setPilotState(displayPilotStateConverter.getState(pilotCacheObject));
            pilotStates.setParentHubId(pilotCacheObject.getHomeNode().getNodeId());
            pilotStates.setIsActive(true);
        }
        // Saves only when there is a row, which skips the case where there is no row and no cache
        // object.
        if (pilotStates != null) {
            pilotStatesRepository.save(pilotStates);
        }
    }
}
