/*
 * Records ETA and ETD snapshots for vehicle node tracking rows that have no actual in time yet,
 * and saves them in one batch.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.EtaChangeLog;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.EtaChangeLogRepository;
import com.dortavik.prime.tracking.vehicle.common.service.EtaChangeLogService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class EtaChangeLogServiceImpl implements EtaChangeLogService {

    private static final Logger log = LoggerFactory.getLogger(EtaChangeLogServiceImpl.class);

    @Autowired
    EtaChangeLogRepository etaChangeLogRepository;

    @Override
    public void logEtaChange(List<VehicleNodeTracking> vehicleNodeTrackingList) {
        // Null or empty input saves nothing.
        if (CollectionUtils.isEmpty(vehicleNodeTrackingList)) {
            return ;
        }
        List<EtaChangeLog> etaChangeLogs = new ArrayList<>();
        // Walks from the last row backwards and stops at the first row that has an actual in time,
        // so only the trailing unreached rows are logged, last position first. For example, with
        // four rows where rows 0 and 1 have an actual in time, rows 3 and then 2 are logged.
        for (int i = vehicleNodeTrackingList.size() - 1; i >= 0; i--) {
            VehicleNodeTracking vehicleNodeTracking = vehicleNodeTrackingList.get(i);
            if (null != vehicleNodeTracking.getActualInTimestamp()) {
                break;
            }
            EtaChangeLog etaChangeLog = new EtaChangeLog();
            // The creation time is taken for each entry as it is built, not from the tracking row.
            etaChangeLog.setCreationTimestamp(DateTime.now());
            etaChangeLog.setNodeId(vehicleNodeTracking.getNodeId());
            etaChangeLog.setNodeType(vehicleNodeTracking.getNodeType());
            etaChangeLog.setEta(vehicleNodeTracking.getEta());
            etaChangeLog.setEtd(vehicleNodeTracking.getEtd());
            etaChangeLog.setActualInTimestamp(vehicleNodeTracking.getActualInTimestamp());
            etaChangeLog.setVehicleNodeTrackingId(vehicleNodeTracking.getId());
            etaChangeLog.setVehicleNumber(vehicleNodeTracking.getVehicleNumber());
            etaChangeLogs.add(etaChangeLog);
        }
        // If the last row already has an actual in time, the list is empty and saveAll receives no
        // entries.
        etaChangeLogRepository.saveAll(etaChangeLogs);
    }
}
