/*
 * Holds a pilot device's app, hardware, carrier, locale and push details, all as plain strings
 * (even screen size and DPI, so no numeric parsing happens here); Lombok adds accessors and
 * toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class PilotDeviceDTO {

  private String appBuildNumber;
  private String appVersionString;
  private String brand;
  private String carrier;
  private String city;
  private String distinctID;
  private String manufacturer;
  private String model;
  private String osVersion;
  private String screenDPI;
  private String screenHeight;
  private String screenWidth;
  private String fcmKey;
  private String langCode;
  private String imei1;
  private String imei2;
  private String gms;

}
