/*
 * Maintains the active accountable-pilot record for a vnt id in the ExpenseAccountablePilot
 * repository, and notifies pilots when that record changes. allocatePilotOnVnt creates or
 * re-points the active record and, only when something changed, calls postAllountablePilotEdit,
 * which notifies each cashless-enabled pilot on the vnt's stop-0 activities whether they are the
 * accountable one. handleAllocationChangeEvent reacts to plan changes: it ignores dry-run plans,
 * deactivates the record when no other plans remain, and otherwise keeps the current pilot if
 * still on an activity or picks one through getSuitableAccountablePilot. Read methods map vnt ids
 * to pilots, resolve the pilot's UserDto and duty ids, or check whether a given pilot is
 * accountable.
 */
package com.dortavik.prime.tracking.pilot.common.service.cashless;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.AccountablePilotNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.AccountablePilotsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ExpenseAccountablePilot;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.ExpenseAccountablePilotRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.CashlessService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Holds no state beyond its injected collaborators; every method reads the repository afresh, so
 * nothing needs refreshing after a save.
 */
@Service
public class ExpenseAccountablePilotServiceImpl implements ExpenseAccountablePilotService{
  
  
  private static final Logger log = LoggerFactory.getLogger(ExpenseAccountablePilotServiceImpl.class);
  
  @Autowired
  private ExpenseAccountablePilotRepository expenseAccountablePilotRepository;

  @Autowired
  private ActivityPlanService activityPlanService;
  
  @Autowired
  private ActivityService activityService;
  
  @Autowired
  private UserService userService;
  
  @Autowired
  private CashlessService cashlessService;
  
  @Autowired
  private PilotAppNotificationService pilotAppNotificationService;

