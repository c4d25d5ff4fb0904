/*
 * Builds pilot profile views for pilot management. User records from UserService become
 * UserProfileDto objects through the converter, and then get live state laid over them from the
 * pilot pool cache. Profile detail can also add this month's trip count and the latest duty, whose
 * activities, plans, co-pilots, frozen flag and start/close users are gathered by fetchDutyData
 * and setActivityActionUser; fetchPilotDutyList runs the same path over a page of duties. Hub list
 * and count queries differ only in the hub and pilot-state filters they pass to UserService. Other
 * methods build permission metadata for the caller's SSO group and list PSE users near a pilot,
 * with first names translated or transliterated into the pilot's app language.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.converter.PilotActivityConverter;
import com.dortavik.prime.tracking.pilot.common.converter.PilotActivityPlanConverter;
import com.dortavik.prime.tracking.pilot.common.converter.PilotDutyConverter;
import com.dortavik.prime.tracking.pilot.common.converter.UserProfileConverter;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityPlanDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDutyDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotManagementMetadata;
import com.dortavik.prime.tracking.pilot.common.dto.PseProfileDTO;
import com.dortavik.prime.tracking.pilot.common.dto.UserInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.UserProfileDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.ActivityActionUserDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.NodeParamName;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotManagementPermission;
import com.dortavik.prime.tracking.pilot.common.enums.PseActionType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.UserSsoGroup;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeParam;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotCovidDetails;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PseActionLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppUserProperty;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PseActionLogRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotActionRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.NodeParamService;
import com.dortavik.prime.tracking.pilot.common.service.SSOSuperGroupFetcherService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.UserProfileService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.external.ReverieTransliterationService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.DortavikDateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * A Spring singleton whose fields are all injected collaborators, so it holds no mutable state of
 * its own and each call works only on the values it loads.
 */
@Service
public class UserProfileServiceImpl implements UserProfileService {

  private static final Logger log = LoggerFactory.getLogger(UserProfileServiceImpl.class);

  @Autowired
  UserService userService;
  @Autowired
  ActivityService activityService;
  @Autowired
  DutyService dutyService;
  @Autowired
  PilotActivityConverter pilotActivityConverter;
  @Autowired
  UserProfileConverter userProfileConverter;
  @Autowired
  PilotDutyConverter pilotDutyConverter;
  @Autowired
  ActivityPlanService activityPlanService;
  @Autowired
  PilotActivityPlanConverter pilotActivityPlanConverter;
  @Autowired
  PilotAppActivityService pilotAppActivityService;
  @Autowired
  PilotActionRepository pilotActionRepository;
  @Autowired
  PseActionLogRepository pseActionLogRepository;
  @Autowired
  NodeParamService nodeParamService;
  @Autowired
  HubService hubService;
  @Autowired
  PilotAppUserPropertyService pilotPropertyService;
  @Autowired
  ReverieTransliterationService reverieTransliterationService;
  @Autowired
  TranslationService translationService;

  @Autowired
  PilotPoolCacheService pilotPoolCacheService;

  @Autowired
  private SSOSuperGroupFetcherService ssoSuperGroupFetcherService;

