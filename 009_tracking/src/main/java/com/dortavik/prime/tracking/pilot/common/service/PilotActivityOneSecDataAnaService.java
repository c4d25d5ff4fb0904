/*
 * Declares two reads of PilotActivityOneSecDataAna records for a list of activity ids: one grouped
 * in a map keyed by Long, and one as a flat list.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotActivityOneSecDataAna;

import java.util.List;
import java.util.Map;

public interface PilotActivityOneSecDataAnaService {

  Map<Long, List<PilotActivityOneSecDataAna>> findOneSecDataAnaFromTimestampToTimestampAndActivityIdsIn(
      List<Long> activityIds);

  List<PilotActivityOneSecDataAna> findOneSecDataAnaFromTimestampToTimestampAndActivityIdsInForSinglePilot(
      List<Long> activityIds);

}
