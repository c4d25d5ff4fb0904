/*
 * Declares two lookups that take an AlertType plus an entity type and id as strings, returning one
 * AlertUserTypeIdDto for the assignee and a list for FYI recipients.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.AlertUserTypeIdDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;

import java.util.List;

public interface AlertCommonService {

    AlertUserTypeIdDto getInitialAssigneeTypeId(AlertType alertType, String entityType, String entityId);
    List<AlertUserTypeIdDto> getInitialFyiRecipients(AlertType alertType, String entityType, String entityId);
}
