/*
 * Declares the per-user record of notifications: saving history rows, listing a user's
 * notifications and details, and tracking delivery, opening, survey answers, likes and unread
 * counts. It also declares queries by trigger id, pilot id and sent-time window.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.PilotAppNotificationDTO;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationHistory;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface NotificationHistoryService {

    NotificationHistory saveNotificationHistory(NotificationHistory notificationHistory);

    List<NotificationHistory> saveNotificationHistoryList(List<NotificationHistory> notificationHistoryList);

    List<PilotAppNotificationDTO> getUserNotifications(Long userId, DateTime fromDate);

    NotificationDetailDto getNotificationDetails(Long userId, Long notificationId);

    /**
     * Delivered and opened states are addressed by the trigger id together with the user id.
     */
    boolean markNotificationDelivered(Long triggerId, Long userId);

    boolean markNotificationOpened(Long triggerId, Long userId);

    /**
     * The survey answer is passed as a Long together with a feedback flag, and the call returns
     * the notification detail.
     */
    NotificationDetailDto answerSurvey(Long answer, Long userId, Boolean feedback);

    NotificationDetailDto likeNotification(Long userId, Long notificationId, Boolean liked);

    Integer unreadNotificationCount(Long userId);

    /**
     * Counts over several users at once, limited to the given status types.
     */
    Integer getCount(List<Long> userIds, List<NotificationStatusType> notificationStatusTypes);

    List<NotificationHistory> getNotificationHistory(List<Long> triggerIds);

    NotificationHistory getNotificationHistoryByTriggerIdAndUserId(Long triggerId, Long userId);

    List<NotificationHistory> getFeedbackNotificationsUpdatedBetween(DateTime from, DateTime to);

    /**
     * The result groups history rows under a Long key for sends inside the from–to window.
     */
    Map<Long, List<NotificationHistory>> findBySentTimestampGreaterThanAndSentTimestampLessThan(DateTime from, DateTime to);

    List<NotificationHistory> findByPilotIdAndSentTimestampGreaterThanAndSentTimestampLessThan(Long pilotId, DateTime from, DateTime to);

    /**
     * Groups the history rows under a Long key for the given trigger ids.
     */
    Map<Long, List<NotificationHistory>> findNotificationLogsByPilotIdForNotificationTriggerIdsIn(List<Long> notificationTriggerIds);
}
