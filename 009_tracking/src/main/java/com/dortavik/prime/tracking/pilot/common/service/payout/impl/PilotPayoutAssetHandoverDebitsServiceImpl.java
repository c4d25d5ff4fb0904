/*
 * Reads active asset handover debits for a payout period from the repository, either grouped by
 * pilot for the payout run or turned into breakup rows for one pilot. For the breakup, each
 * debit's vnt id is mapped to a journey id, and those journey ids are then matched against
 * line-haul trip ids to fill in a trip code. Writes go straight to the repository in one batch.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutAssetHandoverDebitBreakupDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripBasicInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutAssetHandoverDebits;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutAssetHandoverDebitsRepository;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutAssetHandoverDebitsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotPayoutAssetHandoverDebitsServiceImpl implements PilotPayoutAssetHandoverDebitsService {

   @Autowired
   UserService userService;

   @Autowired
   PilotPayoutAssetHandoverDebitsRepository assetHandoverDebitsRepository;

   @Autowired
   VehicleTrackingTriggerService vehicleInternalService;

   @Autowired
   VehicleService vehicleService;

   /**
    * Only active debits for the period are read; a pilot with none gets no key, so callers get
    * null from the map for that pilot.
    */
   @Override
   public Map<Long, List<PilotPayoutAssetHandoverDebits>> getPilotToAsstHandoverDebitsMap(
       Long payoutPeriodId) {
      return assetHandoverDebitsRepository
          .findByPeriodIdAndIsActiveTrue(payoutPeriodId).stream()
          .collect(Collectors.groupingBy(x -> x.getPilotId()));
   }

   @Override
   public List<PilotPayoutAssetHandoverDebitBreakupDto> getAssetHandoverBreakup(Long pilotId,
       Long periodId) {
      // Only debits with a positive cost are kept. The cost is a whole number (Integer), so no
      // fraction is lost here.
      List<PilotPayoutAssetHandoverDebits> assetHandoverDebits = assetHandoverDebitsRepository
          .findByPilotIdAndPeriodIdAndIsActiveTrue(pilotId, periodId).stream()
          .filter(x -> x.getVehicleAssetCost().doubleValue() > 0).collect(Collectors.toList());
      // The vnt ids are first put into a set so each is requested once even when several debits
      // share one.
      List<VehicleNodeTrackingIdJourneyIdDto> vnts = vehicleInternalService
          .getVehicleNodeTrackingJourneyIdMappings(new ArrayList<>(assetHandoverDebits.stream()
              .map(x -> x.getVntId()).collect(Collectors.toSet())));
      // Collectors.toMap throws IllegalStateException if the service returns the same vnt id
      // twice.
      Map<Long, Long> vntIdToJourneyIdMap = vnts.stream()
          .collect(Collectors.toMap(x -> x.getVehicleNodeTrackingId(), x -> x.getJourneyId()));
      List<LineHaulTripBasicInfoDto> lhts = vehicleInternalService.getLineHaulTripsInfo(
          vnts.stream().map(x -> x.getJourneyId()).collect(Collectors.toList()));
      Map<Long, LineHaulTripBasicInfoDto> lhtMap = lhts.stream()
          .collect(Collectors.toMap(x -> x.getTripId(), x -> x));
      // A debit whose vnt id has no journey, or whose journey has no matching trip id, still gets
      // a row, with a null trip code.
      return assetHandoverDebits.stream().map(x -> convertToBreakupFormat(x,
          lhtMap.containsKey(vntIdToJourneyIdMap.get(x.getVntId())) ?
              lhtMap.get(vntIdToJourneyIdMap.get(x.getVntId())).getTripCode() :
              null)).collect(Collectors.toList());
   }

   /**
    * Copies the debit's handover id, failure time, asset cost as the amount, asset name and
    * vehicle number, plus the trip code resolved by the caller.
    */
   private PilotPayoutAssetHandoverDebitBreakupDto convertToBreakupFormat(
       PilotPayoutAssetHandoverDebits debit, String tripCode) {
      PilotPayoutAssetHandoverDebitBreakupDto result =
          PilotPayoutAssetHandoverDebitBreakupDto.builder().assetHandoverId(debit.getVehicleAssetHandoverId())
              .assetHandoverFailureTimestamp(debit.getHandoverFailureTimestamp())
                .amount(debit.getVehicleAssetCost())
                .assetName(debit.getVehicleAssetName())
                .tripCode(tripCode)
                .vehicleNumber(debit.getVehicleNumber())
                  .build();
      return result;
   }


   @Override
   public void save(Collection<PilotPayoutAssetHandoverDebits> debits) {
      assetHandoverDebitsRepository.saveAll(debits);

   }

}
