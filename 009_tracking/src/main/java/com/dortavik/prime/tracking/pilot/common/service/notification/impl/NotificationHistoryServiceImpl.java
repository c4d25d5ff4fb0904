package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.google.gson.Gson;
import com.dortavik.prime.tracking.pilot.common.converter.notification.NotificationHistoryConvertor;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.PilotAppNotificationDTO;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationQueue;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTemplate;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.SentNotificationData;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.notification.NotificationHistoryRepository;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationQueueService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationTemplateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NotificationHistoryServiceImpl implements NotificationHistoryService {

  private static final Logger log = LoggerFactory.getLogger(NotificationHistoryServiceImpl.class);

  @Autowired
  NotificationHistoryRepository notificationHistoryRepository;

  @Autowired
  NotificationHistoryConvertor notificationHistoryConvertor;

  @Autowired
  NotificationQueueService notificationQueueService;

  @Autowired
  NotificationTemplateService notificationTemplateService;

  @Override
  public NotificationHistory saveNotificationHistory(NotificationHistory notificationHistory) {
    return notificationHistoryRepository.save(notificationHistory);
  }

  @Override
  public List<NotificationHistory> saveNotificationHistoryList(
      List<NotificationHistory> notificationHistoryList) {
    return notificationHistoryRepository.saveAll(notificationHistoryList);
  }

  @Override
  public List<PilotAppNotificationDTO> getUserNotifications(Long userId,
      DateTime afterTimestamp) {

    List<NotificationStatusType> requiredNotificationTypes = new ArrayList<>();
    requiredNotificationTypes.add(NotificationStatusType.SENT);
    requiredNotificationTypes.add(NotificationStatusType.DELIVERED);
    requiredNotificationTypes.add(NotificationStatusType.OPENED);
    requiredNotificationTypes.add(NotificationStatusType.FAILED);

    List<NotificationHistory> sentNotifications = notificationHistoryRepository
        .findTop10ByUserIdAndSentTimestampLessThanAndNotificationStatusInOrderBySentTimestampDesc(
            userId, afterTimestamp, requiredNotificationTypes);

    List<PilotAppNotificationDTO> pilotAppNotificationDTOs = notificationHistoryConvertor
        .convert(sentNotifications);

    for (PilotAppNotificationDTO pilotAppNotificationDTO : pilotAppNotificationDTOs) {
      pilotAppNotificationDTO
          .setLikeCount(notificationHistoryRepository.countByNotificationTriggerIdAndLiked(
              pilotAppNotificationDTO.getNotificationTriggerId(), true));
    }

    return pilotAppNotificationDTOs;

  }

  @Override
  public NotificationDetailDto getNotificationDetails(Long notificationTriggerId, Long userId) {

    NotificationHistory notificationHistory = getNotificationHistoryByTriggerIdAndUserId(
        notificationTriggerId, userId);

    NotificationQueue notificationQueue = notificationQueueService
        .getNotification(notificationTriggerId);
    NotificationTemplate notificationTemplate = notificationTemplateService
        .getNotificationTemplate(notificationQueue.getNotificationTemplateId());

    NotificationDetailDto notificationDetailDto = new NotificationDetailDto();
    notificationDetailDto.setCampaignName(notificationTemplate.getCampaignName());
    notificationDetailDto.setNotificationTitle(notificationTemplate.getTitle());
    notificationDetailDto.setNotificationContent(notificationTemplate.getContent());
    notificationDetailDto.setNotificationType(notificationTemplate.getNotificationType());
    notificationDetailDto.setMetadata(notificationTemplate.getMetaData());
    notificationDetailDto.setImageUrl(notificationTemplate.getImageUrl());

    if (notificationHistory != null) {
      if (null == notificationHistory.getLiked()) {
        notificationDetailDto.setIsLiked(false);
      } else {
        notificationDetailDto.setIsLiked(notificationHistory.getLiked());
      }

      notificationDetailDto.setSurveyAnswer(notificationHistory.getSurveyAnswer());
      notificationDetailDto.setSentTimestamp(notificationHistory.getSentTimestamp());

    } else {
      notificationDetailDto.setIsLiked(false);
    }
    notificationDetailDto.setLikedCount(notificationHistoryRepository
        .countByNotificationTriggerIdAndLiked(notificationTriggerId, true));
    return notificationDetailDto;
  }

  @Override
  public boolean markNotificationDelivered(Long notificationTriggerId, Long userId) {
    NotificationHistory notificationHistory = getNotificationHistoryByTriggerIdAndUserId(
        notificationTriggerId, userId);

    if (null != notificationHistory) {
      if (notificationHistory.getNotificationStatus() == NotificationStatusType.SENT ||
          notificationHistory.getNotificationStatus() == NotificationStatusType.FAILED) {
        notificationHistory.setNotificationStatus(NotificationStatusType.DELIVERED);
        notificationHistory.setDeliveredTimestamp(DateTime.now());
        notificationHistoryRepository.save(notificationHistory);
        return true;
      } else if (notificationHistory.getNotificationStatus() == NotificationStatusType.OPENED) {
        notificationHistory.setDeliveredTimestamp(DateTime.now());
        notificationHistoryRepository.save(notificationHistory);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean markNotificationOpened(Long notificationTriggerId, Long userId) {
    NotificationHistory notificationHistory = getNotificationHistoryByTriggerIdAndUserId(
        notificationTriggerId, userId);
    if (null != notificationHistory
        && (notificationHistory.getNotificationStatus() == NotificationStatusType.SENT ||
        notificationHistory.getNotificationStatus() == NotificationStatusType.FAILED ||
        notificationHistory.getNotificationStatus() == NotificationStatusType.DELIVERED)) {
      notificationHistory.setNotificationStatus(NotificationStatusType.OPENED);
      notificationHistory.setOpenedTimestamp(DateTime.now());
      notificationHistoryRepository.save(notificationHistory);
      return true;
    }
    return false;
  }

  @Override
  public NotificationDetailDto answerSurvey(Long notificationTriggerId, Long userId,
      Boolean answer) {

    NotificationHistory notificationHistory = getNotificationHistoryByTriggerIdAndUserId(
        notificationTriggerId, userId);
    if (null != notificationHistory && notificationHistory.getData() != null) {
      SentNotificationData sentNotificationData = new Gson()
          .fromJson(notificationHistory.getData(), SentNotificationData.class);

      if (sentNotificationData.getNotificationType() == NotificationType.SURVEY) {
        notificationHistory.setSurveyAnswer(answer);
        notificationHistoryRepository.save(notificationHistory);
        return getNotificationDetails(notificationTriggerId, userId);
      }
    }

    return null;

  }

  @Override
  public NotificationDetailDto likeNotification(Long notificationTriggerId, Long userId,
      Boolean like) {

    NotificationHistory notificationHistory = getNotificationHistoryByTriggerIdAndUserId(
        notificationTriggerId, userId);

    if (null != notificationHistory) {
      notificationHistory.setLiked(like);
      saveNotificationHistory(notificationHistory);
      return getNotificationDetails(notificationTriggerId, userId);

    }
    return null;

  }


  @Override
  public Integer unreadNotificationCount(Long userId) {
    try {
      List<NotificationStatusType> notRequiredNotificationTypes = new ArrayList<>();
      notRequiredNotificationTypes.add(NotificationStatusType.QUEUED);
      notRequiredNotificationTypes.add(NotificationStatusType.OPENED);

      Integer unreadNotifications = notificationHistoryRepository
          .countByUserIdAndNotificationStatusNotIn(userId, notRequiredNotificationTypes);
      if (null != unreadNotifications) {
        return unreadNotifications;
      }
    } catch (Exception e) {
      log.debug("NotificationDashboard", "Exception in unreadNotificationCount: ");
      e.printStackTrace();
    }

    return 0;
  }

  @Override
  public Integer getCount(List<Long> notificationTriggerId,
      List<NotificationStatusType> notificationStatusTypeList) {

    return notificationHistoryRepository
        .countByNotificationTriggerIdInAndNotificationStatusIn(notificationTriggerId,
            notificationStatusTypeList);
  }

  @Override
  public List<NotificationHistory> getNotificationHistory(List<Long> notificationTriggerIdList) {
    List<NotificationHistory> sentNotifications = notificationHistoryRepository
        .findByNotificationTriggerIdIn(notificationTriggerIdList);

    if (CollectionUtils.isEmpty(sentNotifications)) {
      sentNotifications = new ArrayList<>();
    }
    return sentNotifications;
  }

  @Override
  public NotificationHistory getNotificationHistoryByTriggerIdAndUserId(Long notificationTriggerId,
      Long userId) {
    return notificationHistoryRepository
        .findTop1ByNotificationTriggerIdAndUserId(notificationTriggerId, userId);
  }

  @Override
  public List<NotificationHistory> getFeedbackNotificationsUpdatedBetween(DateTime startTime,
      DateTime endTime) {
    List<NotificationHistory> notifications = notificationHistoryRepository
        .findBySentTimestampBetweenAndNotificationTriggerIdGreaterThan(
            startTime, endTime, new Long(122L));

    List<NotificationHistory> updated = notificationHistoryRepository
        .findByOpenedTimestampBetweenAndNotificationTriggerIdGreaterThan(
            startTime, endTime, new Long(122L));
    notifications.addAll(updated);

    return notifications;
  }

  @Override
  public Map<Long, List<NotificationHistory>> findBySentTimestampGreaterThanAndSentTimestampLessThan(
      DateTime startTime, DateTime endTime) {

    List<NotificationHistory> allNotificationsForPilotsOnThatDate =
        notificationHistoryRepository
            .findBySentTimestampGreaterThanAndSentTimestampLessThan(startTime, endTime);
    return allNotificationsForPilotsOnThatDate.stream()
        .collect(Collectors.groupingBy(NotificationHistory::getUserId));
  }

  @Override
  public List<NotificationHistory> findByPilotIdAndSentTimestampGreaterThanAndSentTimestampLessThan(
      Long pilotId, DateTime startTime, DateTime endTime) {
    return notificationHistoryRepository
        .findByUserIdAndSentTimestampGreaterThanAndSentTimestampLessThan(pilotId, startTime,
            endTime);
  }

  @Override
  public Map<Long, List<NotificationHistory>> findNotificationLogsByPilotIdForNotificationTriggerIdsIn(
      List<Long> notificationQueueIds) {
    List<NotificationHistory> notificationHistories = notificationHistoryRepository
        .findByNotificationTriggerIdIn(notificationQueueIds);
    return notificationHistories.stream()
        .collect(Collectors.groupingBy(NotificationHistory::getUserId));
  }
}
