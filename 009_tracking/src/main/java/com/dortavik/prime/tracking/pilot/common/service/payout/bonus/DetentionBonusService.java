/*
 * Creates, evaluates, filters and updates detention bonuses tied to pilot trips and activities,
 * and checks client warehouse in/out actions and POD uploads. Bonuses can come from one trip, a
 * list of trip ids, a list of activities or past entries. Status and amount changes go by bonus
 * id.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.dto.payout.CwhLoadingUnloadingTimeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.DetentionBonus;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface DetentionBonusService {
  void createUpdateDetentionBonusForTrip(PilotTrip pilotTrip);

  void evaluateDetentionBonusForPastEntries();

  void evaluateDetentionBonusForPilotTripIds(List<Long> pilotTripIds);

  /**
   * Keyed by client warehouse id, with one CwhLoadingUnloadingTimeDto per key.
   */
  Map<Long, CwhLoadingUnloadingTimeDto> medianLoadingUnloadingTimeForCwhList(List<Long> clientWarehouseIds);

  List<DetentionBonus> getByPilotTripIds(List<Long> pilotTripIds);

  void deleteNewDetentionBonusForDeletedTrip(Long deletedPilotTripId);

  List<DetentionBonus> filterDetentionBonus(TransactionFilter transactionFilter);

  /**
   * Accepts any Collection and returns a List.
   */
  List<DetentionBonus> getMergedInvisibleDetentions(Collection<DetentionBonus> bonuses);

  /**
   * Returns Long-and-String pairs directly, without the Response wrapper the transaction service
   * uses.
   */
  List<Pair<Long, String>> updateDetentionBonusStatusForBonusIds(
              List<Long> detentionBonusIds, PilotPayoutStatus status, String remarks, Long userId);

  /**
   * Amounts are boxed Integers and the result is a Boolean, so null is possible on either side.
   */
  Boolean updateDetentionBonusAmountForBonusId(
      Long detentionBonusId, Integer basicAmount, Integer extraAmount, Long userId
  );

  DetentionBonus save(DetentionBonus detentionBonus);

  void createUpdateDetentionBonusForActivities(List<PilotActivity> pilotActivities);

  Map<Long, List<PilotAction>> getActivityIdVsCwhInOutActions(List<Long> pilotActivityIds);

  /**
   * Takes a map of the type getActivityIdVsCwhInOutActions returns, so actions for many activities
   * can be loaded once and then checked by activity id.
   */
  boolean isCwhInDoneByPilot(Map<Long, List<PilotAction>> map, Long activityId);

  boolean isCwhOutDoneByPilot(Map<Long, List<PilotAction>> map, Long activityId);

  boolean isPodApproved(List<PodUploadInfoDto> podUploadInfoDtos);

  /**
   * Unlike isPodApproved, the answer also depends on the client warehouse type.
   */
  boolean isPodUploadedByPilot(List<PodUploadInfoDto> podUploadInfoDtos, ClientWarehouseType clientWarehouseType);
}
