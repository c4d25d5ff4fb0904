/*
 * Contract for recording pilot app notifications. It can log one notification with its sent time,
 * read time and type, save a batch of prepared log entries, or log a top call notification for a
 * duty.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.NotificationLog;

import java.util.List;

import org.joda.time.DateTime;

public interface NotificationLogService {
	void logAppNotification(Long userId, DateTime notificationSentTime,
			DateTime pilotReadAtTime, PilotAppNotificationType type);

	void save(List<NotificationLog> sentNotifications);

	void logTopCallNotification(PilotAppDutyDTO duty);
}
