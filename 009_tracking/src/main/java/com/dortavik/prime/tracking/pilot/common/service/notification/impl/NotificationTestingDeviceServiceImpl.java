/*
 * Keeps one record per device id holding the FCM key used to reach that device for test
 * notifications. The save method is an upsert built on the lookup: it loads the record, creates it
 * only when absent, and then overwrites the key.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTestingDevice;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.notification.NotificationTestingDeviceRepository;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationTestingDeviceService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationTestingDeviceServiceImpl implements NotificationTestingDeviceService {

  private static final Logger log = LoggerFactory
      .getLogger(NotificationTestingDeviceServiceImpl.class);

  @Autowired
  NotificationTestingDeviceRepository notificationTestingDeviceRepository;

  @Override
  public NotificationTestingDevice getTestingDevice(String deviceId) {
    Optional<NotificationTestingDevice> optionalNotificationTestingDevice = notificationTestingDeviceRepository
        .findById(deviceId);

    // An unknown device id gives null, which saveTestingDevice relies on to decide whether to
    // create a record.
    return optionalNotificationTestingDevice.isPresent() ? optionalNotificationTestingDevice.get()
        : null;
  }


  @Override
  public NotificationTestingDevice saveTestingDevice(String deviceId, String fcmKey) {

    // Reusing an existing record means that saving device "d1" with key A and then with key B
    // leaves one record holding B rather than two.
    NotificationTestingDevice notificationTestingDevice = getTestingDevice(deviceId);
    if (null == notificationTestingDevice) {
      notificationTestingDevice = new NotificationTestingDevice();
      notificationTestingDevice.setDeviceId(deviceId);
    }
    notificationTestingDevice.setFcmKey(fcmKey);
    return notificationTestingDeviceRepository.save(notificationTestingDevice);

  }
}
