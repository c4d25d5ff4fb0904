/*
 * Records pilot-app notification events as NotificationLog rows through the repository.
 * logAppNotification saves one row per call. logTopCallNotification scans a duty's activities,
 * collects a PILOT_ACTIVITY_NEW row for each activity whose first action is ACTIVITY_START, and
 * writes the whole batch with a single call to save, which delegates to saveAll.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActivityDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.NotificationLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.NotificationLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.NotificationLogService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NotificationLogServiceImpl implements NotificationLogService {

  @Autowired NotificationLogRepository notificationLogRepository;

  @Override
  public void logAppNotification(
      Long dutyActivityId,
      DateTime serverSendTimestamp,
      DateTime clientCallTimestamp,
      PilotAppNotificationType notificationType) {

    // All four arguments go into the row unchanged, and the row is persisted at once with one
    // repository save per call.
    NotificationLog notificationLog =
        new NotificationLog(
            dutyActivityId, serverSendTimestamp, clientCallTimestamp, notificationType);
    notificationLogRepository.save(notificationLog);
  }

  @Override
  public void save(List<NotificationLog> notificationLogs) {
    notificationLogRepository.saveAll(notificationLogs);
  }

  @Override
  public void logTopCallNotification(PilotAppDutyDTO pilotAppDutyDTO) {
    // A null duty logs nothing and does not throw.
    if (pilotAppDutyDTO == null) {
      return;
    }
    List<PilotAppActivityDTO> appActivityDTOs = pilotAppDutyDTO.getActivities();
    // The scan runs only when the duty has activities and no duty-level actions; a duty that
    // already carries its own actions is skipped entirely.
    if (CollectionUtils.isEmpty(appActivityDTOs)
        || !CollectionUtils.isEmpty(pilotAppDutyDTO.getActions())) {
      return;
    }
    List<NotificationLog> notificationLogs = new ArrayList<>();
    for (PilotAppActivityDTO pilotAppActivityDTO : appActivityDTOs) {
      List<PilotAppActionDTO> pilotAppActionDTOs = pilotAppActivityDTO.getActions();
      // Only the first action of each activity is checked, so an activity with actions
      // [ACTIVITY_START, X] gets a row, while one with [X, ACTIVITY_START] does not.
      if (!CollectionUtils.isEmpty(pilotAppActionDTOs)
          && pilotAppActionDTOs.get(0).getActionType().equals(PilotDutyActionType.ACTIVITY_START)) {
        // These rows have no server send time, and the client call time is stamped with the
        // current moment.
        notificationLogs.add(
            new NotificationLog(
                pilotAppActivityDTO.getId(),
                null,
                DateTime.now(),
                PilotAppNotificationType.PILOT_ACTIVITY_NEW));
      }
    }
    // When no activity matched, the repository is not called.
    if (!CollectionUtils.isEmpty(notificationLogs)) {
      save(notificationLogs);
    }
  }
}