  @Override
  public UserProfileDto fetchProfileWithUserId(Long userId, Boolean loadHistory, Long accessHubId) {
    /* fetch only active user */
    User user = userService.findByIdAndIsActive(userId);
    // Returns null instead of throwing when no active user has this id, so callers must check the
    // result.
    if (user == null) {
      return null;
    }

    UserProfileDto userProfileDto = userProfileConverter.convert(user);
    PilotCacheObject pilotStates = pilotPoolCacheService.get(userId,true);
    // The second convert overlays the cached pilot state onto the DTO built from the stored user
    // record.
    userProfileConverter.convert(userProfileDto, pilotStates);

    List<Long> adjacentHubs = null;
    Boolean resetAllowed = false;
    if (accessHubId != null) {
      // ADJACENT_HUBS for the access hub holds a comma-separated id list, for example "8,9"
      // becomes [8, 9]. Long.valueOf throws on any entry that is blank or not numeric, including
      // one with spaces around it.
      NodeParam nodeAndParam = nodeParamService
          .getByNodeAndParam(NodeType.PITSTOP, accessHubId, NodeParamName.ADJACENT_HUBS);
      if (nodeAndParam != null) {
        String adjacenHubIds = nodeAndParam.getValue();
        adjacentHubs = Arrays.stream(adjacenHubIds.split(",")).map(Long::valueOf)
            .collect(Collectors.toList());
      }
    }
    // Reset is allowed only when the access hub has an adjacent-hubs parameter and the pilot's
    // parent hub, found by its code, is that hub or one of its neighbours. Example: access hub 7
    // with "8,9": parent id 9 gives true, and parent id 7 gives true. If hub 7 has no parameter,
    // the result is false even when the parent is 7.
    if (adjacentHubs != null) {
      Hub h = hubService.findByHubCode(userProfileDto.getParentHub());
      if (h != null) {
        if (h.getId().equals(accessHubId)) {
          resetAllowed = true;
        } else if (adjacentHubs.contains(h.getId())) {
          resetAllowed = true;
        }
      }
    }
    userProfileDto.setResetAllowed(resetAllowed);
    // loadHistory is unboxed here, so callers must pass a non-null value.
    if (loadHistory) {
      // Trips are counted from the first day of the current month up to now, both given in epoch
      // milliseconds.
      Long startTime = DortavikDateUtil.getFirstDayOfMonthAsEpoch();
      Long endTime = System.currentTimeMillis();
      Integer numTrips = activityService.countActivitiesOfPilotInDates(userId, startTime, endTime);
      userProfileDto.setNumTrips(numTrips);

      // Only the single latest duty is expanded, and it is wrapped in a one-element list.
      PilotDuty duty = dutyService.getLatestDutyByUserId(user.getId());
      if (null != duty) {
        PilotDutyDto dutyDto = fetchDutyData(duty);
        userProfileDto.setDutyDto(Collections.singletonList(dutyDto));
      }
    }
    return userProfileDto;
  }

  @Override
  public UserInfoDto getUserInfoByPhoneNumber(@NotNull String phoneNumber) {
    // Only the length is checked: exactly 10 characters, with no digit check. A null or any other
    // length is logged and rejected with PrimeException, and an unknown number is rejected too.
    if (phoneNumber != null && phoneNumber.length() == 10) {
      User user = userService.findUserInfoByPhoneNumber(phoneNumber);
      if (Objects.isNull(user)) {
        throw new PrimeException("No user found with this number");
      }
      return convert(user);
    } else {
      log.info("Invalid phone number {}", phoneNumber);
      throw new PrimeException("Invalid phone number");
    }
  }

  private UserInfoDto convert(User user) {
    // A user counts as a pilot only when the designation equals "Driver" ignoring case; a null
    // designation gives false.
    boolean isPilot =
        user.getDesignation() != null && user.getDesignation().equalsIgnoreCase("Driver");
    return UserInfoDto.builder().phoneNumber(user.getContactNo()).name(user.getNameDetailsFromUser())
        .email(user.getEmail()).designation(user.getDesignation()).vendorCode(user.getVendorCode())
        .isPilot(isPilot).userId(user.getId().intValue()).build();
  }

  @Override
  public String fetchOnBoardingTypeForUser(Long userId) {
    // Falls back to RELAY when the cache has no entry or the entry has no onboarding type. Only
    // REGULAR maps to "Hybrid"; every other type, including the RELAY default, maps to "Variable".
    OnBoardingType defaultOnBoardingType = OnBoardingType.RELAY;
    PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(userId,true);
    if (pilotCacheObject != null && pilotCacheObject.getOnBoardingType() != null) {
      defaultOnBoardingType = pilotCacheObject.getOnBoardingType();
    }
    return (defaultOnBoardingType == OnBoardingType.REGULAR) ? "Hybrid" : "Variable";
  }

