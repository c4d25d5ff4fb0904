/*
 * Records and queries users' acceptances of notices. A placeholder acceptance with empty content
 * can be saved first and then completed by acceptNotice, which copies the notice id, user,
 * coordinates, document link and location onto it and saves it again. The lookup and list queries
 * read only active acceptances. The report path turns database view rows into DTOs through the
 * converter.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.converter.NoticeAcceptanceConverter;
import com.dortavik.prime.tracking.pilot.common.dto.NoticeAcceptanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.NoticeAcceptanceView;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Notice;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NoticeAcceptance;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NoticeAcceptanceRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.NoticeAcceptanceCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.NoticeAcceptanceService;
import com.dortavik.prime.tracking.pilot.common.util.ObjectUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NoticeAcceptanceServiceImpl implements NoticeAcceptanceService {

  private static final Logger log = LoggerFactory.getLogger(NoticeAcceptanceServiceImpl.class);

  @Autowired NoticeAcceptanceRepository noticeAcceptanceRepository;
  @Autowired NoticeAcceptanceCustomRepository noticeAcceptanceCustomeRepository;
  @Autowired
  NoticeAcceptanceConverter noticeAcceptanceConverter;

  @Override
  public boolean hasUserAcceptedNotice(Long noticeId, Long userId) {
    Long acceptanceCount =
        noticeAcceptanceRepository.countByNoticeIdAndAcceptedByAndIsActiveTrue(noticeId, userId);
    // True once at least one active acceptance exists; several acceptances for the same notice and
    // user count the same as one.
    return acceptanceCount > 0;
  }

  @Override
  public NoticeAcceptance getNotice(Long noticeId, Long acceptedBy) {
    // Returns one active acceptance, or null if there is none; when several exist, the
    // repository's first match is used.
    return noticeAcceptanceRepository.findTopByNoticeIdAndAcceptedByAndIsActiveTrue(
        noticeId, acceptedBy);
  }

  @Override
  public NoticeAcceptance getEmptyNotice(Long noticeId, Long acceptedBy) {
    // Saved straight away with empty content and no location, so the returned persisted row can be
    // handed to acceptNotice to be completed.
    NoticeAcceptance noticeAcceptance =
        NoticeAcceptance.builder()
            .noticeId(noticeId)
            .noticeContent("")
            .acceptedBy(acceptedBy)
            .build();

    return noticeAcceptanceRepository.save(noticeAcceptance);
  }

  @Override
  public void acceptNotice(
      final NoticeAcceptance acceptedNotice,
      final Notice notice,
      final Long userId,
      final Double latitude,
      final Double longitude,
      final String documentLink,
      final String location) {

    // The notice id and acceptor are overwritten even if the passed record already held them, so
    // the saved record always reflects the given notice and user.
    acceptedNotice.setNoticeId(notice.getId());
    acceptedNotice.setAcceptedBy(userId);
    acceptedNotice.setLatitude(latitude);
    acceptedNotice.setLongitude(longitude);
    acceptedNotice.setNoticeDocument(documentLink);
    acceptedNotice.setCurrentLocation(location);
    acceptedNotice.setCreatedBy(userId);
    acceptedNotice.setLastUpdatedBy(userId);
    noticeAcceptanceRepository.save(acceptedNotice);
  }

  @Override
  public List<NoticeAcceptanceDto> showAcceptedNotices(String employeeCode, Long fromTimeStamp, Long toTimeStamp) {
    try {
      log.info("Notice params {} {} {}", employeeCode, fromTimeStamp, toTimeStamp);

      List<NoticeAcceptanceView> noticeAcceptanceViews = noticeAcceptanceCustomeRepository
              .findPilotNoticeAcceptanceData(employeeCode, fromTimeStamp, toTimeStamp);

      // The size is logged before the emptiness check, so a null list from the repository fails
      // here and is wrapped by the catch below.
      log.info("Returned result list size is {}", noticeAcceptanceViews.size());

      // An empty result gives null rather than an empty list, and the converter is not called.
      if (!ObjectUtils.isNotEmpty(noticeAcceptanceViews)) {
        return null;
      }
      return noticeAcceptanceConverter.convert(noticeAcceptanceViews);
    } catch (Exception e) {
      // Any failure is logged and then passed on to the caller.
      e.printStackTrace();
      log.error("error occured {}", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void deleteNotice(NoticeAcceptance notice) {
    // Removes the row by its id rather than clearing its active flag.
    noticeAcceptanceRepository.deleteById(notice.getId());
  }

  @Override
  public List<NoticeAcceptance> getNoticesAcceptedAfterTime(
          final Long noticeId, final DateTime acceptedTimeAfter) {
    // Returns only active acceptances of this notice whose created timestamp is strictly after the
    // given time.
    return noticeAcceptanceRepository
            .findAllByIsActiveIsTrueAndNoticeIdAndCreatedTimestampAfter(noticeId, acceptedTimeAfter);
  }

  @Override
  public List<NoticeAcceptance> getNoticeAcceptancesByUserIds(List<Long> userIds) {
    // Returns active acceptances made by any of the given users, across all notices.
    return noticeAcceptanceRepository.findAllByIsActiveIsTrueAndAcceptedByIn(userIds);
  }
}
