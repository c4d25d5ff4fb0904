/*
 * Manages per-hub BonusMaster records, each active over a start-to-end window, stored through
 * BonusMasterRepository. Reads, the enabled check, disabling and updating all resolve a record
 * through getBonusMasterDataForHubForTimestamp. That lookup asks for the given hub and the shared
 * "Default" hub together and prefers the hub's own record. Creation inserts a new record without
 * looking at existing ones. Disabling and updating touch only the record active at the current
 * moment, and only when it belongs to the exact hub requested. Trip eligibility answers false
 * whatever its inputs.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.BonusMasterDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.BonusMaster;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus.BonusMasterRepository;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDetentionAllowanceService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.BonusMasterService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BonusMasterServiceImpl implements BonusMasterService {

  private static final Logger log = LoggerFactory.getLogger(BonusMasterServiceImpl.class);

  @Autowired
  BonusMasterRepository bonusMasterRepository;

  @Autowired
  PilotPayoutDetentionAllowanceService pilotPayoutDetentionAllowanceService;

  /**
   * Hub code of the fallback record used for any hub that has no active record of its own.
   */
  private static final String DEFAULT_HUB = "Default";


  /**
   *
   * @return Either BonusMaster for hubCode else BonusMaster for DEFAULT_HUB else null.
   *
   */
  @Override
  public BonusMaster getBonusMasterDataForHubForTimestamp(String hubCode, Long timestamp) {
    // The derived query bounds both ends strictly, so a record is missed at the exact millisecond
    // it starts or ends. Only active records for the two hub codes come back, so the map built
    // below has at most two keys.
    List<BonusMaster> bonusMasterList = bonusMasterRepository
        .findByHubCodeInAndStartTimestampLessThanAndEndTimestampGreaterThanAndIsActiveTrue(
            Arrays.asList(DEFAULT_HUB, hubCode), timestamp, timestamp);
    // When two active masters for one hub both cover the timestamp, the one that started later wins.
    Map<String, BonusMaster> hubToBonusList = bonusMasterList.stream()
        .collect(Collectors.toMap(BonusMaster::getHubCode, x -> x,
            (a, b) -> b.getStartTimestamp() > a.getStartTimestamp() ? b : a));
    // Example: hub "H1" has its own active record and Default has one too, so the H1 record is
    // returned. With only the Default record, that one is returned. With neither, the result is
    // null.
    if (hubToBonusList.containsKey(hubCode)) {
      return hubToBonusList.get(hubCode);
    }
    return hubToBonusList.get(DEFAULT_HUB);
  }

  /**
   *
   * @return true if a bonus master applies to the hub (or the default hub) at given timestamp.
   *
   */
  @Override
  public boolean isBonusPayoutEnabledAtHub(String hubCode, DateTime timestamp) {
    // Only a null result means disabled. A null timestamp fails on getMillis before any lookup.
    BonusMaster bonusMaster = getBonusMasterDataForHubForTimestamp(hubCode, timestamp.getMillis());
    return (bonusMaster != null);
  }

  @Override
  public boolean isPilotTripEligibleForBonus(String pilotTripStartHubCode, DateTime timestamp, DetentionType detentionType, String clientCode){
    // Bonus eligibility is currently disabled for every trip.
    boolean isEligible = false;
    // The timestamp argument is neither used nor logged.
    log.info("isPilotTripEligibleForBonus hub {}, detentionType {}, clientCode {}, isEligible {}", pilotTripStartHubCode, detentionType, clientCode, isEligible);
    return isEligible;
  }

  @Override
  public void create(BonusMasterDto dto) {
    // Every field except the CWH trip bonus ratios is required. A null in any of them throws
    // NullPointerException before anything is saved. Nothing here checks the time window or overlap
    // with existing masters.
    BonusMaster bonusMaster = BonusMaster.builder()
        .festivalBonusRatioDD(Objects.requireNonNull(dto.getFestivalBonusRatioDD()))
        .festivalBonusRatioDry(Objects.requireNonNull(dto.getFestivalBonusRatioDry()))
        .festivalBonusRatioDryWV(Objects.requireNonNull(dto.getFestivalBonusRatioDryWV()))
        .festivalBonusRatioPrimary(Objects.requireNonNull(dto.getFestivalBonusRatioPrimary()))
        .tripBonusRatioDD(Objects.requireNonNull(dto.getTripBonusRatioDD()))
        .tripBonusRatioDry(Objects.requireNonNull(dto.getTripBonusRatioDry()))
        .tripBonusRatioDryWV(Objects.requireNonNull(dto.getTripBonusRatioDryWV()))
        .tripBonusRatioPrimary(Objects.requireNonNull(dto.getTripBonusRatioPrimary()))
        .cwhTripBonusRatioDD(dto.getCwhTripBonusRatioDD())
        .cwhTripBonusRatioDry(dto.getCwhTripBonusRatioDry())
        .cwhTripBonusRatioDryWV(dto.getCwhTripBonusRatioDryWV())
        .cwhTripBonusRatioPrimary(dto.getCwhTripBonusRatioPrimary())
        .cwhTouchingAmountDD(Objects.requireNonNull(dto.getCwhTouchingAmountDD()))
        .cwhTouchingAmountDry(Objects.requireNonNull(dto.getCwhTouchingAmountDry()))
        .cwhTouchingAmountDryWV(Objects.requireNonNull(dto.getCwhTouchingAmountDryWV()))
        .cwhTouchingAmountPrimary(Objects.requireNonNull(dto.getCwhTouchingAmountPrimary()))
        .hubCode(Objects.requireNonNull(dto.getHubCode()))
        .startTimestamp(Objects.requireNonNull(dto.getStartTimestamp()))
        .endTimestamp(Objects.requireNonNull(dto.getEndTimestamp()))
        .build();
    bonusMasterRepository.save(bonusMaster);
  }

  @Override
  public void disableCurrentAtAndFrom(String hubCode, Long disableAtTimestamp) {
    DateTime currentTime = DateTime.now();
    BonusMaster bonusMaster = getBonusMasterDataForHubForTimestamp(hubCode, currentTime.getMillis());
    // The lookup may fall back to the Default record. The hub check stops a call for "H1" from
    // ending Default's window, so Default can only be changed by passing "Default" itself.
    if (bonusMaster == null || !bonusMaster.getHubCode().equals(hubCode)) {
      throw new PrimeException("Active bonus master for given hub does not exist.");
    }
    // No check ties the new end to the start or to now. A value at or before the current time
    // makes the record stop matching lookups made from then on, because the query needs end
    // greater than the timestamp.
    bonusMaster.setEndTimestamp(disableAtTimestamp);
    bonusMasterRepository.save(bonusMaster);
  }

  @Override
  public void update(BonusMasterDto dto, String hubCode) {
    // Only the record covering the current moment can be changed. A record scheduled to start
    // later cannot be reached through this method.
    DateTime currentTime = DateTime.now();
    BonusMaster bonusMaster = getBonusMasterDataForHubForTimestamp(hubCode, currentTime.getMillis());
    // Same guard as disableCurrentAtAndFrom, so an update for a hub never edits the shared Default
    // record.
    if (bonusMaster == null || !bonusMaster.getHubCode().equals(hubCode)) {
      throw new PrimeException("Active bonus master for given hub does not exist.");
    }

    // Partial update: each null field in the dto leaves the stored value as it is. Hub code, start
    // and end timestamps are never changed here.
    if(dto.getCwhTouchingAmountDD()!=null){
      bonusMaster.setCwhTouchingAmountDD(dto.getCwhTouchingAmountDD());
    }
    if(dto.getCwhTouchingAmountDry()!=null){
      bonusMaster.setCwhTouchingAmountDry(dto.getCwhTouchingAmountDry());
    }
    if(dto.getCwhTouchingAmountPrimary()!=null){
      bonusMaster.setCwhTouchingAmountPrimary(dto.getCwhTouchingAmountPrimary());
    }
    if(dto.getCwhTouchingAmountDryWV()!=null){
      bonusMaster.setCwhTouchingAmountDryWV(dto.getCwhTouchingAmountDryWV());
    }

    if(dto.getFestivalBonusRatioDD()!=null){
      bonusMaster.setFestivalBonusRatioDD(dto.getFestivalBonusRatioDD());
    }
    if(dto.getFestivalBonusRatioDry()!=null){
      bonusMaster.setFestivalBonusRatioDry(dto.getFestivalBonusRatioDry());
    }
    if(dto.getFestivalBonusRatioDryWV()!=null){
      bonusMaster.setFestivalBonusRatioDryWV(dto.getFestivalBonusRatioDryWV());
    }
    if(dto.getFestivalBonusRatioPrimary()!=null){
      bonusMaster.setFestivalBonusRatioPrimary(dto.getFestivalBonusRatioPrimary());
    }
    if(dto.getTripBonusRatioDD()!=null){
      bonusMaster.setTripBonusRatioDD(dto.getTripBonusRatioDD());
    }
    if(dto.getTripBonusRatioDry()!=null){
      bonusMaster.setTripBonusRatioDry(dto.getTripBonusRatioDry());
    }
    if(dto.getTripBonusRatioDryWV()!=null){
      bonusMaster.setTripBonusRatioDryWV(dto.getTripBonusRatioDryWV());
    }
    if(dto.getTripBonusRatioPrimary()!=null){
      bonusMaster.setTripBonusRatioPrimary(dto.getTripBonusRatioPrimary());
    }
    if(dto.getCwhTripBonusRatioDD() != null){
      bonusMaster.setCwhTripBonusRatioDD(dto.getCwhTripBonusRatioDD());
    }
    if(dto.getCwhTripBonusRatioDry() != null){
      bonusMaster.setCwhTripBonusRatioDry(dto.getCwhTripBonusRatioDry());
    }
    if(dto.getCwhTripBonusRatioDryWV() != null){
      bonusMaster.setCwhTripBonusRatioDryWV(dto.getCwhTripBonusRatioDryWV());
    }
    if(dto.getCwhTripBonusRatioPrimary() != null){
      bonusMaster.setCwhTripBonusRatioPrimary(dto.getCwhTripBonusRatioPrimary());
    }

    // Saves the loaded entity, so the row keeps its identity rather than becoming a new one.
    bonusMasterRepository.save(bonusMaster);
  }

}