  private PilotDutyDto fetchDutyData(PilotDuty pilotDuty) {

    // Temperature is set only when covid details exist for the duty id; otherwise the DTO keeps
    // whatever the converter gave it.
    PilotDutyDto dutyDto = pilotDutyConverter.convertTo(pilotDuty);

    PilotCovidDetails details = dutyService.getTemperatureForDuty(dutyDto.getId());
    if(null != details) {
      dutyDto.setTemperature(details.getTemperature());
    }

    // Activities in any other status are left out of the duty view.
    List<PilotActivity> activities = activityService
        .getPilotActivitiesByDutyAndStatusIn(pilotDuty.getId(), Arrays
            .asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS, ActivityStatus.COMPLETED,
                ActivityStatus.MISSED));
    List<PilotActivityDto> pilotActivityDtoList = new ArrayList<>();
    for (PilotActivity pilotActivity : activities) {
      // Each activity costs separate calls for its active plans, its frozen check and its
      // co-pilots, so the work grows with the number of activities in the duty.
      List<PilotActivityPlan> pilotActivityPlanList = activityPlanService
          .findAllActivePlanByPilotActivityId(pilotActivity.getId());
      List<ActivityPlanDto> activityPlanDtoList = pilotActivityPlanConverter
          .convertToDto(pilotActivityPlanList);
      Boolean isActivityFrozen = activityService
          .isPilotActivityFrozen(pilotActivity, pilotActivityPlanList);
      PilotActivityDto pilotActivityDto = pilotActivityConverter.convertToDto(pilotActivity);
      pilotActivityDto.setIsFrozenPilot(isActivityFrozen);
      pilotActivityDto.setPilotActivityPlanList(activityPlanDtoList);
      pilotActivityDto.setCoPilots(pilotAppActivityService.getCoPilots(pilotActivityPlanList));
      pilotActivityDtoList.add(pilotActivityDto);
    }

    // Walks from the second-to-last entry down, giving entry i the actual completion time of entry
    // i+1 in the order the service returned. For A, B, C: A gets B's time, B gets C's time, and C
    // keeps none. With zero or one activity the loop does not run.
    for (int i = pilotActivityDtoList.size() - 2; i >= 0; i--) {
      DateTime previousActivityCompletionTime = pilotActivityDtoList.get(i + 1)
          .getActualCompletionTime();
      pilotActivityDtoList.get(i).setPreviousActivityCompletionTime(previousActivityCompletionTime);
    }
    // Runs after the list is complete because it batches all activity ids into one query per
    // action table.
    setActivityActionUser(pilotActivityDtoList);
    dutyDto.setPilotActivityList(pilotActivityDtoList);

