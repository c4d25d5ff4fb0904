package com.dortavik.prime.tracking.pilot.common.enums.notification;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;

/**
 * Ties a generic push notification to its app notification type, default title and the app's
 * type and action. No constant is referenced by the code in this tree, so none is declared.
 */
public enum PilotAppNotificationTypeMapper {
  ;

  private final PilotAppNotificationType pilotAppNotificationType;
  private final String defaultTitle;
  private final NotificationType notificationType;
  private final NotificationAction notificationAction;

  PilotAppNotificationTypeMapper(PilotAppNotificationType pilotAppNotificationType,
      String defaultTitle, NotificationType notificationType,
      NotificationAction notificationAction) {
    this.pilotAppNotificationType = pilotAppNotificationType;
    this.defaultTitle = defaultTitle;
    this.notificationType = notificationType;
    this.notificationAction = notificationAction;
  }

  public PilotAppNotificationType getPilotAppNotificationType() {
    return pilotAppNotificationType;
  }

  public String getDefaultTitle() {
    return defaultTitle;
  }

  public NotificationType getNotificationType() {
    return notificationType;
  }

  public NotificationAction getNotificationAction() {
    return notificationAction;
  }
}