  @Override
  public ExpenseAccountablePilot allocatePilotOnVnt(Long vntId, Long pilotId) {
    // Set only when the record is created or its pilot changes; it decides whether pilots are
    // notified after the save.
    boolean edited=false;
    if(null==vntId || null==pilotId) {
      log.info("Incorrect input parameters for allocatePilotOnVnt");
      return null;
    }
    ExpenseAccountablePilot expenseAccountablePilot = getExpenseAccountablePilot(vntId);
    // Re-points an existing active record; if the same pilot is already accountable nothing
    // changes and no notification is sent, though the record is still saved below.
    if(null != expenseAccountablePilot && !pilotId.equals(expenseAccountablePilot.getPilotId())) {
      expenseAccountablePilot.setPilotId(pilotId);
      edited=true;
      log.info("ExpenseAccountablePilot : Setting pilotId {} for vntId {}", pilotId, vntId);
    }else if(null == expenseAccountablePilot) {
      // No active record for this vnt: a new one is built with just vntId and pilotId, and its
      // other fields keep whatever the builder gives them.
      expenseAccountablePilot = ExpenseAccountablePilot.builder().vntId(vntId).pilotId(pilotId).build();
      edited=true;
      log.info("ExpenseAccountablePilot: Creating new vnt Accountability for vntId {} and pilotId {}",vntId, pilotId);
    }
    expenseAccountablePilot= save(expenseAccountablePilot);
    // Notification runs after the save because postAllountablePilotEdit reads the accountable
    // pilot back from the repository instead of taking it as an argument.
    if(edited)postAllountablePilotEdit(vntId);
    return expenseAccountablePilot;
  }
  @Override
  public void postAllountablePilotEdit(Long vntId) {
    UserDto accountablePilot = getAccountablePilotForVntId(vntId);
    List<PilotActivityPlan> plans = activityPlanService.getActivityPlansForTrackingIdAndStopSeq0(vntId);
    List<PilotActivity> activityList = activityService.getByIdList(plans.stream().map(x -> x.getPilotActivityId()).collect(Collectors.toList()));
    if(accountablePilot == null || CollectionUtils.isEmpty(activityList))
      return;
    String vehicleNumber = null;
    // The vehicle number comes from the first activity that has one; if none has one, no
    // notification is sent at all.
    Optional<PilotActivity> activity = activityList.stream().filter(x -> x.getVehicleNumber() != null).findFirst();
    if(activity.isPresent()) vehicleNumber=activity.get().getVehicleNumber();
    if(vehicleNumber==null) return;
    // Pilots missing from the user map get no entry, and Boolean.TRUE.equals below treats a
    // missing entry like a disabled cashless feature.
    Map<Long,Boolean> userIdToCashlessMap = getUserIdToCashlessMap(activityList.stream().map(x -> x.getPilotId()).collect(Collectors.toList()));
    // Each activity whose pilot is cashless-enabled produces one notification:
    // EXPENSE_ACCOUNTABLE_PILOT when its pilot id equals the accountable pilot's id,
    // EXPENSE_NON_ACCOUNTABLE_PILOT otherwise; e.g. accountable pilot 9 with activities for pilots
    // 9 and 12 sends one of each.
    for(PilotActivity x : activityList ) {
      if(Boolean.TRUE.equals(userIdToCashlessMap.get(x.getPilotId()))) {
        createAndSendNotification(vntId, accountablePilot, x.getPilotId(), vehicleNumber, x.getPilotId().equals(accountablePilot.getId())?PilotAppNotificationType.EXPENSE_ACCOUNTABLE_PILOT:PilotAppNotificationType.EXPENSE_NON_ACCOUNTABLE_PILOT);
      }
    }
  }
  /**
   * Builds the payload from the vnt, the accountable pilot and the recipient's own UserDto, then
   * sends it to the recipient as a persistent notification with SYSTEM as the trigger source.
   */
  private void createAndSendNotification(Long vntId, UserDto accountablePilot, Long currPilotId, String vehicleNumber,PilotAppNotificationType notificationType) {
    NotificationDetailsDto notificationDto = new NotificationDetailsDto(new AccountablePilotNotificationDto(vntId,accountablePilot,
        userService.getUserDto(currPilotId),vehicleNumber));
    pilotAppNotificationService.createAndSendPersistentNotification( userService.findById(currPilotId), notificationDto, notificationType,HistoryTriggerSource.SYSTEM);
  }
  @Override
  public ExpenseAccountablePilot deAllocatePilotOnVnt(Long vntId, Long pilotId) {
    if(null==vntId || null==pilotId) {
      log.info("Incorrect input parameters for deAllocatePilotOnVnt");
      return null;
    }
    ExpenseAccountablePilot expenseAccountablePilot = getExpenseAccountablePilot(vntId);
    if(null == expenseAccountablePilot) {
      log.info("No expenseAccountablePilot entry present for vntId {}",vntId);
      return null;
    }
    // The active record is deactivated whichever pilot it holds; pilotId is only checked for null
    // and logged, and unlike allocation no notification is sent.
    expenseAccountablePilot.setIsActive(Boolean.FALSE);
    log.info("Setting is active false for vntId {} and pilot Id {}",vntId, pilotId);
    return save(expenseAccountablePilot);

  }

  private ExpenseAccountablePilot save(ExpenseAccountablePilot expenseAccountablePilots) {
    return expenseAccountablePilotRepository.save(expenseAccountablePilots);
  }
  /**
   * Spring Data derives the query from the method name, so only rows with an active flag of true
   * match; null means the vnt has no active record, as after deAllocatePilotOnVnt.
   */
  public ExpenseAccountablePilot getExpenseAccountablePilot(Long vntId) {
    return expenseAccountablePilotRepository.findByVntIdAndIsActiveIsTrue(vntId);
  }
  @Override
  public Map<Long,Long>getAccountablePilotsForVntIds(List<Long> vntIds){
    if(CollectionUtils.isEmpty(vntIds)) {
      log.info("Empty list of vntIds for getAccountablePilotsForVntIds");
      // Null or empty input returns an immutable empty map, while a query with no hits returns a
      // fresh HashMap, so only the latter can be modified by callers.
      return Collections.emptyMap();
    }
    List<ExpenseAccountablePilot> expenseAccountablePilots = expenseAccountablePilotRepository.findByVntIdInAndIsActiveIsTrue(vntIds);
    Map<Long,Long> vntToPilotMap = new HashMap<>();
    if(CollectionUtils.isEmpty(expenseAccountablePilots)) {
      log.info("No expenseAccountablePilots present for vntIds {}",vntIds);
      return vntToPilotMap;
    }
    // If two active rows share a vntId, the one iterated last overwrites the other.
    for(ExpenseAccountablePilot expenseAccountablePilot : expenseAccountablePilots) {
      vntToPilotMap.put(expenseAccountablePilot.getVntId(), expenseAccountablePilot.getPilotId());
    }
    return vntToPilotMap;
  }

