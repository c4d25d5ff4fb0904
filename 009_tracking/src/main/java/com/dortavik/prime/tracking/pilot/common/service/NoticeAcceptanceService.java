/*
 * Declares how user acceptances of notices are checked, fetched, recorded, listed and deleted.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.NoticeAcceptanceDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Notice;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NoticeAcceptance;

import java.util.List;

import org.joda.time.DateTime;

public interface NoticeAcceptanceService {

  boolean hasUserAcceptedNotice(Long userId, Long noticeId);

  NoticeAcceptance getNotice(Long userId, Long noticeId);

  NoticeAcceptance getEmptyNotice(Long userId, Long noticeId);

  /**
   * Records acceptance together with the caller's location, version and accounting year, given the
   * acceptance row and its notice.
   */
  void acceptNotice(NoticeAcceptance noticeAcceptance, Notice notice, Long userId, Double latitude, Double longitude, String version, String accountingYear);

  /**
   * Takes the start date as a String, filtered by hub and user.
   */
  List<NoticeAcceptanceDto> showAcceptedNotices(String startDate, Long hubId, Long userId);

  void deleteNotice(NoticeAcceptance noticeAcceptance);

  List<NoticeAcceptance> getNoticesAcceptedAfterTime(Long userId, DateTime timeStart);

  List<NoticeAcceptance> getNoticeAcceptancesByUserIds(List<Long> userIds);
}
