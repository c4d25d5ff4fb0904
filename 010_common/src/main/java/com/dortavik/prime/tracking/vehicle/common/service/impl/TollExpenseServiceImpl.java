/*
 * Builds the toll breakup for one route and vehicle. The active vehicle is looked up to get its
 * type, then the active toll expense rows for the hubs, route and type are loaded, along with the
 * vehicle's active validity records for the same hubs. The validity records are indexed by (target
 * type, target code) with their expiry date. Each expense row that is not per trip is marked paid
 * while its pair has an expiry later than now. getAllRouteNameList reuses the route query and
 * keeps only the route names.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.common.service.VehicleService;
import com.dortavik.prime.tracking.vehicle.common.enums.RouteType;
import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityTargetType;
import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.TollExpense;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleTollValidity;
import com.dortavik.prime.tracking.vehicle.common.pojo.TollBreakup;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.TollExpenseRepository;
import com.dortavik.prime.tracking.vehicle.common.service.TollExpenseService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleTollValidityNewService;
import com.dortavik.prime.tracking.vehicle.common.util.TollValidityPair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TollExpenseServiceImpl implements TollExpenseService {
  @Autowired
  TollExpenseRepository tollExpenseRepository;

  @Autowired
  VehicleService vehicleService;

  @Autowired
  VehicleTollValidityNewService vehicleTollValidityNewService;

  @Override
  public List<TollExpense> getAllRoutesForSourceHubDestinationHubAndVehicleType(
                                                                        String sourceHubCode,
                                                                        String destinationHubCode,
                                                                        VehicleType vehicleType) {
    // The vehicle type is matched against the stored enum.
    return tollExpenseRepository
        .findBySourceHubCodeAndDestinationHubCodeAndVehicleTypeAndIsActive(
            sourceHubCode, destinationHubCode, vehicleType, 1);
  }

  @Override
  public List<String> getAllRouteNameList(String sourceHubCode, String destinationHubCode,
                                          VehicleType vehicleType) {
    // Names keep repository order with duplicates; no matching rows gives an empty list.
    List<String> routeNames = new ArrayList<>();
    List<TollExpense> tollExpenseList =
        getAllRoutesForSourceHubDestinationHubAndVehicleType(sourceHubCode, destinationHubCode, vehicleType);
    tollExpenseList.forEach(tollExpense -> {
      routeNames.add(tollExpense.getRouteName());
    });
    return routeNames;
  }

  @Override
  public List<TollBreakup> findTollBreakupForRouteAndVehicle(String sourceHubCode,
                                                             String destinationHubCode,
                                                             String routeName,
                                                             String vehicleNumber,
                                                             RouteType routeType) {
    Vehicle vehicle = vehicleService.findByVehicleNumberAndIsActiveIsTrue(vehicleNumber);
    // The vehicle's type string must equal a VehicleType constant name, or valueOf throws
    // IllegalArgumentException.
    List<TollExpense> tollExpenseList = tollExpenseRepository
        .findBySourceHubCodeAndDestinationHubCodeAndRouteNameAndVehicleTypeAndIsActive(
            sourceHubCode, destinationHubCode, routeName, VehicleType.valueOf(vehicle.getVehicleType()), 1);
    List<VehicleTollValidity> paidTollList = vehicleTollValidityNewService
        .getAllPaidForVehicleNumberAndSourceAndDestinationHub(vehicleNumber, sourceHubCode,
            destinationHubCode);
    
    List<TollBreakup> tollBreakupList = getTollBreakUpList(tollExpenseList, paidTollList);
        
    return tollBreakupList;
  }

  private List<TollBreakup> getTollBreakUpList(List<TollExpense> tollExpenseList,
                                               List<VehicleTollValidity> paidTollList) {
    List<TollBreakup> tollBreakupList = new ArrayList<>();
        // When two validity records give equal pairs, the one later in the list overwrites the
        // earlier expiry.
        Map<TollValidityPair,Date> tollValidityPairDateMap = new HashMap<>();

    fillTollValidityPairMap(tollValidityPairDateMap, paidTollList);
    
    for (TollExpense tollExpense : tollExpenseList) {
      TollBreakup tollBreakup = new TollBreakup(tollExpense);
      // Non per-trip tolls are marked paid while a matching validity has not expired
      if (!tollExpense.getTollValidity().equals(TollValidityType.PER_TRIP)) {
        TollValidityPair tollValidityPair = new TollValidityPair(tollExpense);
        boolean isExpired = isExpired(tollValidityPair, tollValidityPairDateMap);
        // A row whose id is already in the list (equality is by id only) is not added again;
        // instead the existing entry is marked paid when this row's pair has not expired. For
        // example, if the first row with id 7 was added unpaid and a later row with id 7 finds a
        // valid pair, entry 7 becomes paid.
        if (tollBreakupList.contains(tollBreakup)) {
          for(TollBreakup tollBreakup1: tollBreakupList) {
            if(tollBreakup1.getTollExpenseId().equals(tollExpense.getId()) && !isExpired) {
              tollBreakup1.setPaid(true);
            }
          }
        } else if (!tollBreakupList.contains(tollBreakup) && isExpired) {
          tollBreakupList.add(tollBreakup);
        }
        else if(!tollBreakupList.contains(tollBreakup) && !isExpired) {
          tollBreakup.setPaid(true);
          tollBreakupList.add(tollBreakup);
        }
      } else {
        // Per-trip tolls are always added unpaid, and no duplicate check is made, so repeated
        // per-trip rows each appear.
        tollBreakupList.add(new TollBreakup(tollExpense));
      }
    }
    return tollBreakupList;
  }
  
  /**
   * Returns true when the pair has no record or its expiry is not after the current time. An
   * expiry equal to now counts as expired.
   */
  private boolean isExpired(TollValidityPair tollValidityPair, Map<TollValidityPair,Date> tollValidityPairDateMap) {
    if(tollValidityPairDateMap.containsKey(tollValidityPair)) {
      Date expiryDate = tollValidityPairDateMap.get(tollValidityPair);
      // For example, an expiry of tomorrow returns false and the toll is marked paid; an expiry of
      // yesterday returns true.
      if(expiryDate.after(DateTime.now().toDate())) {
        return false;
      }
    }
    return true;
  }
  
  private void fillTollValidityPairMap(Map<TollValidityPair, Date> tollValidityPairDateMap,
      List<VehicleTollValidity> paidTollList) {
    for (VehicleTollValidity paidToll : paidTollList) {
      // Records with an UNKNOWN target type or a null target code are skipped, so they never mark
      // any toll paid.
      if (paidToll.getTollValidityTargetType() != TollValidityTargetType.UNKNOWN && paidToll.getTollValidityTargetCode() != null) {
        TollValidityPair tvp = new TollValidityPair(paidToll.getTollValidityTargetType(),paidToll.getTollValidityTargetCode());
        tollValidityPairDateMap.put(tvp, paidToll.getExpireTimestamp());
      }
    }
  }
}
