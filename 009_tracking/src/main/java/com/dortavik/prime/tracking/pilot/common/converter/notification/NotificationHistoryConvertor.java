/*
 * Builds the views of sent notification records. The app-facing DTO is parsed from the record's
 * stored JSON data and then stamped with the record's id, send time and status. The report row
 * merges the record's delivery and engagement fields with the recipient user's name, code and
 * contact.
 */
package com.dortavik.prime.tracking.pilot.common.converter.notification;

import com.google.gson.Gson;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationReportDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.PilotAppNotificationDTO;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationHistory;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class NotificationHistoryConvertor {
  public PilotAppNotificationDTO convert(NotificationHistory notificationHistory) {
    // The data column must hold a JSON object; Gson yields null for null data, and the setter
    // calls that follow would then throw a NullPointerException.
    PilotAppNotificationDTO pilotAppNotificationDTO = new Gson()
            .fromJson(notificationHistory.getData(), PilotAppNotificationDTO.class);
    pilotAppNotificationDTO.setNotificationId(notificationHistory.getId());
    pilotAppNotificationDTO.setSentTimestamp(notificationHistory.getSentTimestamp());
    pilotAppNotificationDTO.setNotificationStatusType(notificationHistory.getNotificationStatus());
    if (notificationHistory.getNotificationStatus() == NotificationStatusType.FAILED) {
      notificationHistory.setNotificationStatus(NotificationStatusType.SENT);
    }
    return pilotAppNotificationDTO;
  }

  public List<PilotAppNotificationDTO> convert(List<NotificationHistory> notificationLogs) {
    return notificationLogs.stream().map(x -> convert(x)).collect(Collectors.toList());
  }

  /**
   * The user comes from the caller and is not checked against the record; its empCode becomes
   * pilotCode and its contactNo becomes pilotContact.
   */
  public NotificationReportDto convert(NotificationHistory notificationHistory, User user) {
    NotificationReportDto notificationReportDto = NotificationReportDto.builder()
            .firstName(user.getFirstName())
            .lastName(user.getLastName())
            .pilotCode(user.getEmpCode())
            .pilotContact(user.getContactNo())
            .notificationStatusType(notificationHistory.getNotificationStatus())
            .sentTimestamp(notificationHistory.getSentTimestamp())
            .deliveredTimestamp(notificationHistory.getDeliveredTimestamp())
            .openedTimestamp(notificationHistory.getOpenedTimestamp())
            .surveyAnswer(notificationHistory.getSurveyAnswer())
            .liked(notificationHistory.getLiked())
            .build();
    return notificationReportDto;
  }
}
