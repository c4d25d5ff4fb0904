/*
 * Builds a daily report of activities that had considerable toll or checkpost stoppages. It
 * computes the previous IST calendar day and loads the matching stoppage rows. It then fetches
 * their activities and all active hubs, client warehouses and fuel pumps into id maps. Each
 * distinct activity becomes one DTO carrying its route names, vehicle, completion time, pilot and
 * a comma list of the stoppage nodes.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.FuelPumpService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActivityUnsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotActivityUns;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotActivityUnsRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActivityUnsService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotActivityUnsServiceImpl implements PilotActivityUnsService {

  @Autowired
  private PilotActivityUnsRepository pilotActivityUnsRepository;

  @Autowired
  private HubService hubService;

  @Autowired
  private ClientWarehouseService clientWarehouseService;

  @Autowired
  private FuelPumpService fuelPumpService;

  @Autowired
  private PilotTripHistoryService pilotTripHistoryService;

  @Autowired
  private UserService userService;

  @Autowired
  private ActivityService activityService;

  /*
  One entry per activity completed during the previous IST day that had toll or checkpost
  stoppages: from, to, activity completion timestamp, vehicle number, pilot, nodes identified
   */
  @Override
  public List<PilotActivityUnsDto> findActivitiesWithExtraStoppageInLastday() {
    // End is today's IST midnight and start is the midnight before, so a run at 15:00 IST covers
    // the span after 00:00 yesterday up to and including 00:00 today, whatever hour it runs.
    DateTime endTime = new DateTime().withZone(ChronosConstants.IST).withMillisOfDay(0);
    DateTime startTime = endTime.minusDays(1);

    // The query yields one row per distinct node per activity, so the same activity may appear in
    // several rows.
    List<PilotActivityUns> pilotActivityUnsList = pilotActivityUnsRepository
        .findActivitiesInLastDayWithExtraStoppage(startTime.getMillis(), endTime.getMillis());
    // Collects distinct activity ids in first-seen order, skipping rows with no activity; this
    // order fixes the order of the returned DTOs.
    List<Long> activityIds = new ArrayList<>();
    for (PilotActivityUns pilotActivityUns : pilotActivityUnsList) {
      if (null != pilotActivityUns.getActivityId()
          && !activityIds.contains(pilotActivityUns.getActivityId())) {
        activityIds.add(pilotActivityUns.getActivityId());
      }
    }
    System.out.println("Activity id size is : " + activityIds.size());
    List<PilotActivity> pilotActivities = new ArrayList<>();
    if (!CollectionUtils.isEmpty(activityIds)) {
      pilotActivities = activityService.getByIdList(activityIds);
    } else {
      // With no stoppage rows the method returns null rather than an empty list, so callers must
      // check for null.
      return null;
    }

    // Collectors.toMap throws IllegalStateException on a repeated key, so each id may appear only
    // once in the loaded list; the same holds for the hub, warehouse and fuel pump maps below.
    Map<Long, PilotActivity> activityIdToPilotActivity = pilotActivities.stream()
        .collect(Collectors.toMap(x -> x.getId(), x -> x));

    // Grouping keeps the query's row order inside each list, which decides whose pilot id is taken
    // later.
    Map<Long, List<PilotActivityUns>> activityIdToPilotActivityUns = pilotActivityUnsList.stream()
        .filter(x -> null != x.getActivityId())
        .collect(Collectors.groupingBy(x -> x.getActivityId()));

    // Only active nodes are loaded, so a route end that points at an inactive hub, warehouse or
    // pump gets no location name.
    List<Hub> hubList = hubService.getAllActiveRealHubs();
    Map<Long, Hub> hubIdToHub = hubList.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));

    List<ClientWarehouse> clientWarehouses = clientWarehouseService.getAllClientWarehousesActive();
    Map<Long, ClientWarehouse> cwhIdToCwh = clientWarehouses.stream()
        .collect(Collectors.toMap(x -> x.getId(), x -> x));

    List<FuelPump> fuelPumps = fuelPumpService.getAllActiveFuelPumps();
    Map<Long, FuelPump> fuelPumpIdToFuelPump = fuelPumps.stream()
        .collect(Collectors.toMap(x -> x.getId(), x -> x));

    List<PilotActivityUnsDto> pilotActivityUnsDtos = new ArrayList<>();
    for (Long activityId : activityIds) {
      PilotActivityUnsDto pilotActivityUnsDto = new PilotActivityUnsDto();
      // Every distinct activity id yields a DTO even when the activity service did not return its
      // activity; in that case only the id and stoppage fields are set.
      pilotActivityUnsDto.setActivityId(activityId);
      // locations and vehicle details are filled only when the activity was found
      if (null != activityIdToPilotActivity.get(activityId)) {
        pilotActivityUnsDto.setFromLocationId(activityIdToPilotActivity.get(activityId)
            .getStartNodeId());
        pilotActivityUnsDto
            .setToLocationId(activityIdToPilotActivity.get(activityId).getEndNodeId());
        pilotActivityUnsDto.setVehicleNumber(
            activityIdToPilotActivity.get(activityId).getVehicleNumber());
        pilotActivityUnsDto.setActivityActualCompletionTimestamp(
            activityIdToPilotActivity.get(activityId).getActualCompletionTime());

        // Names come from the start node type: PITSTOP uses the hub code, CLIENT_WAREHOUSE the
        // warehouse display name and FUEL_PUMP the pump address; other types, or ids missing from
        // the maps, leave the name unset.
        NodeType fromLocationType = activityIdToPilotActivity.get(activityId).getStartNodeType();
        NodeType toLocationType = activityIdToPilotActivity.get(activityId).getEndNodeType();
        if (null != pilotActivityUnsDto.getFromLocationId()) {
          if (fromLocationType.equals(NodeType.PITSTOP) && null != hubIdToHub
              .get(pilotActivityUnsDto.getFromLocationId())) {
            pilotActivityUnsDto
                .setFromLocation(hubIdToHub.get(pilotActivityUnsDto.getFromLocationId()).getCode());
          } else if (fromLocationType.equals(NodeType.CLIENT_WAREHOUSE)
              && null != cwhIdToCwh.get(pilotActivityUnsDto.getFromLocationId())) {
            pilotActivityUnsDto.setFromLocation(
                cwhIdToCwh.get(pilotActivityUnsDto.getFromLocationId()).getDisplayName());
          } else if (fromLocationType.equals(NodeType.FUEL_PUMP)
              && null != fuelPumpIdToFuelPump.get(pilotActivityUnsDto.getFromLocationId())) {
            pilotActivityUnsDto.setFromLocation(
                fuelPumpIdToFuelPump.get(pilotActivityUnsDto.getFromLocationId()).getAddress());
          }
        }

        // The destination name is resolved by the same type rules using the end node.
        if (null != pilotActivityUnsDto.getToLocationId()) {
          if (toLocationType.equals(NodeType.PITSTOP) && null != hubIdToHub
              .get(pilotActivityUnsDto.getToLocationId())) {
            pilotActivityUnsDto
                .setToLocation(hubIdToHub.get(pilotActivityUnsDto.getToLocationId()).getCode());
          } else if (toLocationType.equals(NodeType.CLIENT_WAREHOUSE)
              && null != cwhIdToCwh.get(pilotActivityUnsDto.getToLocationId())) {
            pilotActivityUnsDto.setToLocation(
                cwhIdToCwh.get(pilotActivityUnsDto.getToLocationId()).getDisplayName());
          } else if (toLocationType.equals(NodeType.FUEL_PUMP)
              && null != fuelPumpIdToFuelPump.get(pilotActivityUnsDto.getToLocationId())) {
            pilotActivityUnsDto.setToLocation(
                fuelPumpIdToFuelPump.get(pilotActivityUnsDto.getToLocationId()).getAddress());
          }
        }
      }
      String nodesIdentified = "";

      List<PilotActivityUns> pilotActivityUnsList2 = activityIdToPilotActivityUns.get(activityId);
      // Now we will fetch all entries in pilot activity uns for these activities, take node identified values
      //and concatenate them with comma, set them in pilotActivityUnsDto
      if (!CollectionUtils.isEmpty(pilotActivityUnsList2)) {
        // Debug output goes to standard out, not to a logger.
        System.out.println("Pilot activityUns are " + pilotActivityUnsList2.size());
        for (PilotActivityUns pilotActivityUns : pilotActivityUnsList2) {
          System.out
              .println("pilot activity uns  id is : " + pilotActivityUns.getId());
          System.out.println(
              "pilot activity uns node identified is : " + pilotActivityUns.getNodeIdentified());
          // Each node is appended with a trailing comma, and string concatenation writes a null
          // node as the text null; nodes A and B give A,B, before trimming.
          nodesIdentified = nodesIdentified + pilotActivityUns.getNodeIdentified() + ",";
        }

        System.out
            .println("nodes identified is " + nodesIdentified + " for activity : " + activityId);
        if (nodesIdentified.length() > 0) {
          // Drops the final comma, turning A,B, into A,B.
          nodesIdentified = nodesIdentified.substring(0, nodesIdentified.length() - 1);
        }
        pilotActivityUnsDto.setNodesIdentified(nodesIdentified);
        // The pilot id of the first stoppage row stands for the whole activity.
        pilotActivityUnsDto.setPilotId(pilotActivityUnsList2.get(0).getPilotId());

      } else {
        System.out.println("No list for this activity id : " + activityId);
      }
      pilotActivityUnsDtos.add(pilotActivityUnsDto);
    }
    return pilotActivityUnsDtos;
  }

}
