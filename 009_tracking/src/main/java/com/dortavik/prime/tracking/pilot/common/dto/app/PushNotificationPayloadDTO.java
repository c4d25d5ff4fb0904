/*
 * Carries a push notification for the pilot app: an id, a notification type with its nested update
 * type, the source that triggered it and the duty it refers to. No constructor is declared, so
 * every field starts null and is filled through the setters. Lombok's @ToString prints all five
 * fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import lombok.ToString;

@ToString
public class PushNotificationPayloadDTO {
    private String notificationId;
    private PilotAppNotificationType type;
    private PilotAppNotificationType.UpdateType updateType;
    private HistoryTriggerSource source;
    /**
     * Boxed Long, so a payload that concerns no duty can keep null here instead of zero.
     */
    private Long dutyId;

    public String getNotificationId() {
        return notificationId;
    }

    public PilotAppNotificationType getType() {
        return type;
    }

    public PilotAppNotificationType.UpdateType getUpdateType() {
        return updateType;
    }

    public HistoryTriggerSource getSource() {
        return source;
    }

    public Long getDutyId() {
        return dutyId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setType(PilotAppNotificationType type) {
        this.type = type;
    }

    public void setUpdateType(PilotAppNotificationType.UpdateType updateType) {
        this.updateType = updateType;
    }

    public void setSource(HistoryTriggerSource source) {
        this.source = source;
    }

    public void setDutyId(Long dutyId) {
        this.dutyId = dutyId;
    }
}
