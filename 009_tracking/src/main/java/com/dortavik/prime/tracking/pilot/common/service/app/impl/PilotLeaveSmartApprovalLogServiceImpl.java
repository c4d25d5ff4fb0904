/*
 * Writes an audit record for each outcome of a leave smart-approval run. generateLogs turns every
 * engine outcome into a PilotLeaveSmartApprovalLog carrying the hub's active-pilot count, the run
 * id, and a JSON metadata string, then saves them all in one saveAll call. The metadata holds the
 * outcome's initial and final priority state.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeaveSmartApprovalLog;
import com.dortavik.prime.tracking.pilot.common.pojo.Unavailability.UnavailabilityApprovalEngineObject;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.log.PilotLeaveSmartApprovalLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotLeaveSmartApprovalLogService;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotLeaveSmartApprovalLogServiceImpl
        implements PilotLeaveSmartApprovalLogService {
    private static final Logger log = LoggerFactory.getLogger(PilotLeaveSmartApprovalLogServiceImpl.class);

    @Autowired
    private PilotLeaveSmartApprovalLogRepository pilotLeaveSmartApprovalLogRepository;

    @Autowired
    private ObjectMapper mapper;

    private void save(final List<PilotLeaveSmartApprovalLog> logs) {
        pilotLeaveSmartApprovalLogRepository.saveAll(logs);
    }

    @Override
    public void generateLogs(final List<UnavailabilityApprovalEngineObject> approvalEngineOutcomeObjects,
            final int totalActivePilotsOnHub, final String runId) {

        // The pilot count and runId are shared by every row in the batch. An empty input list
        // leads to saving an empty list.
        List<PilotLeaveSmartApprovalLog> result = approvalEngineOutcomeObjects.stream()
                .map(x -> new PilotLeaveSmartApprovalLog(x, totalActivePilotsOnHub, getMetadata(x), runId))
                .collect(Collectors.toList());

        save(result);
    }

    /**
     * The local Metadata class has getters so ObjectMapper writes it as an object with
     * "initialState" and "finalState" properties, each serialised from whatever the engine object
     * returns.
     */
    private String getMetadata(final UnavailabilityApprovalEngineObject approvalEngineObject) {
        @Setter
        class Metadata {
            @Getter
            private Object initialState;

            @Getter
            private Object finalState;

            public Metadata(final Object initialState, final Object finalState) {
                this.initialState = initialState;
                this.finalState = finalState;
            }
        }

        Metadata metaDataObject = new Metadata(approvalEngineObject.getInitialPriorityState(),
                approvalEngineObject.getFinalPriorityState());
        // When serialisation fails, a warning is logged and the row is still saved with empty
        // metadata rather than dropped.
        String metadata = "";
        try {
            metadata = mapper.writeValueAsString(metaDataObject);
        } catch (IOException ex) {
            log.warn("error while populating approval metadata for leave id:{}",
                    approvalEngineObject.getPilotLeaveId());
        }
        return metadata;
    }
}
