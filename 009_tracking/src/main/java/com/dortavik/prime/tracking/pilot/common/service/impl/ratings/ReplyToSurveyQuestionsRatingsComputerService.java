/*
 * Computes a survey-reply rating per pilot for a time window and stores it, and builds
 * per-notification detail rows for one pilot. computeAndStoreRating loads every role-2 user and
 * all notifications sent in the window, grouped by pilot id. For each pilot it counts the
 * notifications whose JSON data has notificationType "SURVEY" and how many of those carry a survey
 * answer. Both counts are written through the inherited Redis repository, keyed by employee code
 * and date. computePilotRatingDetails resolves the pilot from the employee code and emits one DTO
 * per survey notification in the range.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.ReplyToSurveyQuestionsRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationHistory;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReplyToSurveyQuestionsRatingsComputerService extends BaseRatingsComputerService {

  private static final Logger log =
      LoggerFactory.getLogger(ReplyToSurveyQuestionsRatingsComputerService.class);

  @Autowired NotificationHistoryService notificationHistoryService;

  @Override
  public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {

    // parameterName is an inherited field reassigned on each call, and the weighing-metric key
    // below is derived from it.
    parameterName = "reply-to-survey-questions";
    // Map of pilotId -> pilot user (users with role 2)
    Map<Long, User> userMap =
        userService
            .findByRole(2)
            .stream()
            .collect(
                Collectors.toMap(
                    x -> x.getId(),
                    x -> {
                      // The value mapper returns each user unchanged; Collectors.toMap throws
                      // IllegalStateException if two users share an id.
                      return x;
                    }));

    // Each pilot id is visited once, so pilots with no notifications still get zero counts stored
    // for the date.
    Iterator<Long> userIdIterator = userMap.keySet().iterator();

    // This is one query for the whole window; the loop then only does map lookups by pilot id.
    Map<Long, List<NotificationHistory>> allNotificationsByPilotId =
        notificationHistoryService.findBySentTimestampGreaterThanAndSentTimestampLessThan(
            startTime, endTime);

    while (userIdIterator.hasNext()) {
      Long pilotId = userIdIterator.next();
      String employeeCode = userMap.get(pilotId).getEmpCode();
      // This is null when the pilot had no notifications in the window, which the null check below
      // handles.
      List<NotificationHistory> notificationSentOnThatDate =
          allNotificationsByPilotId.get(pilotId);

      int surveySentCount = 0;
      int surveyRepliedCount = 0;
      if (notificationSentOnThatDate != null) {
        for (Iterator<NotificationHistory> notificationsIterator =
                notificationSentOnThatDate.iterator();
            notificationsIterator.hasNext(); ) {
          NotificationHistory currentNotification = notificationsIterator.next();
          // The data string is parsed as a JSON object; org.json's get throws JSONException if
          // notificationType is absent.
          if (new JSONObject(currentNotification.getData())
              .get("notificationType")
              .equals("SURVEY")) {
            // A non-null surveyAnswer counts as a reply, and only SURVEY notifications are
            // counted. For example, 3 surveys with 2 answered plus 1 other notification give
            // replied 2 and sent 3.
            if (currentNotification.getSurveyAnswer() != null) {
              surveyRepliedCount++;
            }
            surveySentCount++;
          }
        }
      }

      // Counts are stored as Double strings, so 2 becomes "2.0".
      pilotPerformanceRedisRepository.storeParameterRating(
          parameterName, employeeCode, date, new Double(surveyRepliedCount).toString());
      // The key is the plain concatenation "reply-to-survey-questionsweighing-metric", and it
      // holds the sent count as the denominator.
      pilotPerformanceRedisRepository.storeParameterRating(
          parameterName + "weighing-metric",
          employeeCode,
          date,
          new Double(surveySentCount).toString());
    }
  }

  @Override
  public List<BaseRatingDetailsDto> computePilotRatingDetails(
      String empCode, Long fromDate, Long toDate) {

    // The list stays empty when the pilot has no survey notifications in the range.
    List<BaseRatingDetailsDto> replyToSurveyQuestionsRatingDetailsDtos = new ArrayList<>();

    // Find pilotId from empCode
    Long pilotId = userService.findByEmpCode(empCode).getId();

    // Find all notifications for a particular pilot id between the two dates: fromDate and toDate.
    List<NotificationHistory> notificationHistories =
        notificationHistoryService
            .findByPilotIdAndSentTimestampGreaterThanAndSentTimestampLessThan(
                pilotId, new DateTime(fromDate), new DateTime(toDate));

    // Iterates through all the notifications found per pilot id.
    for (NotificationHistory notificationHistory : notificationHistories) {
      // Findings if the current notification is a survey question
      if (!new JSONObject(notificationHistory.getData())
          .get("notificationType")
          .equals("SURVEY")) {
        // if it not a survey question, then continue.
        continue;
      }
      //  Build the details DTO elements listed below and collect it in a list of details DTOs
      ReplyToSurveyQuestionsRatingDetailsDto replyToSurveyQuestionsRatingDetailsDto =
          ReplyToSurveyQuestionsRatingDetailsDto.builder()
              .notificationId(notificationHistory.getId())
              .notificationStatus(notificationHistory.getNotificationStatus())
              .notificationTopic(new JSONObject(notificationHistory.getData()).get("topic").toString())
              .notificationTitle(
                  new JSONObject(notificationHistory.getData()).get("title").toString())
              .notificationReplied(notificationHistory.getSurveyAnswer() != null)
              .empCode(empCode)
              .build();

      // Non-survey notifications were skipped above, so the list has one entry per survey, in the
      // order the service returned them.
      replyToSurveyQuestionsRatingDetailsDtos.add(replyToSurveyQuestionsRatingDetailsDto);
    }

    return replyToSurveyQuestionsRatingDetailsDtos;
  }
}
