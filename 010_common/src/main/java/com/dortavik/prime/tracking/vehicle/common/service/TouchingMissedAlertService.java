/*
 * Declares saving touching-missed alerts, singly or in bulk, and fetching those recorded for a
 * list of journey ids.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.TouchingMissedAlert;

import java.util.List;

public interface TouchingMissedAlertService {

  TouchingMissedAlert save(TouchingMissedAlert touchingMissedAlert);

  List<TouchingMissedAlert> save(List<TouchingMissedAlert> touchingMissedAlerts);

  List<TouchingMissedAlert> getByJourneyIds(List<Long> value);
}
