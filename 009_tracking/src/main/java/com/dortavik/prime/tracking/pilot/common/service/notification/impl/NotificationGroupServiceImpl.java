/*
 * Manages pilot notification groups: reading them as entities or DTOs, saving them, and counting
 * the users a group selects. Saving turns the group's JSON condition tree into SQL through the
 * query generator and stores that SQL on the group. The size methods later run the stored SQL
 * through the query executor and filter the returned users by active flag and pilot role, and
 * optionally by pilot type and vendor. A group's count therefore reflects the SQL stored at its
 * last save.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.google.gson.Gson;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.notification.NotificationGroupConverter;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationGroupDto;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.PilotType;
import com.dortavik.prime.tracking.pilot.common.exception.notification.SQLSyntaxException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownKeywordException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownOperatorException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroup;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.LogicNode;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.notification.NotificationGroupRepository;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationGroupService;
import com.dortavik.prime.tracking.pilot.common.service.notification.QueryExecutorService;
import com.dortavik.prime.tracking.pilot.common.service.notification.QueryGeneratorService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NotificationGroupServiceImpl implements NotificationGroupService {

  private static final Logger log = LoggerFactory
      .getLogger(NotificationGroupServiceImpl.class);

  @Autowired
  NotificationGroupRepository notificationGroupRepository;

  @Autowired
  NotificationGroupConverter notificationGroupConverter;

  @Autowired
  QueryGeneratorService queryGeneratorService;

  @Autowired
  QueryExecutorService queryExecutorService;

  @Override
  public List<NotificationGroupDto> getAllNotificationGroups() {

    // Only active groups of the pilot group type are listed, and the converter turns the whole
    // entity list into DTOs in one call.
    List<NotificationGroup> notificationGroups = notificationGroupRepository
        .findByGroupTypeInAndIsActive(Collections.singletonList(NotificationGroupType.PILOT), true);
    return notificationGroupConverter.convert(notificationGroups);
  }

  @Override
  public NotificationGroupDto getNotificationGroupDto(Long groupId) {
    // Returns null, not an empty DTO, when no group has the id; unlike the list method, this
    // lookup checks neither the active flag nor the group type.
    Optional<NotificationGroupDto> optionalNotificationGroupDto = notificationGroupRepository
        .findById(groupId).map(x -> notificationGroupConverter.convert(x));
    return optionalNotificationGroupDto.isPresent() ? optionalNotificationGroupDto.get() : null;
  }

  @Override
  public NotificationGroup getNotificationGroup(Long groupId) {
    Optional<NotificationGroup> optionalNotificationGroupDto = notificationGroupRepository
        .findById(groupId);
    return optionalNotificationGroupDto.isPresent() ? optionalNotificationGroupDto.get() : null;
  }

  @Override
  public NotificationGroup saveNotificationGroup(NotificationGroup notificationGroup)
      throws UnknownKeywordException, UnknownOperatorException, SQLSyntaxException {

    // A group without a conditions JSON is saved with whatever SQL it already holds. The JSON is
    // parsed into a LogicNode tree, and any generator exception propagates before the save, so a
    // bad condition leaves the group unsaved.
    if (notificationGroup.getConditionsJson() != null) {
      LogicNode logicTree = new Gson()
          .fromJson(notificationGroup.getConditionsJson(), LogicNode.class);
      String query = queryGeneratorService.getUserGroupQuery(logicTree);
      notificationGroup.setSqlLogic(query);
    }
    return notificationGroupRepository.save(notificationGroup);
  }

  @Override
  public Integer getNotificationGroupSize(Long groupId) {
    // Same as the V2 count with no pilot type and no vendor codes, so it counts every active pilot
    // the group's SQL returns.
    return getNotificationGroupSizeV2(groupId, null, null);
  }

  @Override
  public Integer getNotificationGroupSizeV2(Long groupId, PilotType pilotType,
      List<String> vendorCodes) {
    NotificationGroup group = getNotificationGroup(groupId);
    // An unknown group id counts as zero, as does a null or empty user list from the query.
    if (group == null) {
      return 0;
    }
    List<User> userList = queryExecutorService.getUsersByQuery(group.getSqlLogic());
    if (!CollectionUtils.isEmpty(userList)) {
      // no pilot type: count all active pilots, as the default branch does
      if (pilotType == null) {
        return (int) userList.stream().filter(user -> user.getIsActive()
            && user.getRole() == UserRole.PILOT.getRole()).count();
      }
      // RELAY_PILOT keeps active pilots who are not primary, PRIMARY_PILOT keeps active primary
      // pilots whose vendor code is in vendorCodes, and any other type counts all active pilots.
      // Example: A (active primary pilot, vendor V1), B (active non-primary pilot) and C (inactive
      // pilot) give 1 for RELAY_PILOT, 1 for PRIMARY_PILOT with [V1], and 2 with no type.
      switch (pilotType) {
        case RELAY_PILOT:
          userList = userList.stream().filter(user -> user.getIsActive()
              && user.getRole() == UserRole.PILOT.getRole() &&
              !user.getIsPrimaryPilot()).collect(Collectors.toList());
          break;
        case PRIMARY_PILOT:
          // An empty vendor list only logs an error and carries on, so the filter below then
          // matches nobody and the count is zero.
          if (vendorCodes.isEmpty()) {
            log.error("vendor list is null");
          }
          userList = userList.stream().filter(user -> user.getIsActive()
              && user.getRole() == UserRole.PILOT.getRole()
              && user.getIsPrimaryPilot()
              && vendorCodes.contains(user.getVendorCode())).collect(Collectors.toList());
          break;
        default:
          userList = userList.stream().filter(user -> user.getIsActive()
              && user.getRole() == UserRole.PILOT.getRole()).collect(Collectors.toList());
      }
      return userList.size();
    }
    return 0;
  }

}
