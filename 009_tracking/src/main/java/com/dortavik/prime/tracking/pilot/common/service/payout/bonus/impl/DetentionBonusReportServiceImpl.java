/*
 * Enriches pilot bonus report rows with client-warehouse details. It follows each row's vehicle
 * node tracking id to an activity plan's node id, then loads warehouses by those node ids. It
 * copies the warehouse latitude, longitude, client code and location accuracy onto the matching
 * rows. Rows are changed in place, so the caller's DTO objects carry the new values after the
 * call.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DetentionBonusReportServiceImpl implements DetentionBonusReportService {

    private static final Logger log = LoggerFactory.getLogger(DetentionBonusReportServiceImpl.class);

    @Autowired
    ActivityService activityService;

    @Autowired
    ActivityPlanService activityPlanService;

    @Autowired
    ClientWarehouseService clientWarehouseService;

    @Override
    public List<PilotBonusDTO> populateDetentionBonusFieldsForReport(List<PilotBonusDTO> pilotBonusDTOList) {
        List<PilotBonusDTO> result = new ArrayList<>();
        // WFL rows are filtered out and never reach the result, so the returned list can be
        // shorter than the input. A row with a null detention type throws NullPointerException
        // here.
        List<PilotBonusDTO> cwhDetentionBonusList = pilotBonusDTOList.stream()
                .filter(x -> !x.getDetentionType().equals(DetentionType.WFL)).collect(Collectors.toList());
        result.addAll(populateCwhDetentionBonusFieldsForReport(cwhDetentionBonusList));
        return result;
    }

    /**
     * A null or empty list yields a new empty list. Otherwise the same list object that was passed
     * in is returned, with its rows possibly updated.
     */
    List<PilotBonusDTO> populateCwhDetentionBonusFieldsForReport(List<PilotBonusDTO> cwhDetentionBonusList) {
        List<PilotBonusDTO> result = new ArrayList<>();
        if (!CollectionUtils.isEmpty(cwhDetentionBonusList)) {
            Map<Long, ClientWarehouse> vntIdToCwhMap = new HashMap<>();
            // Tracking ids are deduplicated and nulls dropped before one batch plan lookup. If
            // several plans share a tracking id, the first one returned wins. Collectors.toMap
            // rejects null values, so a plan with a null node id throws here.
            Map<Long, Long> vntToNodeMap = activityPlanService
                    .getActivityPlansForTrackingIdIn(cwhDetentionBonusList.stream()
                            .filter(x -> x.getVehicleNodeTrackingId() != null)
                            .map(PilotBonusDTO::getVehicleNodeTrackingId)
                            .distinct()
                            .collect(Collectors.toList()))
                    .stream().collect(Collectors.toMap(PilotActivityPlan::getVehicleNodeTrackingId,
                            PilotActivityPlan::getNodeId,
                            (plan1, plan2) -> plan1));
            // Node ids from the plans are used directly as warehouse ids for one batch warehouse
            // fetch.
            Map<Long, ClientWarehouse> cwhMap = clientWarehouseService.getCwhMapByIds(vntToNodeMap.values().stream()
                    .distinct()
                    .collect(Collectors.toList()));
            // A node id missing from cwhMap stores null here, and the filter below treats that the
            // same as having no plan.
            vntToNodeMap.forEach(
                    (vntId, cwhId) -> vntIdToCwhMap.put(vntId, cwhMap.get(cwhId)));
            // Rows without a tracking id, or whose tracking id has no plan or whose node has no
            // warehouse in cwhMap, pass through unchanged.
            cwhDetentionBonusList.stream()
                    .filter(x -> x.getVehicleNodeTrackingId() != null)
                    .filter(x -> vntIdToCwhMap.get(x.getVehicleNodeTrackingId()) != null)
                    .forEach(x -> {
                        // Each field reads the same map entry again, so all four values come from
                        // one ClientWarehouse object.
                        x.setCwhLatitude(vntIdToCwhMap.get(x.getVehicleNodeTrackingId()).getLatitude());
                        x.setCwhLongitude(vntIdToCwhMap.get(x.getVehicleNodeTrackingId()).getLongitude());
                        x.setClientCode(vntIdToCwhMap.get(x.getVehicleNodeTrackingId()).getClientCode());
                        x.setCwhLocationAccuracy(vntIdToCwhMap.get(x.getVehicleNodeTrackingId()).getLocationAccuracyNew());
                    });
            // Returns the filtered list itself, with its rows updated, rather than a copy.
            result = cwhDetentionBonusList;
        }
        return result;
    }

}