  @Override
  public void handleAllocationChangeEvent(Long vntId) {
    ExpenseAccountablePilot accountablePilot = getExpenseAccountablePilot(vntId);
    List<PilotActivityPlan> plans = activityPlanService.getActivityPlansForTrackingIdAndStopSeq0(vntId);
    // Dry-run plans never count, so a vnt whose only plans are dry runs is handled as if it had
    // none.
    List<PilotActivityPlan> nonDryRunPlans = plans.stream().filter(x -> !PilotRole.DRY_RUN.equals(x.getPilotRole())).collect(Collectors.toList());
    if(CollectionUtils.isEmpty(nonDryRunPlans)) {
      // With no non-dry-run plans, an existing active record is deactivated; without one there is
      // nothing to do.
      if(accountablePilot != null) {
        deAllocatePilotOnVnt(vntId, accountablePilot.getPilotId());
      }
      else if(accountablePilot == null) {
        return;
      }
    }
    else {
      Map<Long,PilotActivity> planIdToActivityMap = activityService.getPlanIdToActivityMap(nonDryRunPlans);
      // The candidate is computed before the branch, even when the current pilot ends up being
      // kept.
      Long suitableAccountablePilot = getSuitableAccountablePilot(planIdToActivityMap, nonDryRunPlans);
      if(accountablePilot == null) {
        allocatePilotOnVnt(vntId, suitableAccountablePilot);
      }  
      else {
        // The current pilot stays accountable while it still has an activity on a non-dry-run
        // plan; e.g. with pilots 7 (dry run) and 9, an accountable 7 is replaced by the candidate,
        // which with one plan left is 9.
        Set<Long> probablePilotIds = planIdToActivityMap.values().stream().map(x -> x.getPilotId()).collect(Collectors.toSet());
        if(probablePilotIds.contains(accountablePilot.getPilotId()))
          return;
        else {
          allocatePilotOnVnt(vntId, suitableAccountablePilot);
        }
      }
    }
  }

