/*
 * Declares saving change log entities and returning DTOs, building a change log by comparing an
 * old and a new trip book detail, and looking logs up by a list of ids or by journey id.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.ChangeLogDTO;
import com.dortavik.prime.billing.dto.tripbook.TripBookDetailDto;
import com.dortavik.prime.billing.entity.mysql.ChangeLog;

import java.util.List;

public interface ChangeLogService {
  ChangeLogDTO save(ChangeLog changeLog);

  ChangeLogDTO createLogs(TripBookDetailDto oldTripBookDetailDto, TripBookDetailDto tripBookDetailDto);

  List<ChangeLogDTO> getChangeLogsByIds(List<Long> changeLogIds);

  List<ChangeLogDTO> getChangeLogsByJourneyId(String journeyId);
}
