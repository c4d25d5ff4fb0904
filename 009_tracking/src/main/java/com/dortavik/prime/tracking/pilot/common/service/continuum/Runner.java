/*
 * Declares entry points that run generation over different scopes: everything, a time range, a
 * time range limited to given trip ids, or one pilot over a range, optionally with bulk
 * parameters. It also declares lookups for a distance map built from groups of activity plans and
 * for info records over a date range.
 */
package com.dortavik.prime.tracking.pilot.common.service.continuum;

import com.dortavik.prime.tracking.pilot.common.dto.continuum.BulkParams;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.PilotDNGInfo;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface Runner {

  void generate();

  void generate(DateTime from, DateTime to);

  void generate(DateTime from, DateTime to, Set<Long> tripIdFilter);

  void generate(Long pilotId, DateTime from, DateTime to);

  void generate(Long pilotId, DateTime from, DateTime to, BulkParams bulkParams);

  Map<Long, Long> getDistanceMap(
      Collection<List<PilotActivityPlan>> hubToDepotActivityPlansMapWithinPayoutTerm);

  List<PilotDNGInfo> getDNGInfo(List<Long> dngs, DateTime startDate, DateTime endDate);
}
