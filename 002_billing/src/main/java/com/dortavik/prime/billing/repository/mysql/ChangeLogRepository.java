/*
 * CRUD repository for change log entries, fetched by a list of ids or by journey id.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.ChangeLog;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface ChangeLogRepository extends CrudRepository<ChangeLog, Long> {
  /**
   * Runs one IN query; no ordering is applied to the result.
   */
  List<ChangeLog> getByIdIn(List<Long> ids);

  /**
   * The journey id is matched as a string.
   */
  List<ChangeLog> getByJourneyId(String journeyId);
}
