/*
 * Declares the calls that push scorecard data (journeys, notifications, duties, ranks and trending
 * scores) into Elasticsearch and read those records back from the database by time window. Five
 * methods are asynchronous sends, and three are range reads returning DTO lists.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard;

import com.dortavik.prime.tracking.pilot.common.dto.scorecard.NotificationHistoryDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardDutyDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardJourneyDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.RankDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.TrendingScoresDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.scheduling.annotation.Async;

public interface ElasticSearchDataDumpService {

  /**
   * Under Spring's async support, a call through the bean proxy returns before the send finishes,
   * so the caller gets no result or thrown error.
   */
  @Async
  void sendJourneyDataToElasticSearch(List<PseScorecardJourneyDto> pseScorecardJourneyDtoList);
  @Async
  void sendNotificationDataToElasticSearch(List<NotificationHistoryDto> notificationHistoryDtoList);
  @Async
  void sendDutyDataToElasticSearch(List<PseScorecardDutyDto> pseScorecardDutyDtoList);
  /**
   * Same name as the trending-score overload below; Java picks the overload by argument type.
   */
  @Async
  void sendToElasticSearch(List<RankDto> rankDtos);
  @Async
  void sendToElasticSearch(TrendingScoresDto pseScorecardTrendingScoresDtoList, PitstopType pitstopType);
  /**
   * Not async, so the caller waits for the Integer count.
   */
  Integer syncDBWithElasticSearch(DateTime startTime, DateTime endTime);
  /**
   * Each range getter takes a start and end DateTime.
   */
  List<PseScorecardJourneyDto> getJourneyDto(DateTime startTime, DateTime endTime);
  List<NotificationHistoryDto> getNotificationHistoryDtoUpdatedBetween(DateTime startTime, DateTime endTime);
  List<PseScorecardDutyDto> getDutyDataClosedBetween(DateTime startTime, DateTime endTime);

}
