/*
 * Builds the root-cause report of pilot allocation changes. It loads change-log rows from the RCA
 * repository for a trip id and/or a pilot, then fills readable fields into each row in place. Node
 * ids are resolved against active hubs or active client warehouses, creator ids against all users
 * including inactive ones, and the trip id against its route's display name. A second method
 * returns pilot ids and in-times for a list of activity ids, and skips the repository when the
 * list is empty.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAtNodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Route;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLogReport;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.RcaToolRepository;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.RcaService;
import com.dortavik.prime.tracking.pilot.common.service.RouteService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class RcaServiceImpl implements RcaService {

  private static final Logger log = LoggerFactory.getLogger(RcaServiceImpl.class);

  @Autowired
  RcaToolRepository rcaToolRepository;

  @Autowired
  HubService hubService;

  @Autowired
  ClientWarehouseService clientWarehouseService;

  @Autowired
  UserService userService;

  @Autowired
  @Qualifier("restTemplate_with_10s_timeout")
  RestTemplate restTemplate;

  @Autowired
  VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  RouteService routeService;

  /**
   * The pilot is resolved from the last digits of the employee code before the repository query,
   * so the query receives it, possibly null, together with the trip id. All reference data is
   * loaded once up front and turned into id maps, which keeps the per-row loop free of further
   * service calls.
   */
  @Override
  public List<PilotAllocationChangeLogReport> getDetails(Long vehicleNodeTrackingId, String partialPilotCode){
    User pilot = userService.findByEmpCodeLastDigits(partialPilotCode);
    List<PilotAllocationChangeLogReport> pilotAllocationChangeLogReports =
        rcaToolRepository.getDetails(vehicleNodeTrackingId, pilot);
    List<Hub> hubs = hubService.getAllActiveHubs();
    List<ClientWarehouse> cwhs = clientWarehouseService.getAllClientWarehousesActive();
    Map<Long, User> userMap = userService.getUserMapIgnoreIsActive();

    String currentTrip = null;

    if(null != partialPilotCode){
      pilot = userService.findByEmpCodeLastDigits(partialPilotCode);
    }

    // currentTrip stays null when no trip id is given, the trip is not found, it has no route id
    // or the route is absent. A null value leaves every row's current trip untouched.
    if(null != vehicleNodeTrackingId) {
      LinehaulTripDto lht = vehicleTrackingTriggerService.lookupTripDtoForTripId(vehicleNodeTrackingId);
      if(lht != null && null != lht.getRouteId()) {
        Optional<Route> optionalRoute = routeService.getRouteById(lht.getRouteId());
        currentTrip = optionalRoute.isPresent() ? optionalRoute.get().getDisplayName() : null;
      }
    }

    // Collectors.toMap throws IllegalStateException if two active hubs share an id, and it fails
    // on a null code or display name. Looking up an id that is missing from a map simply yields a
    // null name.
    Map<Long, String> hubMap =
        hubs.stream().collect(Collectors.toMap(Hub::getId, Hub::getCode));

    Map<Long, String> cwhMap =
        cwhs.stream().collect(Collectors.toMap(ClientWarehouse::getId, ClientWarehouse::getDisplayName));

    for(PilotAllocationChangeLogReport pilotAllocationChangeLogReport :pilotAllocationChangeLogReports){

      // A row that carries a start node id must also carry its start node type. PITSTOP ids are
      // looked up among hub codes, and every other type among client warehouse display names. For
      // example, a PITSTOP row with start node 12 gets the code of active hub 12, or null if that
      // hub is inactive. longValue converts the id to match the Long map keys.
      if(null != pilotAllocationChangeLogReport.getStartNodeId()){
        if(pilotAllocationChangeLogReport.getStartNodeType().equals(NodeType.PITSTOP.name())){
          pilotAllocationChangeLogReport.setStartNode(hubMap.get(pilotAllocationChangeLogReport.getStartNodeId().longValue()));
        } else {
          pilotAllocationChangeLogReport.setStartNode(cwhMap.get(pilotAllocationChangeLogReport.getStartNodeId().longValue()));
        }
      }

      if(null != pilotAllocationChangeLogReport.getEndNodeId()){
        if(pilotAllocationChangeLogReport.getEndNodeType().equals(NodeType.PITSTOP.name())) {
          pilotAllocationChangeLogReport.setEndNode(hubMap.get(pilotAllocationChangeLogReport.getEndNodeId().longValue()));
        } else {
          pilotAllocationChangeLogReport.setEndNode(cwhMap.get(pilotAllocationChangeLogReport.getEndNodeId().longValue()));
        }
      }

      // The system user id is labelled System without a map lookup. Other creators get their first
      // name, and an unknown id leaves the name unset.
      if(null != pilotAllocationChangeLogReport.getCreatedBy()){
        if(Constants.SYSTEM_USER.equals(pilotAllocationChangeLogReport.getCreatedBy().longValue())){
          pilotAllocationChangeLogReport.setCreatedByUserName("System");
        } else {
          User user = userMap.get(pilotAllocationChangeLogReport.getCreatedBy().longValue());
          if(null != user){
            pilotAllocationChangeLogReport.setCreatedByUserName(user.getFirstName());
          }
        }
      }

      if(null != partialPilotCode) {
        pilotAllocationChangeLogReport.setPilotDetails(pilot);
      }

      if(null != currentTrip) {
        pilotAllocationChangeLogReport.setCurrentTrip(currentTrip);
      }
      // Stored action types are renamed for display: CREATION becomes ALLOCATION and DELETION
      // becomes DE-ALLOCATION. Any other value passes through unchanged.
      if(pilotAllocationChangeLogReport.getActionType() != null) {
        if (pilotAllocationChangeLogReport.getActionType().equals("CREATION")) {
          pilotAllocationChangeLogReport.setActionType("ALLOCATION");
        }
        else if (pilotAllocationChangeLogReport.getActionType().equals("DELETION")) {
          pilotAllocationChangeLogReport.setActionType("DE-ALLOCATION");
        }
      }
    }

    return pilotAllocationChangeLogReports;
  }

  @Override
  public List<PilotAtNodeDto> getPilotIdAndInTime(List<Long> activityIds){
    // A null or empty id list returns a fresh mutable empty list without querying the repository.
    if (CollectionUtils.isEmpty(activityIds)) {
      return new ArrayList<>();
    }
    return rcaToolRepository.getPilotIdAndInTime(activityIds);
  }

}