  @Override
  public UserDto getAccountablePilotForVntId(Long vntId) {
    ExpenseAccountablePilot expenseAccountablePilot = getExpenseAccountablePilot(vntId);
    if(null == expenseAccountablePilot) {
      log.info("No accountable pilot present for vnt Id {}", vntId);
      return null;
    }
    User pilot = userService.findById(expenseAccountablePilot.getPilotId());
    return new UserDto(pilot);
  }
  @Override
  public AccountablePilotsDto getPilotAccountabilityForVnt(Long endVntId, Long startVntId) {
    // The advance pilot is the one accountable on endVntId and the closure pilot the one on
    // startVntId; each half is filled independently, and a missing pilot or activity leaves its
    // fields unset.
    UserDto advanceAccountablePilot = getAccountablePilotForVntId(endVntId);
    UserDto closureAccountablePilot = getAccountablePilotForVntId(startVntId);
    AccountablePilotsDto accountablePilotsDto = new AccountablePilotsDto();
    if(null != advanceAccountablePilot) {
      accountablePilotsDto.setAdvanceAccountablePilot(advanceAccountablePilot);
      // The duty id comes from that pilot's own activity on the same vnt, not from the accountable
      // record.
      PilotActivity advanceActivity = activityService.getActivityByPilotIdAndVntId(advanceAccountablePilot.getId(), endVntId);
      if(null != advanceActivity) {
        accountablePilotsDto.setAdvanceAccountablePilotDutyId(advanceActivity.getPilotDutyId());
        log.info("Accountable Pilot Info: Vnt id {}, Pilot Id {}, Duty id {}", endVntId,
            advanceAccountablePilot.getId(),advanceActivity.getPilotDutyId());
      }
      else {
        log.info("Received null activity for vnt id {} and pilot id {}", endVntId,
            advanceAccountablePilot.getId());
      }
    }
    if(null != closureAccountablePilot) {
      accountablePilotsDto.setClosureAccountablePilot(closureAccountablePilot);
      PilotActivity closureActivity = activityService.getActivityByPilotIdAndVntId(closureAccountablePilot.getId(), startVntId);
      if(null != closureActivity) {
        accountablePilotsDto.setClosureAccountablePilotDutyId(closureActivity.getPilotDutyId());
        log.info("Accountable Pilot Info: Vnt id {}, Pilot Id {}, Duty id {}", startVntId,
            closureAccountablePilot.getId(),closureActivity.getPilotDutyId());
      }
      else {
        log.info("Received null activity for vnt id {} and pilot id {}", startVntId,
            closureAccountablePilot.getId());
      }
    }
    return accountablePilotsDto;
  }
  @Override
  public boolean compareAccountablePilot(Long pilotId, Long vntId) {
    // False for null arguments, for a vnt with no active record and for a different pilot; true
    // only on an exact id match.
    if(pilotId!=null && vntId!=null) {
      ExpenseAccountablePilot accountablePilot=getExpenseAccountablePilot(vntId);
      if(accountablePilot!=null && pilotId.equals(accountablePilot.getPilotId()))
        return true;
      else
        return false;
    }else {
      log.info("accountable pilot check pilotId or vnt id is null");
    }
    return false;
  
  }
  /**
   * Choice order: with exactly one plan, that plan's activity pilot; otherwise the only
   * cashless-enabled pilot if exactly one exists; otherwise the first activity flagged as driving
   * pilot in the map's iteration order. E.g. pilots 4, 5 and 6 with only 5 cashless gives 5, while
   * 4 and 5 both cashless falls through to the driving pilot.
   */
  private Long getSuitableAccountablePilot(Map<Long, PilotActivity> planIdToActivityMap, List<PilotActivityPlan> nonDryRunPlans) {
    if(1==nonDryRunPlans.size()) {
      return planIdToActivityMap.get(nonDryRunPlans.get(0).getId()).getPilotId();
    }
    List<PilotActivity> activities = planIdToActivityMap.values().stream().collect(Collectors.toList());
    List<Long> pilotIds = activities.stream().map(x -> x.getPilotId()).collect(Collectors.toList());
    Map<Long,Boolean> userIdToCashlessMap = getUserIdToCashlessMap(pilotIds);
    Set<Long> cashlessPilots = new HashSet<>();
    userIdToCashlessMap.forEach((pilotId,isCashless) -> {if (isCashless) cashlessPilots.add(pilotId);});
    if(cashlessPilots.size()==1) {
      return cashlessPilots.stream().collect(Collectors.toList()).get(0);
    }
    else {
      return activities.stream().filter(x -> x.getDrivingPilot()).collect(Collectors.toList()).get(0).getPilotId();
    }
  }
  /**
   * Checks the cashless feature for each user returned by getUserMap, passing the user's id and
   * current location as hub code; the result holds at most one entry per user.
   */
  private Map<Long, Boolean> getUserIdToCashlessMap(List<Long> pilotIds) {
    Map<Long,User> userMap = userService.getUserMap(pilotIds);
    Map<Long,Boolean> userIdToCashlessMap = new HashMap<>();
    userMap.values().stream().forEach(user -> userIdToCashlessMap.put(user.getId(), cashlessService.isFeatureEnabled(
        PilotAppFeatureDto.builder().pilotId(user.getId()).hubCode(user.getCurrentLocation()).build())));
    return userIdToCashlessMap;
  }
}
