/*
 * Names a message template by name, version and language, with string parameters. Only getters are
 * public, and the constructor stores the caller's map reference as passed.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.util.Map;

public class NotificationTemplate {

  private String name;

  private Integer version;

  private String language;

  public NotificationTemplate(String name, Integer version, String language,
      Map<String, String> params) {
    this.name = name;
    this.version = version;
    this.language = language;
    this.params = params;
  }

  public NotificationTemplate() {

  }

  /**
   * This field is package-private, so same-package code can replace or read the map without a
   * setter.
   */
  Map<String, String> params;

  public String getName() {
    return name;
  }

  public Integer getVersion() {
    return version;
  }

  public String getLanguage() {
    return language;
  }

  public Map<String, String> getParams() {
    return params;
  }
}
