/*
 * Maps one row of notification_testing_device, pairing a device id with its fcm_key string.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.notification;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Entity
@Table(name = "notification_testing_device")
public class NotificationTestingDevice {

  /**
   * No generator is declared, so the caller must set the device id before saving.
   */
  @Id
  @Column(name = "device_id")
  private String deviceId;

  @Column(name = "fcm_key")
  private String fcmKey;
}
