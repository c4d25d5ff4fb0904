package com.dortavik.prime.tracking.vehicle.example;

import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.RouteNodeService;
import com.dortavik.prime.tracking.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The caller's own services that the library injects and that nothing in the project implements:
 * the hubs of its routes (RouteNodeService), held in memory, and the vehicle master as the
 * tracking.common VehicleService gives it, read from the library's vehicle master (table Vehicle):
 * the pilot tracking core's VehicleService reads a search index this example has no host for.
 */
@Configuration
public class CallerServices {

  /** The caller's master data, filled by the caller before it runs jobs. */
  public static class MasterData {
    public final Map<Long, List<Long>> routeHubIds = new HashMap<>();
  }

  @Bean
  public MasterData masterData() {
    return new MasterData();
  }

  @Bean
  public VehicleService vehicleService(
      com.dortavik.prime.tracking.vehicle.common.service.VehicleService vehicleMaster) {
    return new VehicleService() {
      public List<Vehicle> getAllActiveVehicles() {
        return vehicleMaster.getVehicleNumberToVehicleMap().values().stream()
            .map(CallerServices::toVehicle).collect(Collectors.toList());
      }

      public Vehicle findByVehicleNumberAndIsActiveIsTrue(String vehicleNumber) {
        return toVehicle(vehicleMaster.findByVehicleNumberAndIsActiveIsTrue(vehicleNumber));
      }

      public Boolean isVehicleBlockedForMaintainance(String vehicleNumber) {
        return false;
      }
    };
  }

  static Vehicle toVehicle(com.dortavik.prime.tracking.common.model.Vehicle master) {
    return null == master ? null : Vehicle.builder().vehicleNumber(master.getVehicleNumber())
        .vehicleType(master.getVehicleType()).isActive(master.getIsActive())
        .isFastTagWorking(master.getIsFastTagWorking()).build();
  }

  @Bean
  public RouteNodeService routeNodeService(MasterData data, HubService hubService) {
    return new RouteNodeService() {
      public List<Hub> findByRouteIdOrderBySequenceAsc(Long routeId) {
        return data.routeHubIds.getOrDefault(routeId, Collections.emptyList()).stream()
            .map(hubService::findByHubId).filter(Objects::nonNull).collect(Collectors.toList());
      }

      public Hub getFirstHub(Long routeId) {
        List<Hub> hubs = findByRouteIdOrderBySequenceAsc(routeId);
        return hubs.isEmpty() ? null : hubs.get(0);
      }

      public Hub getLastHub(Long routeId) {
        List<Hub> hubs = findByRouteIdOrderBySequenceAsc(routeId);
        return hubs.isEmpty() ? null : hubs.get(hubs.size() - 1);
      }
    };
  }
}
