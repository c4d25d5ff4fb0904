/*
 * Looks up the variable bonus masters that are active at a given timestamp and narrows them by
 * hub, pilot role and, in one method, bonus type. Both narrowing methods load the full active list
 * through getAllActiveVariableBonusList and filter it in memory.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.VariableBonusMaster;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus.VariableBonusMasterRepository;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.VariableBonusMasterService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VariableBonusMasterServiceImpl implements VariableBonusMasterService {

  private static final Logger log = LoggerFactory.getLogger(VariableBonusMasterServiceImpl.class);
  @Autowired VariableBonusMasterRepository variableBonusMasterRepository;
  /**
   * A master whose hub list contains this entry matches any hub id.
   */
  private static final String DEFAULT_HUB = "Default";

  @Override
  public List<VariableBonusMaster> getAllActiveVariableBonusList(Long timestamp) {
    // Both bounds are strict, so a master that starts or ends exactly at the timestamp is
    // excluded.
    return variableBonusMasterRepository.findByStartTimestampLessThanAndEndTimestampGreaterThanAndIsActiveTrue(
        timestamp, timestamp);
  }

  @Override
  public List<VariableBonusMaster> getActiveVariableBonusForHubIdPilotRoleBonusType(
      Long hubId, PilotRole pilotRole, List<String> bonusTypeList, Long timestamp) {
    List<VariableBonusMaster> allActiveVariableBonusList = getAllActiveVariableBonusList(timestamp);
    // A master is kept when its hub list holds the hub id's decimal text (hub 7 is checked as "7")
    // or the Default entry, its role equals pilotRole, and its bonus type is in bonusTypeList.
    return allActiveVariableBonusList
        .stream()
        .filter(
            x ->
                (x.getHubList().contains(hubId.toString()) || x.getHubList().contains(DEFAULT_HUB))
                    && x.getPilotRole().equals(pilotRole)
                    && bonusTypeList.contains(x.getBonusType()))
        .collect(Collectors.toList());
  }

  @Override
  public List<VariableBonusMaster> getActiveVariableBonusForHubIdPilotRole(
      Long hubId, PilotRole pilotRole, Long timestamp) {
    List<VariableBonusMaster> allActiveVariableBonusList = getAllActiveVariableBonusList(timestamp);
    // Applies the same hub and role rule without the bonus type check.
    return allActiveVariableBonusList
        .stream()
        .filter(
            x ->
                (x.getHubList().contains(hubId.toString()) || x.getHubList().contains(DEFAULT_HUB))
                    && x.getPilotRole().equals(pilotRole))
        .collect(Collectors.toList());
  }
}
