/*
 * Declares reading notification groups, either as DTOs or as entities by id, saving them, and
 * counting their members. Saving can fail with an unknown keyword, an unknown operator or a SQL
 * syntax exception.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationGroupDto;
import com.dortavik.prime.tracking.pilot.common.enums.notification.PilotType;
import com.dortavik.prime.tracking.pilot.common.exception.notification.SQLSyntaxException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownKeywordException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownOperatorException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroup;

import java.util.List;

public interface NotificationGroupService {

    List<NotificationGroupDto> getAllNotificationGroups();

    NotificationGroupDto getNotificationGroupDto(Long id);

    NotificationGroup getNotificationGroup(Long id);

    NotificationGroup saveNotificationGroup(NotificationGroup notificationGroup) throws UnknownKeywordException, UnknownOperatorException, SQLSyntaxException;

    /**
     * Returns the size of a group by its id alone.
     */
    Integer getNotificationGroupSize(Long id);

    /**
     * Narrows the count by pilot type and a list of field names, besides the group id.
     */
    Integer getNotificationGroupSizeV2(Long id, PilotType pilotType, List<String> fields);
}
