/*
 * Read-only lookups over the stored link between line-haul trips and vehicle plannings, resolving
 * either side from the other, one id at a time or in bulk. Each method makes a single repository
 * call, with no writes or caching.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripVehiclePlanningRelation;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripVehiclePlanningRelationRepository;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripVehiclePlanningRelationService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LineHaulTripVehiclePlanningRelationServiceImpl implements LineHaulTripVehiclePlanningRelationService {

    @Autowired
    LineHaulTripVehiclePlanningRelationRepository lineHaulTripVehiclePlanningRelationRepository;

    @Override
    public LineHaulTripVehiclePlanningRelation findById(Long id){
        // A missing row yields null instead of an empty Optional.
        return lineHaulTripVehiclePlanningRelationRepository.findById(id).orElse(null);
    }

    @Override
    public LineHaulTripVehiclePlanningRelation findByVehiclePlanningId(Long vehiclePlanningId){
        return lineHaulTripVehiclePlanningRelationRepository.findByVehiclePlanningId(vehiclePlanningId);
    }

    @Override
    public LineHaulTripVehiclePlanningRelation findByLineHaulTripId(Long lineHaulTripId){
        return lineHaulTripVehiclePlanningRelationRepository.findByLineHaulTripId(lineHaulTripId);
    }

    @Override
    public Long getLineHaulTripIdFromVehiclePlanningId(Long vehiclePlanningId){
        LineHaulTripVehiclePlanningRelation vehiclePlanningRelation=lineHaulTripVehiclePlanningRelationRepository.findByVehiclePlanningId(vehiclePlanningId);
        // Null when the planning id has no relation, so callers must check before using the trip
        // id.
        return null == vehiclePlanningRelation ? null : vehiclePlanningRelation.getLineHaulTripId();
    }

    @Override
    public List<Long> getLineHaulTripIdsFromVehiclePlanningIdList(List<Long> vehiclePlanningId){
        // The repository query returns trip ids directly rather than relation rows, so no per-row
        // mapping happens here.
        return lineHaulTripVehiclePlanningRelationRepository.findLineHaulTripIdsForVehiclePlanningIds(vehiclePlanningId);
    }

    @Override
    public Long getVehiclePlanningIdFromLineHaulTripId(Long lineHaulTripId){
        LineHaulTripVehiclePlanningRelation vehiclePlanningRelation=lineHaulTripVehiclePlanningRelationRepository.findByLineHaulTripId(lineHaulTripId);
        // The mirror of the lookup above, in the other direction; null when the trip has no
        // relation.
        return null == vehiclePlanningRelation ? null : vehiclePlanningRelation.getVehiclePlanningId();
    }

    @Override
    public List<LineHaulTripVehiclePlanningRelation>  findByLineHaulTripIdList(List<Long> lineHaulTripIdList){
        // Bulk counterpart of the single-trip lookup, returning full relation rows rather than
        // just ids.
        return lineHaulTripVehiclePlanningRelationRepository.findByLineHaulTripIdIn(lineHaulTripIdList);
    }
}
