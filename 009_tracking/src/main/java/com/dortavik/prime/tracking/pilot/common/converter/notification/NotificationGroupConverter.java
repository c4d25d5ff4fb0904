/*
 * Maps notification groups between entity and DTO, using Gson to turn the stored conditions JSON
 * into a LogicNode tree on the way out and to serialise the tree back on the way in. Converting to
 * an entity updates the stored group when the DTO has an id and otherwise starts a new one, and
 * either way tags it with the PILOT group type.
 */
package com.dortavik.prime.tracking.pilot.common.converter.notification;

import com.google.gson.Gson;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationGroupDto;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroup;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.LogicNode;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationGroupService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationGroupConverter {

  @Autowired
  NotificationGroupService notificationGroupService;

  public NotificationGroupDto convert(NotificationGroup notificationGroup) {
    NotificationGroupDto notificationGroupDto = new NotificationGroupDto();
    notificationGroupDto.setId(notificationGroup.getId());
    notificationGroupDto.setGroupName(notificationGroup.getGroupName());

    // Gson returns null for a null JSON string, so a group stored without conditions gives a DTO
    // with a null tree.
    notificationGroupDto.setConditionsTree(new Gson()
        .fromJson(notificationGroup.getConditionsJson(), LogicNode.class));
    notificationGroupDto.setSqlLogic(notificationGroup.getSqlLogic());
    notificationGroupDto.setCreatedBy(notificationGroup.getCreatedBy());
    notificationGroupDto.setLastUpdatedBy(notificationGroup.getLastUpdatedBy());
    notificationGroupDto.setIsActive(notificationGroup.getIsActive());
    return notificationGroupDto;
  }

  public NotificationGroup convertToNotificationGroup(NotificationGroupDto notificationGroupDto) {
    NotificationGroup notificationGroup = new NotificationGroup();
    if (notificationGroupDto.getId() != null) {
      notificationGroup = notificationGroupService.getNotificationGroup(notificationGroupDto
          .getId());
    }
    notificationGroup.setGroupName(notificationGroupDto.getGroupName());
    notificationGroup.setGroupType(NotificationGroupType.PILOT);
    // The JSON is only replaced when a tree is supplied, so an update that omits the tree keeps
    // the conditions already stored.
    if (null != notificationGroupDto.getConditionsTree())
      notificationGroup
          .setConditionsJson(new Gson().toJson(notificationGroupDto.getConditionsTree()));
    notificationGroup.setSqlLogic(notificationGroupDto.getSqlLogic());

    notificationGroup.setCreatedBy(notificationGroupDto.getCreatedBy());
    notificationGroup.setLastUpdatedBy(notificationGroupDto.getLastUpdatedBy());

    // A missing active flag defaults to true, and the default is written into the caller's DTO as
    // well as the entity, so that DTO reads true afterwards.
    if (null == notificationGroupDto.getIsActive())
      notificationGroupDto.setIsActive(true);
    notificationGroup.setIsActive(notificationGroupDto.getIsActive());
    return notificationGroup;
  }

  public List<NotificationGroupDto> convert(List<NotificationGroup> notificationGroups) {
    return notificationGroups.stream().map(x -> convert(x)).collect(Collectors.toList());
  }
}
