/*
 * Adds a notification id, send time, like count and status to SentNotificationData; Lombok's
 * all-args constructor and toString here cover only these four fields, not the inherited ones.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.SentNotificationData;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PilotAppNotificationDTO extends SentNotificationData {

    private Long notificationId;
    private DateTime sentTimestamp;
    /**
     * Primitive int, so it reads 0 rather than null when unset.
     */
    private int likeCount;
    private NotificationStatusType notificationStatusType;
}
