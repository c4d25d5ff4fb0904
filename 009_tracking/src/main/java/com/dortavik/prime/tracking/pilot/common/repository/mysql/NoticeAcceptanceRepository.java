/*
 * Spring Data repository for NoticeAcceptance rows. It counts or fetches one accepter's active
 * acceptance of a notice, and lists active acceptances by accepter list or by notice created after
 * a time.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.NoticeAcceptance;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NoticeAcceptanceRepository extends JpaRepository<NoticeAcceptance, Long> {

  /**
   * A count above zero means the accepter has an active acceptance of that notice.
   */
  Long countByNoticeIdAndAcceptedByAndIsActiveTrue(Long noticeId, Long acceptedBy);

  List<NoticeAcceptance> findAllByIsActiveIsTrueAndAcceptedByIn(List<Long> acceptedBys);

  List<NoticeAcceptance> findAllByIsActiveIsTrueAndNoticeIdAndCreatedTimestampAfter(Long noticeId, DateTime createdTimestamp);

  NoticeAcceptance findTopByNoticeIdAndAcceptedByAndIsActiveTrue(Long noticeId, Long acceptedBy);

}
