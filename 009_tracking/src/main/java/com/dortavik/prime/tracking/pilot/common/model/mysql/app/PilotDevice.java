/*
 * Maps pilot_device, storing the handset and app details reported for a user, all as strings apart
 * from the integer build number. isDataChanged compares a stored row with a PilotDeviceDTO so a
 * caller can tell whether the reported details differ from what is stored.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.dto.PilotDeviceDTO;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "pilot_device")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotDevice extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "user_id")
  private Long userId;

  @Column(name = "carrier")
  private String carrier;

  @Column(name = "city")
  private String city;

  @Column(name = "screen_dpi")
  private String screenDPI;

  @Column(name = "screen_width")
  private String screenWidth;

  @Column(name = "screen_height")
  private String screenHeight;

  @Column(name = "distinct_id")
  private String distinctID;

  @Column(name = "gms")
  private String gms;

  /**
   * fcmKey is one of the compared fields, so a new key alone makes isDataChanged return true.
   */
  @Column(name = "fcm_key")
  private String fcmKey;

  @Column(name = "brand")
  private String brand;

  @Column(name = "imei1")
  private String imei1;

  @Column(name = "imei2")
  private String imei2;

  @Column(name = "manufacturer")
  private String manufacturer;

  @Column(name = "model")
  private String model;

  @Column(name = "os_version")
  private String osVersion;

  @Column(name = "app_version")
  private String appVersion;

  @Column(name = "app_build_number")
  private Integer appBuildNumber;

  /**
   * True when the device details sent by the app differ from this stored device (build number,
   * app version, FCM key, handset or IMEI).
   */
  public boolean isDataChanged(PilotDeviceDTO deviceInfo) {
    // The stored Integer goes through String.valueOf before comparing, so a stored 57 matches a
    // DTO value of "57", and a null build number becomes the text "null". Objects.equals counts
    // two nulls as equal, and the checks stop at the first mismatch. carrier, city, the screen
    // fields, distinctID and gms take no part, so changes only there give false. A null deviceInfo
    // throws NullPointerException.
    return !(Objects.equals(String.valueOf(appBuildNumber), deviceInfo.getAppBuildNumber())
        && Objects.equals(appVersion, deviceInfo.getAppVersionString())
        && Objects.equals(fcmKey, deviceInfo.getFcmKey())
        && Objects.equals(brand, deviceInfo.getBrand())
        && Objects.equals(manufacturer, deviceInfo.getManufacturer())
        && Objects.equals(model, deviceInfo.getModel())
        && Objects.equals(osVersion, deviceInfo.getOsVersion())
        && Objects.equals(imei1, deviceInfo.getImei1())
        && Objects.equals(imei2, deviceInfo.getImei2()));
  }
}
