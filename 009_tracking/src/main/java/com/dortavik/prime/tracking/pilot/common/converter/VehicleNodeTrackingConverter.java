/*
 * Copies persisted vehicle node tracking records field by field into DTOs and attaches a display
 * name to each one, looked up by the record's id in a map the caller supplies. The list method
 * runs the single-record conversion over each element in order. The single-record method is
 * static, while the list method is an instance method reached through the Spring bean.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class VehicleNodeTrackingConverter {

    /**
     * Needs a non-null record and a non-null map. A null record fails with a NullPointerException
     * at the first getter. A record whose id is not in the map gets a null display name rather
     * than an error.
     */
    public static VehicleNodeTrackingDto convertFrom(VehicleNodeTracking vehicleNodeTracking,
            Map<Long, String> vntIdToDisplayNameMap) {
        VehicleNodeTrackingDto vehicleNodeTrackingDto = new VehicleNodeTrackingDto();
        vehicleNodeTrackingDto.setId(vehicleNodeTracking.getId());
        vehicleNodeTrackingDto.setJourneyId(vehicleNodeTracking.getJourneyId());
        vehicleNodeTrackingDto.setJourneyType(vehicleNodeTracking.getJourneyType());
        vehicleNodeTrackingDto.setNodeId(vehicleNodeTracking.getNodeId());
        vehicleNodeTrackingDto.setNodeType(vehicleNodeTracking.getNodeType());
        vehicleNodeTrackingDto.setStopSequence(vehicleNodeTracking.getStopSequence());
        vehicleNodeTrackingDto.setManualInBy(vehicleNodeTracking.getManualInBy());
        vehicleNodeTrackingDto.setManualInTimestamp(vehicleNodeTracking.getManualInTimestamp());
        vehicleNodeTrackingDto.setManualOutTimestamp(vehicleNodeTracking.getManualOutTimestamp());
        vehicleNodeTrackingDto.setManualOutBy(vehicleNodeTracking.getManualOutBy());
        vehicleNodeTrackingDto.setScheduledInTimestamp(vehicleNodeTracking.getScheduledInTimestamp());
        vehicleNodeTrackingDto.setScheduledOutTimestamp(vehicleNodeTracking.getScheduledOutTimestamp());
        vehicleNodeTrackingDto.setPilotInTimestamp(vehicleNodeTracking.getPilotInTimestamp());
        vehicleNodeTrackingDto.setPilotOutTimestamp(vehicleNodeTracking.getPilotOutTimestamp());
        vehicleNodeTrackingDto.setBreakBulkTimestamp(vehicleNodeTracking.getBreakBulkTimestamp());
        vehicleNodeTrackingDto.setManualUpdatedBy(vehicleNodeTracking.getManualUpdatedBy());
        vehicleNodeTrackingDto.setInputSource(vehicleNodeTracking.getInputSource());
        vehicleNodeTrackingDto.setActualInTimestamp(vehicleNodeTracking.getActualInTimestamp());
        vehicleNodeTrackingDto.setVehicleNumber(vehicleNodeTracking.getVehicleNumber());
        // The key is the tracking record's own id, not its node id. For example, record id 7 with
        // node id 12 reads map.get(7L).
        vehicleNodeTrackingDto.setDisplayNodeName(vntIdToDisplayNameMap.get(vehicleNodeTracking.getId()));
        vehicleNodeTrackingDto.setActualOutTimestamp(vehicleNodeTracking.getActualOutTimestamp());
        vehicleNodeTrackingDto.setEta(vehicleNodeTracking.getEta());
        vehicleNodeTrackingDto.setEtd(vehicleNodeTracking.getEtd());
        vehicleNodeTrackingDto.setGpsInTimestamp(vehicleNodeTracking.getGpsInTimestamp());
        vehicleNodeTrackingDto.setGpsOutTimestamp(vehicleNodeTracking.getGpsOutTimestamp());
        return vehicleNodeTrackingDto;
    }

    public List<VehicleNodeTrackingDto> convertListFrom(List<VehicleNodeTracking> vehicleNodeTrackingList,
            Map<Long, String> vntIdToDisplayNameMap) {
        // A null or empty input returns an immutable empty list, so callers must not add to it.
        // Otherwise they get a new mutable list of the same size and order. A null element inside
        // the list fails inside convertFrom.
        if(CollectionUtils.isEmpty(vehicleNodeTrackingList)) {
            return Collections.emptyList();
        }
        List<VehicleNodeTrackingDto> vehicleNodeTrackingDtos = new ArrayList<>();
        for(VehicleNodeTracking vehicleNodeTracking : vehicleNodeTrackingList) {
            VehicleNodeTrackingDto vehicleNodeTrackingDto = convertFrom(vehicleNodeTracking, vntIdToDisplayNameMap);
            vehicleNodeTrackingDtos.add(vehicleNodeTrackingDto);
        }
        return vehicleNodeTrackingDtos;
    }
}
