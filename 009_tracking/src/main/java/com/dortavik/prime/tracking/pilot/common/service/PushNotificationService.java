/*
 * Declares sending notifications, either by pilot id or over FCM to lists of tags.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public interface PushNotificationService {

  void sendPushNotification(
      Long pilotId, String title, String message, Object data, List<String> tags, boolean silent);

  void sendFcmNotification(List<String> tag, Map<String, String> messageData, Object pushDataDto)
      throws URISyntaxException;

  /**
   * This overload and the batched one report their outcome as a boolean, unlike the void form that
   * also takes message data.
   */
  boolean sendFcmNotification(List<String> tags, Object pushDataDto) throws URISyntaxException;

  boolean sendFcmNotificationInBatches(List<String> tags, Object pushDataDto)
      throws URISyntaxException;
}
