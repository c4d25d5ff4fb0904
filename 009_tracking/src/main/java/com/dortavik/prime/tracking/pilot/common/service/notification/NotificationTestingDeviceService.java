/*
 * Declares looking up a notification testing device by its string id and saving one with a name.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTestingDevice;

public interface NotificationTestingDeviceService {

    NotificationTestingDevice getTestingDevice(String deviceId);

    NotificationTestingDevice saveTestingDevice(String deviceId, String deviceName);
}
