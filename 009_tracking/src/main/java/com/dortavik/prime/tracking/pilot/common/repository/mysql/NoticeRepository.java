/*
 * Spring Data repository reading active Notice rows by id, or by Source and NoticeType.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.Source;
import com.dortavik.prime.tracking.pilot.common.enums.NoticeType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Notice;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NoticeRepository extends JpaRepository<Notice, Long> {

  /**
   * Returns null when the notice is missing or inactive.
   */
  Notice findByIdAndIsActiveTrue(Long id);

  /**
   * One Source and NoticeType pair can match many active notices.
   */
  List<Notice> findBySourceAndNoticeTypeAndIsActiveTrue(Source source, NoticeType noticeType);

}
