/*
 * Turns a stored notification record into a view that also holds recipient details, sent,
 * delivered and opened times as Long values, the survey answer and the message content.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationHistory;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NotificationHistoryDto {

    Long id;
    Long userId;
    String empCode;
    String userName;
    String userHomePitstop;
    NotificationStatusType notificationStatus;
    String hubCode;
    Long sentTimestamp;
    Long deliveredTimestamp;
    Long openedTimestamp;
    Boolean surveyAnswer;
    String topic;
    String title;
    String message;

    /**
     * Copies only id, userId and status from the entity, so the user, hub, timestamp, survey and
     * message fields stay null for the caller to fill. A null argument throws NullPointerException
     * at the first getter call.
     */
    public NotificationHistoryDto(NotificationHistory notification) {
        this.id = notification.getId();
        this.userId = notification.getUserId();
        this.notificationStatus = notification.getNotificationStatus();
    }
}
