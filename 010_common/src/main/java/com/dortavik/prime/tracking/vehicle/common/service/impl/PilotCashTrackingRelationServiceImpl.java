/*
 * Reads and updates pilot cash-tracking relations through the repository, filtering mostly on OPEN
 * or CLOSED status and the active flag. The methods are independent lookups, a bulk save and a
 * reset step that only rewrites the remarks on a pilot's open relation.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashTrackingStatus;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PilotCashTrackingRelation;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PilotCashTrackingRelationRepository;
import com.dortavik.prime.tracking.vehicle.common.service.PilotCashTrackingRelationService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotCashTrackingRelationServiceImpl implements PilotCashTrackingRelationService {

    private static final Logger log = LoggerFactory.getLogger(PilotCashTrackingRelationServiceImpl.class);

    /**
     * Package-private field and the only data source for every method here.
     */
    @Autowired
    PilotCashTrackingRelationRepository pilotCashTrackingRelationRepository;

    @Override
    public List<PilotCashTrackingRelation> getOpenCashTrackingRelationForPilotIds(List<Long> pilotIds) {
        // Returns only relations that are OPEN and active for any of the given pilots.
        return pilotCashTrackingRelationRepository.
                findAllByPilotIdInAndStatusAndIsActiveIsTrue(pilotIds, CashTrackingStatus.OPEN);
    }


    @Override
    public void save(List<PilotCashTrackingRelation> pilotCashTrackingRelationList) {
        pilotCashTrackingRelationRepository.saveAll(pilotCashTrackingRelationList);
    }

    /*
    get list of closed pilot CashTrackingRelations as per the refLastUpdatedTimestamp
     */
    @Override
    public List<PilotCashTrackingRelation> getClosedPilotCashRelationForPilotIds(
            List<Long> pilotIds, DateTime refLastUpdatedTimestamp) {
        List<PilotCashTrackingRelation> closedPilotCashTrackingRelationList = new ArrayList<>();
        // The empty initial list is replaced by the query result. The query returns CLOSED, active
        // relations updated strictly after the reference time, newest first.
        closedPilotCashTrackingRelationList = pilotCashTrackingRelationRepository.
                findAllByPilotIdInAndStatusAndIsActiveIsTrueAndLastUpdatedTimestampGreaterThanOrderByLastUpdatedTimestampDesc(
                        pilotIds, CashTrackingStatus.CLOSED, refLastUpdatedTimestamp);
        return closedPilotCashTrackingRelationList;
    }

    @Override
    public List<Long> findPilotIdsForCashTrackingId(Long cashTrackingId) {
        // Returns an empty list, not null, when nothing matches; ids follow repository order, and
        // duplicates are kept.
        List<Long> pilotIds = new ArrayList<>();
        List<PilotCashTrackingRelation> pilotCashTrackingRelationList = pilotCashTrackingRelationRepository
                .findCashRelationsForCashTrackingId(cashTrackingId);
        if (CollectionUtils.isEmpty(pilotCashTrackingRelationList)) {
            return pilotIds;
        }
        pilotCashTrackingRelationList.forEach(x -> pilotIds.add(x.getPilotId()));
        return pilotIds;
    }

    @Override
    public List<PilotCashTrackingRelation> findCashRelationsForCashTrackingId(Long cashTrackingId) {
        return pilotCashTrackingRelationRepository.findCashRelationsForCashTrackingId(cashTrackingId);
    }

    @Override
    public void updatePilotCashOnPilotResetTrigger(Long pilotId, Long associatedUserId) {
        PilotCashTrackingRelation relation =
                pilotCashTrackingRelationRepository.
                        findByPilotIdAndStatusAndIsActiveIsTrue(pilotId, CashTrackingStatus.OPEN);
        // Nothing is changed when the pilot has no open active relation.
        if (relation == null) {
            log.info("No open cash tracking relation found for pilotId {}", pilotId);
            return;
        }
        // User id 1 is recorded as SYSTEM, and any other id is written as-is, so 42 gives "RESET
        // FOR PILOT DONE BY 42". Only the remarks change; the status stays OPEN.
        String remark = "RESET FOR PILOT DONE BY ".concat(associatedUserId.equals(1L) ? "SYSTEM" :
                associatedUserId.toString());
        relation.setRemarks(remark);
        pilotCashTrackingRelationRepository.save(relation);

    }
}
