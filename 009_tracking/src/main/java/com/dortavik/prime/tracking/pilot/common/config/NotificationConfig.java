/*
 * Holds the notification service endpoints and the SMS switch, injected from notification.*
 * properties into fields that other beans read directly, with no getters.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NotificationConfig {

  @Value("${notification.root.url}")
  public String rootUrl;

  @Value("${notification.push.api}")
  public String pushApi;

  @Value("${notification.ivr.api}")
  public String ivrApi;

  @Value("${notification.sms.api}")
  public String smsApi;

  /**
   * The property must resolve to a boolean. A missing placeholder fails context startup before any
   * caller can read a null.
   */
  @Value("${notification.sms.enable}")
  public Boolean smsEnable;

  @Value("${notification.user.register.url}")
  public String userRegisterUrl;

  @Value("${notification.user.deregister.url}")
  public String userDeregisterUrl;

  @Value("${notification.package.name}")
  private String packageName;

  @Value("${notification.user.deregisterall.url}")
  private String userDeregisterAllUrl;

}
