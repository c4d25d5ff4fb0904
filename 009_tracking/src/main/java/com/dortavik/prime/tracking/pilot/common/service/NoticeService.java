/*
 * Declares notice management: listing by source, type and year, reading by id and language,
 * copying, creating, updating and deleting, plus acceptance by users and correction of acceptances
 * tied to PDP notices.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.NoticeDto;
import com.dortavik.prime.tracking.pilot.common.enums.NoticeType;
import com.dortavik.prime.tracking.pilot.common.Source;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Notice;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NoticeAcceptance;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface NoticeService {

  /**
   * Returns the entity form without content, whereas getNotices below returns DTOs for the same
   * filters.
   */
  List<Notice> getNoticesWithoutContent(Source source, NoticeType noticeType, String yearFilter);

  List<NoticeDto> getNotices(Source source, NoticeType noticeType, String yearFilter);

  Notice getNotice(Long id, String language);

  /**
   * Returns an array of notices for one id and a year filter.
   */
  Notice[] getNoticeCopy(Long noticeId, String yearFilter);

  Notice findByNoticeId(Long noticeId);

  NoticeDto getNoticeDto(Long id, String version, User user, Double latitude, Double longitude);

  NoticeDto createNotice(NoticeDto noticeDto, Long userId);

  NoticeDto updateNotice(Long id, NoticeDto dto, Long userId);

  Boolean deleteNotice(Long id);

  Boolean acceptNotice(Long id, User currentUser, String version, Double latitude,
      Double longitude);

  void updateNoticeAcceptance(Long pdpNoticeId, Long userId);

  List<NoticeAcceptance> getNoticeAcceptanceAcceptedAfter(DateTime timeStart);

  /**
   * Takes the PDP notice ids and the acceptances to correct, and returns a list of ids.
   */
  List<Long> updateWrongPDPDocs(List<Long> pdpNoticeIds,
      List<NoticeAcceptance> wrongAcceptances);

  Boolean noticeAcceptanceContentupdate(NoticeAcceptance wrongAcceptance,
      List<User> pilotAppUser, Map<Long, SupportedLanguage> pilotLanguageMap);
}
