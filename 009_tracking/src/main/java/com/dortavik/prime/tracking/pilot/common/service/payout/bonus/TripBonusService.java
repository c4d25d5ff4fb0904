/*
 * Filters trip bonuses, fetches extra-incentive DTOs, edits amounts and statuses by bonus id, and
 * loads the final, active bonuses for trips.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.TripBonus;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.BonusTransactionFilter;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public interface TripBonusService {

  List<TripBonus> filterTripBonus(BonusTransactionFilter bonusTransactionFilter);

  List<PilotBonusDTO> fetchExtraIncentive(BonusTransactionFilter bonusTransactionFilter);

  /**
   * Bonus, extra incentive and deduction are separate boxed Integers, and the Boolean result
   * reports the outcome for the one bonus id.
   */
  Boolean updateTripBonusAmount(Long bonusId, Integer bonus, Integer extraIncentive, Integer deduction, Long userId);

  /**
   * Batch status change that returns Long-and-String pairs directly rather than in a Response.
   */
  List<Pair<Long, String>> updateTripBonusStatus(List<Long> bonusIds, PilotPayoutStatus targetStatus, String remark, Long userId);

  /**
   * Active, final trip bonuses of the given pilot trips; an empty list for no ids.
   */
  List<TripBonus> getFinalAndActiveTripBonusesByTripIds(List<Long> pilotTripIds);
}
