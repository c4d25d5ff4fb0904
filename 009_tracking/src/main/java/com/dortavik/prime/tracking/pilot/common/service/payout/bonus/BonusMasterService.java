/*
 * Reads and maintains per-hub bonus master settings, with lookup by hub code and time, checks on
 * hubs and trips, and create, disable and update operations.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.BonusMasterDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.BonusMaster;

import org.joda.time.DateTime;

public interface BonusMasterService {

  BonusMaster getBonusMasterDataForHubForTimestamp(String hubCode, Long timestamp);

  /**
   * Takes a Joda DateTime while the lookup above takes a Long timestamp, so callers convert
   * between the two.
   */
  boolean isBonusPayoutEnabledAtHub(String hubCode, DateTime timestamp);

  boolean isPilotTripEligibleForBonus(String hubCode, DateTime tripStartDate, DetentionType detentionType, String tripType);

  void create(BonusMasterDto bonusMasterDto);

  void disableCurrentAtAndFrom(String hubCode, Long disabledAtTimestamp);

  /**
   * Records the updater as a String, unlike the Long user ids used by the other payout services.
   */
  void update(BonusMasterDto bonusMasterDto, String updateBy);
}
