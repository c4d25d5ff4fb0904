/*
 * Declares the pilot notification contract, with overloads that target a PilotDuty, a
 * PilotActivity, a User or a bare pilot id. Many send methods also take a
 * PilotAppNotificationType, and five take a HistoryTriggerSource. Two methods return a value: a
 * boolean cache check, and a lite send that reports a boolean. Every other method returns void.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.dto.notification.LoadingUnloadingNotificationDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.GenericNotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationValueDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.PilotNotificationWrapper;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import java.util.Map;

public interface PilotAppNotificationService {

  /**
   * progressSegment is a primitive int, so callers always pass a number; there is no null to mean
   * none.
   */
  void notify(PilotDuty duty, Long pilotId, PilotDutyActionType actionType, int progressSegment,
      HistoryTriggerSource triggerSource);

  /**
   * Overload that takes an activity instead of a duty. The UpdateType nested in
   * PilotAppNotificationType qualifies the type argument.
   */
  void notify(PilotActivity activity, PilotAppNotificationType type,
      PilotAppNotificationType.UpdateType updateType, HistoryTriggerSource triggerSource);

  /**
   * Takes both the duty and the activity, where each notify overload takes only one of them.
   */
  void sendActiveActivityNotification(PilotDuty duty, PilotActivity activity,
      PilotAppNotificationType type, PilotAppNotificationType.UpdateType updateType,
      HistoryTriggerSource triggerSource);

  void sendEmptyHiddenNotification(User pilot, PilotAppNotificationType type);

  /**
   * Same kind of send as the User overload above, but for a caller that holds only the pilot id.
   */
  void sendEmptyHiddenNotification(Long pilotId, PilotAppNotificationType type);

  void sendCustomNotifications(Long pilotId, PilotNotificationWrapper pilotNotificationWrapper);

  /**
   * Differs from the wrapper overload above by taking the notification details and their type as
   * separate arguments.
   */
  void sendCustomNotifications(Long pilotId, NotificationDetailsDto notificationDetailsDto,
      PilotAppNotificationType pilotAppNotificationType);

  void createAndSendPersistentNotification(User pilot,
      NotificationDetailsDto notificationDetailsDto, PilotAppNotificationType pilotAppNotificationType,
      HistoryTriggerSource triggerSource);

  /**
   * Argument order here is type first and pilot id second, the reverse of the id-based send
   * methods.
   */
  boolean isNotificationCached(PilotAppNotificationType type, Long pilotId);

  void sendCustomNotification(GenericNotificationDto genericNotificationDto);

  void sendLoadingUnloadingNotification(
      LoadingUnloadingNotificationDto loadingUnloadingNotificationDto);

  /**
   * Takes a topic string and a String-keyed map of NotificationValueDto values, and reports the
   * outcome as a boolean.
   */
  boolean sendCustomNotificationLite(Long pilotId, Map<String, NotificationValueDto> notificationValues, String topic);

  /**
   * Adds an UpdateType argument that createAndSendPersistentNotification does not take; both take
   * the pilot as a User.
   */
  void createAndSendNotifications(User pilot,
      NotificationDetailsDto notificationDetailsDto,
      PilotAppNotificationType pilotAppNotificationType,
      PilotAppNotificationType.UpdateType notificationUpdateType, HistoryTriggerSource triggerSource);

  /**
   * subAction is a boxed Integer, so it may arrive as null.
   */
  void sendEWayBillAlert(User pilot, String ewayBillNumber, PilotAppNotificationType pilotAppNotificationType, Integer subAction);
}