    return dutyDto;
  }

  private void setActivityActionUser(List<PilotActivityDto> pilotActivityDtoList) {
    Set<Long> activityIds = pilotActivityDtoList.stream()
        .map(PilotActivityDto::getActivityId)
        .collect(Collectors.toSet());
    // Only active actions from the pilot app or an IVRS call are read, limited to the start,
    // start-scan and end types.
    List<PilotAction> pilotActions = pilotActionRepository
        .findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrueAndSourceIn(
            activityIds, Arrays
                .asList(PilotDutyActionType.ACTIVITY_START, PilotDutyActionType.ACTIVITY_START_SCAN,
                    PilotDutyActionType.ACTIVITY_END),
            Arrays
                .asList(HistoryTriggerSource.PILOT_APP, HistoryTriggerSource.IVRS_CALL)
        );

    Map<Long, PilotAction> pilotStartActionMap = new HashMap<>();
    Map<Long, PilotAction> pilotEndActionMap = new HashMap<>();
    // Both start types share one map, and anything else goes to the end map. When several actions
    // hit the same activity and kind, the one later in the result list overwrites the earlier, so
    // the last returned wins.
    for (PilotAction action : pilotActions) {
      if (action.getActionType() == PilotDutyActionType.ACTIVITY_START_SCAN
          || action.getActionType() == PilotDutyActionType.ACTIVITY_START) {
        pilotStartActionMap.put(action.getPilotActivityId(), action);
      } else {
        pilotEndActionMap.put(action.getPilotActivityId(), action);
      }
    }

    List<PseActionLog> pseActions = pseActionLogRepository
        .findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrue(
            activityIds, Arrays.asList(PseActionType.ACTIVITY_START, PseActionType.ACTIVITY_END)
        );

    Map<Long, PseActionLog> pseStartActionMap = new HashMap<>();
    Map<Long, PseActionLog> pseEndActionMap = new HashMap<>();
    // Uses the same last-wins rule for PSE logs. Any type other than ACTIVITY_START is treated as
    // an end.
    for (PseActionLog action : pseActions) {
      if (action.getActionType() == PseActionType.ACTIVITY_START) {
        pseStartActionMap.put(action.getPilotActivityId(), action);
      } else {
        pseEndActionMap.put(action.getPilotActivityId(), action);
      }
    }

    // Loads every user, active or not, into one map so each action's user id is resolved without a
    // query per activity.
    Map<Long, User> usersLookupMap = userService.getUserMapIgnoreIsActive();
    // A pilot-side start takes precedence over a PSE start. It is tagged PILOT_APP even when the
    // action came from an IVRS call. If the pilot action's user is missing from the map, the PSE
    // action is tried. If neither resolves, startedBy stays unset.
    for (PilotActivityDto dto : pilotActivityDtoList) {
      if (pilotStartActionMap.containsKey(dto.getActivityId()) &&
          usersLookupMap.containsKey(pilotStartActionMap.get(dto.getActivityId()).getUserId())) {
        dto.setStartedBy(new ActivityActionUserDTO(HistoryTriggerSource.PILOT_APP,
            usersLookupMap.get(pilotStartActionMap.get(dto.getActivityId()).getUserId())));
      } else if (pseStartActionMap.containsKey(dto.getActivityId()) && usersLookupMap
          .containsKey(pseStartActionMap.get(dto.getActivityId()).getUserId())) {
        dto.setStartedBy(new ActivityActionUserDTO(HistoryTriggerSource.PSE,
            usersLookupMap.get(pseStartActionMap.get(dto.getActivityId()).getUserId())));
      }
    }

    // Closing users follow the same precedence and fallback as starting users.
    for (PilotActivityDto dto : pilotActivityDtoList) {
      if (pilotEndActionMap.containsKey(dto.getActivityId()) && usersLookupMap
          .containsKey(pilotEndActionMap.get(dto.getActivityId()).getUserId())) {
        dto.setClosedBy(new ActivityActionUserDTO(HistoryTriggerSource.PILOT_APP,
            usersLookupMap.get(pilotEndActionMap.get(dto.getActivityId()).getUserId())));
      } else if (pseEndActionMap.containsKey(dto.getActivityId()) && usersLookupMap
          .containsKey(pseEndActionMap.get(dto.getActivityId()).getUserId())) {
        dto.setClosedBy(new ActivityActionUserDTO(HistoryTriggerSource.PSE,
            usersLookupMap.get(pseEndActionMap.get(dto.getActivityId()).getUserId())));
      }
    }
  }

  @Override
  public List<UserProfileDto> fetchProfilesStartsWithNameAndHubId(String nameSuffix,
      List<Long> hubIds, int start, int end) {

    List<User> users = userService.findByNameSuffixWithAndHubId(nameSuffix, hubIds, start, end);

    return createUserProfileDtoForUserList(users);
  }

  @Override
  public List<PilotDutyDto> fetchPilotDutyList(Long userId, int start, int count) {
    // Caps the page at 10 duties, so a request for 25 returns at most 10, and each one is fully
    // expanded through fetchDutyData.
    if (count > 10) {
      count = 10;
    }
    List<PilotDutyDto> pilotDutyDtoList = new ArrayList<>();
    List<PilotDuty> pilotDutyList = dutyService.getAllDutyForUserId(userId, start, count);
    if (pilotDutyList != null && !pilotDutyList.isEmpty()) {
      for (PilotDuty duty : pilotDutyList) {
        PilotDutyDto dutyDto = fetchDutyData(duty);
        pilotDutyDtoList.add(dutyDto);
      }
    }
    // Returns an empty list, never null, when the user has no duties in the range.
    return pilotDutyDtoList;
  }


  /**
   * Converts every user first and then overlays cached state in a second pass, making one cache
   * lookup per user.
   */
  private List<UserProfileDto> createUserProfileDtoForUserList(List<User> users) {
    List<UserProfileDto> userProfileDtoList = new ArrayList<>();
    for (User user : users) {
      userProfileDtoList.add(userProfileConverter.convert(user));
    }
    for (UserProfileDto userProfileDto : userProfileDtoList) {
      userProfileConverter
          .convert(userProfileDto, pilotPoolCacheService.get(userProfileDto.getUserId(),true));
    }
    return userProfileDtoList;
  }

  @Override
  public List<UserProfileDto> fetchProfilesForEmpCode(String empCode) {
    List<User> users = userService.findLikeEmpCode(empCode);
    return createUserProfileDtoForUserList(users);
  }

  /**
   * The same hubIds list goes to both the current-hub and the parent-hub filters.
   */
  @Override
  public List<UserProfileDto> fetchProfilesAvailableAtHub(String qry, List<Long> hubIds, int start,
      int count) {
    /* current hub and parent hub in these hubs, state in rest or waiting at node */
    List<User> users = userService
        .findByFiltersCurrentHubParentHubPilotStateIn(qry, hubIds, hubIds,
            Arrays.asList(PilotState.REST.toString(), PilotState.WAITING_AT_NODE.toString()), start,
            count);
    return createUserProfileDtoForUserList(users);
  }

  @Override
  public List<UserProfileDto> fetchProfilesLeaveAtHub(String qry, List<Long> hubIds, int start,
      int count) {
    List<User> users = userService
        .findByFiltersCurrentHubParentHubPilotStateIn(qry, hubIds, hubIds,
            Collections.singletonList(PilotState.LEAVE.toString()), start, count);
    return createUserProfileDtoForUserList(users);
  }

  @Override
  public List<UserProfileDto> fetchProfilesParentHubButNotCurrentHub(String qry, List<Long> hubIds,
      int start, int count) {
    List<User> users = userService
        .findByFiltersCurrentHubNotParentHubPilotStateIn(qry, hubIds, hubIds,
            Collections.singletonList(PilotState.WAITING_AT_NODE.toString()), start, count);
    return createUserProfileDtoForUserList(users);
  }

  @Override
  public List<UserProfileDto> fetchProfilesCurrentHubButNotParentHub(String qry, List<Long> hubIds,
      int start, int count) {
    // Passes the same WAITING_AT_NODE list as the previous query, but to the method whose name
    // negates the state filter instead of the hub filter.
    List<User> users = userService
        .findByFiltersCurrentHubParentHubNotPilotStateIn(qry, hubIds, hubIds,
            Collections.singletonList(PilotState.WAITING_AT_NODE.toString()), start, count);
    return createUserProfileDtoForUserList(users);
  }

  @Override
  public Long countAllProfilesForHub(List<Long> hubIds) {
    // The count methods below take the same hub and state arguments as the matching list queries
    // above, but no search text or paging.
    return userService.countAllUsersCurrentHubParentHub(hubIds);
  }

  @Override
  public Long countProfilesAvailableAtHub(List<Long> hubIds) {
    /* current hub and parent hub in these hubs, state in rest or waiting at node */
    return userService.countByFiltersCurrentHubParentHubPilotStateIn(hubIds, hubIds,
        Arrays.asList(PilotState.REST.toString(), PilotState.WAITING_AT_NODE.toString()));
  }

  @Override
  public Long countProfilesLeaveAtHub(List<Long> hubIds) {
    return userService.countByFiltersCurrentHubParentHubPilotStateIn(hubIds, hubIds,
        Collections.singletonList(PilotState.LEAVE.toString()));
  }

  @Override
  public Long countProfilesParentHubButNotCurrentHub(List<Long> hubIds) {
    return userService.countByFiltersCurrentHubNotParentHubPilotStateIn(hubIds, hubIds,
        Collections.singletonList(PilotState.WAITING_AT_NODE.toString()));
  }

  @Override
  public Long countProfilesCurrentHubButNotParentHub(List<Long> hubIds) {
    return userService.countByFiltersCurrentHubParentHubNotPilotStateIn(hubIds, hubIds,
        Collections.singletonList(PilotState.WAITING_AT_NODE.toString()));
  }

  /*metadata for pilot management*/
  @Override
  public PilotManagementMetadata getMetadata(Long hubId) {
    // The group is resolved from the access groups of the caller in UserContext, so this needs a
    // current request context.
    PilotManagementMetadata metadata = PilotManagementMetadata.builder()
        .hubId(hubId)
        .group(ssoSuperGroupFetcherService.getUserSsoGroup(UserContext.current().getAccessGroupSet()))
        .permissionMap(new HashMap<>())
        .build();
    // Each permission starts from its default. If the permission's map has an entry for the
    // caller's group, a hub id inside that entry flips the default. Example: default false and map
    // {G: {5}}: group G at hub 5 gives true, G at hub 6 gives false, and any other group gives
    // false.
    Arrays.stream(PilotManagementPermission.values())
        .forEach(p -> {
          Map<UserSsoGroup, Set<Long>> permissionToHubIdMap = (Map<UserSsoGroup, Set<Long>>) p.getPermissionEnums().value();
          boolean permission = p.getDefaultPermission();
          if (permissionToHubIdMap.containsKey(metadata.getGroup())) {
            permission = permissionToHubIdMap.get(metadata.getGroup()).contains(metadata.getHubId()) ?
                !p.getDefaultPermission() : p.getDefaultPermission();
          }
          metadata.getPermissionMap().put(p, permission);
        });
    log.info("metadata email {} generated {} hubId {}", UserContext.current().getEmail(),metadata, hubId);
    return metadata;
  }

  @Override
  public List<PseProfileDTO> fetchPseProfileListCurrentHubIn(Long pilotId) {
    PilotCacheObject ps = pilotPoolCacheService.get(pilotId, true);
    // A pilot missing from the cache gets an empty list rather than an error.
    if (ps == null) {
      return new ArrayList<>();
    }
    // The home hub is always searched.
    Long homeHub = ps.getHomeNode().getNodeId();
    List<Long> hubs = new ArrayList<>();
    hubs.add(homeHub);

    // A pilot who is not on leave or rest may add a second hub from the latest duty, so at most
    // two hubs are searched.
    if(!Arrays.asList(PilotState.LEAVE, PilotState.REST).contains(ps.getPilotState())){
      //Pilot is working on a trip
      PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotId);
      if(latestDuty != null) {
        Long responsibleHub = getResponsibleHubInDuty(latestDuty);
        if(responsibleHub != null && !responsibleHub.equals(homeHub)){
          hubs.add(responsibleHub);
        }
      }
    }

    // Ids are resolved to hub codes because the PSE lookup matches home hubs by code.
    Map<Long, Hub> hubMap = hubService.getHubMap(hubs);

    List<String> requestHubCodes = hubs.stream().map(x -> hubMap.get(x).getCode())
        .collect(Collectors.toList());

    List<User> pseList = userService
        .findByRoleAndHomePsIn(UserRole.PSE.getValue(),
            requestHubCodes);

    List<PseProfileDTO> returnList = pseList.stream().map(PseProfileDTO::new).collect(Collectors.toList());
    // Sorting runs on the untranslated names, before the language step below.
    sortPseList(returnList, hubMap.get(homeHub).getCode());

    // Original first names are collected first because the translation map is keyed by them.
    List<String> allConvertString = returnList.stream().map(UserDto::getFirstName).collect(Collectors.toList());

    PilotAppUserProperty pilotProperty = pilotPropertyService.getUserProperty(pilotId);
    // ENGLISH is the default language, and English skips translation entirely.
    SupportedLanguage appLanguage = SupportedLanguage.ENGLISH;

    if(pilotProperty!= null && pilotProperty.getLanguage()!=null) {
      appLanguage = pilotProperty.getLanguage();
    }
    Map<String,String> convertedStringMap = new HashMap<>();
    if(!appLanguage.equals(SupportedLanguage.ENGLISH)) {
      try {
        //convert all names to Local Language
        convertedStringMap = translationMap(allConvertString, appLanguage.getLangCode());
      } catch (PrimeException e) {
        // A translation failure is only logged, so every name then stays in its original form.
        log.error("error in converting {}", allConvertString, e);
      }
    }

    // Names with no entry in the map keep their original text.
    for(PseProfileDTO pseProfileDTO : returnList) {
      pseProfileDTO.setFirstName(
          convertedStringMap.getOrDefault(pseProfileDTO.getFirstName(), pseProfileDTO.getFirstName()));
    }

    return returnList;

  }

  /**
   * Looks up stored translations first and sends only the strings with no stored entry to
   * transliteration. It then merges those results into the returned map.
   */
  private Map<String, String> translationMap(List<String> stringsToBeTranslated, String language)
      throws PrimeException {
    Map<String, String> translatedTextMap = translationService.getTranslationMap(stringsToBeTranslated, language);
    Set<String> translatedString = translatedTextMap.keySet();

    List<String> stringsToBeTransliterated = stringsToBeTranslated.stream().filter(x -> !translatedString.contains(x))
        .collect(Collectors.toList());
    Map<String, String> convertedMap = generateTransliteration(stringsToBeTransliterated, language);
    if (!CollectionUtils.isEmpty(convertedMap)) {
      translatedTextMap.putAll(convertedMap);
    }
    return translatedTextMap;
  }

  private Map<String, String> generateTransliteration(List<String> stringList, String dortavikLanguageSymbol)
      throws PrimeException {

    Map<String, String> transliteratedStrings = new HashMap<>();
    // Returns an empty map without calling the external service when there is nothing to convert
    // or no language code.
    if (CollectionUtils.isEmpty(stringList) || StringUtils.isEmpty(dortavikLanguageSymbol)) {
      return transliteratedStrings;
    }

    transliteratedStrings = reverieTransliterationService.getAddressTransliteration(stringList, dortavikLanguageSymbol);
    if (!CollectionUtils.isEmpty(transliteratedStrings)) {
      // Only a non-empty result is saved, under the same language code used for the lookup.
      translationService.saveTranslations(transliteratedStrings, dortavikLanguageSymbol);
    }
    return transliteratedStrings;

  }

  private void sortPseList(List<PseProfileDTO> pseList, String homeHub) {
    // PSEs with the same parent hub are ordered by first name, ignoring case. Between a PSE at the
    // pilot's home hub and one elsewhere, the home-hub PSE sorts after. Example with home "H1":
    // compare(H1, H2) returns 1, so the H2 PSE comes first.
    Collections.sort(pseList, new Comparator<PseProfileDTO>() {
      @Override
      public int compare(PseProfileDTO o1, PseProfileDTO o2) {
        if(o1.getParentHub().equals(o2.getParentHub())){
          return o1.getFirstName().compareToIgnoreCase(o2.getFirstName());
        } else if (o1.getParentHub().equals(homeHub)) {
          return 1;
        }
        return -1;
      }
    });
  }

  /**
   * Returns null when the duty has no activities at all.
   */
  private Long getResponsibleHubInDuty(PilotDuty pilotDuty){
    Long responsibleHub = null;
    List<PilotActivity> activityList = activityService.getPilotActivitiesByDuty(pilotDuty.getId());
    if(CollectionUtils.isEmpty(activityList)) {
      return null;
    }
    // The first in-progress activity, in list order, that starts at a pitstop sets the responsible
    // hub.
    List<PilotActivity> inProgress = activityList.stream().filter(x -> x.getActivityStatus()
        .equals(ActivityStatus.IN_PROGRESS)).collect(Collectors.toList());
    if(!CollectionUtils.isEmpty(inProgress)) {
      List<PilotActivity> inProgressHubActivities = inProgress.stream().filter(x -> x.getStartNodeType()
          .equals(NodeType.PITSTOP)).collect(Collectors.toList());
      if(!CollectionUtils.isEmpty(inProgressHubActivities)) {
        responsibleHub = inProgressHubActivities.get(0).getStartNodeId();
      }
    }
    // This fallback runs only when no in-progress activity starts at a pitstop. It uses the last
    // completed activity in list order: its end node if that is a pitstop, otherwise the start
    // node chosen by the rule below.
    if(responsibleHub == null ) {
      //check from completed activities
      List<PilotActivity> completedActivities = activityList.stream().filter(x -> x.getActivityStatus()
          .equals(ActivityStatus.COMPLETED)).collect(Collectors.toList());
      if(!completedActivities.isEmpty()) {
        PilotActivity lastCompletedActivity = completedActivities.get(completedActivities.size() - 1);
        if(lastCompletedActivity.getEndNodeType().equals(NodeType.PITSTOP)) {
          responsibleHub = lastCompletedActivity.getEndNodeId();
        } else {
          List<PilotActivity> startingAtHub = completedActivities.stream().filter(x -> x.getStartNodeType()
              .equals(NodeType.PITSTOP)).collect(Collectors.toList());
          // startingAtHub keeps list order, so its last entry is the latest completed activity
          // that starts at a pitstop, and that start node is chosen.
          if(!CollectionUtils.isEmpty(startingAtHub)) {
            responsibleHub = startingAtHub.get(startingAtHub.size() - 1).getStartNodeId();
          }
        }
      }
    }
    // The result can still be null, for example when there are no completed activities or none of
    // them starts or ends at a pitstop. The caller then searches only the home hub.
    return responsibleHub;
  }

}
