/*
 * Computes two dry-run reports on pilot allocation over a time window. findExcessDryRunData joins
 * users, hubs, in-progress or completed duties and their activities. For each pilot it finds the
 * earliest duty in which the pilot arrived at another pitstop and then rode back to the home hub,
 * and counts inactive outgoing activities as system or manual deallocations.
 * findShortageDryRunData groups dry-run allocation change logs by vehicle node tracking id and
 * counts creations near the first and last allocation, plus deletions. It keeps a group only when
 * a qualifying creation falls in either window. The two methods share only the injected services
 * and keep no state between calls.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.report;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.report.ExcessDryRunDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.ShortageDryRunDto;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.report.PilotAllocationReportService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotAllocationReportServiceImpl implements PilotAllocationReportService {

  private static final Logger log = LoggerFactory.getLogger(PilotAllocationReportServiceImpl.class);

  @Autowired
  UserService userService;

  @Autowired
  HubService hubService;

  @Autowired
  DutyService dutyService;

  @Autowired
  ActivityService activityService;

  @Autowired
  ActivityPlanService activityPlanService;

  @Autowired
  PilotAllocationChangeLogService pilotAllocationChangeLogService;

  @Autowired
  PilotPoolCacheService pilotPoolCacheService;


  @Override
  public List<ExcessDryRunDto> findExcessDryRunData(Long startTimeStamp, Long endTimeStamp) {

    // Keyed by user id; Collectors.toMap throws IllegalStateException if two users share an id,
    // and the same holds for hub codes below.
    Map<Long, User> userMap = userService.findByRoleIgnoreIsActive(2).stream()
        .collect(Collectors.toMap(x -> x.getId(), x -> x));

    Map<String, Hub> hubMapByHubCode = hubService.getAllHubs().stream()
        .collect(Collectors.toMap(x -> x.getCode(), x -> x));

    // get the in progress or completed duties created in this interval
    List<PilotDuty> pilotDutiesInInterval = dutyService
        .getActiveDutiesWithCreatedTimeStampBetweenAndDutyStateIn(new
                DateTime(startTimeStamp),
            new DateTime(endTimeStamp),
            Arrays.asList(PilotDutyState.IN_PROGRESS, PilotDutyState.COMPLETED));
    // Sorting before grouping matters: groupingBy keeps encounter order, so each pilot's duty list
    // runs oldest first and the loop below reports the earliest matching duty.
    pilotDutiesInInterval.sort(Comparator.comparing(AbstractEntity::getCreatedTimestamp));

    Map<Long, List<PilotDuty>> pilotIdToDutyListMap = pilotDutiesInInterval
        .stream().collect(Collectors.groupingBy(x -> x.getPilotId()));

    List<PilotActivity> allPilotActivities = activityService
        .getPilotActivitiesByDutyIdInIgnoreIsActive(pilotDutiesInInterval.stream()
            .map(x -> x.getId()).collect(Collectors.toList()));
    // Created-time order carries into the per-duty groups of outgoing activities, so get(0) there
    // is the first outgoing assignment of a duty.
    allPilotActivities.sort(Comparator.comparing(x -> x.getCreatedTimestamp()));

    // Outgoing means pitstop to pitstop, ending at the hub named by the pilot's current location.
    // Activities of pilots missing from userMap are dropped here, whether active or not.
    List<PilotActivity> allOutgoingPilotActivities = allPilotActivities.stream()
        .filter(x -> x.getStartNodeType().equals(NodeType.PITSTOP) &&
            x.getPilotId() != null && userMap.containsKey(x.getPilotId()) &&
            x.getEndNodeType().equals(NodeType.PITSTOP) &&
            x.getEndNodeId().equals(hubMapByHubCode.get(userMap.get(x.getPilotId())
                .getCurrentLocation()).getId()))
        .collect(Collectors.toList());

    // this will contain a list of all the duty Ids that contain a dry run allocation
    Set<Long> dryRunDutyIds = allOutgoingPilotActivities.stream()
        .filter(x -> x.getActivityType().equals(ActivityType.DRY_RUN))
        .map(x -> x.getPilotDutyId()).collect(Collectors.toSet());

    // outgoing activities grouped by pilot id and then by duty id
    Map<Long, Map<Long, List<PilotActivity>>> pilotIdToDutyIdToAllOutgoingActivityList =
        allOutgoingPilotActivities.stream().collect(Collectors.groupingBy(x -> x.getPilotId(),
            Collectors.groupingBy(x -> x.getPilotDutyId())));


    // get all the active activities where Actual start timestamp was not null
    List<PilotActivity> activePilotActivities = allPilotActivities.stream()
        .filter(x -> x.getActualStartTimestamp() != null && x.getIsActive())
        .collect(Collectors.toList());
    // Ordering by actual start lets the scan below treat the first away-pitstop arrival as the
    // incoming leg and a later leg home as the outgoing one.
    activePilotActivities.sort(Comparator.comparing(x -> x.getActualStartTimestamp()));

    Map<Long, List<PilotActivity>> dutyIdToActiveActivityListMap = activePilotActivities
        .stream()
        .collect(Collectors.groupingBy(x -> x.getPilotDutyId()));

    //get Map where Activity ID is key and value is the assigned pilotRole for the activity
    Map<Long, PilotRole> activityIdToPilotRoleMap = activityPlanService
        .getActivityIdToPilotRoleMap(activePilotActivities.stream()
            .map(PilotActivity::getId).collect(Collectors.toList()));


    List<ExcessDryRunDto> retVal = new ArrayList<>();

    // No duty contains a dry-run outgoing activity, so no pilot can produce a row.
    if (CollectionUtils.isEmpty(dryRunDutyIds))
      return retVal;

    // for each pilot, find the first duty with a dry run allocation back to the home hub
    for (Map.Entry<Long, List<PilotDuty>> pilotIdToDutyList :
        pilotIdToDutyListMap.entrySet()) {

      Long pilotId = pilotIdToDutyList.getKey();
      List<PilotDuty> dutyList = pilotIdToDutyList.getValue();
      User pilot = userMap.get(pilotId);
      // Duty owners not loaded by findByRoleIgnoreIsActive are skipped.
      if (pilot == null)
        continue;

      Hub homeHub = hubMapByHubCode.get(pilot.getCurrentLocation());
      NodeDto pilotHomeNode = new NodeDto(homeHub.getId(), NodeType.PITSTOP, homeHub.getCode());

      for (PilotDuty pilotDuty : dutyList) {
        // cross check if the dry run allocation indeed happened in this duty
        if (!dryRunDutyIds.contains(pilotDuty.getId()))
          continue;

        // get all activities corresponding to the current Duty
        // only the active ones
        List<PilotActivity> currDutyActivities = dutyIdToActiveActivityListMap
            .get(pilotDuty.getId());

        PilotActivity incomingActivity = null;
        PilotActivity outGoingActivity = null;

        if (CollectionUtils.isEmpty(currDutyActivities))
          continue;

        // Example: with home hub H, the first activity ending at a pitstop X other than H becomes
        // incoming. A later activity starting at X and ending at the home node (compared through
        // NodeDto.equals) becomes outgoing and ends the scan. Non-matching activities before or
        // between the two are ignored.
        for (PilotActivity pilotActivity : currDutyActivities) {
          NodeDto startNode = pilotActivity.getStartNode();
          NodeDto endNode = pilotActivity.getEndNode();

          if (incomingActivity == null && (endNode != null
              && endNode.getNodeType().equals(NodeType.PITSTOP)
              && !endNode.getNodeId().equals(pilotHomeNode.getNodeId()))) {
            incomingActivity = pilotActivity;
          } else if (incomingActivity != null
              && outGoingActivity == null &&
              ((startNode != null
                  && startNode.equals(incomingActivity.getEndNode()))
                  && endNode != null && endNode.equals(pilotHomeNode))) {
            outGoingActivity = pilotActivity;
            break;
          }
        }

        // A duty lacking either leg is skipped, and the pilot's next duty is tried.
        if (incomingActivity == null || outGoingActivity == null) {
          continue;
        }

        Hub awayPs = hubService.findByHubId(incomingActivity.getEndNodeId());
        List<PilotActivity> alloutGoingActivityInthisDuty =
            pilotIdToDutyIdToAllOutgoingActivityList.get(pilotId).get(pilotDuty.getId());

        // Deallocations are the inactive outgoing activities of this duty, split by whether the
        // last updater equals Constants.SYSTEM_USER. Both counts are cast to int for the DTO.
        long systemDeallocations = alloutGoingActivityInthisDuty
            .stream()
            .filter(x -> !x.getIsActive() && x.getLastUpdatedBy().equals(Constants.SYSTEM_USER)).count();

        long manualDeallocations = alloutGoingActivityInthisDuty
            .stream()
            .filter(x -> !x.getIsActive() && !x.getLastUpdatedBy().equals(Constants.SYSTEM_USER)).count();

        // The first-assignment time comes from the earliest outgoing activity by creation time,
        // which may be a deallocated one.
        ExcessDryRunDto excessDryRunDto =
            new ExcessDryRunDto(pilot.getEmpCode(), pilot.getFirstName(),
                pilotHomeNode.getDisplayName(), incomingActivity.getId(),
                incomingActivity.getActualCompletionTime(),
                incomingActivity.getVehicleNumber(),
                (awayPs.getCode()),
                outGoingActivity.getId(),
                outGoingActivity.getActualStartTimestamp(),
                outGoingActivity.getVehicleNumber(),
                activityIdToPilotRoleMap.get(outGoingActivity.getId()).name(),
                alloutGoingActivityInthisDuty.get(0).getCreatedTimestamp(),
                (int) manualDeallocations,
                (int) systemDeallocations);

        retVal.add(excessDryRunDto);
        // Only the earliest qualifying duty is reported, so each pilot contributes at most one
        // row.
        break;
      }
    }
    return retVal;
  }

  @Override
  public List<ShortageDryRunDto> findShortageDryRunData(Long startTimeStamp, Long endTimeStamp) {
    List<ShortageDryRunDto> retVal = new ArrayList<>();

    Map<Long, Hub> hubMapByHubId = hubService.getAllHubs().stream()
        .collect(Collectors.toMap(x -> x.getId(), x -> x));

    // Distinct VNT ids arrive as BigInteger; longValue keeps only the low 64 bits, which is exact
    // for ids in long range.
    List<BigInteger> vntIdListBI = pilotAllocationChangeLogService
        .getNotNullDistinctVNTIdListForPilotRoleBetweenTimeStamps(PilotRole.DRY_RUN,
            startTimeStamp, endTimeStamp);
    List<Long> vntIdList = vntIdListBI.stream().map(x -> x.longValue()).collect(Collectors.toList());

    log.info("VNT list extracted {} ", vntIdList);
    // This call takes no time bounds, so a group can include logs outside the requested window.
    List<PilotAllocationChangeLog> changeLogs = pilotAllocationChangeLogService
        .getAllocationLogsForVntIdAndPilotRole(vntIdList, PilotRole.DRY_RUN);

    List<Long> pilotActivityIdList = changeLogs.stream()
        .map(x -> x.getActivityId()).collect(Collectors.toList());
    List<Long> pilotIdList = changeLogs.stream()
        .map(PilotAllocationChangeLog::getPilotId).collect(Collectors.toList());

    // Cache entries supply each pilot's home node for the origin check below.
    Map<Long, PilotCacheObject> pilotStatesMap =  pilotPoolCacheService.get(pilotIdList, true);
    Map<Long, PilotActivity> idToActivityMap =
            activityService.getIdToActivityMap(pilotActivityIdList);

    // Each vehicle node tracking id gives one candidate row.
    Map<Long, List<PilotAllocationChangeLog>> changeLogsMap = changeLogs.stream()
        .collect(Collectors.groupingBy(PilotAllocationChangeLog::getVehicleNodeTrackingId));
    for (Map.Entry<Long, List<PilotAllocationChangeLog>> entry : changeLogsMap.entrySet()) {
      ShortageDryRunDto tempShortageDryDto = new ShortageDryRunDto();
      tempShortageDryDto.setVntId(entry.getKey());

      Boolean toAppend = false;
      //Time interval in which an allocation is marked as first or last
      Long aaDurationMillis = 5 * Constants.MILLIS_IN_MINUTE;
      List<PilotAllocationChangeLog> paclList = entry.getValue();

      if (CollectionUtils.isEmpty(paclList))
        continue;

      // paclList is the same list object as entry.getValue(), so this in-place sort also orders
      // the loop below by creation time.
      paclList.sort((pacl1, pacl2) -> pacl1.getCreatedTimestamp()
          .compareTo(pacl2.getCreatedTimestamp()));

      // The first and last times bound the two five-minute windows. For example, with the first
      // log at 10:00 and the last at 10:20, a log at 10:03 is in the first window, one at 10:16 in
      // the last, and one at 10:10 in neither.
      Long firstAllocationTime = paclList.get(0).getCreatedTimestamp().getMillis();
      Long lastAllocationTime = paclList.get(paclList.size() - 1).getCreatedTimestamp().getMillis();

      tempShortageDryDto.setFirstAssignmentTime(new DateTime(firstAllocationTime));
      tempShortageDryDto.setFirstAssignmentEtdVehicle(paclList.get(0).getEtaAtAction());
      tempShortageDryDto.setLastAssignmentTime(new DateTime(lastAllocationTime));
      tempShortageDryDto.setLastAssignmentEtdVehicle(paclList.get(paclList.size() - 1)
          .getEtaAtAction());
      // The vehicle number is taken from the earliest log only.
      tempShortageDryDto.setVehicleNumber(paclList.get(0).getVehicleNumber());

      for (PilotAllocationChangeLog pilotAllocationChangeLog : entry.getValue()) {
          PilotActivity pa = idToActivityMap.get(pilotAllocationChangeLog.getActivityId());

          // A log counts only if its activity exists and runs pitstop to pitstop, starting at the
          // pilot's cached home node id.
          if(pa != null && pa.getStartNodeType().equals(NodeType.PITSTOP) &&
                  pa.getStartNodeId().equals(pilotStatesMap.get(pa.getPilotId()).getHomeNode()
                    .getNodeId()) && pa.getEndNodeType().equals(NodeType.PITSTOP)) {
              // Each qualifying log overwrites these, so the row keeps the pitstops of the last
              // qualifying log in time order.
              tempShortageDryDto.setAssigningPS(hubMapByHubId
                      .get(pa.getStartNodeId()).getCode());
              tempShortageDryDto.setNextPS(hubMapByHubId
                      .get(pa.getEndNodeId()).getCode());

              // The first-window test wins when the windows overlap: if all logs lie within five
              // minutes, no creation reaches the last-window count.
              if (pilotAllocationChangeLog.getCreatedTimestamp().getMillis()
                      <= firstAllocationTime + aaDurationMillis) {
                  // Here a creation marks the row for output only when its creator id is 1L.
                  if(pilotAllocationChangeLog.getActionType().equals(ActivityAction.CREATION)
                          && pilotAllocationChangeLog.getCreatedBy().equals(1l)) {
                      toAppend = true;

                      //Increase the number of first allocations
                      tempShortageDryDto.setFirstNumDryRun(tempShortageDryDto.getFirstNumDryRun() + 1);
                  }
              } else if (pilotAllocationChangeLog.getCreatedTimestamp().getMillis()
                      >= lastAllocationTime - aaDurationMillis &&
                      pilotAllocationChangeLog.getActionType().equals(ActivityAction.CREATION)) {
                  // In the last window any creation marks the row for output, but only creations
                  // by creator id 1L add to the last count.
                  toAppend = true;

                  //Increase the number of last allocations
                  if(pilotAllocationChangeLog.getCreatedBy().equals(1l))
                      tempShortageDryDto.setLastNumDryRun(tempShortageDryDto.getLastNumDryRun() + 1);
              }

              // Deletions are counted in any window, split by creator id 1L into system and manual
              // counts. They do not by themselves mark the row for output.
              if (pilotAllocationChangeLog.getActionType().equals(ActivityAction.DELETION)) {
                  if (pilotAllocationChangeLog.getCreatedBy().equals(1l))
                      tempShortageDryDto.setCountOfSystemDeallocations(
                              tempShortageDryDto.getCountOfSystemDeallocations() + 1);
                  else
                      tempShortageDryDto.setCountOfManualDeallocations(
                              tempShortageDryDto.getCountOfManualDeallocations() + 1);
              }
          }
      }
      // Groups without a qualifying creation in either window are dropped.
      if (toAppend)
          retVal.add(tempShortageDryDto);
    }

    return retVal;
  }

}
