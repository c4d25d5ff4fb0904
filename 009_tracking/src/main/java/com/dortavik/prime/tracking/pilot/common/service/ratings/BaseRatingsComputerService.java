/*
 * Base for rating calculators that share the Redis pilot-performance repository and the user
 * service. computeTimeStampsAndRatingsAndStore turns an epoch-millisecond date into a one-day
 * window ending at that instant. It then passes the window to the subclass's
 * computeAndStoreRating.
 */
package com.dortavik.prime.tracking.pilot.common.service.ratings;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.repository.redis.PilotPerformanceRedisRepository;
import com.dortavik.prime.tracking.pilot.common.service.UserService;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseRatingsComputerService {

  @Autowired
  public PilotPerformanceRedisRepository pilotPerformanceRedisRepository;

  @Autowired
  public UserService userService;

  public String parameterName;

  /**
   * Example: with a date at 10:00 on some day, the window runs from 10:00 the day before to 10:00
   * that day; because Joda subtracts a calendar day in the default zone, it may span 23 or 25
   * hours across a DST change.
   */
  public void computeTimeStampsAndRatingsAndStore(Long date) {
    DateTime startTime = new DateTime(date).minusDays(1);
    DateTime endTime = new DateTime(date);
    // The raw date is also passed on, so subclasses can key stored ratings by the window's end.
    computeAndStoreRating(startTime, endTime, date);
  }

  public abstract void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date);

  public abstract List<BaseRatingDetailsDto> computePilotRatingDetails(
      String parameterValue, Long startDate, Long endDate);
}
