/*
 * Spring Data JPA repository with only the inherited CRUD for NotificationTestingDevice, whose
 * primary key is a String.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTestingDevice;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationTestingDeviceRepository
    extends JpaRepository<NotificationTestingDevice, String> {
}
