/*
 * Sends one notification event as push messages to its recipient group, gated by the
 * ENABLE_NOTIFICATION_DASHBOARD property. dispatchV2 loads the event's group and template, runs
 * the group's SQL logic to get users for SCHEDULED events, optionally narrows them by the pilot
 * type and vendor codes of a NotificationGroupDto, and looks up compatible active devices. If any
 * device exists it creates a queue entry, builds one payload carrying that entry's id, sends it in
 * FCM batches and saves one history row per device. Exceptions are caught and logged, not
 * rethrown.
 */
package com.dortavik.prime.tracking.pilot.common.scheduler.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationGroupDto;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationEventType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDevice;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroup;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationQueue;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTemplate;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.SentNotificationData;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.PushNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDeviceService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationGroupService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationQueueService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.notification.QueryExecutorService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationDispatcher {

  private static final Logger log = LoggerFactory.getLogger(NotificationDispatcher.class);

  @Autowired
  NotificationQueueService notificationQueueService;

  @Autowired
  NotificationGroupService notificationGroupService;

  @Autowired
  NotificationTemplateService notificationTemplateService;

  @Autowired
  NotificationHistoryService notificationHistoryService;

  @Autowired
  PilotDeviceService pilotDeviceService;

  @Autowired
  PushNotificationService pushNotificationService;

  @Autowired
  QueryExecutorService queryExecutorService;

  @Autowired
  PrimePropertyService primePropertyService;

  @Autowired
  private ObjectMapper objectMapper;

  public NotificationDispatcher() {
  }

  /**
   * With no NotificationGroupDto, users from the group query are not filtered by pilot type or
   * vendor.
   */
  public void dispatch(NotificationEvents notificationEvent) {
    dispatchV2(notificationEvent, null);
  }

  public void dispatchV2(NotificationEvents notificationEvent, NotificationGroupDto notificationGroupDto) {
    // Read on every call with false as the default, so when the property is off or missing the
    // method does nothing, not even the timing log.
    boolean enableNotificationDashboard = primePropertyService
        .getBoolean(PrimePropertyName.ENABLE_NOTIFICATION_DASHBOARD, false);
    if (enableNotificationDashboard) {
      DateTime startTime = DateTime.now();
      try {
        // Early returns inside the try skip the elapsed-time log, which runs only after normal
        // completion or a caught exception.
        if (null == notificationEvent) {
          return;
        }

        NotificationGroup notificationGroup = notificationGroupService
            .getNotificationGroup(notificationEvent.getGroupId());
        if (notificationGroup == null) {
          log.warn("NOTIFICATION: Incorrect group id present: {}",
              notificationEvent.getGroupId());
          return;
        }

        NotificationTemplate notificationTemplate = notificationTemplateService
            .getNotificationTemplate(notificationEvent.getNotificationTemplateId());

        // Only SCHEDULED events resolve users; for any other type the list stays null and the
        // method logs an error and returns before sending.
        List<User> users = null;
        if (notificationEvent.getEventType() == NotificationEventType.SCHEDULED){
          users = queryExecutorService
              .getUsersByQuery(notificationGroup.getSqlLogic());
        }

        /* Check pilot type. For Relay Pilots, select matching users from user group*/

        if (null != users && null != notificationGroupDto && null != notificationGroupDto.getPilotType()){
          // RELAY_PILOT keeps non-primary users, BOTH keeps all, and PRIMARY_PILOT keeps primary
          // users and then, when vendor codes are given, only those whose code is listed. Example:
          // codes [A] with primary users coded A and B leaves only the A user; an empty list
          // applies no vendor filter.
          switch (notificationGroupDto.getPilotType()){
            case RELAY_PILOT:
              users = users.stream().filter(x -> !x.getIsPrimaryPilot()).collect(Collectors.toList());
              break;
            case BOTH:
              break;
            case PRIMARY_PILOT:
              users = users.stream().filter(User::getIsPrimaryPilot)
                  .collect(Collectors.toList());
              List<String> vendorCodes = notificationGroupDto.getVendorCodes();
              if (!vendorCodes.isEmpty()){
                users = users.stream()
                    .filter(x -> vendorCodes.contains(x.getVendorCode()))
                    .collect(Collectors.toList());
              }
              break;
            default:
              log.error("this is not a valid user group");
              break;
          }
        }

        if (null == users) {
          log.error("user list is null");
          return;
        }

        log.info("Notification Recipient for Users : {}",users);

        List<Long> pilotIdList = users.stream().map(x -> x.getId()).collect(Collectors.toList());
        List<PilotDevice> pilotDevices = pilotDeviceService
            .getActiveDevicesCompatibleToNotificationDashboard(pilotIdList);

        log.info("Pilot Devices : {}", pilotDevices);

        // With no compatible device nothing is enqueued, sent or recorded for this run.
        if (null != pilotDevices && pilotDevices.size() > 0) {

          // Created before sending because its id goes into the payload and into every history row
          // as the trigger id, linking each send to this run.
          NotificationQueue notificationQueue = notificationQueueService
              .enqueueNotification(notificationEvent);
          SentNotificationData sentNotificationData = new SentNotificationData(
              notificationTemplate.getCampaignName(), notificationTemplate.getTitle(),
              notificationTemplate.getContent(), notificationTemplate.getNotificationType(),
              notificationTemplate.getNotificationAction(), notificationTemplate.getImageUrl(),
              notificationTemplate.getWebpageUrl(), notificationQueue.getId(),
              notificationTemplate.getMetaData());

          // Serialized once and stored unchanged in every history row; a serialization failure is
          // caught below and nothing is sent.
          String sentData = objectMapper.writeValueAsString(sentNotificationData);
          log.info("Notification Data : {}",sentData);

          ArrayList<NotificationHistory> notificationHistoryList = new ArrayList<>();
          for (PilotDevice pilotDevice : pilotDevices) {
            NotificationHistory notificationHistory = new NotificationHistory();
            notificationHistory.setNotificationTriggerId(notificationQueue.getId());
            notificationHistory.setUserId(pilotDevice.getUserId());
            notificationHistory.setNotificationStatus(NotificationStatusType.SENT);
            notificationHistory.setData(sentData);
            notificationHistory.setSentTimestamp(new DateTime());
            notificationHistoryList.add(notificationHistory);
          }

          List<String> fcmKeys = pilotDevices.stream().map(PilotDevice::getFcmKey)
              .collect(Collectors.toList());
          // The batch call returns one result for all devices, so false marks every row of this
          // dispatch FAILED.
          if (!pushNotificationService.sendFcmNotificationInBatches(fcmKeys, sentNotificationData)) {
            for (NotificationHistory notificationHistory : notificationHistoryList) {
              notificationHistory.setNotificationStatus(NotificationStatusType.FAILED);
            }
          }

          // Saved only after sending, so an exception during the send leaves the queue entry
          // without history rows.
          notificationHistoryService.saveNotificationHistoryList(notificationHistoryList);

        }

      } catch (Exception e) {
        log.error("Notification dispatch failed!!", e);
      }
      DateTime endTime = DateTime.now();
      // Example: a start at 1000 ms and an end at 1250 ms logs 250.
      log.info("Notification Dispatcher {}", (endTime.getMillis() - startTime.getMillis()));
    }

  }


}
