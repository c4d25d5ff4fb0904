/*
 * Builds ActivityPlanDto objects from pilot activity plans, either one at a time or for a whole
 * list. The list form passes each element to the single form. The single form copies the plan's
 * ids, status, role and node, then asks the node service for a display name.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityPlanDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class PilotActivityPlanConverter{

    @Autowired
    private PrimeNodeService primeNodeService;

    /**
     * Null or empty input returns a new empty list; otherwise the output keeps the input order,
     * with one DTO per plan.
     */
    public List<ActivityPlanDto> convertToDto(List<PilotActivityPlan> pilotActivityPlanList) {
        if (CollectionUtils.isEmpty(pilotActivityPlanList)) {
            return new ArrayList<>();
        }
        List<ActivityPlanDto> activityDtoList = new ArrayList<>();
        for (PilotActivityPlan pilotActivityPlan : pilotActivityPlanList) {
            activityDtoList.add(convertToDto(pilotActivityPlan));
        }
        return activityDtoList;
    }

    /**
     * A null plan still produces a DTO, with every field left unset.
     */
    public ActivityPlanDto convertToDto(PilotActivityPlan pilotActivityPlan) {
        ActivityPlanDto activityPlanDto = new ActivityPlanDto();
        if (pilotActivityPlan != null) {
            activityPlanDto.setActivityPlanId(pilotActivityPlan.getId());
            activityPlanDto.setNodeStatus(pilotActivityPlan.getNodeStatus());
            activityPlanDto.setVehicleNodeTrackingId(pilotActivityPlan.getVehicleNodeTrackingId());
            activityPlanDto.setPilotRole(pilotActivityPlan.getPilotRole());
            activityPlanDto.setNodeId(pilotActivityPlan.getNodeId());
            activityPlanDto.setNodeType(pilotActivityPlan.getNodeType());
            // Client warehouses are fetched as full nodes and cast so that their client code can
            // be set and their code used as the display name; other node types get only the
            // service's display string.
            if (pilotActivityPlan.getNodeType() == NodeType.CLIENT_WAREHOUSE) {
                ClientWarehouse cwh = (ClientWarehouse) primeNodeService
                        .getNode(pilotActivityPlan.getNodeType(), pilotActivityPlan.getNodeId());
                activityPlanDto.setClientCode(cwh.getClientCode());
                activityPlanDto.setDisplayName(cwh.getCode());

            } else {
                activityPlanDto.setDisplayName(primeNodeService
                        .getDisplayStringFromTypeAndId(pilotActivityPlan.getNodeType(), pilotActivityPlan.getNodeId()));
            }
        }
        return activityPlanDto;
    }

}
